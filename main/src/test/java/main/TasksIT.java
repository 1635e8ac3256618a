/*
 * Exercises the task pages on the shared server, where every test adds tasks to the same database.
 * Assertions therefore look for their own tasks by id or name rather than counting rows. Tasks are
 * made with createTask and read back through rows via column, and edits post the full set of
 * fields the form sends. History is written asynchronously, so tests that read it poll through
 * waitForHistory first.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The task list and archive, sorting and pages, viewing, creating, editing, history and deleting. */
public class TasksIT extends WebTest {

    /**
     * Collects one cell from each "task" row; because rows keeps only plain td cells, index 1 is
     * the name and 2 to 5 are the author, date, priority and status cells, as the sorting test
     * assumes.
     */
    private static List<String> column(String page, int cell) {
        List<String> values = new ArrayList<>();
        for (List<String> row : rows(page, "task")) values.add(row.get(cell));
        return values;
    }

    private static void assertOrdered(List<String> values, boolean ascending) {
        for (int i = 1; i < values.size(); i++) {
            // Compares the shown text with String.compareTo, so order is by character code, not by
            // numeric or date value; equal neighbours pass either way.
            int order = values.get(i - 1).compareTo(values.get(i));
            assertTrue(values.toString(), ascending ? order <= 0 : order >= 0);
        }
    }

    /** History records arrive through JMS a moment later: waits, a bounded number of times, for them. */
    private static String waitForHistory(Browser b, long id, int records) throws Exception {
        String history = b.get("/view/history/" + id);
        // At most 50 retries 200 ms apart, about ten seconds in total; if there are still too few
        // records, the last page is returned anyway and the caller's assertions fail.
        for (int i = 0; i < 50 && rows(history, "record").size() < records; i++) {
            Thread.sleep(200);
            history = b.get("/view/history/" + id);
        }
        return history;
    }

    @Test
    public void listShowsOpenTasksAndArchiveFinishedOnes() throws Exception {
        Browser admin = admin();
        // Status 2 keeps the task in the open list, while status 5 moves it to the archive, where
        // it is shown as "завершена".
        long open = createTask(admin, "Ааа открытая", "2");
        long done = createTask(admin, "Завершённая задача", "5");
        String tasks = admin.get("/tasks/sort/tname/ascending");
        assertTrue(tasks.contains("<h1>Задачи</h1>"));
        assertTrue(tasks.contains("/view/task/" + open + "\">Ааа открытая</a>"));
        assertFalse(tasks.contains("/view/task/" + done + "\""));
        String archive = admin.get("/archive/sort/tname/ascending");
        assertTrue(archive.contains("<h1>Архив задач</h1>"));
        assertTrue(archive.contains("/view/task/" + done + "\">Завершённая задача</a>"));
        assertFalse(archive.contains("/view/task/" + open + "\""));
        assertTrue(archive.contains("<td>завершена</td>"));
    }

    @Test
    public void sortingOrdersTheRows() throws Exception {
        Browser admin = admin();
        createTask(admin, "Аааа первая", "1");
        createTask(admin, "Яяяя последняя", "3");
        assertOrdered(column(admin.get("/tasks/sort/tname/ascending"), 1), true);
        assertOrdered(column(admin.get("/tasks/sort/tname/descending"), 1), false);
        // admin.body still holds the descending page just fetched, and the "Яяяя" task is expected
        // to head it.
        assertEquals("Яяяя последняя", column(admin.body, 1).get(0));
        String[] keys = {"author", "date", "prior", "status"};
        for (int k = 0; k < keys.length; k++)
            assertOrdered(column(admin.get("/tasks/sort/" + keys[k] + "/ascending"), k + 2), true);
        // A sort key outside the supported set gives the not-found error page.
        assertTrue(admin.get("/tasks/sort/description/ascending").contains("Страница не существует"));
    }

    @Test
    public void secondPageHoldsTheRest() throws Exception {
        Browser admin = admin();
        // Eleven tasks guarantee more than one page of ten; tasks left by other tests may add
        // more, so the second page is only bounded, not sized exactly.
        for (int i = 0; i < 11; i++) createTask(admin, "Страница " + i, "1");
        String first = admin.get("/tasks/sort/tname/ascending");
        List<String> firstIds = column(first, 1);
        assertEquals(10, firstIds.size());
        assertTrue(first.contains(home + "/tasks/sort/tname/ascending/page/2\">2</a>"));
        List<String> second = column(admin.get("/tasks/sort/tname/ascending/page/2"), 1);
        assertFalse(second.isEmpty());
        assertTrue(second.size() <= 10);
        // The last name on page one must not sort after the first name on page two, so the two
        // pages continue a single ordering.
        assertTrue(firstIds.get(9).compareTo(second.get(0)) <= 0);
        for (String name : second) assertFalse(firstIds.contains(name));
    }

    @Test
    public void createdTaskShowsItsAuthorAndExecutors() throws Exception {
        Browser admin = admin();
        long authorId = createUser(admin, "Автор", "author");
        Browser author = new Browser();
        author.login("Автор", "author");
        // The author picks admin (id 1) and itself as executors; priority 2 is shown as "средний"
        // and status 1 as "новая".
        long id = createTask(author, "Задача с исполнителями", "1", "1", String.valueOf(authorId));
        String page = author.body;
        assertEquals(home + "/view/task/" + id, author.url);
        assertTrue(page.contains("<h1>Задача Задача с исполнителями</h1>"));
        assertTrue(page.contains("<td class=\"author\">Автор</td>"));
        assertTrue(page.contains("<span class=\"executor\">admin</span>"));
        assertTrue(page.contains("<span class=\"executor\">Автор</span>"));
        assertTrue(page.contains("<td>средний</td>"));
        assertTrue(page.contains("<td>новая</td>"));
    }

