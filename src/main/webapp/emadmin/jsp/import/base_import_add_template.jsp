<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="jxl.*"%>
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
