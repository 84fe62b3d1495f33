<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<% request.setAttribute("who", request.getParameter("who") == null ? "world" : request.getParameter("who")); %>
<html><head><link rel="stylesheet" href="style.css"/></head><body>
<h1>JSP from a bundle</h1>
<p>scriptlet: 6 * 7 = <%= 6 * 7 %></p>
<p>EL: hello ${who} in ${pageContext.request.contextPath}</p>
<ul><c:forEach var="i" begin="1" end="3"><li>JSTL item ${i}</li></c:forEach></ul>
<c:if test="${param.who == 'bob'}"><p>JSTL if: bob is here</p></c:if>
</body></html>
