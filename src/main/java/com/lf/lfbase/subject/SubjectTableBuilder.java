/*
 * Builds two HTML fragments from one request: a drop-down of subject types taken from the cwkmlx
 * codes, and a table of the subjects of the chosen type with their balance and foreign-currency
 * amounts. buildSubjectTable reads the kmlx parameter and runs one SQL query whose amounts roll up
 * every subject whose code starts with the row's code. It then walks the flat result 23 columns at
 * a time. Each row is drawn as a non-leaf, an editable leaf, or a read-only leaf with an edit
 * link, and code length decides which inputs call the page's recount and recountye scripts. html
 * and jsAttr escape values for HTML text and for JavaScript inside attributes, and joinChildCodes
 * lists a parent's direct children for recount, relying on the query's order by code.
 */
package com.lf.lfbase.subject;

import com.lf.lfbase.common.CodeTable;
import com.lf.lfbase.db.DbQuery;
import com.lf.lfbase.service.LFException;
import lombok.SneakyThrows;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds only static helpers and keeps no state between calls.
 */
public final class SubjectTableBuilder {

    @SneakyThrows
    public static String[] buildSubjectTable(final HttpServletRequest request) {
        final String CRLF = "\r\n";
        String content = "请选择科目类型：<select name='kmlx'> ";
        // The codes are read as flat code/label pairs, each code at an even index with its label
        // right after it; an odd length would make typeCodes[j + 1] throw
        // ArrayIndexOutOfBoundsException.
        String[] typeCodes = CodeTable.getCodes("cwkmlx", request);
        if (typeCodes == null || typeCodes.length == 0) {
            throw new LFException("在数据库中没有找到科目类型代码。");
        }
        // A missing kmlx becomes '', which equals the placeholder option's value and matches no
        // non-empty code, so no real option is marked selected.
        String sel = request.getParameter("kmlx");
        if (sel == null) {
            sel = "";
        }
        content += "<option value=''>请选择</option>";
        // Steps two entries at a time; the option whose code equals sel ignoring case gets the
        // selected attribute, so sel 'a' selects code 'A'. Codes and labels both pass through
        // html().
        for (int j = 0; j < typeCodes.length; j += 2) {
            content += "<option value='" + html(typeCodes[j]) + "'"
                       + (typeCodes[j].equalsIgnoreCase(sel) ? "selected" : "")
                       + " >" + html(typeCodes[j + 1]) + "</option>";
        }
        content += "</select> &nbsp;&nbsp;<input type='submit' name='search'  class='bigButton' value='开始搜索'>";
        // 第一项为科目类型选择框，第二项为科目表格
        final String[] result = new String[2];
        result[0] = content;
        // Column order fixes the indexes used below: 0 id, 1 kmbh, 2 kmmc, 4 kmyefx, 10 wb, 13 to
        // 16 ncye, ljjf, ljdf, qcye, 17 to 20 their wb counterparts, 21 isfzhs, 22 isleaf, 23 in
        // all. Adding or moving a column breaks every i + n offset and the step of 23 here and in
        // joinChildCodes. Each amount sums all rows whose kmbh starts with this kmbh, itself
        // included, with a null sum shown as 0.
        String sql = "select id,kmbh,kmmc,kmlx,kmyefx,bmhs,grwl,khwl,gyswl,xmhs, wb,rjz,yxz, case when (select sum(ncye    ) from cw_kjkm where  kmbh like a.kmbh+'%') is null then 0 else (select sum(ncye    ) from cw_kjkm where  kmbh like a.kmbh+'%') end ncye    , "
                + " case when (select sum(ljjf        ) from cw_kjkm where  kmbh like a.kmbh+'%') is null then 0 else (select sum(ljjf        ) from cw_kjkm where  kmbh like a.kmbh+'%') end ljjf        , "
                + " case when (select sum(ljdf       ) from cw_kjkm where  kmbh like a.kmbh+'%') is null then 0 else (select sum(ljdf       ) from cw_kjkm where  kmbh like a.kmbh+'%') end ljdf       , "
                + " case when (select sum(qcye    ) from cw_kjkm where  kmbh like a.kmbh+'%') is null then 0 else (select sum(qcye    ) from cw_kjkm where  kmbh like a.kmbh+'%') end qcye    , "
                + " case when (select sum(wbncye ) from cw_kjkm where  kmbh like a.kmbh+'%') is null then 0 else (select sum(wbncye ) from cw_kjkm where  kmbh like a.kmbh+'%') end wbncye , "
                + " case when (select sum(wbljjf    ) from cw_kjkm where  kmbh like a.kmbh+'%') is null then 0 else (select sum(wbljjf    ) from cw_kjkm where  kmbh like a.kmbh+'%') end wbljjf    , "
                + " case when (select sum(wbljdf   ) from cw_kjkm where  kmbh like a.kmbh+'%') is null then 0 else (select sum(wbljdf   ) from cw_kjkm where  kmbh like a.kmbh+'%') end wbljdf   , "
                + " case when (select sum(wbqcye ) from cw_kjkm where  kmbh like a.kmbh+'%') is null then 0 else (select sum(wbqcye ) from cw_kjkm where  kmbh like a.kmbh+'%') end wbqcye ,"
                + " (case when bmhs='1' or grwl='1' or khwl='1' or gyswl='1' or xmhs='1' then '1' else '0' end) isfzhs,"
                + " (case when (select count(*) from cw_kjkm where kmbh<>a.kmbh and  kmbh like a.kmbh+'%')=0 then '1' else '0' end)  isleaf "
                + " from cw_kjkm a "
                + " where a.kmlx='" + sel.replace("'", "''") + "'" + " order by a.kmbh ";
        // sel entered the SQL only after its single quotes were doubled, which keeps it inside one
        // literal. The result is read as one flat array, row after row, 23 entries each.
        String[] rows = DbQuery.query(sql);
        // obj is the HTML-escaped copy used for text and attribute values. rows stays raw so that
        // CodeTable.getCodeLabel receives the stored codes and jsAttr escapes each value exactly once.
        String[] obj = new String[rows.length];
        for (int k = 0; k < rows.length; k++) {
            obj[k] = html(rows[k]);
        }
        // 检查是否有外币
        boolean useWb = false;
        // Foreign-currency columns appear only if at least one row has a non-empty wb value; the
        // first hit ends the scan, and with none the header and every row skip the five wb cells.
        for (int i = 0; i < obj.length; i += 23) {
            if (obj[i + 10].length() > 0) {
                useWb = true;
                break;
            }
        }
        // With no rows the table still gets its header row.
        content = "<table  class='x_list_result_table'  cellspacing='0'>" + CRLF;
        content += "<tr><td nowrap class='x_list_result_title_td'>科目编号</td><td  nowrap class='x_list_result_title_td'>科目名称</td>"
                   + "<td  nowrap class='x_list_result_title_td'>方向</td><td  nowrap class='x_list_result_title_td'>辅助核算</td><td  nowrap class='x_list_result_title_td'>年初余额</td><td  nowrap class='x_list_result_title_td'>累计借方</td><td  nowrap class='x_list_result_title_td'>累计贷方</td><td  nowrap class='x_list_result_title_td'>期初余额</td>";
        // Five extra headers: currency, then its year-opening, debit, credit and period-opening
        // amounts, in the same order as the per-row wb cells.
        if (useWb) {
            content +=
                    "<td  nowrap class='x_list_result_title_td'>外币</td><td nowrap class='x_list_result_title_td'>外币年初余额</td><td nowrap class='x_list_result_title_td'>外币累计借方</td><td nowrap class='x_list_result_title_td'>外币累计贷方</td><td nowrap class='x_list_result_title_td'>外币期初余额</td>";
        }
        content += "</tr>" + CRLF;
        // i advances by 23, an odd step, so i % 2 alternates 0, 1, 0 for i = 0, 23, 46 and gives
        // striped row classes.
        for (int i = 0; i < obj.length; i += 23) {
            // isleaf is '1' only when no other subject code starts with this one. Non-leaf rows
            // show rolled-up totals, so all of their amount inputs are read-only.
            if (!obj[i + 22].equalsIgnoreCase("1")) {
                // 父节点
                content += "<tr class='ck_ch_inner_table_tr" + (i % 2) + "' onMouseOver='javascript:this.className=\"mouse_over_td\";' onMouseOut='javascript:this.className=\"ck_ch_inner_table_tr" + (i % 2) + "\";'>";
                content += "<td class='x_list_result_td01' nowrap>&nbsp;" + obj[i + 1] + "</td>";
                content += "<td class='x_list_result_td01' nowrap>&nbsp;" + obj[i + 2] + "</td>";
                // The direction label is looked up with the raw kmyefx code from rows, then
                // escaped once for the page.
                content += "<td class='x_list_result_td01' nowrap widht=5%>&nbsp;" + html(CodeTable.getCodeLabel("cwjd", rows[i + 4])) + "</td>";
                // Non-leaf rows leave the auxiliary-accounting cell empty.
                content += "<td class='x_list_result_td01' nowrap widht=5%>&nbsp;</td>";
                // A code longer than four characters has a parent two characters shorter, and its
                // inputs ask recount to re-total that parent; codes of four or fewer characters
                // get no handler.
                if (rows[i + 1].length() > 4) {
                    // Example: a non-leaf 100201 gives recount('1002', '-100201-100202') when
                    // 100201 and 100202 are the direct children of 1002. jsAttr escapes both
                    // values because they sit in a single-quoted JavaScript string inside a
                    // double-quoted attribute.
                    String js = "onchange=\"recount('" + jsAttr(rows[i + 1].substring(0, rows[i + 1].length() - 2)) + "','" + jsAttr(joinChildCodes(rows[i + 1].substring(0, rows[i + 1].length() - 2), rows)) + "')\"";
                    // Input names are the column name, an underscore and the escaped code, such as
                    // ncye_100201, which ties each posted amount to its subject.
                    content += "<td class='x_list_result_td01' nowrap>&nbsp;<input type=text " + js + " class='readonly_input' readonly onFocus=\"this.select()\" size=10 regName =\"年初余额\"  reg = \"_real_\"  name='ncye_" + obj[i + 1] + "' value='" + obj[i + 13] + "'></td>";
                    content += "<td class='x_list_result_td01' nowrap>&nbsp;<input type=text " + js + " class='readonly_input' readonly onFocus=\"this.select()\" size=10  regName =\"累计借方\"  reg = \"_real_\"   name='ljjf_" + obj[i + 1] + "' value='" + obj[i + 14] + "'></td>";
                    content += "<td class='x_list_result_td01' nowrap>&nbsp;<input type=text " + js + " class='readonly_input' readonly onFocus=\"this.select()\" size=10  regName =\"累计贷方\"  reg = \"_real_\"   name='ljdf_" + obj[i + 1] + "' value='" + obj[i + 15] + "'></td>";
                    // The period-opening balance input has no onchange in any branch; only the
                    // year-opening, debit and credit inputs, and their wb counterparts, carry the
                    // handler.
                    content += "<td class='x_list_result_td01' nowrap>&nbsp;<input type=text  class='readonly_input' readonly onFocus=\"this.select()\" size=10  regName =\"期初余额\"  reg = \"_real_\"   name='qcye_" + obj[i + 1] + "' value='" + obj[i + 16] + "'></td>";
                    if (useWb) {
                        // The wb cell is written even when the row's value is empty, so the cells
                        // stay aligned with the header.
                        content += "<td nowrap  widht=5%>&nbsp;" + obj[i + 10] + "</td>";
                        // Rows with a wb value get visible inputs; the else branch emits the same
                        // four names as hidden inputs, so each row still posts every wb amount
                        // whenever useWb is set.
                        if (obj[i + 10].length() > 0) {
                            content += "<td class='x_list_result_td01' nowrap>&nbsp;<input " + js + "  class='readonly_input' readonly type=text onFocus=\"this.select()\"  size=10 regName =\"外币年初余额\"  reg = \"_real_\"  name='wbncye_" + obj[i + 1] + "' value='" + obj[i + 17] + "'></td>";
                            content += "<td class='x_list_result_td01' nowrap>&nbsp;<input " + js + "  class='readonly_input' readonly type=text onFocus=\"this.select()\"  size=10 regName =\"外币累计借方\"  reg = \"_real_\"   name='wbljjf_" + obj[i + 1] + "' value='" + obj[i + 18] + "'></td>";
                            content += "<td class='x_list_result_td01' nowrap>&nbsp;<input " + js + "  class='readonly_input' readonly type=text onFocus=\"this.select()\"  size=10 regName =\"外币累计贷方\"  reg = \"_real_\"   name='wbljdf_" + obj[i + 1] + "' value='" + obj[i + 19] + "'></td>";
                            content += "<td class='x_list_result_td01' nowrap>&nbsp;<input  class='readonly_input' readonly type=text onFocus=\"this.select()\"  size=10 regName =\"外币期初余额\"  reg = \"_real_\"   name='wbqcye_" + obj[i + 1] + "' value='" + obj[i + 20] + "'></td>";
                        } else {
                            content += "<td class='x_list_result_td01' nowrap>&nbsp;<input " + js + "  class='readonly_input' readonly type=hidden readonly onFocus=\"this.select()\"  size=10 regName =\"外币年初余额\"  reg = \"_real_\"  name='wbncye_" + obj[i + 1] + "' value='" + obj[i + 17] + "'></td>";
                            content += "<td class='x_list_result_td01' nowrap>&nbsp;<input " + js + "  class='readonly_input' readonly type=hidden readonly onFocus=\"this.select()\"  size=10 regName =\"外币累计借方\"  reg = \"_real_\"   name='wbljjf_" + obj[i + 1] + "' value='" + obj[i + 18] + "'></td>";
                            content += "<td class='x_list_result_td01' nowrap>&nbsp;<input " + js + "  class='readonly_input' readonly type=hidden readonly onFocus=\"this.select()\"  size=10 regName =\"外币累计贷方\"  reg = \"_real_\"   name='wbljdf_" + obj[i + 1] + "' value='" + obj[i + 19] + "'></td>";
                            content += "<td class='x_list_result_td01' nowrap>&nbsp;<input   class='readonly_input' readonly type=hidden readonly onFocus=\"this.select()\"  size=10 regName =\"外币期初余额\"  reg = \"_real_\"   name='wbqcye_" + obj[i + 1] + "' value='" + obj[i + 20] + "'></td>";
                        }
                    }
                } else {
                    // Top-level parent with a code of four characters or fewer: the same read-only
                    // inputs, with no onchange handler.
                    content += "<td class='x_list_result_td01' nowrap>&nbsp;<input type=text class='readonly_input' readonly onFocus=\"this.select()\" size=10 regName =\"年初余额\"  reg = \"_real_\"  name='ncye_" + obj[i + 1] + "' value='" + obj[i + 13] + "'></td>";
                    content += "<td class='x_list_result_td01' nowrap>&nbsp;<input type=text class='readonly_input' readonly onFocus=\"this.select()\" size=10  regName =\"累计借方\"  reg = \"_real_\"   name='ljjf_" + obj[i + 1] + "' value='" + obj[i + 14] + "'></td>";
                    content += "<td class='x_list_result_td01' nowrap>&nbsp;<input type=text class='readonly_input' readonly onFocus=\"this.select()\" size=10  regName =\"累计贷方\"  reg = \"_real_\"   name='ljdf_" + obj[i + 1] + "' value='" + obj[i + 15] + "'></td>";
                    content += "<td class='x_list_result_td01' nowrap>&nbsp;<input type=text class='readonly_input' readonly onFocus=\"this.select()\" size=10  regName =\"期初余额\"  reg = \"_real_\"   name='qcye_" + obj[i + 1] + "' value='" + obj[i + 16] + "'></td>";
                    if (useWb) {
                        content += "<td class='x_list_result_td01' nowrap  widht=5%>&nbsp;" + obj[i + 10] + "</td>";
                        if (obj[i + 10].length() > 0) {
                            content += "<td class='x_list_result_td01' nowrap>&nbsp;<input class='readonly_input' readonly type=text onFocus=\"this.select()\"  size=10 regName =\"外币年初余额\"  reg = \"_real_\"  name='wbncye_" + obj[i + 1] + "' value='" + obj[i + 17] + "'></td>";
                            content += "<td class='x_list_result_td01' nowrap>&nbsp;<input class='readonly_input' readonly type=text onFocus=\"this.select()\"  size=10 regName =\"外币累计借方\"  reg = \"_real_\"   name='wbljjf_" + obj[i + 1] + "' value='" + obj[i + 18] + "'></td>";
                            content += "<td class='x_list_result_td01' nowrap>&nbsp;<input class='readonly_input' readonly type=text onFocus=\"this.select()\"  size=10 regName =\"外币累计贷方\"  reg = \"_real_\"   name='wbljdf_" + obj[i + 1] + "' value='" + obj[i + 19] + "'></td>";
                            content += "<td class='x_list_result_td01' nowrap>&nbsp;<input class='readonly_input' readonly type=text onFocus=\"this.select()\"  size=10 regName =\"外币期初余额\"  reg = \"_real_\"   name='wbqcye_" + obj[i + 1] + "' value='" + obj[i + 20] + "'></td>";
                        } else {
                            content += "<td class='x_list_result_td01' nowrap>&nbsp;<input class='readonly_input' readonly type=hidden readonly onFocus=\"this.select()\"  size=10 regName =\"外币年初余额\"  reg = \"_real_\"  name='wbncye_" + obj[i + 1] + "' value='" + obj[i + 17] + "'></td>";
                            content += "<td class='x_list_result_td01' nowrap>&nbsp;<input class='readonly_input' readonly type=hidden readonly onFocus=\"this.select()\"  size=10 regName =\"外币累计借方\"  reg = \"_real_\"   name='wbljjf_" + obj[i + 1] + "' value='" + obj[i + 18] + "'></td>";
                            content += "<td class='x_list_result_td01' nowrap>&nbsp;<input class='readonly_input' readonly type=hidden readonly onFocus=\"this.select()\"  size=10 regName =\"外币累计贷方\"  reg = \"_real_\"   name='wbljdf_" + obj[i + 1] + "' value='" + obj[i + 19] + "'></td>";
                            content += "<td class='x_list_result_td01' nowrap>&nbsp;<input class='readonly_input' readonly type=hidden readonly onFocus=\"this.select()\"  size=10 regName =\"外币期初余额\"  reg = \"_real_\"   name='wbqcye_" + obj[i + 1] + "' value='" + obj[i + 20] + "'></td>";
                        }
                    }
                }
            } else {
                // Leaf rows split on isfzhs, which is '1' when any of bmhs, grwl, khwl, gyswl or
                // xmhs is '1'. Without it, the year-opening, debit and credit amounts are
                // editable.
                if (!obj[i + 21].equalsIgnoreCase("1")) {
                    // 子节点
                    content += "<tr class='ck_ch_inner_table_tr" + (i % 2) + "' onMouseOver='javascript:this.className=\"mouse_over_td\";' onMouseOut='javascript:this.className=\"ck_ch_inner_table_tr" + (i % 2) + "\";'>";
                    // The hidden kmbh_<code> input is emitted only for these editable leaves,
                    // naming each directly entered subject in the posted form.
                    content += "<td class='x_list_result_td01' nowrap>&nbsp;" + obj[i + 1] + "<input type=hidden readonly name='kmbh_" + obj[i + 1] + "' value='" + obj[i + 1] + "'></td>";
                    content += "<td class='x_list_result_td01' nowrap>&nbsp;" + obj[i + 2] + "</td>";
                    content += "<td class='x_list_result_td01' nowrap widht=5%>&nbsp;" + html(CodeTable.getCodeLabel("cwjd", rows[i + 4])) + "</td>";
                    content += "<td class='x_list_result_td01' nowrap widht=5%>&nbsp;</td>";
                    if (rows[i + 1].length() > 4) {
                        // recountye gets the raw code and its kmyefx direction code, then recount
                        // re-totals the parent; kmbh 100201 yields recountye('100201', its kmyefx)
                        // followed by recount('1002', '-100201-100202').
                        String js = "onchange=\"recountye('" + jsAttr(rows[i + 1]) + "','" + jsAttr(rows[i + 4]) + "');recount('" + jsAttr(rows[i + 1].substring(0, rows[i + 1].length() - 2)) + "','" + jsAttr(joinChildCodes(rows[i + 1].substring(0, rows[i + 1].length() - 2), rows)) + "')\"";
                        content += "<td class='x_list_result_td01' nowrap>&nbsp;<input type=text " + js + " onFocus=\"this.select()\" size=10 regName =\"年初余额\"  reg = \"_real_\"  name='ncye_" + obj[i + 1] + "' value='" + obj[i + 13] + "'></td>";
                        content += "<td class='x_list_result_td01' nowrap>&nbsp;<input type=text " + js + " onFocus=\"this.select()\" size=10  regName =\"累计借方\"  reg = \"_real_\"   name='ljjf_" + obj[i + 1] + "' value='" + obj[i + 14] + "'></td>";
                        content += "<td class='x_list_result_td01' nowrap>&nbsp;<input type=text " + js + " onFocus=\"this.select()\" size=10  regName =\"累计贷方\"  reg = \"_real_\"   name='ljdf_" + obj[i + 1] + "' value='" + obj[i + 15] + "'></td>";
                        // The period-opening balance stays read-only even though the other amounts
                        // in this row are editable.
                        content += "<td class='x_list_result_td01' nowrap>&nbsp;<input type=text class='readonly_input' readonly onFocus=\"this.select()\" size=10  regName =\"期初余额\"  reg = \"_real_\"   name='qcye_" + obj[i + 1] + "' value='" + obj[i + 16] + "'></td>";
                        if (useWb) {
                            content += "<td class='x_list_result_td01' nowrap  widht=5%>&nbsp;" + obj[i + 10] + "</td>";
                            if (obj[i + 10].length() > 0) {
                                content += "<td class='x_list_result_td01' nowrap>&nbsp;<input type=text " + js + " onFocus=\"this.select()\"  size=10 regName =\"外币年初余额\"  reg = \"_real_\"  name='wbncye_" + obj[i + 1] + "' value='" + obj[i + 17] + "'></td>";
                                content += "<td class='x_list_result_td01' nowrap>&nbsp;<input type=text " + js + " onFocus=\"this.select()\"  size=10 regName =\"外币累计借方\"  reg = \"_real_\"   name='wbljjf_" + obj[i + 1] + "' value='" + obj[i + 18] + "'></td>";
                                content += "<td class='x_list_result_td01' nowrap>&nbsp;<input type=text " + js + " onFocus=\"this.select()\"  size=10 regName =\"外币累计贷方\"  reg = \"_real_\"   name='wbljdf_" + obj[i + 1] + "' value='" + obj[i + 19] + "'></td>";
                                content += "<td class='x_list_result_td01' nowrap>&nbsp;<input type=text class='readonly_input' readonly onFocus=\"this.select()\"  size=10 regName =\"外币期初余额\"  reg = \"_real_\"   name='wbqcye_" + obj[i + 1] + "' value='" + obj[i + 20] + "'></td>";
                            } else {
                                // Hidden wb inputs carry no onchange handler.
                                content += "<td class='x_list_result_td01' nowrap>&nbsp;<input type=hidden readonly  onFocus=\"this.select()\"  size=10 regName =\"外币年初余额\"  reg = \"_real_\"  name='wbncye_" + obj[i + 1] + "' value='" + obj[i + 17] + "'></td>";
                                content += "<td class='x_list_result_td01' nowrap>&nbsp;<input type=hidden readonly  onFocus=\"this.select()\"  size=10 regName =\"外币累计借方\"  reg = \"_real_\"   name='wbljjf_" + obj[i + 1] + "' value='" + obj[i + 18] + "'></td>";
                                content += "<td class='x_list_result_td01' nowrap>&nbsp;<input type=hidden readonly  onFocus=\"this.select()\"  size=10 regName =\"外币累计贷方\"  reg = \"_real_\"   name='wbljdf_" + obj[i + 1] + "' value='" + obj[i + 19] + "'></td>";
                                content += "<td class='x_list_result_td01' nowrap>&nbsp;<input type=hidden readonly  onFocus=\"this.select()\"  size=10 regName =\"外币期初余额\"  reg = \"_real_\"   name='wbqcye_" + obj[i + 1] + "' value='" + obj[i + 20] + "'></td>";
                            }
                        }
                    } else {
                        // Top-level leaf: there is no shorter parent code to re-total, so only
                        // recountye is wired.
                        String js = "onchange=\"recountye('" + jsAttr(rows[i + 1]) + "','" + jsAttr(rows[i + 4]) + "')\"";
                        content += "<td class='x_list_result_td01' nowrap>&nbsp;<input type=text " + js + " onFocus=\"this.select()\" size=10 regName =\"年初余额\"  reg = \"_real_\"  name='ncye_" + obj[i + 1] + "' value='" + obj[i + 13] + "'></td>";
                        content += "<td class='x_list_result_td01' nowrap>&nbsp;<input type=text " + js + " onFocus=\"this.select()\" size=10  regName =\"累计借方\"  reg = \"_real_\"   name='ljjf_" + obj[i + 1] + "' value='" + obj[i + 14] + "'></td>";
                        content += "<td class='x_list_result_td01' nowrap>&nbsp;<input type=text " + js + " onFocus=\"this.select()\" size=10  regName =\"累计贷方\"  reg = \"_real_\"   name='ljdf_" + obj[i + 1] + "' value='" + obj[i + 15] + "'></td>";
                        content += "<td class='x_list_result_td01' nowrap>&nbsp;<input type=text class='readonly_input' readonly onFocus=\"this.select()\" size=10  regName =\"期初余额\"  reg = \"_real_\"   name='qcye_" + obj[i + 1] + "' value='" + obj[i + 16] + "'></td>";
                        if (useWb) {
                            content += "<td class='x_list_result_td01' nowrap  widht=5%>&nbsp;" + obj[i + 10] + "</td>";
                            if (obj[i + 10].length() > 0) {
                                content += "<td class='x_list_result_td01' nowrap>&nbsp;<input type=text " + js + " onFocus=\"this.select()\"  size=10 regName =\"外币年初余额\"  reg = \"_real_\"  name='wbncye_" + obj[i + 1] + "' value='" + obj[i + 17] + "'></td>";
                                content += "<td class='x_list_result_td01' nowrap>&nbsp;<input type=text " + js + " onFocus=\"this.select()\"  size=10 regName =\"外币累计借方\"  reg = \"_real_\"   name='wbljjf_" + obj[i + 1] + "' value='" + obj[i + 18] + "'></td>";
                                content += "<td class='x_list_result_td01' nowrap>&nbsp;<input type=text " + js + " onFocus=\"this.select()\"  size=10 regName =\"外币累计贷方\"  reg = \"_real_\"   name='wbljdf_" + obj[i + 1] + "' value='" + obj[i + 19] + "'></td>";
                                content += "<td class='x_list_result_td01' nowrap>&nbsp;<input type=text class='readonly_input' readonly onFocus=\"this.select()\"  size=10 regName =\"外币期初余额\"  reg = \"_real_\"   name='wbqcye_" + obj[i + 1] + "' value='" + obj[i + 20] + "'></td>";
                            } else {
                                content += "<td class='x_list_result_td01' nowrap>&nbsp;<input type=hidden readonly  onFocus=\"this.select()\"  size=10 regName =\"外币年初余额\"  reg = \"_real_\"  name='wbncye_" + obj[i + 1] + "' value='" + obj[i + 17] + "'></td>";
                                content += "<td class='x_list_result_td01' nowrap>&nbsp;<input type=hidden readonly  onFocus=\"this.select()\"  size=10 regName =\"外币累计借方\"  reg = \"_real_\"   name='wbljjf_" + obj[i + 1] + "' value='" + obj[i + 18] + "'></td>";
                                content += "<td class='x_list_result_td01' nowrap>&nbsp;<input type=hidden readonly  onFocus=\"this.select()\"  size=10 regName =\"外币累计贷方\"  reg = \"_real_\"   name='wbljdf_" + obj[i + 1] + "' value='" + obj[i + 19] + "'></td>";
                                content += "<td class='x_list_result_td01' nowrap>&nbsp;<input type=hidden readonly  onFocus=\"this.select()\"  size=10 regName =\"外币期初余额\"  reg = \"_real_\"   name='wbqcye_" + obj[i + 1] + "' value='" + obj[i + 20] + "'></td>";
                            }
                        }
                    }
                } else {
                    // 子节点
                    content += "<tr class='ck_ch_inner_table_tr" + (i % 2) + "' onMouseOver='javascript:this.className=\"mouse_over_td\";' onMouseOut='javascript:this.className=\"ck_ch_inner_table_tr" + (i % 2) + "\";'>";
                    // Leaf with auxiliary accounting: its amounts are read-only here, and the
                    // auxiliary column holds an edit link instead.
                    content += "<td class='x_list_result_td01' nowrap>&nbsp;" + obj[i + 1] + "</td>";
                    content += "<td class='x_list_result_td01' nowrap>&nbsp;" + obj[i + 2] + "</td>";
                    content += "<td class='x_list_result_td01' nowrap widht=5%>&nbsp;" + html(CodeTable.getCodeLabel("cwjd", rows[i + 4])) + "</td>";
                    // The link passes the row id from column 0 as both id and _mainID and opens in
                    // a new window.
                    content += "<td class='x_list_result_td01' nowrap widht=5%>&nbsp;<a href=\"/emadmin/jsp/common/list.jsp?modul_id=cw_fzhs_qcye_listModul&id=" + obj[i] + "&_mainCN=cw_kjkm&_mainID=" + obj[i] + "\" target=\"_blank\">编辑</a></td>";
                    content += "<td class='x_list_result_td01' nowrap>&nbsp;<input type=text class='readonly_input' readonly onFocus=\"this.select()\" size=10 regName =\"年初余额\"  reg = \"_real_\"  name='ncye_" + obj[i + 1] + "' value='" + obj[i + 13] + "'></td>";
                    content += "<td class='x_list_result_td01' nowrap>&nbsp;<input type=text class='readonly_input' readonly onFocus=\"this.select()\" size=10  regName =\"累计借方\"  reg = \"_real_\"   name='ljjf_" + obj[i + 1] + "' value='" + obj[i + 14] + "'></td>";
                    content += "<td class='x_list_result_td01' nowrap>&nbsp;<input type=text class='readonly_input' readonly onFocus=\"this.select()\" size=10  regName =\"累计贷方\"  reg = \"_real_\"   name='ljdf_" + obj[i + 1] + "' value='" + obj[i + 15] + "'></td>";
                    content += "<td class='x_list_result_td01' nowrap>&nbsp;<input type=text class='readonly_input' readonly onFocus=\"this.select()\" size=10  regName =\"期初余额\"  reg = \"_real_\"   name='qcye_" + obj[i + 1] + "' value='" + obj[i + 16] + "'></td>";
                    if (useWb) {
                        content += "<td class='x_list_result_td01' nowrap  widht=5%>&nbsp;" + obj[i + 10] + "</td>";
                        if (obj[i + 10].length() > 0) {
                            content += "<td class='x_list_result_td01' nowrap>&nbsp;<input class='readonly_input' readonly type=text onFocus=\"this.select()\"  size=10 regName =\"外币年初余额\"  reg = \"_real_\"  name='wbncye_" + obj[i + 1] + "' value='" + obj[i + 17] + "'></td>";
                            content += "<td class='x_list_result_td01' nowrap>&nbsp;<input class='readonly_input' readonly type=text onFocus=\"this.select()\"  size=10 regName =\"外币累计借方\"  reg = \"_real_\"   name='wbljjf_" + obj[i + 1] + "' value='" + obj[i + 18] + "'></td>";
                            content += "<td class='x_list_result_td01' nowrap>&nbsp;<input class='readonly_input' readonly type=text onFocus=\"this.select()\"  size=10 regName =\"外币累计贷方\"  reg = \"_real_\"   name='wbljdf_" + obj[i + 1] + "' value='" + obj[i + 19] + "'></td>";
                            content += "<td class='x_list_result_td01' nowrap>&nbsp;<input class='readonly_input' readonly type=text onFocus=\"this.select()\"  size=10 regName =\"外币期初余额\"  reg = \"_real_\"   name='wbqcye_" + obj[i + 1] + "' value='" + obj[i + 20] + "'></td>";
                        } else {
                            content += "<td class='x_list_result_td01' nowrap>&nbsp;<input class='readonly_input' readonly type=hidden readonly onFocus=\"this.select()\"  size=10 regName =\"外币年初余额\"  reg = \"_real_\"  name='wbncye_" + obj[i + 1] + "' value='" + obj[i + 17] + "'></td>";
                            content += "<td class='x_list_result_td01' nowrap>&nbsp;<input class='readonly_input' readonly type=hidden readonly onFocus=\"this.select()\"  size=10 regName =\"外币累计借方\"  reg = \"_real_\"   name='wbljjf_" + obj[i + 1] + "' value='" + obj[i + 18] + "'></td>";
                            content += "<td class='x_list_result_td01' nowrap>&nbsp;<input class='readonly_input' readonly type=hidden readonly onFocus=\"this.select()\"  size=10 regName =\"外币累计贷方\"  reg = \"_real_\"   name='wbljdf_" + obj[i + 1] + "' value='" + obj[i + 19] + "'></td>";
                            content += "<td class='x_list_result_td01' nowrap>&nbsp;<input class='readonly_input' readonly type=hidden readonly onFocus=\"this.select()\"  size=10 regName =\"外币期初余额\"  reg = \"_real_\"   name='wbqcye_" + obj[i + 1] + "' value='" + obj[i + 20] + "'></td>";
                        }
                    }
                }
            }
        }
        content += "</tr>";
        // sel is written back into a hidden kmlx field; & is replaced first so the &#39; and &lt;
        // entities added after it are not escaped again.
        content += "</table><input type='hidden' name='kmlx' value='" + sel.replace("&", "&amp;").replace("'", "&#39;").replace("<", "&lt;") + "'>" + CRLF;
        result[1] = content;
        return result;
    }

