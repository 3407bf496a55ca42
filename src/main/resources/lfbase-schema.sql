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
-- 部门: 编码按级 3 位
create table xt_bm (
  id    varchar(50)   not null primary key,
  name  varchar(100)  not null default ''
)

create table xt_yh (
  id        varchar(50)   not null primary key,
  zhanghao  varchar(50)   not null default '',
  password  varchar(50)   not null default '',
  name      varchar(100)  not null default '',
  bm_id     varchar(50)   not null default '',
  enabled   varchar(10)   not null default '1'
)

-- 权限组, 用户所属权限组, 权限组的模块权限
create table xt_qxz (
  id    varchar(50)   not null primary key,
  name  varchar(100)  not null default ''
)

create table xt_yh_qxz (
  yh_id   varchar(50)  not null default '',
  qxz_id  varchar(50)  not null default ''
)

create table xt_qxz_qx (
  id             varchar(100)  not null primary key,
  qxz_id         varchar(50)   not null default '',
  modul_id       varchar(100)  not null default '',
  data_qx        varchar(10)   not null default '',
  data_tdbmsqx   varchar(4000) not null default '',
  data_tdbmqxlx  varchar(10)   not null default '',
  limitdays      varchar(10)   not null default '',
  filter         varchar(2000) not null default ''
)

-- 权限组的表单项目权限: qx 为 noaccess (不可见) 或 readonly (不可修改)
create table xt_qxz_item_qx (
  qxz_id      varchar(50)   not null default '',
  table_name  varchar(100)  not null default '',
  item_name   varchar(100)  not null default '',
  qx          varchar(20)   not null default ''
)

-- 选项数据源 (代码表): display_type '2' 为按级 3 位的树形编码; is_qx '1' 只列出用户所在部门及下级的编码
create table xt_option_source (
  id              varchar(50)   not null primary key,
  name            varchar(100)  not null default '',
  table_name      varchar(100)  not null default '',
  value_col_name  varchar(100)  not null default '',
  title_col_name  varchar(100)  not null default '',
  filter          varchar(2000) not null default '',
  display_type    varchar(10)   not null default '1',
  is_qx           varchar(255)  not null default '0'
)

insert into xt_option_source (id, name, table_name, value_col_name, title_col_name, display_type) values ('000', '部门', 'xt_bm', 'id', 'name', '2')

insert into xt_option_source (id, name, table_name, value_col_name, title_col_name) values ('001', '人员', 'xt_yh', 'id', 'name')

-- 单据复制 (select * 按此列序读取 17 列)
create table xt_bill_copy (
  id                      varchar(100)  not null primary key,
  bill_name               varchar(100)  not null default '',
  source_list_id          varchar(100)  not null default '',
  source_table            varchar(500)  not null default '',
  target_table            varchar(100)  not null default '',
  source_cols             varchar(4000) not null default '',
  target_cols             varchar(4000) not null default '',
  source_sub_table        varchar(500)  not null default '',
  target_sub_table        varchar(100)  not null default '',
  source_sub_cols         varchar(4000) not null default '',
  target_sub_cols         varchar(4000) not null default '',
  target_bill_id          varchar(100)  not null default '',
  readonly_cols           varchar(2000) not null default '',
  readonly_sub_cols       varchar(2000) not null default '',
  source_list_filter      varchar(500)  not null default '',
  memo                    varchar(500)  not null default '',
  source_list_filter_sub  varchar(500)  not null default ''
)

-- mobile API

-- services

-- forum

-- lists, popups, bills

-- relations, caches

-- batch, permissions

-- accounting

