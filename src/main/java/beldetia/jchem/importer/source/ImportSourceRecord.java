/*
 * Describes one imported structure record whose type tells which of the string, byte array or
 * molecule accessors carries the structure; attribute keys and values come from
 * MoleculeProperties.
 */
package beldetia.jchem.importer.source;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.importer.format.MoleculeProperties;
import beldetia.struc.Molecule;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;

public interface ImportSourceRecord extends MoleculeProperties {
	/**
	 * Parses string and binary records with MolImporter, uses a molecule record's own Molecule
	 * instance, then sets every attribute on the molecule as a property; a null structure raises
	 * NullPointerException naming the type, and a MolFormatException becomes an
	 * IllegalStateException.
	 */
	public static final Function<ImportSourceRecord, Molecule> MOLECULE_EXTRACTOR = new Function<ImportSourceRecord, Molecule>() {
		@Override
		public Molecule apply(ImportSourceRecord record) {
			try {		
				Molecule molecule;
				switch (record.getType()) {
					case BINARY:
						molecule = MolImporter.importMol(Preconditions.checkNotNull(record.getByteArray(), "No structure found for type: " + record.getType()));
						break;
					case MOLECULE:
						molecule = Preconditions.checkNotNull(record.getMolecule(), "No structure found for type: " + record.getType());
						break;
					case STRING:
						molecule = MolImporter.importMol(Preconditions.checkNotNull(record.getString(), "No structure found for type: " + record.getType()));
						break;
					default:
						throw new IllegalStateException("Unhandled record type: " + record.getType());
					}
					
				for (String key : record.getAttributeKeys()) {
					molecule.setPropertyObject(key, record.getAttribute(key));
				}
				return molecule;
			} catch (MolFormatException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}		
		}		
	};
	
	public RecordType getType();
	
	public String getString();
	public byte[] getByteArray();
	public Molecule getMolecule();
}
