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

-- lists, popups, bills

-- relations, caches

-- batch, permissions

-- accounting
-- 会计科目 (kmyefx 余额方向, 代码表 cwjd; bmhs..xmhs 辅助核算标志; wb 外币)
create table cw_kjkm (
  id      varchar(50)    not null primary key,
  kmbh    varchar(50)    not null default '',
  kmmc    varchar(100)   not null default '',
  kmlx    varchar(10)    not null default '',
  kmyefx  varchar(10)    not null default '',
  bmhs    varchar(1)     not null default '0',
  grwl    varchar(1)     not null default '0',
  khwl    varchar(1)     not null default '0',
  gyswl   varchar(1)     not null default '0',
  xmhs    varchar(1)     not null default '0',
  wb      varchar(20)    not null default '',
  rjz     varchar(1)     not null default '0',
  yxz     varchar(1)     not null default '0',
  ncye    decimal(19,2)  not null default 0,
  ljjf    decimal(19,2)  not null default 0,
  ljdf    decimal(19,2)  not null default 0,
  qcye    decimal(19,2)  not null default 0,
  wbncye  decimal(19,2)  not null default 0,
  wbljjf  decimal(19,2)  not null default 0,
  wbljdf  decimal(19,2)  not null default 0,
  wbqcye  decimal(19,2)  not null default 0
)

-- 科目类型, 余额方向 (代码表 cwkmlx, cwjd)
create table cwkmlx (
  id    varchar(10)  not null primary key,
  name  varchar(50)  not null default ''
)

create table cwjd (
  id    varchar(10)  not null primary key,
  name  varchar(50)  not null default ''
)

-- 科目明细账 (jllx: 1 年初余额, 3 本月合计)
create table cw_kmmxz (
  id      varchar(50)    not null primary key,
  kmbh    varchar(50)    not null default '',
  nd      varchar(4)     not null default '',
  yf      varchar(2)     not null default '',
  jllx    varchar(1)     not null default '',
  qcye    decimal(19,2)  not null default 0,
  jfje    decimal(19,2)  not null default 0,
  dfje    decimal(19,2)  not null default 0,
  ye      decimal(19,2)  not null default 0
)

-- 科目汇总: 每个科目每月的本月合计行
create view view_cw_kmhzz as
select kmbh, nd, yf, qcye, jfje, dfje, ye qmye from cw_kmmxz where jllx='3'