    /**
     * Escapes the five HTML-special characters for text and quoted attribute values; null is
     * returned unchanged.
     */
    private static String html(final String s) {
        if (s == null) {
            return s;
        }
        // & must go first, or the entities produced by later replacements would be escaped again;
        // for example a<'b' becomes a&lt;&#39;b&#39;.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Makes a value fit a single-quoted JavaScript string inside a double-quoted HTML attribute;
     * null is returned unchanged.
     */
    private static String jsAttr(final String s) {
        if (s == null) {
            return s;
        }
        // Backslashes are doubled first so the escapes added next are not doubled again, then
        // html() encodes the result for the attribute. Example: O'Neil becomes O\'Neil, then
        // O\&#39;Neil, which the browser decodes back to O\'Neil before the script runs.
        return html(s.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")
                .replace("\r", "\\r").replace("\n", "\\n"));
    }

    // 查找 code 之后紧随的直接下级科目编号，以 "-" 拼接；每行 23 列
    private static String joinChildCodes(final String code, final String[] rows) {
        String childCodes = "";
        // i is declared outside the first loop so the matched row's position carries into the
        // second scan.
        int i = 0;
        for (; i < rows.length; i += 23) {
            // Codes compare case-insensitively, and the first matching row wins.
            if (rows[i + 1].equalsIgnoreCase(code)) {
                break;
            }
        }
        // Steps past the matched row. If code was not found, i is already at or past rows.length,
        // so the second loop never runs and the result is ''.
        i += 23;
        for (; i < rows.length; i += 23) {
            // Relies on the query's order by kmbh, which puts descendants right after their
            // parent; the first row whose code is no longer than code ends the block. For 1002
            // over 1002, 100201, 10020101, 100202, 1003 the scan stops at 1003.
            if (rows[i + 1].length() <= code.length()) {
                break;
            }
            // Only codes exactly two characters longer count as direct children, so 10020101 is
            // passed over while 100201 and 100202 are kept.
            if (rows[i + 1].length() == code.length() + 2) {
                childCodes += "-" + rows[i + 1];
            }
        }
        // A non-empty result starts with '-', as in -100201-100202.
        return childCodes;
    }
}
