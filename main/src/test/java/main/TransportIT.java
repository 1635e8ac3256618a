/*
 * Covers the permission form, the export of selected tasks and the re-import of the exported XML.
 * Export selects tasks by posting their checkboxes with the Export button from the archive page,
 * then posts /export and takes the XML that is served. Import uploads that XML as a multipart
 * file, sometimes altered by string replacement first. Permission changes alter the shared
 * database, so the test that makes them restores them in a finally block.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Role permissions, export of tasks to XML and import from XML. */
public class TransportIT extends WebTest {

    /** Saves the permission form with its ticked boxes, less one and plus another. */
    private static void savePermissions(Browser admin, String leftOut, String added) throws Exception {
        // The form is opened from the news page, and the save is expected to return there.
        admin.get("/news");
        String form = admin.get("/edit/permissions");
        // The added box goes first, then each box already ticked follows, each paired with "on" as
        // a browser would post it.
        List<String> ticked = new ArrayList<>(List.of(added, "on"));
        Matcher box = Pattern.compile("name=\"(permRole\\d+\\w+)\" checked").matcher(form);
        while (box.find()) {
            // With leftOut null nothing is skipped, because equals(null) is false.
            if (box.group(1).equals(leftOut)) continue;
            ticked.add(box.group(1));
            ticked.add("on");
        }
        admin.post("/save/permissions", ticked.toArray(new String[0]));
        assertEquals(home + "/news", admin.url);
    }

    private static String exportTasks(Browser admin, long... ids) throws Exception {
        admin.get("/archive");
        List<String> form = new ArrayList<>(List.of("Export", "Экспорт"));
        for (long id : ids) {
            form.add("selectTask" + id);
            form.add("on");
        }
        admin.post("/submit/tasks", form.toArray(new String[0]));
        String xml = admin.post("/export");
        // The export ends on exported_data.xml after the redirect, and the response body is the
        // XML itself.
        assertEquals(home + "/exported_data.xml", admin.url);
        return xml;
    }

    @Test
    public void guestMenuFollowsTheGuestRoleFlags() throws Exception {
        Browser admin = admin();
        Browser guest = new Browser();
        assertTrue(guest.get("/news").contains("/tasks\">задачи</a>"));
        assertTrue(admin.get("/edit/permissions").contains("name=\"permRole4ViewTaskList\" checked"));
        try {
            // Unticking role 4's ViewTaskList flag hides the task link from the guest menu and
            // refuses the list to a guest.
            savePermissions(admin, "permRole4ViewTaskList", "permRole4Browse");
            assertFalse(admin.get("/edit/permissions").contains("name=\"permRole4ViewTaskList\" checked"));
            assertFalse(guest.get("/news").contains("/tasks\">задачи</a>"));
            assertTrue(guest.get("/tasks").contains("Доступ запрещён"));
        } finally {
            // Runs even when an assertion fails, so later tests still see the guest task link.
            savePermissions(admin, null, "permRole4ViewTaskList");
        }
        assertTrue(guest.get("/news").contains("/tasks\">задачи</a>"));
    }

    @Test
    public void exportGivesTasksWithExecutorsUsersPriorAndStatus() throws Exception {
        Browser admin = admin();
        // Statuses 5 and 6 put the tasks in the archive, which is the page exportTasks selects
        // them from.
        long first = createTask(admin, "Экспорт один", "5", "1");
        long second = createTask(admin, "Экспорт два", "6");
        String xml = exportTasks(admin, first, second);
        assertTrue(xml.startsWith("<?xml"));
        assertTrue(xml.contains("<task id=\"" + first + "\" name=\"Экспорт один\""));
        assertTrue(xml.contains("<task id=\"" + second + "\" name=\"Экспорт два\""));
        assertTrue(xml.contains("<executorId>1</executorId>"));
        assertTrue(xml.contains("<user id=\"1\" roleId=\"1\""));
        assertTrue(xml.contains("<prior id=\"2\" name=\"средний\" />"));
        assertTrue(xml.contains("<status id=\"5\" name=\"завершена\" />"));
        assertTrue(xml.contains("<status id=\"6\" name=\"отменена\" />"));
    }

