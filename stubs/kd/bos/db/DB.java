// Stand-in for the form platform's DB: one H2 in-memory database a route, made from schema.sql.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import kd.bos.dataentity.SqlParameter;

public class DB {

    public static int execute(DBRoute route, String sql, SqlParameter[] params) {
        try (Connection connection = connect(route);
             PreparedStatement statement = prepare(connection, sql, params)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Connection connect(DBRoute route) throws SQLException {
        // Each route key opens its own in-memory H2 database built from schema.sql, not a
        // configured platform database.
        return DriverManager.getConnection("jdbc:h2:mem:" + route.routeKey
                + ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'");
    }

    public static PreparedStatement prepare(Connection connection, String sql, SqlParameter[] params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i].value, params[i].type);
        }
        return statement;
    }
}
