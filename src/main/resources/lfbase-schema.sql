-- lfbase 数据库结构 (SQL Server T-SQL); 每个语句之间只有空白, 按一个批执行
-- 系统日志
create table xt_log (
  id          varchar(50)   not null primary key,
  uid         varchar(50)   not null default '',
  opt         varchar(10)   not null default '',
  datetime    varchar(20)   not null default '',
  ip          varchar(50)   not null default '',
  ywb         varchar(100)  not null default '',
  yw_id       varchar(50)   not null default '',
  identifier  varchar(255)  not null default '',
  content     varchar(4000) not null default ''
)

create table xt_log_history (
  id          varchar(50)   not null primary key,
  uid         varchar(50)   not null default '',
  opt         varchar(10)   not null default '',
  datetime    varchar(20)   not null default '',
  ip          varchar(50)   not null default '',
  ywb         varchar(100)  not null default '',
  yw_id       varchar(50)   not null default '',
  identifier  varchar(255)  not null default '',
  content     varchar(4000) not null default ''
)

create table xt_log_back (
  id          varchar(50)   not null primary key,
  backuptype  varchar(10)   not null default 'manu',
  backuptime  varchar(10)   not null default '02'
)

insert into xt_log_back (id, backuptype, backuptime) values ('001', 'manu', '02')

-- 全球通 (E网) 设置
create table xt_enetip (
  id        varchar(255)  not null primary key,
  zhanghao  varchar(255)  not null default '',
  passwd    varchar(255)  not null default '',
  port      varchar(255)  not null default '',
  flush     varchar(255)  not null default '10',
  status    varchar(255)  not null default '0',
  addr1     varchar(255)  not null default 'http://eip.vendorone.example/enetip.jsp',
  addr2     varchar(255)  not null default 'http://eip.vendortwo.example/enetip.jsp',
  jxtype    varchar(20)   not null default '0',
  host_ip   varchar(8000) not null default ''
)

insert into xt_enetip (id) values ('001')

-- metadata core: tables

-- metadata core: forms and modules

-- metadata core: users, access, code tables

-- mobile API

-- services

-- forum
create table oa_forum_category (
  cid     varchar(50)   not null primary key,
  name    varchar(255)  not null default '',
  father  varchar(50)   not null default '0',
  admin   varchar(255)  not null default '',
  admin1  varchar(255)  not null default ''
)

create table oa_forum_paste (
  id            varchar(50)   not null primary key,
  cid           varchar(50)   not null default '',
  title         varchar(255)  not null default '',
  content       varchar(8000) not null default '',
  author        varchar(255)  not null default '',
  clicked       int           not null default 0,
  user_id       varchar(50)   not null default '',
  publish_time  varchar(20)   not null default '',
  publish_ip    varchar(50)   not null default '',
  father        varchar(50)   not null default '0',
  change_time   varchar(20)   not null default '',
  change_ip     varchar(50)   not null default '',
  is_html       varchar(10)   not null default '',
  c1            varchar(255)  not null default '',
  c2            varchar(255)  not null default '',
  c3            varchar(255)  not null default '',
  c4            varchar(255)  not null default '',
  c5            varchar(255)  not null default ''
)

-- lists, popups, bills

-- relations, caches

-- batch, permissions

-- accounting

