<%@ include file="/WEB-INF/header.jspf" %>
<%@ page import="java.util.Collection, java.util.Iterator, bradeRo.RoleLocalHome, main.PermUtils" %>
<h1>Пользователи</h1>
<%
    RoleLocalHome roleHome = (RoleLocalHome) session.getAttribute("roleHome");
    Collection users = (Collection) session.getAttribute("users");
%>
<table border="1">
<tr><th>Имя</th><th>E-mail</th><th>Роль</th><th>Удалён</th><th></th></tr>
<%
    for(Iterator i = users.iterator(); i.hasNext(); )
    {
        UserLocal u = (UserLocal) i.next();
%>
<tr>
    <td><% if(PermUtils.canViewProfile(visitorUser, visitorRole, u.getId())) { %><a href="<%= homepage %>/view/user/<%= u.getId() %>"><%= h(u.getName()) %></a><% } else { %><%= h(u.getName()) %><% } %></td>
    <td><%= h(u.getEmail()) %></td>
    <td><%= h(roleHome.findByPrimaryKey(new Long(u.getRoleId())).getName()) %></td>
    <td><%= u.getTimestampDeleted() == null ? "" : "удалён " + u.getTimestampDeleted() %></td>
    <td>
        <% if(PermUtils.canEditUser(visitorUser, visitorRole, u.getId())) { %><a href="<%= homepage %>/edit/user/<%= u.getId() %>">изменить</a><% } %>
        <% if(visitorRole.isCanDeleteUser()) { %><a href="<%= homepage %>/delete/user/<%= u.getId() %>">удалить</a><% } %>
    </td>
</tr>
<%
    }
%>
</table>
<% if(visitorRole.isCanCreateUser()) { %>
<p><a href="<%= homepage %>/add/user">Новый пользователь</a></p>
<% } %>
</body>
</html>
