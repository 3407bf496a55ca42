<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<html>
<head><title>中文名导入</title></head>
<body>
<form action="表名_import_add.jsp" method="post" enctype="multipart/form-data">
<input type="file" name="excel"><input type="submit" value="导入">
</form>
</body>
</html>
