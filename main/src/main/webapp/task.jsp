<%@ include file="/WEB-INF/header.jspf" %>
<%@ page import="java.util.Iterator, bradeRo.*, main.PermUtils" %>
<%
    TaskLocal task = (TaskLocal) session.getAttribute("task");
    // Действия с комментариями берут задачу из сессии.
    session.setAttribute("tid", new Long(task.getId()));
    UserLocalHome userHome = (UserLocalHome) session.getAttribute("userHome");
    PriorLocalHome priorHome = (PriorLocalHome) session.getAttribute("priorHome");
    StatusLocalHome statusHome = (StatusLocalHome) session.getAttribute("statusHome");
    ExecutorLocalHome executorHome = (ExecutorLocalHome) session.getAttribute("executorHome");
    CommentLocalHome commentHome = (CommentLocalHome) session.getAttribute("commentHome");
%>
<h1>Задача <%= h(task.getName()) %></h1>
<table>
<tr><td>Название</td><td><%= h(task.getName()) %></td></tr>
<tr><td>Описание</td><td><%= h(task.getDescription()) %></td></tr>
<tr><td>Приоритет</td><td><%= h(priorHome.findByPrimaryKey(new Long(task.getPriorId())).getName()) %></td></tr>
<tr><td>Статус</td><td><%= h(statusHome.findByPrimaryKey(new Long(task.getStatusId())).getName()) %></td></tr>
<tr><td>Автор</td><td class="author"><%= h(userHome.findByPrimaryKey(new Long(task.getCreatorId())).getName()) %></td></tr>
<tr><td>Создана</td><td><%= task.getTimestampCreated() %></td></tr>
<tr><td>Начало (план)</td><td><%= h(task.getPlannedStart()) %></td></tr>
<tr><td>Завершение (план)</td><td><%= h(task.getPlannedFinish()) %></td></tr>
<tr><td>Начало</td><td><%= h(task.getRealStart()) %></td></tr>
<tr><td>Завершение</td><td><%= h(task.getRealFinish()) %></td></tr>
<tr><td>Исполнители</td><td>
<%
    for(Iterator i = executorHome.findByTaskId(new Long(task.getId())).iterator(); i.hasNext(); )
    {
        ExecutorLocal e = (ExecutorLocal) i.next();
%>    <span class="executor"><%= h(userHome.findByPrimaryKey(new Long(e.getUserId())).getName()) %></span>
<%
    }
%></td></tr>
</table>
<p>
<% if(PermUtils.canEditTask(visitorUser, visitorRole, task.getId(), task.getCreatorId())) { %><a href="<%= homepage %>/edit/task/<%= task.getId() %>">Изменить</a><% } %>
<% if(PermUtils.canDeleteTask(visitorUser, visitorRole, task.getId(), task.getCreatorId())) { %><a href="<%= homepage %>/delete/task/<%= task.getId() %>">Удалить</a><% } %>
<% if(visitorRole.isCanExportAll()) { %><a href="<%= homepage %>/export/task/<%= task.getId() %>">Экспорт</a><% } %>
<a href="<%= homepage %>/view/history/<%= task.getId() %>">История</a>
</p>
<h2>Комментарии</h2>
<%
    for(Iterator i = commentHome.findByTaskId(new Long(task.getId())).iterator(); i.hasNext(); )
    {
        CommentLocal c = (CommentLocal) i.next();
%>
<div class="comment">
    <b><%= h(userHome.findByPrimaryKey(new Long(c.getUserId())).getName()) %></b>, <%= c.getTimestampCreated() %>:
    <span class="content"><%= h(c.getContent()) %></span>
    <% if(PermUtils.canEditComment(visitorUser, visitorRole, c.getUserId())) { %><a href="<%= homepage %>/edit/comment/<%= c.getId() %>">изменить</a><% } %>
    <% if(PermUtils.canDeleteComment(visitorUser, visitorRole, c.getUserId())) { %><a href="<%= homepage %>/delete/comment/<%= c.getId() %>">удалить</a><% } %>
</div>
<%
    }
    if(PermUtils.canAddComment(visitorUser, visitorRole, task.getId(), task.getCreatorId()))
    {
        String formAction = "/save/comment/new";
        String formContent = "";
%>
<%@ include file="/WEB-INF/comment_form.jspf" %>
<%
    }
%>
</body>
</html>
