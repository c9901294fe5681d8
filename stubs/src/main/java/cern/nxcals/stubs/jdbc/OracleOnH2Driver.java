// Stand-in for the Oracle archive database: a JDBC driver that hands each connection on to H2 in Oracle mode and
// rewrites the two Oracle predicates that H2 lacks, "X is not nan" and "X is not infinite".
// URL: jdbc:oracle-on-h2:<H2 URL without its jdbc:h2: prefix>, e.g. jdbc:oracle-on-h2:mem:archive;DB_CLOSE_DELAY=-1
package cern.nxcals.stubs.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class OracleOnH2Driver implements Driver {
    private static final String PREFIX = "jdbc:oracle-on-h2:";
    /**
     * Only an operand without whitespace, such as a column name, is captured and rewritten, while
     * Oracle takes any expression before IS NOT NAN or IS NOT INFINITE.
     */
    private static final Pattern IS_NOT_NAN = Pattern.compile("(\\S+)\\s+is\\s+not\\s+nan\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern IS_NOT_INFINITE = Pattern.compile("(\\S+)\\s+is\\s+not\\s+infinite\\b",
            Pattern.CASE_INSENSITIVE);

    private final Driver h2 = new org.h2.Driver();

    static {
        try {
            DriverManager.registerDriver(new OracleOnH2Driver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Connection connection = h2.connect(
                "jdbc:h2:" + url.substring(PREFIX.length()) + ";MODE=Oracle;NON_KEYWORDS=VALUE", info);
        return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Connection.class},
                (proxy, method, args) -> {
                    // Only SQL given to a prepare method is rewritten; SQL passed to a Statement's
                    // execute methods reaches H2 unchanged.
                    if (method.getName().startsWith("prepare") && args[0] instanceof String) {
                        args[0] = rewrite((String) args[0]);
                    }
                    try {
                        return method.invoke(connection, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    private static String rewrite(String sql) {
        String withoutNan = IS_NOT_NAN.matcher(sql).replaceAll("$1 <> 'NaN'");
        return IS_NOT_INFINITE.matcher(withoutNan).replaceAll("abs($1) <> 'Infinity'");
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
