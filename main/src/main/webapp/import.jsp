<%@ include file="/WEB-INF/header.jspf" %>
<h1>Импорт задач из XML</h1>
<p>Файл в формате экспорта; его пользователи, приоритеты и статусы должны совпадать с базой.</p>
<form method="post" action="<%= homepage %>/upload" enctype="multipart/form-data">
    <input type="file" name="file">
    <input type="submit" value="Импорт">
</form>
</body>
</html>
