-- Stand-in of the BPM platform's dictionary items table, which KEYDICT fields read.
create table if not exists bo_act_dict_kv_item (
    ID varchar(36) primary key,
    DICTKEY varchar(128) not null,
    ITEMNO varchar(128) not null,
    CNNAME varchar(255)
) default charset = utf8mb4;
