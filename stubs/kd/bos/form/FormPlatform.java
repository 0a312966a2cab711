// Stand-in for the form platform itself, the start: for each zip path it opens the IDE version form, uploads
// the file, prints the tip or the filled fields and saves what was accepted; then it prints the table's rows.
package kd.bos.form;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class FormPlatform {

    private static final String FORM_ID = "bos_comm_ide_version";

    public static void main(String[] args) throws Exception {
        for (String path : args) {
            System.out.println(path + ":");
            FormView view = FormView.open(FORM_ID);
            view.upload(Path.of(path));
            if (view.getTip() == null) {
                view.invokeOperation("refresh");
                view.invokeOperation("save");
            }
        }
        System.out.println("rows:");
        rows().forEach(row -> System.out.println("  " + row));
    }

    /** The saved rows of the form, as "number islatest=n". */
    public static List<String> rows() throws SQLException {
        Properties meta = FormView.loadMeta(FORM_ID);
        List<String> rows = new ArrayList<>();
        try (Connection connection = DB.connect(DBRoute.of(meta.getProperty("dbRoute")));
             ResultSet result = connection.createStatement().executeQuery(
                     "select fnumber, fislatest from " + meta.getProperty("table") + " order by fid")) {
            while (result.next()) {
                rows.add(result.getString(1) + " islatest=" + result.getInt(2));
            }
        }
        return rows;
    }
}
