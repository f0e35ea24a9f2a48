-- The start's example entities: an order form and its line grid, with stored rows and the dictionary
-- of order states. Loading it again puts the stored rows back as they were.
create table if not exists BO_EU_DEMO_ORDER (
    ID varchar(36) primary key,
    BINDID varchar(36),
    ORDER_NO varchar(32),
    AMOUNT decimal(12, 2),
    STATUS varchar(8)
) default charset = utf8mb4;
create table if not exists BO_EU_DEMO_LINE (
    ID varchar(36) primary key,
    BINDID varchar(36),
    ITEM varchar(64),
    QTY int
) default charset = utf8mb4;
replace into BO_EU_DEMO_ORDER values ('order-1', 'bind-1', 'SO-001', 100.00, '1');
replace into BO_EU_DEMO_LINE values ('line-1', 'bind-1', 'pen', 2);
replace into bo_act_dict_kv_item values ('demo-status-1', 'demo.status', '1', '新建'), ('demo-status-2', 'demo.status', '2', '已审核');
