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
-- 表定义 (TableDefine.loadTable 与 toSqlScript 的列)
create table xt_tables (
  id                varchar(100)  not null primary key,
  table_name        varchar(100)  not null default '',
  display_name      varchar(255)  not null default '',
  enabled_control   varchar(10)   not null default '0',
  shbz              varchar(10)   not null default '0',
  jzbz              varchar(10)   not null default '0',
  jlbz              varchar(10)   not null default '0',
  xgbz              varchar(10)   not null default '0',
  zdbz              varchar(10)   not null default '0',
  autokeyword       varchar(10)   not null default '0',
  jiezbz            varchar(10)   not null default '0',
  qykz              varchar(10)   not null default '0',
  name_col          varchar(100)  not null default '',
  date_col          varchar(100)  not null default '',
  log_cols          varchar(2000) not null default '',
  ywybz             varchar(10)   not null default '0',
  ywbm_col_title    varchar(100)  not null default '',
  ywy_col_title     varchar(100)  not null default '',
  czbz              varchar(10)   not null default '0',
  cpfzhs            varchar(10)   not null default '0',
  hzbz              varchar(10)   not null default '0',
  gbbz              varchar(10)   not null default '0',
  hongzibz          varchar(10)   not null default '0',
  zycols            varchar(2000) not null default '',
  type              varchar(50)   not null default '',
  print_type        varchar(50)   not null default '2',
  print_lines       varchar(50)   not null default '5',
  print_cols        varchar(50)   not null default '600',
  headers           varchar(2000) not null default '',
  footers           varchar(2000) not null default '',
  workflow_titles   varchar(2000) not null default '',
  workflow_filters  varchar(4000) not null default '',
  is_workflow       varchar(10)   not null default '0',
  list_define_name  varchar(100)  not null default '',
  table_type        varchar(50)   not null default '01',
  printbz           varchar(10)   not null default '1',
  description       varchar(2000) not null default '',
  is_create_import  varchar(50)   not null default '0'
)

-- 表的字段定义 (TableDefine.loadTable 的 60 列); colume_type: 1 编号, 2 小数, 3 日期, 4 文本, 6 整数
create table xt_tables_define (
  id                      varchar(100)  not null primary key,
  table_name              varchar(100)  not null default '',
  row_index               int           not null default 0,
  colume_name             varchar(100)  not null default '',
  display_name            varchar(255)  not null default '',
  colume_type             varchar(10)   not null default '4',
  default_value           varchar(255)  not null default '',
  is_required             varchar(10)   not null default '0',
  is_unique               varchar(10)   not null default '0',
  is_index                varchar(10)   not null default '0',
  is_primary              varchar(10)   not null default '0',
  is_readonly             varchar(10)   not null default '0',
  is_hidden               varchar(10)   not null default '0',
  item_no_source_id       varchar(50)   not null default '',
  item_option_source_id   varchar(50)   not null default '',
  is_qx_bm                varchar(10)   not null default '0',
  is_qx_ry                varchar(10)   not null default '0',
  is_add                  varchar(10)   not null default '0',
  is_update               varchar(10)   not null default '0',
  is_detail               varchar(10)   not null default '0',
  is_list                 varchar(10)   not null default '0',
  is_list_keyword_item    varchar(10)   not null default '0',
  is_list_filter          varchar(10)   not null default '0',
  is_list_order           varchar(10)   not null default '0',
  list_order_type         varchar(10)   not null default '',
  enabled                 varchar(10)   not null default '1',
  xtdefaultdefine         varchar(10)   not null default '0',
  finaldefine             varchar(10)   not null default '0',
  multicolumn_unique      varchar(255)  not null default '',
  bdxmlx                  varchar(10)   not null default '',
  datedemo                varchar(50)   not null default '',
  autokeyword             varchar(10)   not null default '0',
  is_required_sum         varchar(10)   not null default '0',
  upload_main_col_name    varchar(100)  not null default '',
  upload_main_col_title   varchar(255)  not null default '',
  upload_main_col_type    varchar(50)   not null default '',
  decimal_num             int           not null default 0,
  item_option_source_name varchar(2000) not null default '',
  is_pyzj                 varchar(10)   not null default '0',
  is_total_line           varchar(10)   not null default '0',
  col_line                varchar(10)   not null default '',
  sf_tjssfz               varchar(10)   not null default '0',
  is_print                varchar(10)   not null default '',
  autocomplete_type       varchar(50)   not null default '',
  is_default_filter       varchar(10)   not null default '0',
  is_default_list         varchar(10)   not null default '0',
  is_default_count        varchar(10)   not null default '0',
  is_default_count_header varchar(10)   not null default '0',
  list_value_template     varchar(4000) not null default '',
  detail_value_template   varchar(4000) not null default '',
  is_sub_default_filter   varchar(10)   not null default '0',
  is_sub_list             varchar(10)   not null default '0',
  sys_item_type           varchar(100)  not null default '',
  user_define_name        varchar(255)  not null default '',
  allow_shenhe_modify     varchar(10)   not null default '0',
  is_add_m                varchar(10)   not null default '0',
  is_update_m             varchar(10)   not null default '0',
  is_detail_m             varchar(10)   not null default '0',
  is_list_m               varchar(10)   not null default '0',
  allow_qguanlian_modify  varchar(10)   not null default '0'
)

