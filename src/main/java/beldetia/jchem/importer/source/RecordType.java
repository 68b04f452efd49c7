/*
 * Tells which accessor of an import record holds the structure: string, bytes or parsed molecule.
 */
package beldetia.jchem.importer.source;

public enum RecordType {
	STRING,
	BINARY,
	MOLECULE;
}
