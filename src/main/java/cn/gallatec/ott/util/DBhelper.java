/*
 * Runs a parameterized insert, update or delete over a fresh JDBC connection built from the
 * spring.datasource settings. Spring injects those settings into static fields through instance
 * setters, so AddU only works after the bean has been created.
 */
package cn.gallatec.ott.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * JDBC 直连, 连接设置与 spring.datasource 相同
 */
@Component
public class DBhelper {

    /**
     * Static so that values set on the Spring-managed instance are seen by every instance; null
     * until injection.
     */
    private static String url;

    private static String username;

    private static String password;

    @Value("${spring.datasource.url}")
    public void setUrl(String url) {
        DBhelper.url = url;
    }

    @Value("${spring.datasource.username}")
    public void setUsername(String username) {
        DBhelper.username = username;
    }

    @Value("${spring.datasource.password}")
    public void setPassword(String password) {
        DBhelper.password = password;
    }

    /**
     * 执行增删改
     */
    public int AddU(String sql, String[] params) throws SQLException {
        // Opens a new connection for each call, with no pool. try-with-resources closes it and the
        // statement even when execution throws.
        try (Connection connection = DriverManager.getConnection(url, username, password);
             PreparedStatement statement = connection.prepareStatement(sql)) {
            // Every parameter is bound as a string, starting at position 1. params must match the
            // number of ? placeholders, and a null array throws.
            for (int i = 0; i < params.length; i++) {
                statement.setString(i + 1, params[i]);
            }
            // Returns the number of affected rows.
            return statement.executeUpdate();
        }
    }
}
