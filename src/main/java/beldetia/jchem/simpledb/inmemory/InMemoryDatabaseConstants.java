/*
 * Field names under which table rows expose their id and structure.
 */
package beldetia.jchem.simpledb.inmemory;

public class InMemoryDatabaseConstants {

    public static final String ID_FIELD = "cd_id";
    public static final String STRUCTURE_FIELD = "cd_structure";
}
