/*
 * Covers two jobs. One is building Excel import material for a form: an .xls title template plus
 * two JSP pages built from template files under the web root, in which the column order comes from
 * the form's visible, editable items. The other is working out data-access scopes: loadUserScopes
 * reads each user's highest-priority scope for a set of roles and a module, and filterUsersByScope
 * turns those scope objects into the user IDs that match given department and user lists. The
 * scope fields are written only by the constructor and read by filterUsersByScope.
 */
package com.lf.lfbase.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import com.lf.lfbase.db.DbQuery;
import com.lf.lfbase.messaging.StringUtil;

import jxl.Workbook;
import jxl.format.Alignment;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * 用户数据权限范围类
 */
public class UserDataScope {
    String userId; //用户ID
    String deptId; //部门ID
    /**
     * Scope kind as read by filterUsersByScope: 0 self only, 1 own department, 2 custom department
     * list, 3 own department and below, 4 all; other values match nothing.
     */
    int scopeType;
    /**
     * Department IDs or structure codes for scope type 2; an empty array when none are given.
     */
    String[] scopeValues;
    String deptScopeType; //0,按部门ID定义的部门范围; 1,按部门流标来确定定义的部门范围

    public UserDataScope() {
    }

    /**
     * 根据表的定义,生成导入数据相关的文件
     * @param billId 表单ID
     */
    public static void generateImportFiles(TableDefine tableDefine, String billId) {
        // The three outputs are written in order: the Excel template, the import JSP, then the
        // import-add JSP. Any exception stops the rest and is rethrown unchecked.
        try {
            //1、首先根据文件的定义，生成excel模板文件
            ArrayList titleList = getImportTitles(billId);
            String webRoot = AppConfig.webRoot;
            // When no web root is configured, a fixed local directory is used; the same fallback
            // is repeated before each path is built.
            if (StringUtil.isEmpty(webRoot)) {
                webRoot = "D:/projects/jdl60/distribute/install/product_template/webapps/ROOT/";
            }
            // The template file name is the table's display name followed by a fixed suffix, so a
            // second run overwrites the same file.
            String excelPath = webRoot + "emadmin/resource/template/" + tableDefine.displayName + "Excel导入模板.xls";

            File file = new File(excelPath);
            if (!file.exists()) {
                file.createNewFile();
            }
            // The sheet is named after the display name, and row 0 gets one centred title per
            // entry from getImportTitles.
            WritableWorkbook workbook = Workbook.createWorkbook(file);
            try {
                WritableFont wf = new WritableFont(WritableFont.createFont("宋体"), 10);
                WritableCellFormat wcf = new WritableCellFormat(wf); //单元格定义
                WritableCellFormat wcf2 = new WritableCellFormat(wf); //单元格定义
                wcf.setWrap(false); //在 cell 中不使用换行功能
                wcf2.setWrap(false); //在 cell 中不使用换行功能
                wcf2.setAlignment(Alignment.CENTRE); //设置标题对齐方式
                WritableSheet sheet = workbook.createSheet(tableDefine.displayName, 0);
                //1、写标题
                for (int i=0;i<titleList.size();i++) {
                    Label labelC = new Label(i, 0, (String)titleList.get(i), wcf2);
                    sheet.addCell(labelC);
                }

                workbook.write();
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            } finally {
                // The workbook is closed even when writing fails, so the file handle is released
                // before the exception propagates.
                workbook.close();
            }

            //2、生成导入数据操作页面
            webRoot = AppConfig.webRoot;
            if (StringUtil.isEmpty(webRoot)) {
                webRoot = "D:/projects/jdl60/distribute/install/product_template/webapps/ROOT/";
            }
            String jspPath = webRoot + "emadmin/jsp/import/" + tableDefine.tableName + "_import.jsp";

            String jspContent = buildImportJsp(tableDefine);
            FileOutputStream fos = new FileOutputStream(jspPath); //文件输出流对象
            OutputStreamWriter out = new OutputStreamWriter(fos,"UTF-8"); //字符输出流对象
            out.write(jspContent); //输出信息到文件中
            out.flush(); //清空数据缓冲区
            //关闭文件流
            out.close();

            //3、生成导入数据添加页面
            webRoot = AppConfig.webRoot;
            if (StringUtil.isEmpty(webRoot)) {
                webRoot = "D:/projects/jdl60/distribute/install/product_template/webapps/ROOT/";
            }
            jspPath = webRoot + "emadmin/jsp/import/" + tableDefine.tableName + "_import_add.jsp";

            // The add page uses the same billId as the Excel titles, which keeps the generated
            // column indexes in line with the template columns.
            jspContent = buildImportAddJsp(tableDefine, billId);
            fos = new FileOutputStream(jspPath); //文件输出流对象
            out = new OutputStreamWriter(fos,"UTF-8"); //字符输出流对象
            out.write(jspContent); //输出信息到文件中
            out.flush(); //清空数据缓冲区
            //关闭文件流
            out.close();
        } catch (Throwable err) {
            // Wraps nothing: checked exceptions such as IOException leave this method unchanged
            // even though it declares none.
            throw sneakyThrow(err);
        }
    }

