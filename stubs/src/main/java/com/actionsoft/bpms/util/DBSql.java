/*
 * Stand-in of the BPM platform's database helper, over JDBC to MariaDB. Settings (system property,
 * else environment variable): dn.db.url / DN_DB_URL, dn.db.user / DN_DB_USER, dn.db.password /
 * DN_DB_PASSWORD; the defaults name the database that db.sh makes on this machine.
 */
package com.actionsoft.bpms.util;

import com.actionsoft.bpms.commons.database.RowMap;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DBSql {

    public static Connection open() {
        try {
            return DriverManager.getConnection(setting("dn.db.url", "jdbc:mariadb://localhost:3306/dnsys"),
                    setting("dn.db.user", "dnsys"), setting("dn.db.password", "dnsys"));
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void close(Connection conn) {
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /** The first column of the first row, or null when there is none. */
    public static String getString(Connection conn, String sql, Object[] params) {
        List<RowMap> rows = run(conn, sql, params);
        return rows.isEmpty() ? null : rows.get(0).getString(rows.get(0).keySet().iterator().next());
    }

    /** Runs the query on a connection of its own. */
    public static List<RowMap> getMaps(String sql, Object[] params) {
        return run(null, sql, params);
    }

    /**
     * Runs one statement with its parameters and returns the rows it reads (none for an update).
     * A null connection means one of its own, opened and closed here, in auto-commit.
     */
    public static List<RowMap> run(Connection conn, String sql, Object[] params) {
        Connection c = conn == null ? open() : conn;
        List<RowMap> rows = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            if (ps.execute()) {
                ResultSet rs = ps.getResultSet();
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    RowMap row = new RowMap();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        row.put(meta.getColumnLabel(i), rs.getObject(i));
                    }
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            if (conn == null) {
                close(c);
            }
        }
    }

    private static String setting(String name, String fallback) {
        return System.getProperty(name, System.getenv().getOrDefault(name.toUpperCase().replace('.', '_'), fallback));
    }
}
