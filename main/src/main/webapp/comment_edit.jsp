<%@ include file="/WEB-INF/header.jspf" %>
<%
    bradeRo.CommentLocal comment = (bradeRo.CommentLocal) session.getAttribute("comment");
    String formAction = "/save/comment/" + comment.getId();
    String formContent = comment.getContent();
%>
<h1>Изменение комментария</h1>
<%@ include file="/WEB-INF/comment_form.jspf" %>
<p><a href="<%= homepage %>/view/task/<%= comment.getTaskId() %>">К задаче</a></p>
</body>
</html>
