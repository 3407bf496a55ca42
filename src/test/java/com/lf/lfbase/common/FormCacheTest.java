/*
 * Checks how BillDefineCache and FormCache build module definitions and BillForm objects from the
 * xt_modul, xt_bills, xt_bill_area and xt_bill_area_item rows inserted in setUp. Forms are read by
 * bill id. getForm gives the template form, while getFormForUser marks items using the
 * xt_qxz_item_qx rows of the session's groups and leaves the template unchanged. Both caches are
 * cleared once, after the inserts, so everything they return comes from these rows.
 */
package com.lf.lfbase.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;


import com.lf.lfbase.TestDb;
import com.lf.lfbase.TestRequest;
import com.lf.lfbase.db.DbExecutor;

import org.junit.BeforeClass;
import org.junit.Test;

public class FormCacheTest {

    @BeforeClass
    public static void setUp() {
        TestDb.open("FormCacheTest");
        // Areas a2 and a1 and items i2 and i1 are inserted in reverse of their order numbers, so
        // the asserts show sorting by area_order and item_order; area_type 0 marks the main area
        // and 1 a sub-area.
        DbExecutor.execute("insert into xt_modul (id,table_name,display_bill_id,link_addr) values ('xs_fhd_addModul','xs_fhd','xs_fhd_add','/bill/add.jsp')\r\n"
                + "insert into xt_modul (id,display_bill_id) values ('xs_fhd_modifyModul','xs_fhd_update')\r\n"
                + "insert into xt_bills (id,bill_name) values ('xs_fhd_add','发货单新增')\r\n"
                + "insert into xt_bill_area (id,bill_id,area_type,area_order,table_name,table_prefix) values ('a2','xs_fhd_add','1',2,'xs_fhd_mx','mx')\r\n"
                + "insert into xt_bill_area (id,bill_id,area_type,area_order,table_name,table_prefix) values ('a1','xs_fhd_add','0',1,'xs_fhd','fhd')\r\n"
                + "insert into xt_bill_area (id,bill_id,area_type,table_name) values ('u1','xs_fhd_update','0','xs_fhd_u')\r\n"
                + "insert into xt_bill_area_item (id,area_id,item_order,colume_name,decimal_num) values ('i2','a1',2,'je',2)\r\n"
                + "insert into xt_bill_area_item (id,area_id,item_order,colume_name) values ('i1','a1',1,'khmc')\r\n"
                + "insert into xt_bill_area_item (id,area_id,item_order,colume_name,popup_id) values ('i3','a2',1,'chbm','win_ch')\r\n"
                + "insert into xt_qxz_item_qx (qxz_id,table_name,item_name,qx) values ('g1','xs_fhd','khmc','readonly')\r\n"
                + "insert into xt_qxz_item_qx (qxz_id,table_name,item_name,qx) values ('g1','xs_fhd_mx','chbm','noaccess')");
        // Cleared after the inserts so both caches are built from these rows.
        BillDefineCache.clear();
        FormCache.clearForms();
    }

    @Test
    public void modulDefGivesTableAndForm() {
        // The add module names its table and form directly, and its link_addr becomes the url.
        ModulDef md = BillDefineCache.getModulDef("xs_fhd_addModul");
        assertEquals("xs_fhd", md.tableKey);
        assertEquals("xs_fhd_add", md.formName);
        assertEquals("/bill/add.jsp", md.url);
        // 模块没有表名时取其表单主区的表
        assertEquals("xs_fhd_u", BillDefineCache.getModulDef("xs_fhd_modifyModul").tableKey);
        // An unknown module gives null here, but an empty form name on the next line.
        assertNull(BillDefineCache.getModulDef("none"));
        assertEquals("", BillDefineCache.getFormName("none"));
        // A bill id resolves to the table of its main area.
        assertEquals("xs_fhd", BillDefineCache.getTableName("xs_fhd_add"));
    }

    @Test
    public void formHasMainAndSubAreasFromTheBillTables() {
        BillForm form = FormCache.getForm("xs_fhd_add");
        assertEquals("xs_fhd_add", form.billId);
        assertEquals("fhd", form.mainArea.tablePrefix);
        assertEquals(1, form.subAreas.length);
        assertEquals("xs_fhd_mx", form.subAreas[0].tableName);
        assertEquals("khmc,je", form.mainArea.items[0].columnName + "," + form.mainArea.items[1].columnName);
        // JE finds column je, so item lookup ignores case; the decimals come from decimal_num 2.
        assertEquals(2, form.findItem("JE").decimals);
        assertEquals("win_ch", form.findSubItem("chbm").popupConfig);
        // chbm is the sub-area's only item, and findFocusItem returns it.
        assertEquals("chbm", form.subAreas[0].findFocusItem().columnName);
        // 表单中没有的列得到空项目
        assertEquals("", form.findItem("none").controlType);
    }

    @Test
    public void userFormMarksItemsByPermissionWithoutChangingTheTemplate() {
        HashMap<String, Object> session = new HashMap<String, Object>();
        // Group g1 has khmc readonly and chbm noaccess.
        session.put("userQxz", new String[] { "g1" });
        BillForm form = FormCache.getFormForUser("xs_fhd_add", TestRequest.of(session));
        // For khmc, readonly becomes 1 and editable 0; noaccess hides chbm, and je has no rule, so
        // it stays writable.
        assertEquals("1|0", form.findItem("khmc").readonly + "|" + form.findItem("khmc").editable);
        assertEquals("1", form.findSubItem("chbm").hidden);
        assertEquals("0", form.findItem("je").readonly);
        // The template read afterwards still has khmc not readonly and chbm not hidden.
        BillForm plain = FormCache.getForm("xs_fhd_add");
        assertEquals("0|0", plain.findItem("khmc").readonly + "|" + plain.findSubItem("chbm").hidden);
        // An unknown bill gives null for the user form too.
        assertNull(FormCache.getFormForUser("none", TestRequest.of(session)));
    }

    @Test
    public void setDataFillsMainItemsInOrder() {
        BillForm form = FormCache.getForm("xs_fhd_add");
        // Row 0 fills the main items in item order, putting 客户甲 into khmc and 12.50 into je; the
        // null row leaves the sub-area rows null.
        form.setData(new String[][] { { "客户甲", "12.50" }, null });
        assertEquals("客户甲", form.findItem("khmc").value);
        assertEquals("12.50", form.mainArea.items[1].value);
        assertNull(form.subAreas[0].rows);
    }

}
