<%@ include file="/WEB-INF/header.jspf" %>
<%@ page import="java.util.Collection, java.util.Iterator, bradeRo.*, main.PermUtils" %>
<%
    Collection tasks = (Collection) session.getAttribute("tasks");
    boolean isArchive = ((Boolean) session.getAttribute("isArchive")).booleanValue();
    String list = homepage + (isArchive ? "/archive" : "/tasks");
    String tail = (String) session.getAttribute("tail");
    long pageNumber = ((Long) session.getAttribute("pageNumber")).longValue();
    long tasksPerPage = ((Long) session.getAttribute("tasksPerPage")).longValue();
    TaskLocalHome taskHome = (TaskLocalHome) session.getAttribute("taskHome");
    UserLocalHome userHome = (UserLocalHome) session.getAttribute("userHome");
    PriorLocalHome priorHome = (PriorLocalHome) session.getAttribute("priorHome");
    StatusLocalHome statusHome = (StatusLocalHome) session.getAttribute("statusHome");
    long pages = (taskHome.GetCount(isArchive) + tasksPerPage - 1) / tasksPerPage;
    String[] keys = {"tname", "author", "date", "prior", "status"};
    String[] heads = {"Название", "Автор", "Создана", "Приоритет", "Статус"};
%>
<h1><%= isArchive ? "Архив задач" : "Задачи" %></h1>
<p>
<% if(isArchive) { %><a href="<%= homepage %>/tasks">Открытые задачи</a><% } else { %><a href="<%= homepage %>/archive">Архив</a><% } %>
<% if(visitorRole.isCanCreateTask()) { %> | <a href="<%= homepage %>/add/task">Новая задача</a><% } %>
</p>
<form method="post" action="<%= homepage %>/submit/tasks">
<table border="1">
<tr><th></th>
<% for(int k=0; k<keys.length; k++) { %>
    <th><%= heads[k] %>
        <a href="<%= list %>/sort/<%= keys[k] %>/ascending">&#9650;</a>
        <a href="<%= list %>/sort/<%= keys[k] %>/descending">&#9660;</a></th>
<% } %>
</tr>
<%
    for(Iterator i = tasks.iterator(); i.hasNext(); )
    {
        TaskLocal t = (TaskLocal) i.next();
%>
<tr class="task">
    <td><input type="checkbox" name="selectTask<%= t.getId() %>"></td>
    <td><% if(PermUtils.canViewTask(visitorUser, visitorRole, t.getId(), t.getCreatorId())) { %><a href="<%= homepage %>/view/task/<%= t.getId() %>"><%= h(t.getName()) %></a><% } else { %><%= h(t.getName()) %><% } %></td>
    <td><%= h(userHome.findByPrimaryKey(new Long(t.getCreatorId())).getName()) %></td>
    <td><%= t.getTimestampCreated() %></td>
    <td><%= h(priorHome.findByPrimaryKey(new Long(t.getPriorId())).getName()) %></td>
    <td><%= h(statusHome.findByPrimaryKey(new Long(t.getStatusId())).getName()) %></td>
</tr>
<%
    }
%>
</table>
<input type="submit" name="Export" value="Экспорт">
<input type="submit" name="Delete" value="Удалить">
</form>
<p>Страницы:
<% for(long n=1; n<=pages; n++) { %>
<% if(n == pageNumber) { %><b><%= n %></b><% } else { %><a href="<%= list %><%= tail %>/page/<%= n %>"><%= n %></a><% } %>
<% } %>
</p>
</body>
</html>
