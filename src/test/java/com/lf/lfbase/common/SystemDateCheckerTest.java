/*
 * Tests the system-date guard, the loading of option lists and the schema upgrade on a shared test
 * database. Before each test, newProcess overwrites the private static field swxtrqy through
 * reflection and deletes the stored currentDate preference, so each checkSystemDate call behaves
 * as on a first start. The date tests then compare the stored and static dates with today or
 * expect a refusal. The upgrade test drops columns, runs the upgrade twice and counts columns.
 */
package com.lf.lfbase.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.lf.lfbase.TestDb;
import com.lf.lfbase.db.DbExecutor;
import com.lf.lfbase.db.DbQuery;
import com.lf.lfbase.messaging.StringUtil;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SystemDateCheckerTest {

    @BeforeClass
    public static void setUp() {
        TestDb.open("SystemDateCheckerTest");
    }

    /** 每个测试如同新启动的程序: 记录的系统日期尚未读入 */
    @Before
    public void newProcess() throws Exception {
        // getDeclaredField with setAccessible is needed because the field is private; null is
        // passed as the target because the field is static.
        Field recorded = SystemDateChecker.class.getDeclaredField("swxtrqy");
        recorded.setAccessible(true);
        recorded.set(null, "");
        DbExecutor.execute("delete from xt_preference where id='currentDate'");
    }

    @Test
    public void todayPassesAndIsRecorded() {
        // With no stored date, today is written to xt_preference and to the static xtfwqrq.
        SystemDateChecker.checkSystemDate();
        assertEquals(StringUtil.today(), DbQuery.query("select value from xt_preference where id='currentDate'")[0]);
        assertEquals(StringUtil.today(), SystemDateChecker.xtfwqrq);
    }

    @Test
    public void recordedDateInTheFutureIsRefused() {
        // A stored date later than today makes checkSystemDate throw, with both dates in the
        // message.
        DbExecutor.execute("insert into xt_preference (id,name,value) values ('currentDate','currentDate','2999-01-01')");
        assertEquals("当前计算机的系统日期【" + StringUtil.today() + "】早于软件的系统日期【2999-01-01】，软件开始使用后不能修改计算机系统日期，否则会造成系统数据混乱！",
                assertThrows(Exception.class, SystemDateChecker::checkSystemDate).getMessage());
    }

    /** 业务类型总是装入; 最早的日志早于服务器日期十年以上时也装入表单区域类型 */
    @Test
    public void optionListsLoadTheBusinessTypesAndOnOldLogsTheFormAreaTypes() {
        // The business type title ends with a space, and the expected title below has none, so
        // titles are trimmed when loaded.
        DbExecutor.execute("insert xt_option_code (id,group_name,code_value,code_title) values ('b1','业务类型','01','销售 ')\r\n"
                + "insert xt_option_code (id,group_name,code_value,code_title) values ('a1','表单区域类型','01','主表')\r\n"
                + "insert xt_log (id,uid,content) values ('2000010100000000000','admin','old')");
        // The static lists are emptied first, so the counts below reflect only this load.
        OptionCodeCache.businessTypes.clear();
        OptionCodeCache.formAreaTypes.clear();
        OptionCodeCache.loadOptionLists();
        assertEquals(1, OptionCodeCache.businessTypes.size());
        assertEquals(1, OptionCodeCache.formAreaTypes.size());
        OptionCodeCache b = (OptionCodeCache) OptionCodeCache.businessTypes.get(0), a = (OptionCodeCache) OptionCodeCache.formAreaTypes.get(0);
        assertEquals("b1 01 销售, a1 01 主表", b.id + " " + b.codeValue + " " + b.codeTitle + ", " + a.id + " " + a.codeValue + " " + a.codeTitle);
    }

    /** 升级加上缺少的列 (也是消息列表的 srcid); 已是最新时不再改动 */
    @Test
    public void upgradeAddsMissingColumnsOnce() {
        // syscolumns and sysobjects are SQL Server catalogs: col finds column is_doc of
        // xt_menu_tree_qxz, and srcid lists the message tables that have srcid.
        String col = "select * from syscolumns b,sysobjects a where a.id=b.id and a.name='xt_menu_tree_qxz' and b.name='is_doc'";
        String srcid = "select a.name from syscolumns b,sysobjects a where a.id=b.id and b.name='srcid' and a.name in ('xt_waitmessagelist','xt_finishmessagelist','xt_recemessagelist')";
        // Dropping srcid from all three message tables forces the upgrade to add it back.
        DbExecutor.execute("alter table xt_waitmessagelist drop column srcid alter table xt_finishmessagelist drop column srcid alter table xt_recemessagelist drop column srcid");
        assertEquals(0, DbQuery.query(col).length);
        SystemDateChecker.upgradeDatabaseSchema();
        // The column count after the first upgrade must stay the same after the second run.
        int columns = DbQuery.query("select name from syscolumns").length;
        assertEquals(true, DbQuery.query(col).length > 0);
        assertEquals(3, DbQuery.query(srcid).length);
        SystemDateChecker.upgradeDatabaseSchema();
        assertEquals(columns, DbQuery.query("select name from syscolumns").length);
    }
}
