<%@ page contentType="text/html" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<html xmlns="http://www.w3.org/1999/xhtml">
<head><title>Saved</title></head>
<body><p>Saved ${fn:escapeXml(name)}, ${age}, ${birthday}, ${size}. <a href="index.jsp">Back</a></p></body>
</html>
