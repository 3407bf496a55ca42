/*
 * TableDefCache turns catalogue rows into TableDefine objects, and setUp seeds those rows once.
 * The seed holds a goods table with four column rows, an order table whose key column is declared,
 * a table with no column rows, and a relation from order to goods. All tests read this one seed,
 * so extra column rows for these tables would change counts asserted elsewhere. The sys-item test
 * writes xt_tables_define_sys_item directly and runs the generated script back through DbExecutor.
 */
package com.lf.lfbase.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lf.lfbase.TestDb;
import com.lf.lfbase.db.DbExecutor;
import com.lf.lfbase.db.DbQuery;
import com.lf.lfbase.messaging.StringUtil;

import org.junit.BeforeClass;
import org.junit.Test;

public class TableDefCacheTest {

    @BeforeClass
    public static void setUp() {
        TestDb.open("TableDefCacheTest");
        // Goods columns use row_index 2, 10 and 11, so numeric order (mc, dj, dw) differs from
        // text order, where "10" sorts before "2"; g4 has enabled '0'.
        DbExecutor.execute("insert into xt_tables (id,table_name,display_name,name_col) values ('t_goods','t_goods','货品','mc')\r\n"
                + "insert into xt_tables (id,table_name,display_name) values ('t_order','t_order','订单')\r\n"
                + "insert into xt_tables (id,table_name,display_name) values ('t_empty','t_empty','无字段')\r\n"
                + "insert into xt_tables_define (id,table_name,row_index,colume_name,display_name,user_define_name,colume_type,is_list,is_list_keyword_item,bdxmlx,item_option_source_id,is_add_m)"
                + " values ('g1','t_goods',2,'mc','名称','货品名称','4','1','1','030','251','1')\r\n"
                + "insert into xt_tables_define (id,table_name,row_index,colume_name,display_name,colume_type,decimal_num,is_list,is_hidden,default_value)"
                + " values ('g2','t_goods',10,'dj','单价','2',2,'1','1','getdate')\r\n"
                + "insert into xt_tables_define (id,table_name,row_index,colume_name,display_name,colume_type,item_option_source_name)"
                + " values ('g3','t_goods',11,'dw','单位','4','个&箱&包')\r\n"
                + "insert into xt_tables_define (id,table_name,row_index,colume_name,display_name,colume_type,enabled)"
                + " values ('g4','t_goods',12,'old','停用','4','0')\r\n"
                + "insert into xt_tables_define (id,table_name,row_index,colume_name,display_name,colume_type,is_primary)"
                + " values ('o1','t_order',1,'ddh','订单号','4','1')\r\n"
                + "insert into xt_tables_define (id,table_name,row_index,colume_name,display_name,colume_type)"
                + " values ('o2','t_order',2,'goods_id','货品','1')\r\n"
                + "insert into xt_table_relation (id,main_table_name,main_col_name,sub_table_name,sub_table_col_name,is_count)"
                + " values ('r1','t_order','goods_id','t_goods','id','1')");
    }

    @Test
    public void getTableDefineGivesColumnsWithLabelsTypesFlagsAndDecimals() {
        TableDefine td = TableDefCache.getTableDefine("t_goods");
        assertEquals("货品", td.displayName);
        // 没有声明主键: 先加一个隐藏的 id 主键列; 停用的列不装入; 按 row_index 数值排序
        assertEquals(4, td.columns.size());
        // The added id column comes first with an empty formItemType, and getPrimaryKey reports it
        // because no column row sets is_primary.
        ColumnInfo id = td.columns.get(0);
        assertEquals("id", id.columnName);
        assertEquals("", id.formItemType);
        assertEquals("id", td.getPrimaryKey());

        ColumnInfo mc = td.columns.get(1);
        assertEquals("货品名称", mc.displayName); // user_define_name 优先
        assertEquals("4", mc.columnType);
        assertEquals("030", mc.formItemType);
        assertEquals("251", mc.itemOptionSourceId);
        assertEquals("1", mc.listKeywordFlag);
        assertEquals("1", mc.mobileAddFlag);

        ColumnInfo dj = td.columns.get(2);
        assertEquals("单价", dj.displayName);
        assertEquals("2", dj.columnType);
        assertEquals(2, dj.size);
        assertEquals("1", dj.hiddenFlag);
        assertEquals("dw", td.columns.get(3).columnName);

        // Besides the hidden dj, dw carries no is_list flag and the added id column is not listed,
        // which leaves mc.
        assertEquals(1, td.getListColumns().size()); // 隐藏的单价不列出
        // dj's decimal_num of 2 rounds 12.345 to 12.35, not 12.34.
        assertEquals("12.35", td.formatValue("dj", "12.345"));
        // "DJ" finds the column stored as 'dj', so the lookup ignores case.
        assertTrue(TableDefCache.hasField("t_goods", "DJ"));
        assertTrue(TableDefCache.getTableDefine("t_goods") == td); // 缓存
    }

