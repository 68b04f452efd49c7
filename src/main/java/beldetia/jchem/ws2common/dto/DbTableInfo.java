package beldetia.jchem.ws2common.dto;

/**
 * Database-side description of a table.
 */
public class DbTableInfo {

    /**
     * Set once by the constructor; nothing in the class changes it.
     */
    private String name;

    public DbTableInfo(String name) {
        this.name = name;
    }
}
