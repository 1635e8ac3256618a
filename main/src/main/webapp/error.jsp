<%@ include file="/WEB-INF/header.jspf" %>
<h1>Ошибка</h1>
<%
    Object error = session.getAttribute("error");
    if(error instanceof Throwable && ((Throwable) error).getMessage() != null)
        error = ((Throwable) error).getMessage();
%>
<p class="error"><%= h(error) %></p>
</body>
</html>
