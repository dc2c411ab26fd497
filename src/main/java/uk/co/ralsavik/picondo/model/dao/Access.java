package uk.co.ralsavik.picondo.model.dao;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.model.util.DbPathUtils;

/**
 * Static holder of the single connection pool and factory for the DAO objects. Every DAO call
 * obtains its connection through getConnection.
 */
public class Access {

    /**
     * Resolved once when the class loads, before the pool is built from it.
     */
    public static final String DB_PATH = DbPathUtils.getDatabasePath().toFile().getAbsolutePath();
    public static final String DB_URL = "jdbc:sqlite:" + DB_PATH;
    private static final Logger LOGGER = LogManager.getLogger();

    // Connection pool using HikariCP
    // Can be overridden for testing by setting system property "picondo.test.db.url"
    private static HikariDataSource dataSource = initializeDataSource(getEffectiveDatabaseUrl());

    /**
     * Get the database URL to use.
     * Checks for test override first, then falls back to production database.
     *
     * @return The effective database URL
     */
    private static String getEffectiveDatabaseUrl() {
        String testDbUrl = System.getProperty("picondo.test.db.url");
        // An empty property counts as unset, so the production database file is used.
        if (testDbUrl != null && !testDbUrl.isEmpty()) {
            LOGGER.info("Using test database: {}", testDbUrl);
            return testDbUrl;
        }
        return DB_URL;
    }

    /**
     * Initialize the HikariCP data source with the given JDBC URL.
     *
     * @param jdbcUrl The JDBC URL to use
     * @return Configured HikariDataSource
     */
    private static HikariDataSource initializeDataSource(String jdbcUrl) {
        HikariConfig config = new HikariConfig();
        config.setJdbcUrl(jdbcUrl);

        // SQLite specific configuration
        // Use HikariCP's driver-only mode (next to jdbcUrl, no dataSourceClassName)
        config.setDriverClassName("org.sqlite.JDBC");
        // A single pooled connection means all database work is serialised. A caller that already
        // holds a connection and asks for another will wait out the 30-second connection timeout
        // and then fail.
        config.setMaximumPoolSize(1);
        config.setConnectionTimeout(30000); // 30 seconds
        config.setIdleTimeout(600000); // 10 minutes
        config.setMaxLifetime(1800000); // 30 minutes

        // Enable WAL mode and other SQLite optimizations via connection init SQL
        // Using semicolon-separated statements
        config.setConnectionInitSql(
            "PRAGMA journal_mode=WAL;" +
            "PRAGMA busy_timeout=30000;" +
            "PRAGMA synchronous=NORMAL;" +
            "PRAGMA cache_size=10000;"
        );

        return new HikariDataSource(config);
    }

    /**
     * Reinitialize the connection pool with a new database URL.
     * This is primarily used for testing to switch to a test database.
     *
     * @param jdbcUrl The new JDBC URL to use
     */
    public static synchronized void reinitializeForTesting(String jdbcUrl) {
        // The old pool is closed first, so its connection to the database file is released before
        // the new pool opens one.
        if (dataSource != null) {
            dataSource.close();
        }
        dataSource = initializeDataSource(jdbcUrl);
        LOGGER.info("Database reinitialized for testing: {}", jdbcUrl);
    }

    /**
     * Get a connection from the pool.
     * Always use try-with-resources to ensure connections are returned to the pool.
     *
     * @return A database connection
     * @throws SQLException if unable to get a connection
     */
    public static Connection getConnection() throws SQLException {
        // Blocks while the single connection is in use and throws SQLException once the connection
        // timeout passes. Fails after closePool, until reinitializeForTesting builds a new pool.
        return dataSource.getConnection();
    }

    /**
     * Shut down the connection pool and release all resources.
     */
    public static void closePool() {
        // The pool stays closed afterwards. Only reinitializeForTesting creates a replacement.
        if (dataSource != null) {
            dataSource.close();
        }
    }

    /**
     * Each factory call builds a new instance. Nothing in this class caches them.
     */
    public static PotaAccess getPotaAccess() throws SQLException {
        return new PotaAccess();
    }

    public static SotaAccess getSotaAccess() throws SQLException {
        return new SotaAccess();
    }

    public static WwffAccess getWwffAccess() throws SQLException {
        return new WwffAccess();
    }

    public static LocatorAccess getLocatorAccess() throws SQLException {
        return new LocatorAccess();
    }

    public static CountryAccess getCountryAccess() throws SQLException {
        return new CountryAccess();
    }

    public static QSOAccess getQSOAccess() throws SQLException {
        return new QSOAccess();
    }

    public static QSOActivityAccess getQSOActivityAccess() throws SQLException {
        return new QSOActivityAccess();
    }

    public static LogbookAccess getLogbookAccess() throws SQLException {
        return new LogbookAccess();
    }

    public static RigAccess getRigAccess() throws SQLException {
        return new RigAccess();
    }

    public static ContestAccess getContestAccess() throws SQLException {
        return new ContestAccess();
    }

    public static ContestTypeAccess getContestTypeAccess() throws SQLException {
        return new ContestTypeAccess();
    }

    public static AnnouncementAccess getAnnouncementAccess() throws SQLException {
        return new AnnouncementAccess();
    }

    public static QSOSearchRepository getQSOSearchRepository() throws SQLException {
        return new QSOSearchRepository();
    }

    public static QSOStatisticsRepository getQSOStatisticsRepository() throws SQLException {
        return new QSOStatisticsRepository();
    }

    public static QSOImportExportService getQSOImportExportService() throws SQLException {
        return new QSOImportExportService();
    }

    public static QSOUploadTrackingRepository getQSOUploadTrackingRepository() throws SQLException {
        return new QSOUploadTrackingRepository();
    }

}