    /**
     * 根据表的定义,获取表中字段的中文名称
     * @param billId 表单ID
     */
    private static ArrayList getImportTitles(String billId) {
        // Title selection: hidden items are skipped; an item is kept when it is not read-only, or
        // when it is read-only with control type 120. buildImportAddJsp repeats this filter, and
        // the two must stay identical so column positions agree.
        BillForm form = FormCache.getForm(billId);
        FormItem[] items = form.mainArea.items;
        ArrayList titleList = new ArrayList(); //标题列表

        for (int i=0;i<items.length;i++) {
            if (items[i].hidden.equalsIgnoreCase("1")) continue;
            if ((!items[i].readonly.equalsIgnoreCase("1")) || //非只读列
                ((items[i].readonly.equalsIgnoreCase("1") && items[i].controlType.equalsIgnoreCase("120")))) //图标类型的只读
            {
                // Required items are marked with a trailing asterisk, so a required item labelled
                // "姓名" gets the title "姓名*".
                if (items[i].required.equalsIgnoreCase("1")) { //必填字段
                    titleList.add(items[i].label + "*");
                } else {
                    titleList.add(items[i].label);
                }
            }
        }
        return titleList;
    }

    /**
     * 生成导入数据页面
     * @throws IOException
     */
    private static String buildImportJsp(TableDefine tableDefine) throws IOException {
        StringBuffer buf = new StringBuffer(); //整理的jsp内容
        String webRoot = AppConfig.webRoot;
        if (StringUtil.isEmpty(webRoot)) {
            webRoot = "D:/projects/jdl60/distribute/install/product_template/webapps/ROOT/";
        }
        String jspPath = webRoot + "emadmin/jsp/import/" + "base_import_template.jsp";

        File f = new File(jspPath);
        // A missing template, or a directory at that path, fails with FileNotFoundException, which
        // ends generateImportFiles.
        if (!f.exists() || f.isDirectory()) {
            throw new FileNotFoundException();
        }
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(jspPath), "UTF-8"));
        String line = null;
        while ((line = br.readLine()) != null) {
            // Each line gets a space plus CRLF appended, so the output always uses CRLF line
            // endings whatever the template used.
            buf.append(line + " \r\n"); //每行文件要加上换行及回车时才会和原文件一样
        }
        br.close();

        String result = buf.toString();
        // replaceAll reads the replacement as a regex replacement string, so a "$" or "\" in a
        // table or display name would be taken as a group reference or an escape.
        result = result.replaceAll("表名", tableDefine.tableName);
        result = result.replaceAll("中文名", tableDefine.displayName);

        return result;
    }

    /**
     * 生成导入数据添加页面
     * @throws IOException
     */
    private static String buildImportAddJsp(TableDefine tableDefine, String billId) throws IOException {
        String lineChar = "\r\n";
        StringBuffer buf = new StringBuffer(); //整理的jsp内容
        String webRoot = AppConfig.webRoot;
        if (StringUtil.isEmpty(webRoot)) {
            webRoot = "D:/projects/jdl60/distribute/install/product_template/webapps/ROOT/";
        }
        String jspPath = webRoot + "emadmin/jsp/import/" + "base_import_add_template.jsp";

        File f = new File(jspPath);
        if (!f.exists() || f.isDirectory()) {
            throw new FileNotFoundException();
        }
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(jspPath), "UTF-8"));
        String line = null;
        while ((line = br.readLine()) != null) {
            buf.append(line + " \r\n"); //每行文件要加上换行及回车时才会和原文件一样
        }
        br.close();

        String result = buf.toString();

        //2、获取表单定义及按表单项的顺序定义标题
        ArrayList titleList = getImportTitles(billId);

        StringBuffer titleBuf = new StringBuffer();
        // Emits Java source for a sheetTitle array; two titles give a size-2 declaration and two
        // assignment lines.
        titleBuf.append("String [] sheetTitle=new String [" + titleList.size() + "];" + lineChar);
        for (int i=0;i<titleList.size();i++) {
            titleBuf.append("    sheetTitle[" + i + "]=\"" + titleList.get(i) + "\";" + lineChar);
        }

        //3、替换jsp代码中的变量定义
        result = result.replaceAll("替换EXCEL标题定义", titleBuf.toString());

        //4、替换Java变量定义，value的定义，sqlColumn的定义
        StringBuffer variableBuf = new StringBuffer();
        StringBuffer sqlColumnBuf = new StringBuffer();
        StringBuffer getValueBuf = new StringBuffer();

        //2、获取表单定义
        BillForm form = FormCache.getForm(billId);
        FormItem[] items = form.mainArea.items;
        int index = 0;
        // index counts only the items kept by the filter, so it is the Excel column number. If
        // items are A, hidden B and C, A reads column 0 and C reads column 1.
        for (int i=0;i<items.length;i++) {
            if (items[i].hidden.equalsIgnoreCase("1")) continue;
            if ((!items[i].readonly.equalsIgnoreCase("1")) || //非只读列
                    ((items[i].readonly.equalsIgnoreCase("1") && items[i].controlType.equalsIgnoreCase("120")))) //图标类型的只读
            {
                // Each kept item becomes a String variable named after its column, a column in the
                // generated table definition, and a cell read at its index.
                variableBuf.append("    String " + items[i].columnName + "=\"\";" + lineChar);
                // SQL types 02 and 03 are treated as numeric: the column is numeric(19,8) and the
                // cell default is "0.00"; every other type becomes varchar(8000) with default "0".
                if (items[i].sqlType.equalsIgnoreCase("02") || items[i].sqlType.equalsIgnoreCase("03")) {
                    sqlColumnBuf.append("," + items[i].columnName + " numeric(19,8)");
                    getValueBuf.append("\t\t" + items[i].columnName + " =Util.checkForSql(ExcelService.getCellValue(sheet, i," + index + ",\"0.00\").trim());" + lineChar);
                } else {
                    sqlColumnBuf.append("," + items[i].columnName + " varchar(8000)");
                    getValueBuf.append("\t\t" + items[i].columnName + " =Util.checkForSql(ExcelService.getCellValue(sheet, i," + index + ",\"0\").trim());" + lineChar);
                }
                index++;
            }
        }

        // Placeholders are replaced in a fixed order, and the Chinese name and the English table
        // name are filled in last.
        result = result.replaceAll("变量定义", variableBuf.toString());
        result = result.replaceAll("创建表字段定义", sqlColumnBuf.toString());
        result = result.replaceAll("从EXCEL获取单元格的值", getValueBuf.toString());

        //5、替换标题等标识
        result = result.replaceAll("中文名", tableDefine.displayName);
        result = result.replaceAll("英文名", tableDefine.tableName);

        return result;
    }

    /**
     * Starting defaults: scope type 0, no scope values, department scope mode 0.
     */
    public UserDataScope(String userId, String deptId, String scopeType, String scopeValues, String deptScopeType) {
        this.scopeType = 0;
        this.scopeValues = new String[0];
        this.deptScopeType = "0";
        this.userId = userId;
        this.deptId = deptId;
        // The type string is converted with StringUtil.toInt.
        this.scopeType = StringUtil.toInt(scopeType);
        // A comma-separated value list is split only when it is non-empty, so an empty string
        // leaves a zero-length array rather than null.
        if (!StringUtil.isEmpty(scopeValues)) {
            this.scopeValues = StringUtil.split(scopeValues, ",");
        }
        this.deptScopeType = deptScopeType;
        // An empty department scope mode falls back to 1, the prefix-based matching in
        // filterUsersByScope.
        if (StringUtil.isEmpty(this.deptScopeType)) this.deptScopeType = "1"; //按流标定义范围
    }

    /**
     * 定义指定角色对应于指定模块的所有有效数据权限范围
     */
    public static ArrayList loadUserScopes(String roleIDs, String moduleId) {
        ArrayList userDataScopes = new ArrayList();
        // Returns an empty list when either argument is empty, without running a query.
        if (StringUtil.isEmpty(roleIDs) || StringUtil.isEmpty(moduleId)) {
            return userDataScopes;
        }

        // roleIDs is turned into a SQL IN list by StringUtil.toSqlList and used in both
        // subqueries; moduleId has its quotes doubled inline.
        String _roleIDs = StringUtil.toSqlList(roleIDs);


        // Joins each user's role memberships with that role's permissions for the module, and
        // sorts by user and then by data_qx descending, so each user's first row holds the
        // highest-ranked scope.
        String sql = "select a.yh_id, (select top 1 bm_id from xt_yh where xt_yh.id = a.yh_id) as bm_id, b.data_qx,b.data_tdbmsqx,b.data_tdbmqxlx from "+
                " (select yh_id,qxz_id from xt_yh_qxz "+
                " where qxz_id in (" + _roleIDs + ") "+
                " ) as a ,"+
                " (select qxz_id, data_qx,data_tdbmsqx,data_tdbmqxlx from xt_qxz_qx"+
                " where modul_id = '" + moduleId.replace("'", "''") + "' and qxz_id in (" + _roleIDs +"))"+
                " as b where a.qxz_id = b.qxz_id " +
                " order by a.yh_id,b.data_qx desc"; //优先级高的权限范围放在前面
        String[] data = DbQuery.query(sql);

        String userID = ""; //上一个


        // The result is read as a flat array of five values per row: user ID, department ID, scope
        // type, scope values and department scope mode.
        for (int i=0;i<data.length/5;i++) {
            // Only the first row of each user is kept. This relies on the ORDER BY grouping each
            // user's rows together, so rows (u1,3), (u1,1), (u2,0) give two scopes, and u1 gets
            // type 3.
            if (!data[i*5].equalsIgnoreCase(userID)) {
                //记录最重要的一笔在前面
                userID = data[i*5];
                userDataScopes.add(new UserDataScope(data[i*5], //用户ID
                                                     data[i*5+1], //部门ID
                                                     data[i*5+2], //数据权限范围
                                                     data[i*5+3], //部门ID权限范围
                                                     data[i*5+4]));
            }
        }

        return userDataScopes;
    }

    /**
     * 根据范围集合,获取过虑后的有效人员列表
     * @param deptIds 指定的部门ID
     * @param userIds 指定的人员ID
     */
    public static ArrayList filterUsersByScope(ArrayList scopes, String deptIds, String userIds) {
        // Expects deptIds and userIds as comma-wrapped lists such as ",12,34,", so an exact ID
        // match can search for ",id,".
        ArrayList selectedUserIds = new ArrayList();

        for (int i = 0; i < scopes.size(); i++) {
            UserDataScope scope = (UserDataScope) scopes.get(i);
            switch (scope.scopeType) {
                case 0: //按人员
                    // Type 0 keeps a user only when the user's own ID is in userIds.
                    if (userIds.indexOf("," + scope.userId + ",") >= 0) {
                        selectedUserIds.add(scope.userId);
                    }
                    break;
                case 1: //按所在部门
                    // Type 1 needs the user's own department to be in deptIds as an exact entry.
                    if (deptIds.indexOf("," + scope.deptId + ",") >= 0) {
                        selectedUserIds.add(scope.userId);
                    }
                    break;
                case 2: //自定义部门范围
                    // Type 2 without values or without a department scope mode selects no one.
                    if (scope.scopeValues == null || scope.scopeValues.length == 0 || StringUtil.isEmpty(scope.deptScopeType)) {
                        break;
                    }
                    for (int j=0;j<scope.scopeValues.length;j++) {
                        String realDeptID = scope.scopeValues[j]; //本次定义的部门范围
                        // Mode 0 compares whole department IDs. Any other mode only needs some
                        // entry of deptIds to start with the value, so a value "01" matches
                        // ",0102,". A user is added once for each value that matches, so the
                        // result can hold duplicates.
                        if (scope.deptScopeType.equalsIgnoreCase("0")) {
                            if (deptIds.indexOf("," + realDeptID + ",") >= 0) {
                                selectedUserIds.add(scope.userId);
                            }
                        } else {
                            if (deptIds.indexOf("," + realDeptID) >= 0) { //表示选择结构
                                selectedUserIds.add(scope.userId);
                            }
                        }
                    }
                    break;
                case 3: //所在部门及下级
                    // Type 3 uses the same prefix test on the user's own department, which also
                    // matches departments whose codes start with it.
                    if (deptIds.indexOf("," + scope.deptId ) >= 0) { //表示选择结构
                        selectedUserIds.add(scope.userId);
                    }
                    break;
               case 4: //全部
                   selectedUserIds.add(scope.userId);
                   break;
            }
        }

        return selectedUserIds;
    }

    //将受检异常原样抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased at runtime, so the original Throwable is thrown unchanged
        // and the method never returns normally.
        throw (T) thrown;
    }
}