    @Test
    public void declaredPrimaryKeyGetsNoExtraIdColumn() {
        TableDefine td = TableDefCache.getTableDefine("t_order");
        // o1 sets is_primary, so no id column is added.
        assertEquals(2, td.columns.size());
        assertEquals("ddh", td.getPrimaryKey());
        // An empty name gives null, not the exception that t_empty raises.
        assertNull(TableDefCache.getTableDefine(""));
    }

    @Test
    public void tableWithoutColumnsIsRefused() {
        try {
            // t_empty has an xt_tables row but no column rows, which makes getTableDefine throw.
            // fail() raises AssertionError, which catch (Exception) lets through, so a call that
            // did not throw still fails the test.
            TableDefCache.getTableDefine("t_empty");
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage().indexOf("系统中没有找到此表的声明") >= 0);
        }
    }

    @Test
    public void defaultValueRuleThenOptionsByIndex() {
        // The 'getdate' rule on dj gives today's date, whatever the index.
        assertEquals(StringUtil.today(), TableDefCache.getDefaultValue("t_goods", "dj", 3));
        // dw has no rule, so the answer comes from its '&'-separated option list; index 4 here
        // gives 箱.
        assertEquals("箱", TableDefCache.getDefaultValue("t_goods", "dw", 4));
        DbExecutor.execute("insert into xt_bm (id,name) values ('001','总部')\r\ninsert into xt_bm (id,name) values ('002','分部')");
        // lrbm is not a t_goods column row, and the answer "002" is one of the xt_bm ids inserted
        // on the line above, so that insert must run first.
        assertEquals("002", TableDefCache.getDefaultValue("t_goods", "lrbm", -1));
    }

    @Test
    public void sysItemScriptRebuildsTheRowsInColumnOrder() {
        DbExecutor.execute("insert into xt_tables_define_sys_item (id,row_index,colume_name,display_name) values ('s1',1,'lrr','录入人')");
        String script = TableDefCache.buildSysItemScript();
        // row_index comes out quoted as text and colume_type as '4', a value the insert above
        // never gave.
        assertTrue(script, script.endsWith("insert into xt_tables_define_sys_item (id,row_index,colume_name,display_name,colume_type) values ('s1','1','lrr','录入人','4')"));
        DbExecutor.execute("update xt_tables_define_sys_item set display_name='x'");
        // Running the script after display_name was overwritten brings 录入人 back, so the script
        // rebuilds the rows instead of appending to them.
        DbExecutor.execute(script);
        assertEquals("录入人", DbQuery.query("select display_name from xt_tables_define_sys_item")[0]);
        DbExecutor.execute("insert into xt_tables_define_sys_item (id,row_index,colume_name,display_name) values ('s2',2,'xgr','修改''人')");
        // s2's name holds a single quote, so the script must double it for its own insert to run
        // and give 修改'人 back.
        DbExecutor.execute(TableDefCache.buildSysItemScript());
        assertEquals("修改'人", DbQuery.query("select display_name from xt_tables_define_sys_item where id='s2'")[0]);
    }

    @Test
    public void catalogueViewsNameTablesAndColumns() {
        assertEquals("table", TableDefCache.getViewTableType("xt_tables"));
        assertTrue(TableDefCache.hasViewColumn("xt_tables", "display_name"));
        assertTrue(!TableDefCache.hasViewColumn("xt_tables", "nope"));
    }

    @Test
    public void joinsFollowTheTableRelation() {
        String[] tables = { "t_order", "t_goods" };
        // t_order comes first, so r1 (t_order.goods_id to t_goods.id) turns t_goods into a left
        // join; the double spaces are part of the asserted text.
        assertEquals("t_order  left join t_goods on  t_order.goods_id=t_goods.id", TableDefine.buildJoinSourceSql(null, tables));
        assertEquals("t_order.goods_id=t_goods.id", TableDefine.buildRelationSql(tables));
        // r1's is_count '1' surfaces as countFlag.
        assertEquals("1", TableRelationCache.findRelation("t_order", "t_goods").countFlag);
        try {
            // In reverse order t_order has no relation to a table already placed, so the call
            // throws and names t_order.
            TableDefine.buildJoinSourceSql(null, new String[] { "t_goods", "t_order" });
            fail();
        } catch (Exception e) {
            assertEquals("t_order 没有联接!", e.getMessage());
        }
    }
}