    @Test
    public void editingShowsTheChangeAndItsHistory() throws Exception {
        Browser admin = admin();
        long id = createTask(admin, "Старое название", "1", "1");
        assertTrue(admin.get("/edit/task/" + id).contains("value=\"Старое название\""));
        // The edit form ticks executor_1 because the task was created with admin as its executor.
        assertTrue(admin.body.contains("name=\"executor_1\" checked"));
        // No executor_ fields are posted, so the save clears the executors; only the name, status
        // and start date differ from the stored values.
        String page = admin.post("/save/task/" + id, "tname", "Новое название", "prior", "2", "status", "3",
                "descr", "Описание Старое название", "sdate", "2026-01-02", "fdate", "");
        assertTrue(page.contains("<h1>Задача Новое название</h1>"));
        assertTrue(page.contains("<td>в работе</td>"));
        assertTrue(page.contains("<td>2026-01-02</td>"));
        assertFalse(page.contains("class=\"executor\""));
        // Four records are expected: the creation plus one each for the name, status and
        // start-date changes, since priority and description were posted unchanged.
        String history = waitForHistory(admin, id, 4);
        assertTrue(history.contains("Задача &quot;Старое название&quot; создана"));
        assertTrue(history.contains("Название изменено на Новое название"));
        assertTrue(history.contains("Статус изменён на 3"));
        assertTrue(history.contains("Время начала изменено на 2026-01-02"));
    }

    @Test
    public void taskWithoutNameIsSentBack() throws Exception {
        Browser admin = admin();
        admin.get("/add/task");
        // Both the empty name and month 13 are reported at once, while the description passes and
        // the other fields are filled back in.
        String page = admin.post("/save/task/new", "tname", "", "prior", "3", "status", "1",
                "descr", "Без названия", "sdate", "2026-13-45", "fdate", "");
        // A rejected form sends the browser back to the add page rather than to a task.
        assertEquals(home + "/add/task", admin.url);
        assertTrue(page.contains("Название должно содержать от 4 до 200 символов."));
        assertTrue(page.contains("Дата начала должна быть в виде гггг-мм-дд."));
        assertFalse(page.contains("Описание не должно"));
        assertTrue(page.contains(">Без названия</textarea>"));
        assertTrue(page.contains("<option value=\"3\" selected>"));
    }

    @Test
    public void sentBackFormLeavesAnotherTasksEditFormItsOwnValues() throws Exception {
        Browser admin = admin();
        long id = createTask(admin, "Своя задача", "1");
        admin.get("/add/task");
        // The two-letter name breaks the length rule, which leaves a sent-back form holding "ab".
        admin.post("/save/task/new", "tname", "ab", "prior", "3", "status", "1", "descr", "", "sdate", "", "fdate", "");
        assertTrue(admin.body.contains("value=\"ab\""));
        String page = admin.get("/edit/task/" + id);
        assertTrue(page.contains("value=\"Своя задача\""));
        // Another task's edit form must show that task's own values and none of the rejected
        // form's errors.
        assertFalse(page.contains("Название должно содержать"));
    }

    @Test
    public void deletingFromTheListRemovesTaskExecutorsAndHistory() throws Exception {
        Browser admin = admin();
        long id = createTask(admin, "Ааа удаляемая", "1", "1");
        // Waiting for the creation record first means the zero count after deletion shows the
        // history was deleted, not that it had not arrived yet.
        waitForHistory(admin, id, 1);
        admin.get("/tasks/sort/tname/ascending");
        // Ticking selectTask<id> and pressing Delete only shows a confirmation listing the task;
        // the delete itself happens on the next post.
        String confirm = admin.post("/submit/tasks", "selectTask" + id, "on", "Delete", "Удалить");
        assertTrue(confirm.contains("<li>Ааа удаляемая</li>"));
        String list = admin.post("/delete/tasks");
        assertEquals(home + "/tasks", admin.url);
        assertFalse(list.contains("/view/task/" + id + "\""));
        assertTrue(admin.get("/view/task/" + id).contains("Задача не найдена"));
        assertEquals(0, rows(admin.get("/view/history/" + id), "record").size());
    }

    @Test
    public void savingChangesTheTaskInTheAddressAndOnlyWithTheRightToModifyIt() throws Exception {
        Browser admin = admin();
        long others = createTask(admin, "Задача администратора", "1");
        createUser(admin, "Исполнитель", "executor");
        Browser user = new Browser();
        user.login("Исполнитель", "executor");
        long own = createTask(user, "Своя задача исполнителя", "1");
        // The user opens its own form and then views the admin's task, so the later saves check
        // that the target comes from the address, not from the last page seen.
        user.get("/edit/task/" + own);
        user.get("/view/task/" + others);
        String[] form = {"tname", "Исправленная", "prior", "2", "status", "1", "descr", "Описание", "sdate", "", "fdate", ""};
        assertTrue(user.post("/save/task/" + own, form).contains("<h1>Задача Исправленная</h1>"));
        assertEquals(home + "/view/task/" + own, user.url);
        // Posting the same form to the admin's task is refused, and the admin's view afterwards
        // shows the name unchanged.
        assertTrue(user.post("/save/task/" + others, form).contains("Доступ запрещён"));
        assertTrue(admin.get("/view/task/" + others).contains("<h1>Задача Задача администратора</h1>"));
    }

    @Test
    public void guestIsRefusedTheEditForm() throws Exception {
        long id = createTask(admin(), "Чужая задача", "1");
        String page = new Browser().get("/edit/task/" + id);
        assertTrue(page.contains("Доступ запрещён"));
        assertFalse(page.contains("name=\"tname\""));
    }
}