-- 表间关系 (TableRelationCache 按此列序 select * 读取 10 列); main_delete_control '1': 删除主表记录时一并删除子表记录
create table xt_table_relation (
  id                  varchar(255)  not null primary key,
  main_table_name     varchar(100)  not null default '',
  main_col_name       varchar(100)  not null default '',
  sub_table_name      varchar(100)  not null default '',
  sub_table_col_name  varchar(100)  not null default '',
  main_name_col_name  varchar(100)  not null default '',
  main_delete_control varchar(10)   not null default '0',
  main_items          varchar(2000) not null default '',
  sub_items           varchar(2000) not null default '',
  is_count            varchar(10)   not null default '0'
)

-- 系统内部代码 (group_name 'sqlserverdatatype': colume_type 对应的 SQL 类型)
create table xt_inneroption_code (
  id          varchar(100)  not null primary key,
  group_name  varchar(100)  not null default '',
  code_value  varchar(50)   not null default '',
  code_title  varchar(255)  not null default '',
  code_order  int           not null default 0,
  ischild     varchar(10)   not null default '1',
  enabled     varchar(10)   not null default '1'
)

-- 数据库中的表与视图, 视图与表的列
create view view_table_type as select name, case xtype when 'V' then 'VIEW' else 'table' end table_type from sysobjects where xtype in ('U', 'V')

create view view_sys_table_colums as select a.name table_name, b.name colume_name from sysobjects a, syscolumns b where a.id = b.id


-- metadata core: forms and modules
-- 模块: display_bill_id 为模块的表单 (xt_bills.id, 或列表, 复制设置等, 由 display_bill_type 区分)
create table xt_modul (
  id                 varchar(100)  not null primary key,
  modul_name         varchar(255)  not null default '',
  pages              varchar(2000) not null default '',
  script_function    varchar(2000) not null default '',
  link_addr          varchar(2000) not null default '',
  pk_index           varchar(10)   not null default '0',
  filter             varchar(2000) not null default '',
  display_bill_id    varchar(100)  not null default '',
  display_bill_type  varchar(10)   not null default '0',
  modul_type         varchar(100)  not null default '',
  next_modul_id      varchar(100)  not null default '',
  xtbz               varchar(10)   not null default '0',
  table_name         varchar(100)  not null default '',
  is_bill_item_qx    varchar(255)  not null default '',
  middle_modul_id    varchar(8000) not null default ''
)

