package com.vmware.endusercatalog.db;

/**
 * Recognized SQL DB types
 */
public enum SqlDatabaseType {
    /**
     * UNKNOWN is declared first, giving it ordinal 0; reordering changes every ordinal.
     */
    UNKNOWN, MYSQL, POSTGRESQL, MICROSOFT, SQLSERVER, ORACLE
}
