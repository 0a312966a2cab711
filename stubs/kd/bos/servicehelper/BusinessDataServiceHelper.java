// Stand-in for the form platform's BusinessDataServiceHelper: reads rows of an entity's table, field "x" in column "fx".
package kd.bos.servicehelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormView;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /** The first row that meets the filters, with its pk and the fields listed; null when there is none. */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        // Unlike the platform, which loads through its entity metadata and ORM, this stub reads
        // field x from column fx of the metadata's table and binds every filter value as VARCHAR.
        Properties meta = FormView.loadMeta(entityName);
        String[] keys = selectProperties.split(",");
        StringBuilder sql = new StringBuilder("select fid");
        for (String key : keys) {
            sql.append(", f").append(key);
        }
        sql.append(" from ").append(meta.getProperty("table")).append(" where 1 = 1");
        SqlParameter[] params = new SqlParameter[filters.length];
        for (int i = 0; i < filters.length; i++) {
            sql.append(" and f").append(filters[i].property).append(' ').append(filters[i].cp).append(" ?");
            params[i] = new SqlParameter(filters[i].property, Types.VARCHAR, filters[i].value);
        }
        try (Connection connection = DB.connect(DBRoute.of(meta.getProperty("dbRoute")));
             PreparedStatement statement = DB.prepare(connection, sql.toString(), params);
             ResultSet rows = statement.executeQuery()) {
            if (!rows.next()) {
                return null;
            }
            DynamicObject row = new DynamicObject();
            row.set("id", rows.getObject(1));
            for (int i = 0; i < keys.length; i++) {
                row.set(keys[i], rows.getObject(i + 2));
            }
            return row;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
