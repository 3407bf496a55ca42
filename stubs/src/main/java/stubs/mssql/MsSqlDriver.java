/*
 * Serves each connection from an embedded H2 database in its SQL Server mode rather than from SQL
 * Server itself, splitting and rewriting T-SQL on the way, so results match SQL Server only as far
 * as H2 and the rewriting reach.
 */
package stubs.mssql;

import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * STAND-IN for Microsoft SQL Server (not part of the product): a JDBC driver for URLs
 * {@code jdbc:lfmssql:<h2 url body>[;init_tsql=file1,classpath:file2]} that runs H2 in MSSQLServer mode and
 * takes T-SQL batches as the application sends them (see {@link TSql}). On first use of a database it creates
 * the catalogue views and functions the application queries (catalogue.sql) and runs the init_tsql scripts.
 */
public class MsSqlDriver implements Driver {

    static final String PREFIX = "jdbc:lfmssql:";

    static {
        try {
            DriverManager.registerDriver(new MsSqlDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url))
            return null;
        StringBuilder body = new StringBuilder();
        String init = null;
        for (String part : url.substring(PREFIX.length()).split(";")) {
            if (part.toLowerCase().startsWith("init_tsql="))
                init = part.substring("init_tsql=".length());
            else
                body.append(body.length() == 0 ? "" : ";").append(part);
        }
        String h2 = "jdbc:h2:" + body + ";MODE=MSSQLServer;DATABASE_TO_LOWER=TRUE;IGNORECASE=TRUE;NON_KEYWORDS=VALUE"
                + ";INIT=create schema if not exists dbo\\;set schema dbo";
        Connection conn = wrap(new org.h2.Driver().connect(h2, info));
        synchronized (MsSqlDriver.class) {
            try (Statement st = conn.createStatement();
                 ResultSet rs = st.executeQuery("select count(*) from information_schema.tables where table_name='sysobjects'")) {
                rs.next();
                if (rs.getInt(1) == 0) {
                    runScript(conn, read("classpath:stubs/mssql/catalogue.sql"));
                    if (init != null)
                        for (String file : init.split(","))
                            runScript(conn, read(file.trim()));
                }
            }
        }
        return conn;
    }

    private static void runScript(Connection conn, String script) throws SQLException {
        try (Statement st = conn.createStatement()) {
            st.execute(script);
        }
    }

    private static String read(String file) throws SQLException {
        try {
            if (file.startsWith("classpath:")) {
                // the webapp's resources (the context class loader in a servlet container), else the driver's own
                ClassLoader cl = Thread.currentThread().getContextClassLoader();
                if (cl == null || cl.getResource(file.substring(10)) == null)
                    cl = MsSqlDriver.class.getClassLoader();
                try (InputStream in = cl.getResourceAsStream(file.substring(10))) {
                    if (in == null)
                        throw new SQLException("init script not found: " + file);
                    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0;)
                        out.write(buf, 0, n);
                    return new String(out.toByteArray(), StandardCharsets.UTF_8);
                }
            }
            return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new SQLException("cannot read init script " + file + ": " + e.getMessage(), e);
        }
    }

    /** Connection whose statements take T-SQL batches */
    private static Connection wrap(final Connection conn) {
        return (Connection) Proxy.newProxyInstance(MsSqlDriver.class.getClassLoader(), new Class<?>[] { Connection.class },
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                        if (m.getName().equals("createStatement"))
                            return statement((Statement) call(conn, m, args));
                        if ((m.getName().equals("prepareStatement") || m.getName().equals("prepareCall"))
                                && args != null && args[0] instanceof String)
                            args[0] = TSql.rewrite(((String) args[0]).trim());
                        return call(conn, m, args);
                    }
                });
    }

    private static Statement statement(final Statement st) {
        return (Statement) Proxy.newProxyInstance(MsSqlDriver.class.getClassLoader(), new Class<?>[] { Statement.class },
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                        String name = m.getName();
                        if (args != null && args.length > 0 && args[0] instanceof String
                                && (name.startsWith("execute") || name.equals("addBatch"))) {
                            List<String> parts = TSql.split((String) args[0]);
                            if (parts.isEmpty())
                                parts.add("select 1 where 1=0");
                            // Every statement but the last in a batch runs on its own here, and
                            // its result set or update count is dropped, unlike SQL Server, which
                            // hands back a result for each statement of a batch through
                            // getMoreResults.
                            for (int i = 0; i < parts.size() - 1; i++)
                                st.execute(parts.get(i));
                            args[0] = parts.get(parts.size() - 1);
                            // An addBatch entry holding more than one statement is refused, though
                            // SQL Server takes a whole multi-statement T-SQL batch as one entry.
                            if (name.equals("addBatch") && parts.size() > 1)
                                throw new SQLFeatureNotSupportedException("one statement per batch entry");
                        }
                        return call(st, m, args);
                    }
                });
    }

    private static Object call(Object target, Method m, Object[] args) throws Throwable {
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
