-- The log entity: the platform's system columns, then the columns recordFormChanges sets.
create table if not exists BO_EU_DNSYS_OPER_LOG (
    ID varchar(36) primary key,
    ORGID varchar(36),
    BINDID varchar(36),
    CREATEDATE datetime,
    CREATEUSER varchar(64),
    UPDATEDATE datetime,
    UPDATEUSER varchar(64),
    PROCESSDEFID varchar(64),
    ISEND int,
    USERID varchar(64),
    USERNAME varchar(128),
    OPER_TIME datetime,
    OPER_TYPE_ID varchar(8),
    OPER_OBJECT_ID varchar(64),
    OPER_OBJECT_BO varchar(128),
    OPER_OBJECT_BOTITLE varchar(255),
    OPER_DESCRIPTION longtext,
    OPER_DESCRIPTION_TRANS longtext,
    REMARK varchar(255)
) default charset = utf8mb4;
