<%@ include file="/WEB-INF/header.jspf" %>
<h1>О проекте</h1>
<p>«Исполнятор» - система учёта задач: сущности EJB 2.x (BMP) над базой Oracle,
сессионные бины History и Transport, MDB истории задач и сервлет-диспетчер.</p>
</body>
</html>