-- 表单
create table xt_bills (
  id         varchar(100)  not null primary key,
  bill_name  varchar(255)  not null default '',
  bill_type  varchar(10)   not null default '0'
)

-- 表单的区域: area_type '0' 为主区, 其余为明细区; 页面输入项名为 <table_prefix>_<列名>
create table xt_bill_area (
  id            varchar(100)  not null primary key,
  bill_id       varchar(100)  not null default '',
  area_type     varchar(10)   not null default '0',
  area_order    int           not null default 0,
  table_name    varchar(100)  not null default '',
  table_prefix  varchar(100)  not null default '',
  key_field     varchar(100)  not null default 'id',
  define_name   varchar(100)  not null default '',
  modul_id      varchar(100)  not null default ''
)

-- 区域的项目: bdxmlx 同 xt_tables_define (030 下拉, 120 弹出选择, 130 日期 ...); change_items 为值改变时重算的项目ID
create table xt_bill_area_item (
  id                     varchar(100)  not null primary key,
  area_id                varchar(100)  not null default '',
  item_order             int           not null default 0,
  item_name              varchar(100)  not null default '',
  colume_name            varchar(100)  not null default '',
  is_hidden              varchar(10)   not null default '0',
  is_readonly            varchar(10)   not null default '0',
  bdxmlx                 varchar(10)   not null default '',
  item_option_source_id  varchar(50)   not null default '',
  decimal_num            int           not null default 0,
  formula                varchar(2000) not null default '',
  attributes             varchar(2000) not null default '',
  change_items           varchar(2000) not null default '',
  popup_id               varchar(100)  not null default '',
  popup_filter           varchar(2000) not null default ''
)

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
-- 手机端菜单: group_name 为菜单组 (main 为主菜单); modul_id 为空的项都显示, 否则有此模块权限时显示;
-- next_type 为 menu (下级菜单) 或 modul (模块); list_icon 为列表的图标: 图片, 或 "图片列,缺省图片"
create table xt_menu_tree_m (
  id                 varchar(100)  not null primary key,
  name               varchar(255)  not null default '',
  group_name         varchar(100)  not null default 'main',
  modul_id           varchar(100)  not null default '',
  link_address       varchar(500)  not null default '',
  next_type          varchar(20)   not null default '',
  next_modul_id      varchar(100)  not null default '',
  next_link_address  varchar(500)  not null default '',
  fk_name            varchar(100)  not null default '',
  icon               varchar(255)  not null default '',
  list_icon          varchar(500)  not null default ''
)

-- 保存或删除单据时随同执行的附加语句 (ExtraSqlBuilder): opt 0 新增, 1 修改, 2 删除; sql_text 中的 [id] 为单据的主键值
create table xt_bill_extra_sql (
  id          varchar(100)  not null primary key,
  table_name  varchar(100)  not null default '',
  opt         varchar(10)   not null default '0',
  sql_text    varchar(8000) not null default ''
)

-- 模块的业务表: 销售发货单及其明细; shzt 审核状态 ('1' 已审核), shr 审核人, shrq 审核日期
create table xs_fhd (
  id    varchar(50)    not null primary key,
  djh   varchar(50)    not null default '',
  rq    varchar(20)    not null default '',
  khmc  varchar(255)   not null default '',
  ywy   varchar(50)    not null default '',
  je    numeric(19,8)  not null default 0,
  bz    varchar(2000)  not null default '',
  shzt  varchar(10)    not null default '0',
  shr   varchar(50)    not null default '',
  shrq  varchar(20)    not null default ''
)

create table xs_fhd_mx (
  id      varchar(50)    not null primary key,
  fhd_id  varchar(50)    not null default '',
  chmc    varchar(255)   not null default '',
  sl      int            not null default 0,
  dj      numeric(19,8)  not null default 0,
  je      numeric(19,8)  not null default 0,
  jhrq    varchar(20)    not null default ''
)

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

