/*
 * Guards the application against a computer clock that has been set back, and performs daily
 * database housekeeping plus one-time schema upgrades. checkSystemDate keeps the last seen date in
 * a static field, loading it once from the xt_preference row with id 'currentDate'. It throws if
 * today sorts before that date. It also writes the newer date back whenever today sorts after it.
 * Only on that first load or on such a date advance does it purge backup and orphaned filter rows
 * and refresh every shared cache. upgradeDatabaseSchema probes SQL Server catalog views for
 * columns and tables, adding only those found absent.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.DbExecutor;
import com.lf.lfbase.db.DbQuery;
import com.lf.lfbase.service.Api;
import com.lf.lfbase.service.LFException;
import com.lf.lfbase.messaging.StringUtil;
import lombok.SneakyThrows;

/**
 * 系统日期检查工具类 - 防止计算机系统日期被回调到软件记录的系统日期之前，
 * 并在系统日期更新时清理备份数据、触发缓存刷新
 */
public final class SystemDateChecker {

    /** 已存储在数据库中的系统日期 */
    private static String swxtrqy = "";
    /** 系统服务器日期 */
    public static String xtfwqrq = "";

    /**
     * 检查计算机当前日期是否早于软件记录的系统日期，早于则抛出异常；
     * 首次读取或日期前进时更新记录的日期，并刷新系统缓存
     */
    @SneakyThrows
    public static void checkSystemDate() {

        // Set when the stored date is first loaded or when it advances; it gates all the cleanup
        // and cache reloading below, which otherwise runs at most once per process start and once
        // per day change.
        boolean bsswxtrq = false;
        String dqxtrq = StringUtil.today();

        // Only the first call, or any call while the field is still empty, reaches the database;
        // later calls compare against the in-memory value.
        if (StringUtil.isEmpty(swxtrqy)) {
            String[] xtryrqdate = DbQuery.query("select value from xt_preference where id='currentDate' ");
            // A null or empty result means no 'currentDate' row exists, so today becomes the
            // baseline and is persisted immediately.
            if (xtryrqdate == null || xtryrqdate.length == 0) {
                swxtrqy = dqxtrq;
                bsswxtrq = true;
                // Delete and insert go out as one SQL Server batch with no separator, so any stale
                // row with the same id is replaced rather than duplicated. The date text is
                // spliced directly into the literal.
                String isql = "delete from xt_preference where id='currentDate' " + 
                " insert into xt_preference (id,name,title,value,discription,xtbz,ssbm,ssry,autokeyword) values ('currentDate','currentDate','当前系统日期','" + swxtrqy + "','','1','','','')";
                DbExecutor.execute(isql);
            } else {
                // Only the first column of the first returned value is used as the stored date.
                swxtrqy = xtryrqdate[0];
                bsswxtrq = true;
            }
        }
        // The comparison is a plain case-insensitive string compare. It matches chronological
        // order only when both strings use the same fixed-width, most-significant-first format.
        // For example, a stored value ending in "-10" against today ending in "-09" compares
        // greater, so the call throws and none of the cleanup below runs.
        if (swxtrqy.compareToIgnoreCase(dqxtrq) > 0) {
            throw new LFException("当前计算机的系统日期【" + dqxtrq + "】早于软件的系统日期【" + swxtrqy + 
            "】，软件开始使用后不能修改计算机系统日期，否则会造成系统数据混乱！");
        }

        // Today sorts later than the stored date, so the in-memory and persisted dates both move
        // forward using the same delete-then-insert batch as the first-run path.
        if (swxtrqy.compareToIgnoreCase(dqxtrq) < 0) {
            swxtrqy = dqxtrq;
            bsswxtrq = true;
            String isql = "delete from xt_preference where id='currentDate' " + 
            " insert into xt_preference (id,name,title,value,discription,xtbz,ssbm,ssry,autokeyword) values ('currentDate','currentDate','当前系统日期','" + swxtrqy + "','','1','','','')";
            DbExecutor.execute(isql);
        }
        // An unchanged date on a call after the first ends here, keeping the routine cheap when
        // called repeatedly within a day.
        if (!bsswxtrq) return;
        // Deletes rows from the SQL backup table according to a day-difference test on jlrq
        // against the database clock (getdate), not the application's today value.
        String xtsql = " delete xt_sql_bak where datediff(day,jlrq,getdate())<2 ";
        DbExecutor.execute(xtsql);
        xtfwqrq = StringUtil.getServerDate();
        // Both option-code maps are emptied so they are rebuilt lazily from current data on next
        // use.
        OptionCodeCache.formAreaTypes.clear();
        OptionCodeCache.businessTypes.clear();
        xtsql = " delete xt_listret_bak where datediff(day,jlrq,getdate())<2 ";
        DbExecutor.execute(xtsql);

        // Three deletes run as one batch, in order. First, filter templates no longer referenced
        // by any scheme, favorite or later-scheme are removed. Next, template sub rows whose
        // parent template is gone are removed, which includes those orphaned by the first delete.
        // Last, type '2' filter schemes not referenced by any warning definition are removed.
        // Reordering the first two would leave orphaned sub rows until the next pass.
        String delsql = "delete xt_list_filter_template where id not in( select template_id from xt_list_filter_scheme " + 
        " union  select template_id from xt_count_favorite " + 
        " union  select template_id from xt_list_user_later_scheme) \r\n";
        delsql = (new StringBuilder()).append(delsql)
        .append("delete xt_list_filter_template_sub where  template_id   not in (select id from xt_list_filter_template) \r\n").toString();
        delsql = (new StringBuilder()).append(delsql)
        .append("delete xt_list_filter_scheme where type = '2' and id not in (select scheme_id from xt_warn_define) \r\n").toString();
        DbExecutor.execute(delsql);

        // After the purges, preferences are reloaded and each module-, list- and table-level cache
        // is cleared. The debug flag is reread too, so in-memory state reflects the database as it
        // now stands.
        AppConfig.loadPreferences();
        TableCacheRefresher.clearAllCaches();
        ConfigReader.reload();
        ModulCache.clear();
        ListCache.clear();
        Api.loadDebugStatus();

    }

