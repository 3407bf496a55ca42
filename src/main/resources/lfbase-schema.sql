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

-- 系统内部代码 (group_name 'sqlserverdatatype': colume_type 对应的 SQL 类型; '数据权限': 角色模块的数据权限范围, 见 UserDataScope.filterUsersByScope)
create table xt_inneroption_code (
  id          varchar(100)  not null primary key,
  group_name  varchar(100)  not null default '',
  code_value  varchar(50)   not null default '',
  code_title  varchar(255)  not null default '',
  code_order  int           not null default 0,
  ischild     varchar(10)   not null default '1',
  enabled     varchar(10)   not null default '1'
)

insert into xt_inneroption_code (id, group_name, code_value, code_title, code_order) values ('sqlserverdatatype1', 'sqlserverdatatype', '1', 'varchar(50) not null default ''''', 1)

insert into xt_inneroption_code (id, group_name, code_value, code_title, code_order) values ('sqlserverdatatype2', 'sqlserverdatatype', '2', 'numeric(19, 8) not null default 0', 2)

insert into xt_inneroption_code (id, group_name, code_value, code_title, code_order) values ('sqlserverdatatype3', 'sqlserverdatatype', '3', 'varchar(20) not null default ''''', 3)

insert into xt_inneroption_code (id, group_name, code_value, code_title, code_order) values ('sqlserverdatatype4', 'sqlserverdatatype', '4', 'varchar(200) not null default ''''', 4)

insert into xt_inneroption_code (id, group_name, code_value, code_title, code_order) values ('sqlserverdatatype6', 'sqlserverdatatype', '6', 'int not null default 0', 6)

insert into xt_inneroption_code (id, group_name, code_value, code_title, code_order) values ('sjqx0', '数据权限', '0', '按人员', 0)

insert into xt_inneroption_code (id, group_name, code_value, code_title, code_order) values ('sjqx1', '数据权限', '1', '按所在部门', 1)

insert into xt_inneroption_code (id, group_name, code_value, code_title, code_order) values ('sjqx2', '数据权限', '2', '自定义部门范围', 2)

insert into xt_inneroption_code (id, group_name, code_value, code_title, code_order) values ('sjqx3', '数据权限', '3', '所在部门及下级', 3)

insert into xt_inneroption_code (id, group_name, code_value, code_title, code_order) values ('sjqx4', '数据权限', '4', '全部', 4)

-- 数据库中的表与视图, 视图与表的列
create view view_table_type as select name, cast(case xtype when 'V' then 'VIEW' else 'table' end as varchar(10)) table_type from sysobjects where xtype in ('U', 'V')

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

-- 表单的区域: area_type '0' 为主区, 其余为明细区; 页面输入项名为 <table_prefix>_<列名>; order_by 为明细的排序 ("列 [asc|desc]", 逗号分隔)
create table xt_bill_area (
  id            varchar(100)  not null primary key,
  bill_id       varchar(100)  not null default '',
  area_type     varchar(10)   not null default '0',
  area_order    int           not null default 0,
  table_name    varchar(100)  not null default '',
  table_prefix  varchar(100)  not null default '',
  key_field     varchar(100)  not null default 'id',
  define_name   varchar(100)  not null default '',
  modul_id      varchar(100)  not null default '',
  order_by      varchar(500)  not null default ''
)

-- 区域的项目: bdxmlx 同 xt_tables_define (030 下拉, 120 弹出选择, 130 日期 ...); change_items 为值改变时重算的项目字段名;
-- popup_filter 为弹出窗口的过滤 ("选项表列=请求参数", 逗号分隔), txm_cols 为条码录入带回的选项表列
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
  popup_filter           varchar(2000) not null default '',
  display_name           varchar(255)  not null default '',
  is_required            varchar(10)   not null default '0',
  colume_type            varchar(10)   not null default '',
  txm_cols               varchar(2000) not null default ''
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

-- services
-- 数据库备份设置: backuptype manu 手动, auto 每天 backuptime 点自动备份
create table xt_backup (
  id          varchar(50)   not null primary key,
  backuppath  varchar(500)  not null default '',
  backuptype  varchar(10)   not null default 'manu',
  backuptime  varchar(10)   not null default '02'
)

insert into xt_backup (id, backuppath) values ('001', 'd:/backup/jdl')

-- 系统信息: 序列号, 免费版的序列号
create table xt_xtxx (
  id       varchar(50)   not null primary key,
  xlh      varchar(100)  not null default '',
  free_sn  varchar(100)  not null default ''
)

insert into xt_xtxx (id) values ('1')

-- 系统参数 (name, value); id 'currentDate' 为软件记录的系统日期
create table xt_preference (
  id           varchar(100)  not null primary key,
  name         varchar(100)  not null default '',
  title        varchar(255)  not null default '',
  value        varchar(2000) not null default '',
  discription  varchar(2000) not null default '',
  xtbz         varchar(10)   not null default '0',
  ssbm         varchar(50)   not null default '',
  ssry         varchar(50)   not null default '',
  autokeyword  varchar(255)  not null default ''
)

insert into xt_preference (id, name, title, value, xtbz) values ('defaultPassword', '用户默认密码', '用户默认密码', '111111', '1')

insert into xt_preference (id, name, title, value, xtbz) values ('is_net_access', 'is_net_access', '外网能否访问本服务', '0', '1')

-- 选项代码: 分组 业务类型, 表单区域类型
create table xt_option_code (
  id          varchar(100)  not null primary key,
  group_name  varchar(100)  not null default '',
  code_value  varchar(50)   not null default '',
  code_title  varchar(255)  not null default '',
  ischild     varchar(10)   not null default '1'
)

-- 短信与邮件服务设置 (MessageGateway, SmsConfig): status 1 运行, 0 停止; 短信发送时段 HH:mm, 空为不限
create table xt_message_config (
  id              varchar(50)   not null primary key,
  status          varchar(10)   not null default '0',
  sms_company     varchar(50)   not null default '',
  sms_host        varchar(255)  not null default '',
  sms_user        varchar(255)  not null default '',
  sms_password    varchar(255)  not null default '',
  email_host      varchar(255)  not null default '',
  email_user      varchar(255)  not null default '',
  email_password  varchar(255)  not null default '',
  email_address   varchar(255)  not null default '',
  sms_send_time1  varchar(10)   not null default '',
  sms_send_time2  varchar(10)   not null default ''
)

insert into xt_message_config (id) values ('001')

-- 等待发送的消息: type sms 短信 (address 为手机号码), email 邮件 (address 为邮件地址)
create table xt_waitmessagelist (
  id           varchar(50)    not null primary key,
  type         varchar(20)    not null default 'sms',
  title        varchar(255)   not null default '',
  content      varchar(4000)  not null default '',
  attachement  varchar(2000)  not null default '',
  address      varchar(2000)  not null default '',
  srcid        numeric(19,8)  not null default 0
)

-- 已发送的消息: state 1 成功, 0 失败, sendResult 为失败原因
create table xt_finishmessagelist (
  id           varchar(50)    not null primary key,
  type         varchar(20)    not null default 'sms',
  title        varchar(255)   not null default '',
  content      varchar(4000)  not null default '',
  attachement  varchar(2000)  not null default '',
  address      varchar(2000)  not null default '',
  srcid        numeric(19,8)  not null default 0,
  sendtime     varchar(20)    not null default '',
  recerpt      varchar(5000)  not null default '',
  state        varchar(8000)  not null default '',
  sendResult   varchar(8000)  not null default ''
)

-- 收到的消息
create table xt_recemessagelist (
  id           varchar(50)    not null primary key,
  type         varchar(20)    not null default 'sms',
  title        varchar(255)   not null default '',
  content      varchar(4000)  not null default '',
  attachement  varchar(2000)  not null default '',
  address      varchar(2000)  not null default '',
  recetime     varchar(20)    not null default '',
  srcid        numeric(19,8)  not null default 0
)

-- 系统日期检查时清理的列表保存结果与过滤模板, 及升级时检查的表 (其余的列由 upgradeDatabaseSchema 加上)
create table xt_listret_bak (
  id    varchar(100)  not null primary key,
  jlrq  varchar(20)   not null default ''
)

create table xt_list_filter_template (
  id  varchar(100)  not null primary key
)

create table xt_list_filter_template_sub (
  id           varchar(100)  not null primary key,
  template_id  varchar(100)  not null default ''
)

create table xt_list_filter_scheme (
  id           varchar(100)  not null primary key,
  template_id  varchar(100)  not null default '',
  type         varchar(10)   not null default ''
)

create table xt_count_favorite (
  id           varchar(100)  not null primary key,
  template_id  varchar(100)  not null default ''
)

create table xt_list_user_later_scheme (
  id           varchar(100)  not null primary key,
  template_id  varchar(100)  not null default ''
)

create table xt_warn_define (
  id         varchar(100)  not null primary key,
  scheme_id  varchar(100)  not null default ''
)

create table xt_menu_tree_qxz (
  id  varchar(100)  not null primary key
)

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
-- 列表: table_names 为逗号分隔的表 (第一个为主表); qx_bm_cols, qx_ry_cols 为受数据权限限制的部门列, 人员列;
-- filter 为固定条件 (userid, bmid 换为当前用户, 部门); is_group '1' 为分组统计的列表; base_sql 代替主表的 SQL
create table xt_list (
  id           varchar(100)  not null primary key,
  table_names  varchar(2000) not null default '',
  qx_bm_cols   varchar(2000) not null default '',
  qx_ry_cols   varchar(2000) not null default '',
  filter       varchar(2000) not null default '',
  is_group     varchar(10)   not null default '0',
  base_sql     varchar(4000) not null default ''
)

-- 列表的列: item_data_type 7 按年, 8 按季, 9 按月分组, 3 日期; table_col_name 'count_row' 为计数; list_value_template 中 [列] 换为值
create table xt_list_item (
  id                   varchar(255)  not null primary key,
  list_id              varchar(100)  not null default '',
  row_index            bigint        not null default 0,
  item_type            varchar(10)   not null default '',
  table_name           varchar(100)  not null default '',
  table_col_name       varchar(100)  not null default '',
  item_title           varchar(255)  not null default '',
  is_primary_key       varchar(10)   not null default '0',
  is_hidden            varchar(10)   not null default '0',
  item_option_id       varchar(50)   not null default '',
  item_data_type       varchar(10)   not null default '',
  is_required_sum      varchar(10)   not null default '0',
  other_property       varchar(2000) not null default '',
  decimal_num          int           not null default 0,
  list_value_template  varchar(4000) not null default ''
)

-- 列表的关键字查询列
create table xt_list_keyword_item (
  id              varchar(255)  not null primary key,
  list_id         varchar(100)  not null default '',
  table_name      varchar(100)  not null default '',
  table_col_name  varchar(100)  not null default ''
)

-- 保存的列表查询 (翻页与导出用); jlrq 为记录日期
create table xt_sql_bak (
  id         varchar(100)  not null primary key,
  sqlbak     text          not null default '',
  pageStart  varchar(50)   not null default '',
  jlrq       varchar(20)   not null default '',
  items      varchar(4000) not null default '',
  sqlbaksum  text          not null default ''
)

-- 提醒结果: 只列出给当前用户 (yh_id) 的
create table xt_warn_result (
  id     varchar(100)  not null primary key,
  yh_id  varchar(50)   not null default ''
)

-- 弹出窗口: popup_table_name 为选项表; option_ids 为分类代码表, option_table_col_names 为分类列;
-- display_table_col_names, popup_list_title 为显示的列与标题; max_display_line 为最多列出的行数 (空为不限)
create table xt_popups (
  id                           varchar(100)  not null primary key,
  popup_title                  varchar(255)  not null default '',
  popup_list_title             varchar(2000) not null default '',
  popup_table_name             varchar(100)  not null default '',
  option_ids                   varchar(50)   not null default '',
  option_table_col_names       varchar(100)  not null default '',
  keywords_table_col_names     varchar(2000) not null default '',
  display_table_col_names      varchar(2000) not null default '',
  filter                       varchar(2000) not null default '',
  option_table_date_col_names  varchar(2000) not null default '',
  option_table_num_col_names   varchar(2000) not null default '',
  order_by                     varchar(500)  not null default '',
  primary_col_name             varchar(100)  not null default 'id',
  pop_windows_features         varchar(500)  not null default '',
  display_line                 varchar(10)   not null default '',
  add_bill_modul_id            varchar(100)  not null default '',
  button_title                 varchar(100)  not null default '',
  small_pic1                   varchar(255)  not null default '',
  small_pic2                   varchar(255)  not null default '',
  ret_item_name                varchar(100)  not null default '',
  add_bill_width               varchar(10)   not null default '',
  add_bill_height              varchar(10)   not null default '',
  pc_type                      varchar(10)   not null default '',
  bach_pop_title               varchar(255)  not null default '',
  max_display_line             varchar(10)   not null default ''
)

-- 弹出窗口的动态过滤: 请求参数 column_name 的值按 operator (like, notlike, =, <>, <, <=, >, >=) 过滤同名列; allow_empty '1' 时值为空也过滤
create table xt_popups_dynamic_filter (
  id           varchar(100)  not null primary key,
  popup_id     varchar(100)  not null default '',
  column_name  varchar(100)  not null default '',
  operator     varchar(10)   not null default '=',
  allow_empty  varchar(10)   not null default '0'
)

-- 按来源单据 (czbm) 过滤弹出窗口: new_table_sql 为条件, 其中 cz_id 换为来源记录ID
create table xt_popups_cz_transfer (
  id             varchar(100)  not null primary key,
  popup_id       varchar(100)  not null default '',
  czbm           varchar(100)  not null default '',
  new_table_sql  varchar(4000) not null default ''
)

-- 表 table_name 的列 colume_name 引用表 relatetable_name: 只显示所引用的记录可见的行
create view view_relation_qx_control_display as select sub_table_name table_name, sub_table_col_name colume_name, main_table_name relatetable_name from xt_table_relation

-- 单据总览 (按模块的表单 id): modul_id 为显示的单据模块; 其相关列表的模块与显示的列
create table xt_bill_lists (
  id        varchar(100)  not null primary key,
  title     varchar(255)  not null default '',
  modul_id  varchar(100)  not null default ''
)

create table xt_bill_lists_items (
  id             varchar(100)  not null primary key,
  bill_lists_id  varchar(100)  not null default '',
  modul_id       varchar(100)  not null default '',
  field_names    varchar(2000) not null default ''
)

-- 单据树中相关的单据, 及双向的过滤条件 (pkvalue, name_col_value 换为记录的ID与名称)
create table xt_bill_tree_relate (
  id                       varchar(100)  not null primary key,
  source_table             varchar(100)  not null default '',
  target_table             varchar(100)  not null default '',
  source_to_target_filter  varchar(2000) not null default '',
  target_to_source_filter  varchar(2000) not null default ''
)

create view view_xt_bill_tree_relate as select source_table, target_table, source_to_target_filter, target_to_source_filter from xt_bill_tree_relate

-- 打印模板与其项目: area 为 title, head, main, sub, foot; 每个项目一行标题样式 (type '0') 一行值样式 (type '1')
create table xt_bills_template (
  id              varchar(100)  not null primary key,
  bill_id         varchar(100)  not null default '',
  template        varchar(8000) not null default '',
  template_order  int           not null default 0,
  template_title  varchar(255)  not null default '',
  width           varchar(20)   not null default '',
  print_type      varchar(10)   not null default '',
  maincol         varchar(10)   not null default '2',
  print_lines     varchar(10)   not null default '',
  logo            varchar(255)  not null default '',
  logo_width      varchar(10)   not null default '',
  logo_height     varchar(10)   not null default ''
)

create table xt_bills_template_item (
  id              varchar(100)  not null primary key,
  template_id     varchar(100)  not null default '',
  item_name       varchar(100)  not null default '',
  item_title      varchar(255)  not null default '',
  item_order      int           not null default 0,
  area            varchar(20)   not null default '',
  type            varchar(10)   not null default '0',
  font_family     varchar(100)  not null default '',
  font_size       varchar(20)   not null default '',
  font_weight     varchar(20)   not null default '',
  letter_spacing  varchar(20)   not null default '',
  padding_left    varchar(20)   not null default '',
  script          varchar(2000) not null default '',
  padding_right   varchar(20)   not null default '',
  line_height     varchar(20)   not null default '',
  color           varchar(20)   not null default '',
  width           varchar(20)   not null default '',
  white_space     varchar(20)   not null default '',
  is_print        varchar(10)   not null default '1'
)

-- 系统字段的定义 (TableDefCache.buildSysItemScript 重建它的脚本)
create table xt_tables_define_sys_item (
  id            varchar(100)  not null primary key,
  row_index     int           not null default 0,
  colume_name   varchar(100)  not null default '',
  display_name  varchar(255)  not null default '',
  colume_type   varchar(10)   not null default '4'
)

-- relations, caches
-- 表的其他关联 (OtherRelationCache 按此列序 select * 读取 8 列): 主表 table_name 的记录被含字段 table_col_name 的表引用;
-- relate_title 为链接描述, option_id 为按此字段统计分组的代码表
create table xt_table_other_relation (
  id              varchar(100)  not null primary key,
  table_name      varchar(100)  not null default '',
  table_title     varchar(255)  not null default '',
  relate_title    varchar(255)  not null default '',
  table_col_name  varchar(100)  not null default '',
  relate_cols     varchar(2000) not null default '',
  memo            varchar(500)  not null default '',
  option_id       varchar(50)   not null default ''
)

-- 含关联字段 table_col_name 的表 table_name, 及其关联的主表 relate_table_name
create view view_xt_table_other_relation_relate_table_name as select rtrim(c.table_name) table_name, rtrim(c.colume_name) table_col_name, r.table_name relate_table_name from view_sys_table_colums c, xt_table_other_relation r where rtrim(c.colume_name) = r.table_col_name

-- 单据的上下游: 下游单据 target_table 的记录以 czbm (上游的表), cz_id (上游记录ID), czlx ('1' 或 '2') 记其来源; *_no_item 为单据号字段
create table xt_bill_relate (
  id              varchar(100)  not null primary key,
  source_table    varchar(100)  not null default '',
  target_table    varchar(100)  not null default '',
  target_no_item  varchar(100)  not null default '',
  source_no_item  varchar(100)  not null default ''
)

create view view_bill_relate as select r.source_table, s.display_name source_title, r.target_table, t.display_name target_title, r.target_no_item, r.source_no_item from xt_bill_relate r left join xt_tables s on s.table_name = r.source_table left join xt_tables t on t.table_name = r.target_table

-- 名称注册
create table xt_sys_name_reg (
  id          varchar(100)  not null primary key,
  name_title  varchar(255)  not null default ''
)

-- 提示: type 'bill' 为表单项目 (area_id, item_name), 'button' 为按钮 (button_modul_id)
create table xt_bill_area_item_prompt (
  id               varchar(100)  not null primary key,
  table_name       varchar(100)  not null default '',
  button_modul_id  varchar(100)  not null default '',
  area_id          varchar(100)  not null default '',
  item_name        varchar(100)  not null default '',
  type             varchar(20)   not null default '',
  prompt           varchar(2000) not null default '',
  enabled          varchar(10)   not null default '1'
)

-- 用户的列表过滤方案的显示位置与顺序
create table xt_list_filter_scheme_user_face (
  yh_id                     varchar(50)   not null default '',
  list_id                   varchar(100)  not null default '',
  xt_list_filter_scheme_id  varchar(100)  not null default '',
  display_place             varchar(10)   not null default '',
  is_hidden                 varchar(10)   not null default '0',
  row_index                 int           not null default 0
)

create table xt_list_user_filter_value (
  list_id  varchar(100)  not null default ''
)

create table xt_list_user_order_item (
  list_id  varchar(100)  not null default ''
)

create table xt_list_user_select_item (
  list_id  varchar(100)  not null default ''
)

-- batch, permissions
-- 模块分类 (xt_modul.modul_type)
create table xt_modul_type (
  id          varchar(100)  not null primary key,
  name        varchar(255)  not null default '',
  sfksq       varchar(10)   not null default '1',
  sfkgcd      varchar(10)   not null default '1',
  code_order  int           not null default 0
)

-- 菜单: 编号按级为前缀
create table xt_menu_tree (
  id          varchar(100)  not null primary key,
  name        varchar(255)  not null default '',
  modul_id    varchar(100)  not null default '',
  is_doc      varchar(10)   not null default '0',
  table_name  varchar(100)  not null default ''
)

-- 表单上挂接的模块: is_depand 依赖模块, is_father '1' 时 bill_modul_id 为其父模块
create table xt_bill_modul_define (
  id                  varchar(255)  not null primary key,
  bill_id             varchar(100)  not null default '',
  type                varchar(10)   not null default '0',
  modul_id            varchar(100)  not null default '',
  modul_display_name  varchar(255)  not null default '',
  is_pop_up           varchar(10)   not null default '0',
  link_type           varchar(10)   not null default '0',
  link_place          varchar(10)   not null default '0',
  is_depand           varchar(10)   not null default '0',
  is_father           varchar(20)   not null default '0',
  bill_modul_id       varchar(8000) not null default ''
)

-- 批量处理单据: batch_sql_template 中的 [table_name] [userid] [getdate] 由批量处理页面替换
create table xt_batch_bill (
  id                  varchar(100)  not null primary key,
  bill_name           varchar(255)  not null default '',
  list_id             varchar(100)  not null default '',
  title               varchar(255)  not null default '',
  batch_sql_template  varchar(4000) not null default '',
  list_filter         varchar(4000) not null default '',
  table_name          varchar(100)  not null default '',
  type                varchar(10)   not null default '0'
)

create table xt_list_filter_item (
  id                      varchar(255)  not null primary key,
  list_id                 varchar(100)  not null default '',
  row_index               int           not null default 0,
  item_name               varchar(100)  not null default '',
  table_name              varchar(100)  not null default '',
  table_col_name          varchar(100)  not null default '',
  item_title              varchar(255)  not null default '',
  item_date_format        varchar(50)   not null default '',
  item_popup_item_name    varchar(100)  not null default '',
  item_popup_value_index  varchar(100)  not null default '',
  item_option_id          varchar(50)   not null default '',
  item_popup_id           varchar(100)  not null default ''
)

-- 综合统计: 分组 (table_name '$datespecialgroup$' 时 table_col_name 为表达式), 统计项目, 用户设置, 图表选项 (count_id '' 为缺省)
create table xt_count (
  id                   varchar(100)  not null primary key,
  count_name           varchar(255)  not null default '',
  count_title          varchar(255)  not null default '',
  list_id              varchar(100)  not null default '',
  qx_bm_cols           varchar(2000) not null default '',
  qx_ry_cols           varchar(2000) not null default '',
  default_target_ids   varchar(2000) not null default '',
  default_head_group   varchar(255)  not null default '',
  default_left_groups  varchar(2000) not null default '',
  ifdefine             varchar(10)   not null default '1'
)

create table xt_count_group (
  id              varchar(255)  not null primary key,
  count_id        varchar(100)  not null default '',
  group_title     varchar(255)  not null default '',
  table_name      varchar(100)  not null default '',
  table_col_name  varchar(255)  not null default '',
  option_id       varchar(50)   not null default ''
)

create table xt_count_target (
  id              varchar(255)  not null primary key,
  count_id        varchar(100)  not null default '',
  target_name     varchar(100)  not null default '',
  title           varchar(255)  not null default '',
  value_type      varchar(10)   not null default '0',
  count_type      varchar(255)  not null default '',
  filter          varchar(2000) not null default '',
  count_function  varchar(50)   not null default 'sum'
)

create table xt_count_user (
  count_id  varchar(100)  not null default ''
)

create table xt_count_chart_option (
  id           varchar(100)  not null primary key,
  count_id     varchar(300)  not null default '',
  type         varchar(255)  not null default '',
  name         varchar(300)  not null default '',
  discription  varchar(300)  not null default '',
  [value]      varchar(300)  not null default ''
)

-- 需要创建批量审核, 记账, 核准, 关闭模块的表
create view view_need_creat_batch_shpi_tables as select table_name from xt_tables where shbz = '1'

create view view_need_creat_batch_jizhang_tables as select table_name from xt_tables where shbz = '1' and jzbz = '1'

create view view_need_creat_batch_hezhun_tables as select table_name from xt_tables where hzbz = '1'

create view view_need_creat_batch_GuanBi_tables as select table_name from xt_tables where gbbz = '1'

-- 权限设置页面的模块: 单据 (表) 名称, 模块名称, 按模块分类排序
create view v_xt_modul_button_title as select a.id, a.table_name, b.display_name bill_title, a.modul_name button_title, c.code_order from xt_modul a left join xt_tables b on a.table_name = b.table_name left join xt_modul_type c on a.modul_type = c.id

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

insert into xt_option_source (id, name, table_name, value_col_name, title_col_name) values ('cwkmlx', '科目类型', 'cwkmlx', 'id', 'name')

insert into xt_option_source (id, name, table_name, value_col_name, title_col_name) values ('cwjd', '余额方向', 'cwjd', 'id', 'name')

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

-- 科目汇总: 每个科目每月的本月合计, 含其下级科目
create view view_cw_kmhzz as
select a.kmbh, b.nd, b.yf, sum(b.qcye) qcye, sum(b.jfje) jfje, sum(b.dfje) dfje, sum(b.ye) qmye
from cw_kjkm a, cw_kmmxz b where b.jllx='3' and b.kmbh like a.kmbh + '%' group by a.kmbh, b.nd, b.yf


