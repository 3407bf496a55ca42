<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="jxl.*,com.lf.lfbase.messaging.StringUtil"%>
<%!
    static class Util {
        /** 值放入 SQL 字符串 */
        static String checkForSql(String value) {
            return StringUtil.escapeSql(value);
        }
    }

    static class ExcelService {
        /** 单元格的文本, 空或超出最后一列时取缺省值 */
        static String getCellValue(Sheet sheet, int row, int col, String defaultValue) {
            String value = col < sheet.getColumns() ? sheet.getCell(col, row).getContents() : "";
            return StringUtil.isEmpty(value) ? defaultValue : value;
        }
    }
%>
<%
替换EXCEL标题定义
变量定义
    Sheet sheet = Workbook.getWorkbook(request.getPart("excel").getInputStream()).getSheet(0);
    String sql = "create table #英文名_import (row_index int 创建表字段定义)";
    for (int i = 1; i < sheet.getRows(); i++) {
从EXCEL获取单元格的值
    }
%>
<html>
<head><title>中文名导入</title></head>
<body>中文名: <%=sheet.getRows() - 1%></body>
</html>