    /**
     * 升级数据库结构，检查必要的字段是否存在
     * 如果并不存在，则进行修改
     */
    public static void upgradeDatabaseSchema() {

        // Each block below follows the same pattern. It queries syscolumns joined to sysobjects
        // for a table name and one probe column. A null or empty result means the probe is absent,
        // and only then are the block's statements executed. Every block except the
        // xt_count_chart_option table check uses a probe column. When a probe is already present,
        // the other columns in its block are assumed present as well and are not checked
        // individually.
        String[] ret;
        String str1;
        ret = DbQuery.query("select * from syscolumns b,sysobjects a where a.id=b.id and a.name='xt_tables' and b.name='is_create_import ' ");
        if (ret == null || ret.length == 0) {
            // NOT NULL with a DEFAULT lets the column be added to a table that already has rows,
            // each existing row receiving the default.
            str1 = " alter  table xt_tables add  is_create_import varchar(5000) not null default'0'";
            DbExecutor.execute(str1);
        }
        // The probe column is on xt_tables_define, yet the same column is also added to
        // xt_bill_area_item, so both tables are upgraded based on one check.
        ret = DbQuery.query("select * from syscolumns b,sysobjects a where a.id=b.id and a.name='xt_tables_define' and b.name='allow_qguanlian_modify ' ");
        if (ret == null || ret.length == 0) {
            str1 = " alter  table xt_bill_area_item add  allow_qguanlian_modify varchar(5000) not null default'0'";
            String str2 = " alter  table xt_tables_define add  allow_qguanlian_modify varchar(5000) not null default'0'";
            DbExecutor.execute(str1);
            DbExecutor.execute(str2);
        }
        // One probe, is_add_m, stands for four related columns that are each added by separate
        // execute calls.
        ret = DbQuery.query("select * from syscolumns b,sysobjects a where a.id=b.id and a.name='xt_tables_define' and b.name='is_add_m ' ");
        if (ret == null || ret.length == 0) {
            str1 = " alter  table xt_tables_define add  is_add_m varchar(5000) not null default'0'";
            String str2 = " alter  table xt_tables_define add  is_update_m varchar(5000) not null default'0'";
            String str3 = " alter  table xt_tables_define add  is_detail_m varchar(5000) not null default'0'";
            String str4 = " alter  table xt_tables_define add  is_list_m varchar(5000) not null default'0'";
            DbExecutor.execute(str1);
            DbExecutor.execute(str2);
            DbExecutor.execute(str3);
            DbExecutor.execute(str4);
        }
        ret = DbQuery.query("select * from syscolumns b,sysobjects a where a.id=b.id and a.name='xt_popups' and b.name='max_display_line' ");
        if (ret == null || ret.length == 0) {
            str1 = " alter  table xt_popups add  max_display_line numeric(19,8) not null default 99999999";
            DbExecutor.execute(str1);
        }
        ret = DbQuery.query("select * from syscolumns b,sysobjects a where a.id=b.id and a.name='xt_tables_define' and b.name='allow_shenhe_modify ' ");
        if (ret == null || ret.length == 0) {
            str1 = " alter  table xt_bill_area_item add  allow_shenhe_modify varchar(5000) not null default'0'";
            String str2 = " alter  table xt_tables_define add  allow_shenhe_modify varchar(5000) not null default'0'";
            DbExecutor.execute(str1);
            DbExecutor.execute(str2);
        }
        ret = DbQuery.query("select * from syscolumns b,sysobjects a where a.id=b.id and a.name='xt_tables_define' and b.name='sys_item_type' ");
        if (ret == null || ret.length == 0) {
            str1 = " alter table xt_tables_define add sys_item_type varchar(100) not null DEFAULT '' ";
            // SELECT INTO with an always-false predicate copies only the column structure of
            // xt_tables_define into a new empty table. Running it after the ALTER means the copy
            // already includes sys_item_type.
            String str2 = " select * into xt_tables_define_sys_item from xt_tables_define where 1<>1 ";
            // The copied table carries no key, so a clustered primary key on id is added
            // explicitly after the copy exists.
            String str3 = " ALTER TABLE [dbo].[xt_tables_define_sys_item] ADD CONSTRAINT [PK_xt_tables_define_sys_item] PRIMARY KEY  CLUSTERED  ([id])  ON [PRIMARY] ";

            DbExecutor.execute(str1);
            DbExecutor.execute(str2);
            DbExecutor.execute(str3);
        }
        ret = DbQuery.query("select * from syscolumns b,sysobjects a where a.id=b.id and a.name='xt_menu_tree_qxz' and b.name='is_doc' ");
        if (ret == null || ret.length == 0) {
            str1 = " alter table xt_menu_tree_qxz add is_doc varchar(100) not null DEFAULT '' ";
            // Multiple ALTER statements are concatenated into one string and sent as a single SQL
            // Server batch; the same technique is used by the later multi-column blocks.
            str1 = str1 + " alter table xt_menu_tree_qxz add table_name varchar(100) not null DEFAULT '' ";
            DbExecutor.execute(str1);
        }
        ret = DbQuery.query("select * from syscolumns b,sysobjects a where a.id=b.id and a.name='xt_bill_area' and b.name='add_button_title' ");
        if (ret == null || ret.length == 0) {
            str1 = " alter table xt_bill_area add   add_button_title  varchar(255)  not null default ''";
            str1 = str1 + " alter table xt_bill_area add   del_button_title  varchar(255)  not null default '' ";
            str1 = str1 + " alter table xt_bill_area add   is_txm  varchar(255)  not null default '0' ";

            DbExecutor.execute(str1);
        }
        ret = DbQuery.query("select * from syscolumns b,sysobjects a where a.id=b.id and a.name='xt_list' and b.name='ifdisplay_favorite' ");
        if (ret == null || ret.length == 0) {
            str1 = " alter table xt_list add   ifdisplay_favorite  varchar(255)  not null default '1'";
            str1 = str1 + " alter table xt_list add   ifdisplay_item_select  varchar(255)  not null default '1' ";
            str1 = str1 + " alter table xt_list add   ifdisplay_hot  varchar(255)  not null default '1' ";
            str1 = str1 + " alter table xt_list add   ifsetup_filter  varchar(255)  not null default '1' ";

            DbExecutor.execute(str1);
        }
        ret = DbQuery.query("select * from syscolumns b,sysobjects a where a.id=b.id and a.name='xt_list' and b.name='iflist_item_order' ");
        if (ret == null || ret.length == 0) {
            str1 = " alter table xt_list add   ifdisplay_group  varchar(255)  not null default '1'";
            str1 = str1 + " alter table xt_list add   iflist_item_order  varchar(255)  not null default '1' ";

            DbExecutor.execute(str1);
        }
        ret = DbQuery.query("select * from syscolumns b,sysobjects a where a.id=b.id and a.name='xt_list_filter_scheme' and b.name='default_select_items' ");
        if (ret == null || ret.length == 0) {
            str1 = " alter table xt_list_filter_scheme add  default_select_items    varchar(4000) not  null default ''";
            str1 = str1 + " alter table xt_list_filter_scheme add   default_group    varchar(4000) not  null default ''";
            str1 = str1 + " alter table xt_list_filter_scheme add   default_order    varchar(4000) not  null default ''";
            str1 = str1 + " alter table xt_list_filter_scheme add   is_dynamic_group    varchar(4000) not  null default '0'";


            DbExecutor.execute(str1);
        }
        ret = DbQuery.query("select * from syscolumns b,sysobjects a where a.id=b.id and a.name='xt_option_source' and b.name='is_count_dynamic_group' ");
        if (ret == null || ret.length == 0) {
            str1 = " alter table xt_option_source add  is_count_dynamic_group  varchar(255)  not null default '0'";
            DbExecutor.execute(str1);
        }
        ret = DbQuery.query("select * from syscolumns b,sysobjects a where a.id=b.id and a.name='xt_option_source' and b.name='is_qx' ");
        if (ret == null || ret.length == 0) {
            str1 = " alter table xt_option_source add  is_qx  varchar(255)  not null default '0'";
            DbExecutor.execute(str1);
        }
        ret = DbQuery.query("select * from syscolumns b,sysobjects a where a.id=b.id and a.name='xt_sql_bak' and b.name='items' ");
        if (ret == null || ret.length == 0) {
            str1 = " alter table xt_sql_bak add  items  varchar(4000)  not null default ''";
            str1 = str1 + " alter table xt_sql_bak add   sqlbaksum    text not  null default ''";
            DbExecutor.execute(str1);
        }
        // This probe checks sysobjects by name only, so it tests whether the table exists at all,
        // then creates it with an id primary key and defaulted text columns.
        ret = DbQuery.query("select * from sysobjects where name='xt_count_chart_option' ");
        if (ret == null || ret.length == 0) {
            str1 = " create table xt_count_chart_option (id varchar(100) primary key ,";
            str1 = str1 + "count_id varchar(300) not null default '', type varchar(255)   not null default '',";
            str1 = str1 + "name varchar(300)\tnot null default '',";
            str1 = str1 + "discription\tvarchar(300) not null default '',";
            str1 = str1 + "value\tvarchar(300) not null default '')";
            DbExecutor.execute(str1);
        }
        ret = DbQuery.query("select * from syscolumns b,sysobjects a where a.id=b.id and a.name='xt_tables_define' and b.name='is_print' ");
        if (ret == null || ret.length == 0) {
            // The probe covers xt_tables_define only, but the batch also alters
            // xt_tables_define_sys and adds print settings to xt_tables, with defaults such as
            // '2', '5' and '600'.
            str1 = " alter table xt_tables_define add  is_print  char(1)  not null default ''";
            str1 = str1 + " alter table xt_tables_define_sys add  is_print  char(1)  not null default ''";
            str1 = str1 + " alter table xt_tables add   print_type    varchar(50) not null default '2' ";
            str1 = str1 + " alter table xt_tables add   print_lines   varchar(50) not null default '5' ";
            str1 = str1 + " alter table xt_tables add   print_cols    varchar(50) not null default '600'";
            str1 = str1 + " alter table xt_tables add   headers       varchar(2000) not null default ''";
            str1 = str1 + " alter table xt_tables add   footers       varchar(2000) not null default ''";


            DbExecutor.execute(str1);
        }
        ret = DbQuery.query("select * from syscolumns b,sysobjects a where a.id=b.id and a.name='xt_tables_define' and b.name='autocomplete_type' ");
        if (ret == null || ret.length == 0) {
            str1 = " alter table xt_tables_define add  autocomplete_type  varchar(50)  not null default ''";
            str1 = str1 + " alter table xt_tables_define add  is_default_filter  char(1)  not null default '0'";
            str1 = str1 + " alter table xt_tables_define add  is_default_list  char(1)  not null default '0'";
            str1 = str1 + " alter table xt_tables_define add  is_default_count  char(1)  not null default '0'";
            str1 = str1 + " alter table xt_tables_define add  is_default_count_header  char(1)  not null default '0'";

            str1 = str1 + " alter table xt_bill_area_item add  autocomplete_type  varchar(50)  not null default ''";


            DbExecutor.execute(str1);
        }
        ret = DbQuery.query("select * from syscolumns b,sysobjects a where a.id=b.id and a.name='xt_bill_copy' and b.name='source_list_filter_sub' ");
        if (ret == null || ret.length == 0) {
            str1 = " alter table xt_bill_copy add  source_list_filter_sub varchar (500)  not null default ''";
            DbExecutor.execute(str1);
        }
        // Adds matching type columns to both the count target and count group tables, each
        // defaulting to 'pt'.
        ret = DbQuery.query("select * from syscolumns b,sysobjects a where a.id=b.id and a.name='xt_count_target' and b.name='target_type' ");
        if (ret == null || ret.length == 0) {
            str1 = " alter table xt_count_target add  target_type  varchar(50)  not null default 'pt'";
            str1 = str1 + " alter table xt_count_group add  group_type  varchar(50)  not null default 'pt'";

            DbExecutor.execute(str1);
        }
        ret = DbQuery.query("select * from syscolumns b,sysobjects a where a.id=b.id and a.name='xt_count_favorite' and b.name='url_address' ");
        if (ret == null || ret.length == 0) {
            str1 = " alter table xt_count_favorite add  url_address             varchar(100)         not null default ''";
            str1 = str1 + " alter table xt_count_favorite add  parameters             varchar(6000)       not  null default ''";

            DbExecutor.execute(str1);
        }
        ret = DbQuery.query("select * from syscolumns b,sysobjects a where a.id=b.id and a.name='xt_list_item' and b.name='list_value_template' ");
        if (ret == null || ret.length == 0) {
            str1 = " alter  table xt_list_item add  list_value_template varchar(5000) not null default''";
            DbExecutor.execute(str1);
        }
        ret = DbQuery.query("select * from syscolumns b,sysobjects a where a.id=b.id and a.name='xt_bill_area_item' and b.name='detail_value_template' ");
        if (ret == null || ret.length == 0) {
            str1 = " alter  table xt_bill_area_item add  detail_value_template varchar(5000) not null default''";

            DbExecutor.execute(str1);
        }
        ret = DbQuery.query("select * from syscolumns b,sysobjects a where a.id=b.id and a.name='xt_tables_define' and b.name='list_value_template' ");
        if (ret == null || ret.length == 0) {
            str1 = " alter  table xt_tables_define add  list_value_template varchar(5000) not null default''";
            str1 += " alter  table xt_tables_define add  detail_value_template varchar(5000) not null default''";

            DbExecutor.execute(str1);
        }
        ret = DbQuery.query("select * from syscolumns b,sysobjects a where a.id=b.id and a.name='xt_option_source' and b.name='add_bill_modul_id' ");
        if (ret == null || ret.length == 0) {
            str1 = " alter table xt_option_source add   add_bill_modul_id   varchar(2000) not null default ''";
            str1 += " alter table xt_option_source add   button_title   varchar(2000) not null default ''";
            DbExecutor.execute(str1);
        }
        ret = DbQuery.query("select * from syscolumns b,sysobjects a where a.id=b.id and a.name='xt_popups' and b.name='pc_type' ");
        if (ret == null || ret.length == 0) {
            str1 = " alter table xt_popups add pc_type   varchar(255) not null default ''";
            str1 += " alter table xt_popups add bach_pop_title   varchar(2000) not null default ''";
            DbExecutor.execute(str1);
        }
        ret = DbQuery.query("select * from syscolumns b,sysobjects a where a.id=b.id and a.name='xt_waitmessagelist' and b.name='srcid' ");
        if (ret == null || ret.length == 0) {
            // The same srcid column is added to the waiting, finished and received message tables,
            // with the check made only against the waiting list table.
            str1 = " alter table xt_waitmessagelist add srcid numeric(19,8) not null default 0";
            str1 += " alter table xt_finishmessagelist add srcid numeric(19,8) not null default 0";
            str1 += " alter table xt_recemessagelist add srcid numeric(19,8) not null default 0";
            DbExecutor.execute(str1);
        }
        ret = DbQuery.query("select * from syscolumns b,sysobjects a where a.id=b.id and a.name='xt_option_source' and b.name='relate_option_id' ");
        if (ret == null || ret.length == 0) {
            str1 = " alter table xt_option_source add   relate_option_id   varchar(200) not null default ''";
            str1 += " alter table xt_option_source add   relate_col_name   varchar(200) not null default ''";
            DbExecutor.execute(str1);
        }
        ret = DbQuery.query("select * from syscolumns b,sysobjects a where a.id=b.id and a.name='xt_modul' and b.name='is_bill_item_qx' ");
        if (ret == null || ret.length == 0) {
            str1 = " alter table xt_modul add is_bill_item_qx varchar(255) not null default ''";
            DbExecutor.execute(str1);
        }
        ret = DbQuery.query("select * from syscolumns b,sysobjects a where a.id=b.id and a.name='xt_finishmessagelist' and b.name='recerpt' ");
        if (ret == null || ret.length == 0) {
            str1 = " alter table xt_finishmessagelist add recerpt varchar(5000) not null default ''";
            DbExecutor.execute(str1);
        }
        ret = DbQuery.query("select * from syscolumns b,sysobjects a where a.id=b.id and a.name='xt_bill_modul_define' and b.name='is_control' ");
        if (ret == null || ret.length == 0) {
            str1 = " alter table xt_bill_modul_define add   is_control   varchar(20) not null default '0'";
            str1 += " alter table xt_bill_modul_define add   target_table   varchar(20) not null default ''";
            str1 += " alter table xt_bill_modul_define add   out_filter   varchar(20) not null default ''";
            str1 += " alter table xt_bill_modul_define add   target_table_col   varchar(20) not null default ''";
            str1 += " alter table xt_bill_modul_define add   control_message   varchar(20) not null default ''";
            DbExecutor.execute(str1);
        }
        ret = DbQuery.query("select * from syscolumns b,sysobjects a where a.id=b.id and a.name='xt_list_filter_scheme' and b.name='report_title' ");
        if (ret == null || ret.length == 0) {
            str1 = " alter table xt_list_filter_scheme add report_title varchar(2000) not null default '' ";
            str1 += " alter table xt_list_filter_scheme add category varchar(2000) not null default '' ";
            DbExecutor.execute(str1);
        }
        ret = DbQuery.query("select * from syscolumns b,sysobjects a where a.id=b.id and a.name='xt_bill_area_item' and b.name='item_popup_button_img' ");
        if (ret == null || ret.length == 0) {
            str1 = " alter table xt_bill_area_item add item_popup_button_img varchar(8000) not null default '' ";
            str1 += " alter table xt_bill_area_item add ext_popup_link varchar(8000) not null default '' ";
            DbExecutor.execute(str1);
        }
        ret = DbQuery.query("select * from syscolumns b,sysobjects a where a.id=b.id and a.name='xt_bill_area_item' and b.name='event' ");
        if (ret == null || ret.length == 0) {
            str1 = " alter table xt_bill_area_item add event varchar(8000) not null default'' ";
            DbExecutor.execute(str1);
        }
        ret = DbQuery.query("select * from syscolumns b,sysobjects a where a.id=b.id and a.name='xt_enetip' and b.name='jxtype' ");
        if (ret == null || ret.length == 0) {
            str1 = " alter table xt_enetip add jxtype varchar(20) not null DEFAULT '0' ";
            str1 = str1 + " alter TABLE dbo.xt_enetip add host_ip varchar(8000) not null DEFAULT '' ";
            DbExecutor.execute(str1);
        }
        ret = DbQuery.query("select * from syscolumns b,sysobjects a where a.id=b.id and a.name='xt_bill_modul_define' and b.name='is_father' ");
        if (ret == null || ret.length == 0) {
            // The new column is added by its own execute call before the UPDATE runs separately.
            // That way the column already exists when the UPDATE statement is parsed, and existing
            // rows then take their value from is_depand.
            str1 = " alter table xt_bill_modul_define add is_father varchar(20) not null DEFAULT '0' ";
            DbExecutor.execute(str1);
            str1 = " update xt_bill_modul_define set is_father=is_depand";
            DbExecutor.execute(str1);
        }
        ret = DbQuery.query("select * from syscolumns b,sysobjects a where a.id=b.id and a.name='xt_bill_modul_define' and b.name='bill_modul_id' ");
        if (ret == null || ret.length == 0) {
            str1 = " alter table xt_bill_modul_define add bill_modul_id varchar(8000) not null DEFAULT '' ";
            DbExecutor.execute(str1);
        }
        ret = DbQuery.query("select * from syscolumns b,sysobjects a where a.id=b.id and a.name='xt_tables_define' and b.name='is_sub_list' ");
        if (ret == null || ret.length == 0) {
            str1 = " alter table xt_tables_define add is_sub_list varchar(8000) not null DEFAULT '0' ";
            DbExecutor.execute(str1);
        }
        ret = DbQuery.query("select * from syscolumns b,sysobjects a where a.id=b.id and a.name='xt_tables_define' and b.name='user_define_name' ");
        if (ret == null || ret.length == 0) {
            str1 = " alter table xt_tables_define add user_define_name varchar(8000) not null DEFAULT '' ";
            DbExecutor.execute(str1);
        }
        // sendResult is the probe, but the state column is added in the same batch ahead of it.
        ret = DbQuery.query("select * from syscolumns b,sysobjects a where a.id=b.id and a.name='xt_finishmessagelist' and b.name='sendResult' ");
        if (ret == null || ret.length == 0) {
            str1 = " alter table xt_finishmessagelist add state varchar(8000) not null DEFAULT '' ";
            str1 = str1 + " alter table xt_finishmessagelist add sendResult varchar(8000) not null DEFAULT '' ";
            DbExecutor.execute(str1);
        }
        ret = DbQuery.query("select * from syscolumns b,sysobjects a where a.id=b.id and a.name='xt_tables' and b.name='table_type' ");
        if (ret == null || ret.length == 0) {
            // Existing rows receive table_type '01' and printbz '1' as defaults.
            str1 = " alter table xt_tables add table_type varchar(8000) not null DEFAULT '01' ";
            str1 = str1 + " alter table xt_tables add printbz varchar(8000) not null DEFAULT '1' ";
            DbExecutor.execute(str1);
        }
        ret = DbQuery.query("select * from syscolumns b,sysobjects a where a.id=b.id and a.name='xt_modul' and b.name='middle_modul_id' ");
        if (ret == null || ret.length == 0) {
            str1 = " alter table xt_modul add middle_modul_id varchar(8000) not null default ''";
            DbExecutor.execute(str1);
        }

    }
}
