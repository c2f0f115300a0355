package com.fentatra.base.enums;

/**
 * The databases whose JDBC driver a payload may carry.
 */
public enum DbType {
    NONE(null),
    POSTGRESQL("postgresql-[0-9].*\\.jar"),
    MYSQL("mysql-connector-(java|j)-[0-9].*\\.jar"),
    MARIADB("mariadb-java-client-[0-9].*\\.jar");

    private final String jdbcDriverJarRegex;

    DbType(String jdbcDriverJarRegex) {
        this.jdbcDriverJarRegex = jdbcDriverJarRegex;
    }

    /**
     * @return A regex for the whole file name of the driver jar, e.g. "postgresql-42.7.4.jar"; null
     * for NONE.
     */
    public String getJdbcDriverJarRegex() {
        return jdbcDriverJarRegex;
    }
}
