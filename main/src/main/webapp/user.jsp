<%@ include file="/WEB-INF/header.jspf" %>
<%@ page import="bradeRo.RoleLocalHome, main.PermUtils" %>
<%
    RoleLocalHome roleHome = (RoleLocalHome) session.getAttribute("roleHome");
    UserLocal user = (UserLocal) session.getAttribute("user");
%>
<h1>Пользователь <%= h(user.getName()) %></h1>
<table>
<tr><td>Имя</td><td><%= h(user.getName()) %></td></tr>
<tr><td>E-mail</td><td><%= h(user.getEmail()) %></td></tr>
<tr><td>Роль</td><td><%= h(roleHome.findByPrimaryKey(new Long(user.getRoleId())).getName()) %></td></tr>
<% if(user.getTimestampDeleted() != null) { %>
<tr><td>Удалён</td><td><%= user.getTimestampDeleted() %></td></tr>
<% } %>
</table>
<% if(PermUtils.canEditUser(visitorUser, visitorRole, user.getId())) { %>
<p><a href="<%= homepage %>/edit/user/<%= user.getId() %>">Изменить</a></p>
<% } %>
</body>
</html>
