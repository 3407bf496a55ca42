/*
 * Builds the HTML for a bill page from the request. The bill definition and its items are read
 * from xt_bill_lists and xt_bill_lists_items, the form named by the bill's value is loaded for the
 * user and filled with its rows, and a header with buttons, print control and a detail link is
 * followed by a two-column table of item list forms. buildBillPage runs the queries and the
 * header, then hands the collected items to buildItemsTable. An empty string comes back when no
 * bill with both a name and a value is found.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.DbQuery;
import com.lf.lfbase.messaging.StringUtil;
import javax.servlet.http.HttpServletRequest;

public final class BillPageBuilder {
    private static String newline = "\r\n";

    public BillPageBuilder() {
    }

    public static String buildBillPage(HttpServletRequest _request) {
        String _html = "";
        String _id = BillDefineCache.getBillName(_request);
        ItemGroup _billItem = new ItemGroup();
        String _queryStr = "select * from xt_bill_lists where id = '" + escapeSql(_id) + "'";
        String[] _rows = DbQuery.query(_queryStr);
        // The definition is used only when the query returns exactly three cells, one row of three
        // columns; column 0 becomes the name and column 2 the value that later picks the form.
        if (_rows != null && _rows.length == 3) {
            _billItem.name = _rows[0];
            _billItem.value = _rows[2];
            _queryStr = "select * from xt_bill_lists_items where bill_lists_id = '" + escapeSql(_id) + "'";
            _rows = DbQuery.query(_queryStr);
            // Item rows come back flat, four cells each; (length / 4) << 2 equals length only for
            // a multiple of four, e.g. 12 cells give 3 items, while 10 cells give 8 and no items
            // at all.
            if (_rows.length / 4 << 2 == _rows.length) {
                String[] cells = new String[4];
                _billItem.items = new BillItem[_rows.length / 4];
                for (int i = 0; i < _rows.length / 4; ++i) {
                    for (int j = 0; j < 4; ++j) {
                        cells[j] = _rows[(i << 2) + j];
                    }
                    _billItem.items[i] = new BillItem();
                    BillItem _item = _billItem.items[i];
                    if (cells.length >= 4) {
                        // Column 2 is the item name, later checked for access and used to find its
                        // module; column 3 is a comma-separated list of fields to show.
                        _item.name = cells[2];
                        _item.fieldNames = StringUtil.split(cells[3], ",");
                    }
                }
            }
        }
        // This covers both a missing bill row and a result of the wrong size.
        if (_billItem.name == null || _billItem.value == null) {
            return _html;
        }
        String _pageHtml = "";
        String _query = BillDefineCache.getFormName(_billItem.value);
        BillForm _form = FormCache.getFormForUser(_query, _request);
        String[][] rows = GridHelper.queryRows(_form, _request);
        // a form with rows but without a bill id renders no header
        boolean _showHeader = true;
        if (rows.length > 0 && rows[0].length > 0) {
            if (_form.billId != null) {
                _form.setData(rows);
            } else {
                _showHeader = false;
            }
        }
        if (_showHeader) {
            _pageHtml = _pageHtml + "<table width=\"100%\"  border=\"0\" cellspacing=\"0\" cellpadding=\"0\">" + newline;
            _pageHtml = _pageHtml + "  <tr>" + newline;
            String status = _form.getStatusDescription();
            _pageHtml = _pageHtml + "    <td align=\"right\">" + _form.buildButtons(_request, status) + "&nbsp;</td>" + newline;
            _pageHtml = _pageHtml + "  </tr>" + newline;
            _pageHtml = _pageHtml + "</table>" + newline;
            _pageHtml = _pageHtml + "<table width=\"100%\"  border=\"0\" cellspacing=\"0\" cellpadding=\"0\" align=\"center\">" + newline;
            _pageHtml = _pageHtml + "  <tr>" + newline;
            _pageHtml = _pageHtml + "    <td align=\"right\">" + _form.renderPrint(_request) + "</td>" + newline;
            _pageHtml = _pageHtml + "  </tr>" + newline;
            _pageHtml = _pageHtml + "</table>" + newline;
            // The detail module id is the main area's module id plus "_detailModul"; the link to
            // it is drawn only when the bill's value, compared ignoring case, is a different
            // module.
            _query = _form.mainArea.modulId + "_detailModul";
            if (!_billItem.value.equalsIgnoreCase(_query)) {
                String pk = _form.getCurrentKeyValue();
                _pageHtml = _pageHtml + "<table width=\"100%\"  border=\"0\" cellspacing=\"0\" cellpadding=\"0\">" + newline;
                _pageHtml = _pageHtml + "  <tr>" + newline;
                _pageHtml = _pageHtml + "          <div align=right><a href='/emadmin/jsp/common/detail.jsp?modul_id=" + _query + "&id=" + StringUtil.escapeValue(pk) + "' class=\"detail_more\">更多</a>...&nbsp;&nbsp;</div>" + newline;
                _pageHtml = _pageHtml + "  </tr>" + newline;
                _pageHtml = _pageHtml + "</table>" + newline;
            }
        }
        _html = _html + _pageHtml;
        _html = _html + buildItemsTable(_billItem, _request);
        return _html;
    }

    // doubles single quotes so the value stays inside its SQL string literal
    private static String escapeSql(String _value) {
        if (_value == null) {
            return null;
        }
        return _value.replace("'", "''");
    }

    /**
     * Lays out the item list forms two per table row; with no items the result is the empty
     * string.
     */
    private static String buildItemsTable(ItemGroup _item, HttpServletRequest _request) {
        String _html = "";
        if (_item.items != null && _item.items.length != 0) {
            ListForm[] _forms = new ListForm[_item.items.length];
            String _linkStr = RecordInfo.getExtraParams(_request, "");
            int _count = 0;
            _html = _html + "<table width='100%'>";
            for (int _i = 0; _i < _item.items.length; ++_i) {
                // An item is drawn only when the user has access to its name and a module
                // definition exists for it; _count counts only drawn items, so skipped items leave
                // no gap in the two-per-row layout.
                if (AccessChecker.hasAccess(_request, _item.items[_i].name) && BillDefineCache.getModulDef(_item.items[_i].name) != null) {
                    // An even count starts a row and closes the previous one first: count 0 opens
                    // the first row, count 2 closes the row holding cells 0 and 1 and opens the
                    // next.
                    if (_count % 2 == 0) {
                        if (_count != 0) {
                            _html = _html + "</tr>" + newline;
                        }

                        _html = _html + "<tr>" + newline;
                    }

                    _html = _html + "<td valign=\"top\">" + newline;
                    // The item name maps to a form name, the form name to a table name, and that
                    // table's module definition supplies the list URL, left empty when no
                    // definition exists.
                    String _queryStr = BillDefineCache.getFormName(_item.items[_i].name);
                    _forms[_i] = new ListForm();
                    _forms[_i] = BillModuleFactory.loadForm(_queryStr);
                    _queryStr = BillDefineCache.getTableName(_queryStr);
                    ModulDef _modul = BillDefineCache.getModulDef(_queryStr);
                    String _url = "";
                    if (_modul != null) {
                        _url = _modul.url;
                    }
                    _forms[_i].init("", "", _url, _queryStr, _request);
                    ColumnDef.applyFields(_forms[_i].columns, _item.items[_i].fieldNames);
                    _forms[_i].displayMode = 3;
                    _html = _html + _forms[_i].render(_request);
                    // The link uses the module of the item name, not of the table; this definition
                    // was already checked non-null in the condition above.
                    _modul = BillDefineCache.getModulDef(_item.items[_i].name);
                    String _modulParams = _modul.extraParams;
                    // Module params and request params are joined with & only when both are
                    // non-empty; otherwise the request params stand alone.
                    if (!StringUtil.isEmpty(_linkStr)) {
                        if (!StringUtil.isEmpty(_modulParams)) {
                            _modulParams = _modulParams + "&" + _linkStr;
                        } else {
                            _modulParams = _modulParams + _linkStr;
                        }
                    }

                    _html = _html + "<div align=right style='padding:5px'>";
                    String _js = "0";
                    String _iconType = "0";
                    String _alt = "更多";
                    String _iconStr;
                    if (_iconType.trim().equalsIgnoreCase("0")) {
                        _iconStr = _alt;
                    } else if (_iconType.trim().equalsIgnoreCase("1")) {
                        _iconStr = "<img src ='" + _modul.icons.normalIcon + "' boder='0'>";
                    } else {
                        _iconStr = "<img src ='" + _modul.icons.altIcon + "' boder='0'>";
                    }

                    String _anchorStr;
                    // Without a module URL the link points to '#'; otherwise it carries the module
                    // id and any joined params, e.g. url?modul_id=M&a=1.
                    if (StringUtil.isEmpty(_modul.url)) {
                        _anchorStr = "<a href='#'";
                    } else {
                        _anchorStr = "<a href='" + _modul.url;
                        _anchorStr = _anchorStr + "?modul_id=" + _modul.modulId;
                        if (!StringUtil.isEmpty(_modulParams)) {
                            _anchorStr = _anchorStr + "&" + _modulParams;
                        }

                        _anchorStr = _anchorStr + "'";
                    }

                    if (!StringUtil.isEmpty(_modul.onClickScript)) {
                        _anchorStr = _anchorStr + "onclick='return " + _modul.onClickScript + "'";
                    }

                    String _srcStr;
                    if (!StringUtil.isEmpty(_js) && _js.trim().equalsIgnoreCase("1")) {
                        _srcStr = _anchorStr + " target= _blank>" + _iconStr + "</a>";
                    } else {
                        _srcStr = _anchorStr + ">" + _iconStr + "</a>";
                    }

                    _html = _html + _srcStr;
                    _html = _html + "...</div>";
                    _html = _html + "</td>" + newline;
                    ++_count;
                }
            }

            // _count / 2 equals _count only when _count is 0, so the last row is closed whenever
            // at least one cell was drawn, e.g. 3 cells give 1 != 3.
            if (_count / 2 != _count) {
                _html = _html + "</tr>" + newline;
            }

            _html = _html + " </table>";
            return _html;
        }
        return _html;
    }

}
