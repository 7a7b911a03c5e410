<%@ page contentType="text/html" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<html xmlns="http://www.w3.org/1999/xhtml">
<head><title>Cancelled</title></head>
<body><p>Cancelled. <a href="index.jsp">Back</a></p></body>
</html>
