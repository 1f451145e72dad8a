<%@ page import="com.caldalix.cas.client.CasFilterValidStatus" %>
<html><body>
<p>Signed in as: <%= String.valueOf(session.getAttribute("user")).replace("&", "&amp;").replace("<", "&lt;") %></p>
<p>CAS server valid: <%= CasFilterValidStatus.isValid() %></p>
<p>CAS sign-in page answers: <%= CasFilterValidStatus.isValidEndPoint(application.getInitParameter("casServerLoginUrl")) %></p>
<p><a href="?logout">Sign out</a></p>
</body></html>
