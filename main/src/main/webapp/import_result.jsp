<%@ include file="/WEB-INF/header.jspf" %>
<%@ page import="java.util.ArrayList, bradeRo.TaskLocalHome" %>
<%
    ArrayList importTasks = (ArrayList) session.getAttribute("ImportTasks");
    TaskLocalHome taskHome = (TaskLocalHome) session.getAttribute("taskHome");
%>
<h1>Результат импорта</h1>
<% if(importTasks == null) { %>
<p class="error">Пользователи, приоритеты или статусы файла не совпадают с базой. Ничего не импортировано.</p>
<% } else { %>
<p>Создано задач: <%= importTasks.size() %></p>
<ul>
<% for(int i=0; i<importTasks.size(); i++) { %>
    <li><a href="<%= homepage %>/view/task/<%= importTasks.get(i) %>"><%= h(taskHome.findByPrimaryKey((Long) importTasks.get(i)).getName()) %></a></li>
<% } %>
</ul>
<% } %>
</body>
</html>
