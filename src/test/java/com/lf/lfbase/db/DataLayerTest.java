/*
 * Checks the data-access helpers against three xt_log rows seeded in setUp: a1 and a3 have an opt
 * value and a2 has none. DbQuery.query flattens every row's columns into one String array,
 * queryPage gives a total and then one array per row, and DbExecutor runs whole batches.
 */
package com.lf.lfbase.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lf.lfbase.TestDb;
import com.lf.lfbase.common.ConfigReader;
import com.lf.lfbase.messaging.StringUtil;

import org.junit.BeforeClass;
import org.junit.Test;

public class DataLayerTest {

    @BeforeClass
    public static void setUp() {
        TestDb.open("DataLayerTest");
        DbExecutor.execute("insert into xt_log (id,uid,opt) values ('a1','u1','1')\r\n"
                + "insert into xt_log (id,uid) values ('a2','u2')\r\n"
                + "insert into xt_log (id,uid,opt) values ('a3','u3','3')");
    }

    @Test
    public void queryGivesFlatRowsWithNullAsEmpty() {
        // nullif makes a2's opt SQL NULL however it was stored, and NULL comes back as "".
        assertArrayEquals(new String[] { "a1", "1", "a2", "", "a3", "3" },
                DbQuery.query("select id,nullif(opt,'') from xt_log where id like 'a%' order by id"));
        assertEquals(0, DbQuery.query("select id from xt_log where id='none'").length);
    }

    @Test
    public void queryPageGivesTotalAndPageRows() {
        // Rows run a3, a2, a1 in pages of two, so page two holds only a1, prefixed with its
        // overall row number 3; page[0][0] is the total.
        String[][] page = DbQuery.queryPage("select top 99999999 id,uid from xt_log where id like 'a%' order by id desc", 2, 2);
        assertEquals("3", page[0][0]);
        assertArrayEquals(new String[] { "3", "a1", "u1" }, page[1]);
    }

    @Test
    public void executeRunsWholeBatch() {
        // Statements are split by CRLF or by a space on one line; b2 is inserted and deleted in
        // the same batch, so b1 with its updated uid is the only row left.
        DbExecutor.execute("insert xt_log (id,uid) values ('b1','x')\r\n"
                + "update xt_log set uid='y' where id='b1'\r\n"
                + "insert xt_log (id,uid) values ('b2','z') delete xt_log where id='b2'");
        assertArrayEquals(new String[] { "b1", "y" }, DbQuery.query("select id,uid from xt_log where id like 'b%'"));
    }

    @Test
    public void splitIsLiteralAndDropsTrailingEmpties() {
        // The separator is literal, not a regex: "**" yields an empty piece, but the trailing
        // separator adds none.
        assertArrayEquals(new String[] { "a", "b", "", "c" }, StringUtil.split("a*b**c*", "*"));
        assertArrayEquals(new String[] { "delete x", "insert y" }, StringUtil.split("delete x\r\ninsert y\r\n\r\n", "\r\n"));
        assertEquals(0, StringUtil.split(null, ",").length);
    }

    @Test
    public void systemPropertyWinsOverSettingsFile() {
        assertEquals("lfbase", ConfigReader.getValue("dbName"));
        System.setProperty("dbName", "other");
        try {
            assertEquals("other", ConfigReader.getValue("dbName"));
        } finally {
            // Cleared in finally so later tests read the settings file value again.
            System.clearProperty("dbName");
        }
    }
}
