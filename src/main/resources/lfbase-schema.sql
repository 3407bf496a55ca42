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

-- forum

-- lists, popups, bills

-- relations, caches

-- batch, permissions

-- accounting