    @Test
    public void importCreatesTheExportedTasksAnew() throws Exception {
        Browser admin = admin();
        long first = createTask(admin, "Импорт один", "5", "1");
        long second = createTask(admin, "Импорт два", "5");
        String xml = exportTasks(admin, first, second);
        assertTrue(admin.get("/import").contains("enctype=\"multipart/form-data\""));
        String result = admin.upload("/upload", "tasks.xml", xml);
        assertEquals(home + "/import_result", admin.url);
        Matcher link = Pattern.compile("/view/task/(\\d+)\">(Импорт [а-я]+)</a>").matcher(result);
        List<String> names = new ArrayList<>();
        while (link.find()) {
            long id = Long.parseLong(link.group(1));
            // Imported tasks are created anew, so each gets an id above those of the exported
            // ones.
            assertTrue(id > second);
            names.add(link.group(2));
            String task = admin.get("/view/task/" + id);
            // Only "Импорт один" was created with admin as executor, and the import must keep that
            // difference.
            assertEquals(link.group(2).equals("Импорт один"), task.contains("<span class=\"executor\">admin</span>"));
        }
        assertEquals(List.of("Импорт один", "Импорт два"), names);
    }

    @Test
    public void taskWithoutDescriptionAndExecutorWithoutPasswordGoThroughExportImportAndEditing() throws Exception {
        Browser admin = admin();
        // An empty password yields an empty hash, which the export writes as pwhash="".
        String userId = String.valueOf(createUser(admin, "Молчун", ""));
        String xml = exportTasks(admin, createTask(admin, "Без описания", "5", userId));
        assertTrue(xml.contains("pwhash=\"\""));
        // Every description attribute is blanked before the upload, checking that an empty
        // description survives import, re-export and a later edit.
        String result = admin.upload("/upload", "tasks.xml", xml.replaceAll("description=\"[^\"]*\"", "description=\"\""));
        Matcher link = Pattern.compile("/view/task/(\\d+)\">Без описания</a>").matcher(result);
        assertTrue(link.find());
        long id = Long.parseLong(link.group(1));
        assertTrue(exportTasks(admin, id).contains("description=\"\""));
        String page = admin.post("/save/task/" + id, "tname", "Без описания", "prior", "2", "status", "5",
                "descr", "Описание появилось", "sdate", "", "fdate", "", "executor_" + userId, "on");
        assertTrue(page.contains("Описание появилось"));
    }

    @Test
    public void guestIsRefusedTheExport() throws Exception {
        long id = createTask(admin(), "Не для гостя", "1");
        Browser guest = new Browser();
        guest.get("/export/task/" + id);
        String page = guest.post("/export");
        assertTrue(page.contains("Доступ запрещён"));
        assertFalse(page.contains("Не для гостя"));
    }

    @Test
    public void uploadedFileIsNotKeptAmongTheServedPages() throws Exception {
        // A plain-text notes file instead of task XML makes the upload end on the error page.
        String page = admin().upload("/upload", "notes.txt", "Просто заметки");
        assertTrue(page.contains("<h1>Ошибка</h1>"));
        assertFalse(new File(System.getProperty("ispolnyator.war"), "uploads/notes.txt").exists());
    }

    @Test
    public void fileWithUnknownUserImportsNothing() throws Exception {
        Browser admin = admin();
        String xml = exportTasks(admin, createTask(admin, "Несовпадение", "6"));
        // Renaming the admin user in the file makes its users disagree with the database, so the
        // whole file is rejected.
        String result = admin.upload("/upload", "tasks.xml", xml.replace("name=\"admin\"", "name=\"stranger\""));
        assertEquals(home + "/import_result", admin.url);
        assertTrue(result.contains("не совпадают с базой. Ничего не импортировано."));
        // Splitting on the link text gives one more piece than there are occurrences, so one link
        // yields two pieces and proves exactly the original task remains.
        assertEquals(1, admin.get("/archive/sort/tname/ascending").split(">Несовпадение</a>").length - 1);
    }
}
