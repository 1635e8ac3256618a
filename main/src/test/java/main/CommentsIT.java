/*
 * Each test logs in as admin and creates a task, then posts to the comment endpoints while that
 * task's page is the last one visited. It checks that the redirect lands back on the task and what
 * the rendered comment list holds. Comment texts are matched through the span markup built by
 * comment, and comment ids are read from the edit links on the page.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Adding, editing and deleting a task's comments. */
public class CommentsIT extends WebTest {

    /**
     * Matching the full span rather than the bare text keeps a hit in a textarea or in a form
     * message from counting as a rendered comment.
     */
    private static String comment(String text) {
        return "<span class=\"content\">" + text + "</span>";
    }

    /** The id of the first comment edit link in the text. */
    private static long firstCommentId(String page) {
        // Takes the first edit link in the given text; callers cut the page at a comment's own
        // text first, so the link found is the one that follows that comment.
        Matcher m = Pattern.compile("/edit/comment/(\\d+)\">").matcher(page);
        // Fails the test rather than returning a made-up id when no link is there.
        assertTrue(m.find());
        return Long.parseLong(m.group(1));
    }

    @Test
    public void addedCommentsShowOnTheTask() throws Exception {
        Browser admin = admin();
        long id = createTask(admin, "Обсуждаемая задача", "1");
        admin.post("/save/comment/new", "content", "Первый комментарий");
        String page = admin.post("/save/comment/new", "content", "Второй комментарий");
        assertEquals(home + "/view/task/" + id, admin.url);
        assertTrue(page.contains(comment("Первый комментарий")));
        assertTrue(page.contains(comment("Второй комментарий")));
        assertTrue(page.contains("<b>admin</b>"));
    }

    @Test
    public void editedCommentShowsItsNewText() throws Exception {
        Browser admin = admin();
        long id = createTask(admin, "Задача с правкой", "1");
        long cid = firstCommentId(admin.post("/save/comment/new", "content", "Черновик"));
        String task = admin.post("/save/comment/new", "content", "Другой");
        // Cutting the page at "Другой" makes the id belong to the second comment, not the first.
        long other = firstCommentId(task.substring(task.indexOf(comment("Другой"))));
        assertTrue(admin.get("/edit/comment/" + cid).contains(">Черновик</textarea>"));
        // Opening a different comment's form before saving checks that the save uses the id in the
        // address, not the last form opened.
        admin.get("/edit/comment/" + other);
        String page = admin.post("/save/comment/" + cid, "content", "Исправлено");
        assertEquals(home + "/view/task/" + id, admin.url);
        assertTrue(page.contains(comment("Исправлено")));
        assertFalse(page.contains(comment("Черновик")));
        assertTrue(page.contains(comment("Другой")));
    }

    @Test
    public void deletedCommentIsGone() throws Exception {
        Browser admin = admin();
        long id = createTask(admin, "Задача с удалением", "1");
        admin.post("/save/comment/new", "content", "Останется");
        String task = admin.post("/save/comment/new", "content", "Уйдёт");
        long cid = firstCommentId(task.substring(task.indexOf(comment("Уйдёт"))));
        String page = admin.get("/delete/comment/" + cid);
        assertEquals(home + "/view/task/" + id, admin.url);
        assertFalse(page.contains(comment("Уйдёт")));
        assertTrue(page.contains(comment("Останется")));
    }

    @Test
    public void emptyCommentIsSentBackAndNotAdded() throws Exception {
        Browser admin = admin();
        long id = createTask(admin, "Задача без комментариев", "1");
        // Content that is only spaces counts as empty: the page comes back on the task with the
        // message and with no comment row.
        String page = admin.post("/save/comment/new", "content", "   ");
        assertEquals(home + "/view/task/" + id, admin.url);
        assertTrue(page.contains("Комментарий не должен быть пустым или длиннее 2000 символов."));
        assertFalse(page.contains("class=\"comment\""));
    }
}
