package beldetia.jchem.ws2base.util.database;

import java.sql.JDBCType;

/**
 * Names of the java.sql.Types constants.
 */
public class SqlTypes {

    /**
     * Holds only a static lookup, so no instance is ever made.
     */
    private SqlTypes() {
    }

    /**
     * The SQL type name of a java.sql.Types constant, e.g. Types.VARCHAR gives "VARCHAR"; an unknown
     * constant is an IllegalArgumentException.
     */
    public static String getUnifiedTypeName(int sqlType) {
        return JDBCType.valueOf(sqlType).getName();
    }
}
