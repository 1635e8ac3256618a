<%@ include file="/WEB-INF/header.jspf" %>
<%@ page import="java.util.ArrayList, bradeRo.RoleLocalHome" %>
<%
    RoleLocalHome roleHome = (RoleLocalHome) session.getAttribute("roleHome");
    ArrayList roles = new ArrayList(roleHome.findAll());
    // Слова флагов - те, что читает /save/permissions, и методы роли, которые их хранят.
    String[][] flags = {
        {"Browse", "isCanBrowse", "просмотр доски"},
        {"ModifyPerms", "isCanModifyPerms", "изменение прав"},
        {"Import", "isCanImportAll", "импорт"},
        {"Export", "isCanExportAll", "экспорт"},
        {"ViewTaskList", "isCanViewTaskList", "список задач"},
        {"ViewOwnTask", "isCanViewOwnTask", "просмотр своих задач"},
        {"ViewOthersTask", "isCanViewOthersTask", "просмотр чужих задач"},
        {"ModOwnTask", "isCanModifyOwnTask", "изменение своих задач"},
        {"ModOthersTask", "isCanModifyOthersTask", "изменение чужих задач"},
        {"CreateTask", "isCanCreateTask", "создание задач"},
        {"DeleteOwnTask", "isCanDeleteOwnTask", "удаление своих задач"},
        {"DeleteOthersTask", "isCanDeleteOthersTask", "удаление чужих задач"},
        {"CommentOwnTask", "isCanCommentOwnTask", "комментарии к своим задачам"},
        {"CommentOthersTask", "isCanCommentOthersTask", "комментарии к чужим задачам"},
        {"ModOwnComments", "isCanModifyOwnComments", "изменение своих комментариев"},
        {"ModOthersComments", "isCanModifyOthersComments", "изменение чужих комментариев"},
        {"DeleteOwnComments", "isCanDeleteOwnComments", "удаление своих комментариев"},
        {"DeleteOthersComments", "isCanDeleteOthersComments", "удаление чужих комментариев"},
        {"ViewUserList", "isCanViewUserList", "список пользователей"},
        {"ViewOwnProfile", "isCanViewOwnProfile", "просмотр своего профиля"},
        {"ViewOthersProfile", "isCanViewOthersProfile", "просмотр чужих профилей"},
        {"ModOwnProfile", "isCanModifyOwnProfile", "изменение своего профиля"},
        {"ModOthersProfile", "isCanModifyOthersProfile", "изменение чужих профилей"},
        {"CreateUser", "isCanCreateUser", "создание пользователей"},
        {"DeleteUser", "isCanDeleteUser", "удаление пользователей"}};
%>
<h1>Права ролей</h1>
<form method="post" action="<%= homepage %>/save/permissions">
<table border="1">
<tr><th>Право</th>
<% for(int r=0; r<roles.size(); r++) { %><th><%= h(((RoleLocal) roles.get(r)).getName()) %></th><% } %>
</tr>
<% for(int f=0; f<flags.length; f++) { %>
<tr><td><%= flags[f][2] %></td>
<%
        for(int r=0; r<roles.size(); r++)
        {
            RoleLocal role = (RoleLocal) roles.get(r);
%>    <td><input type="checkbox" name="permRole<%= role.getId() %><%= flags[f][0] %>"<%= allowed(role, flags[f][1]) ? " checked" : "" %>></td>
<%
        }
%></tr>
<% } %>
</table>
<input type="submit" value="Сохранить">
</form>
</body>
</html>
