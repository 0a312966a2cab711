/*
 * Exercises the IDE version form end to end: each test writes a zip of jars to a temp folder,
 * uploads it through FormView, and checks the fields and tip the form sets by the time upload
 * returns, and after "save" the stored rows. Rows in t_gptas_ideaplugin would carry over between
 * tests because the in-memory database lives as long as the JVM (DB_CLOSE_DELAY=-1), so emptyTable
 * clears it first. uploadedUrls records each upload's cache url in call order, so index i belongs
 * to the i-th upload of the running test.
 */
package kd.bos.developer.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.dataentity.SqlParameter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormPlatform;
import kd.bos.form.FormView;
import kd.bos.form.control.AttachmentPanel;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IDEVersionFormTest {

    /**
     * The rejection test uses lib/x-1.0.jar, which lacks the "-instrumented" part of this name, to
     * get an upload with no instrumented jar.
     */
    private static final String JAR = "lib/x-instrumented-1.0.jar";

    @TempDir
    Path dir;
    /**
     * JUnit makes a new instance per test method, so this list starts empty in every test.
     */
    private final List<String> uploadedUrls = new ArrayList<>();

    @BeforeEach
    void emptyTable() {
        DB.execute(DBRoute.of("sys"), "delete from t_gptas_ideaplugin", new SqlParameter[0]);
    }

    private static String pluginXml(String version) {
        // The first test expects "Fixed aAdded b" from these notes, so the list tags are dropped
        // and the spaces around " Added b " are trimmed.
        return "<idea-plugin><version>" + version + "</version>"
                + "<change-notes><![CDATA[<ul><li>Fixed a</li><li> Added b </li></ul>]]></change-notes></idea-plugin>";
    }

    private FormView upload(String version) throws IOException {
        return upload(JAR, pluginXml(version));
    }

    /** Opens the form and uploads a zip holding jars with only a manifest, then one jar with the given plugin.xml. */
    private FormView upload(String jarName, String pluginXml, String... jarsWithoutPluginXml) throws IOException {
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        // A plain zip with only META-INF/plugin.xml; the try block must close it before
        // toByteArray below, or the bytes lack the zip's end records.
        try (ZipOutputStream out = new ZipOutputStream(jar)) {
            out.putNextEntry(new ZipEntry("META-INF/plugin.xml"));
            out.write(pluginXml.getBytes(StandardCharsets.UTF_8));
        }
        // Each call gets its own file name, so several uploads in one test do not overwrite each
        // other.
        Path zip = Files.createTempFile(dir, "plugin", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            for (String other : jarsWithoutPluginXml) {
                out.putNextEntry(new ZipEntry(other));
                // finish writes the manifest and the jar's end records without closing out, so the
                // outer zip goes on taking entries; these manifest-only jars come before the jar
                // holding plugin.xml.
                new JarOutputStream(out, new Manifest()).finish();
            }
            out.putNextEntry(new ZipEntry(jarName));
            out.write(jar.toByteArray());
        }
        FormView view = FormView.open("bos_comm_ide_version");
        uploadedUrls.add(view.upload(zip));
        return view;
    }

    @Test
    void uploadFillsVersionChangeNotesAndLatest() throws IOException {
        FormView view = upload("1.0");
        assertNull(view.getTip());
        assertEquals("1.0", view.getDataEntity().get("number"));
        assertEquals("Fixed aAdded b", view.getDataEntity().get("versiondes"));
        assertEquals(1, view.getDataEntity().get("islatest"));
        assertTrue(Files.exists(Path.of(uploadedUrls.get(0))));
        // The manifest-only jar here also has an instrumented name and comes first, yet the
        // version still comes from the jar that holds plugin.xml.
        assertEquals("1.0", upload(JAR, pluginXml("1.0"), "lib/a-instrumented-1.0.jar").getDataEntity().get("number"));
    }

    @Test
    void latestOnlyWhenNewerThanStoredLatest() throws IOException {
        upload("1.9.3").invokeOperation("save");
        // Saving 1.9.3 stores it as the latest; an equal version gives 0 and so does 1.2, and
        // these unsaved uploads leave the stored latest at 1.9.3.
        assertEquals(0, upload("1.9.3").getDataEntity().get("islatest"));
        assertEquals(0, upload("1.2").getDataEntity().get("islatest"));
        // 1.10.0 counts as newer than 1.9.3, so parts are compared as numbers (10 > 9), not as
        // text, where "1.10.0" sorts first.
        assertEquals(1, upload("1.10.0").getDataEntity().get("islatest"));
    }

    /** No instrumented jar, no version, then a version that fails to parse (fields were set before the parse). */
    @Test
    void wrongUploadIsRejectedAndItsFileRemoved() throws IOException {
        List<FormView> views = List.of(upload("lib/x-1.0.jar", pluginXml("1.0")),
                upload(JAR, "<idea-plugin><change-notes/></idea-plugin>"), upload("beta"));
        assertNull(views.get(0).getDataEntity().get("number"));
        assertNull(views.get(1).getDataEntity().get("number"));
        // Index i matches uploadedUrls.get(i), since the three uploads above run in list order.
        for (int i = 0; i < views.size(); i++) {
            FormView view = views.get(i);
            assertEquals("上传文件有误，请重新上传正确文件。", view.getTip());
            // A rejected upload loses both its cached copy and its attachment panel entry.
            assertFalse(Files.exists(Path.of(uploadedUrls.get(i))));
            assertTrue(view.<AttachmentPanel>getControl("attachmentpanel").getAttachmentData().isEmpty());
        }
    }

    @Test
    void saveLeavesOnlyTheNewestFlaggedLatest() throws Exception {
        upload("1.0").invokeOperation("save");
        upload("1.2").invokeOperation("save");
        // Rows come in fid order, and each opened view takes the next id, so this is save order;
        // saving 1.2 reset 1.0 to 0.
        assertEquals(List.of("1.0 islatest=0", "1.2 islatest=1"), FormPlatform.rows());
        upload("0.9").invokeOperation("save");
        // Saving the older 0.9 stores it with 0 and leaves 1.2 as the only latest row.
        assertEquals(List.of("1.0 islatest=0", "1.2 islatest=1", "0.9 islatest=0"), FormPlatform.rows());
    }
}
