<%@ page contentType="text/html" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<html xmlns="http://www.w3.org/1999/xhtml">
<head>
<title>Example</title>
<link rel="stylesheet" type="text/css" href="css/site.css" />
</head>
<body>
<p>Last name: ${fn:escapeXml(lastName)}</p>
<p>Error: ${fn:escapeXml(requestScope['ca.on.senecac.prg556.common.exception'])}</p>
<p>Age error: ${fn:escapeXml(requestScope['ca.on.senecac.prg556.common.exception.age'])}</p>
<form method="post" action="index.jsp">
<p>Name: <input name="name" value="${fn:escapeXml(name)}" /></p>
<p>Age: <input name="age" value="${age}" /> adult: ${adult}</p>
<p>Colors: <input name="colors" /> <input name="colors" /> [${fn:escapeXml(fn:join(colors, ', '))}]</p>
<p>Scores: <input name="scores" /> <input name="scores" /> ${scores}</p>
<p>Birthday (yyyy-MM-dd): <input name="birthday" /> ${birthday}</p>
<p>Size: <select name="size"><option>SMALL</option><option>MEDIUM</option><option>LARGE</option></select> ${size}</p>
<p><input type="submit" name="save" value="Save" /> <input type="submit" name="cancel" value="Cancel" /></p>
</form>
</body>
</html>
