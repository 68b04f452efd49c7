package beldetia.jchem.simpledb.v2;

/**
 * Supplies named databases; several providers can coexist, ordered by priority.
 */
public interface DatabaseProvider {

	/**
	 * Returns a DatabaseHandler instance of the requested database.
	 */
	DatabaseHandler getDatabase(String name);

	/**
	 * Returns the human readable name of this database provider. This should be
	 * a short human readable description that helps users to identify the
	 * source of the given database.
	 */
	String getName();
	
	/**
	 * Returns the priority of the given database provider.
	 */
	int getPriority();
}
