<%@ include file="/WEB-INF/header.jspf" %>
<% java.util.ArrayList selectedTasks = (java.util.ArrayList) session.getAttribute("tasksToDelete"); %>
<h1>Удалить задачи?</h1>
<%@ include file="/WEB-INF/task_names.jspf" %>
<form method="post" action="<%= homepage %>/delete/tasks">
    <input type="submit" value="Удалить">
    <a href="<%= homepage %>/tasks">Отмена</a>
</form>
</body>
</html>
