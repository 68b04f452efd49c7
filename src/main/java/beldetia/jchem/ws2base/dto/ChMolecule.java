package beldetia.jchem.ws2base.dto;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.ws2common.dto.FieldSource;
import beldetia.jchem.ws2common.dto.FieldType;
import beldetia.jchem.ws2common.dto.HeaderInfo;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import com.google.common.base.Function;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The molecule the service passes around: a structure, given as a Molecule or as its source text
 * or bytes (parsed on first use), with its additional data (column values) and, for table rows,
 * the process result that tells where it comes from. Serialized, it carries its structure as text
 * (the source, or the "mrv" export of the molecule), its additional data and its process result.
 */
public class ChMolecule implements Serializable, Comparable<ChMolecule> {

    /**
     * The stream holds the default fields plus one structure object; readObject must read them in
     * that order.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The text layout of dates, which DataTypeUtils reads back as dates.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * Transient: writeObject adds the structure as one object. The molecule is never written; it
     * is parsed again from that text after reading.
     */
    private transient Object source;
    private transient Molecule molecule;
    /**
     * Insertion order is the order in which columns are reported and set as properties.
     */
    private Map<String, Object> additionalData = new LinkedHashMap<>();
    private ChProcessResultItem processResult;

    /**
     * The additional data starts as the properties of the molecule.
     */
    public ChMolecule(Molecule molecule) {
        this.molecule = molecule;
        // A snapshot: later changes to the Molecule's properties do not reach this map.
        additionalData.putAll(propertiesOf(molecule));
    }

    /**
     * The structure is parsed (its format detected) when it is first needed, so a bad source
     * fails there; the format argument is not used.
     */
    public ChMolecule(String structure, String format) {
        // The molecule stays null until parse.
        this.source = structure;
    }

    /**
     * Like {@link #ChMolecule(String, String)}, for a structure given as bytes.
     */
    public ChMolecule(byte[] structure, String format) {
        this.source = structure;
    }

    private ChMolecule(Object source, Molecule molecule, Map<String, Object> additionalData, ChProcessResultItem processResult) {
        this.source = source;
        this.molecule = molecule;
        // The map is copied, so the copy's additional data is its own, while the values in it are
        // shared.
        this.additionalData.putAll(additionalData);
        this.processResult = processResult;
    }

    /**
     * Casts an object read from an object stream.
     */
    public static ChMolecule fromObject(Object object) {
        if (object instanceof ChMolecule) {
            return (ChMolecule) object;
        }
        // Null input gives the message "Not a ChMolecule: null".
        throw new IllegalArgumentException("Not a ChMolecule: " + (object == null ? null : object.getClass().getName()));
    }

    public static Function<Molecule, ChMolecule> fromMolecule() {
        return ChMolecule::new;
    }

    /**
     * True for the columns that hold structures.
     */
    public static boolean isStructureColumn(HeaderInfo header) {
        // A null header is not a structure column.
        return header != null && (header.getType() == FieldType.STRUCTURE || header.getType() == FieldType.MOLECULE);
    }

    /**
     * The molecule, parsed from the source on first use; a source that cannot be parsed is an
     * IllegalStateException.
     */
    public Molecule getMolecule() {
        try {
            return parse();
        } catch (MolFormatException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Synchronized, so concurrent first uses parse once and all see the same molecule.
     */
    private synchronized Molecule parse() throws MolFormatException {
        if (molecule == null) {
            // Any source other than byte[] is taken as text, including the text that readObject
            // restores.
            molecule = source instanceof byte[] ? MolImporter.importMol((byte[]) source) : MolImporter.importMol((String) source);
        }
        return molecule;
    }

    /**
     * The String or byte[] the molecule was made from, or null when it was made from a Molecule.
     */
    public Object getSource() {
        return source;
    }

    /**
     * The live map of the column values.
     */
    public Map<String, Object> getAdditionalData() {
        return additionalData;
    }

    public void setAdditionalData(Map<String, Object> additionalData) {
        // Copied, so later changes to the caller's map do not affect this molecule.
        this.additionalData = new LinkedHashMap<>(additionalData);
    }

    /**
     * The data fields of the structure itself, in their order.
     */
    public Map<String, Object> getMoleculeProperties() throws MolFormatException {
        // Built anew from the molecule on each call; changes to the map are not written back.
        return propertiesOf(parse());
    }

    private static Map<String, Object> propertiesOf(Molecule molecule) {
        Map<String, Object> result = new LinkedHashMap<>();
        MPropertyContainer properties = molecule.properties();
        for (String key : properties.getKeys()) {
            result.put(key, properties.getObject(key));
        }
        return result;
    }

    public ChProcessResultItem getProcessResult() {
        return processResult;
    }

    public void setProcessResult(ChProcessResultItem processResult) {
        this.processResult = processResult;
    }

    /**
     * A copy with its own molecule and additional data, carrying the given process result.
     */
    public ChMolecule cloneWith(ChProcessResultItem processResult) {
        Molecule parsed;
        // Read under the same lock as parse, so a concurrent first parse is seen complete.
        synchronized (this) {
            parsed = molecule;
        }
        // The source is shared, a byte[] included; a parsed molecule is cloned, so edits to one
        // copy do not reach the other.
        return new ChMolecule(source, parsed == null ? null : parsed.cloneMolecule(), additionalData, processResult);
    }

    /**
     * A copy of the molecule with the additional data set as its properties, as text when asText
     * is true. The options are not used (callers pass null).
     */
    public Molecule getMoleculeWithAdditionalData(Object options, boolean asText) {
        // Throws IllegalStateException for a source that cannot be parsed. The clone keeps the
        // added properties off this molecule.
        Molecule result = getMolecule().cloneMolecule();
        for (Map.Entry<String, Object> entry : additionalData.entrySet()) {
            // With asText, bytes {1, 2, 3} become "AQID", and a Date follows DATE_PATTERN.
            result.setPropertyObject(entry.getKey(), asText ? toText(entry.getValue()) : entry.getValue());
        }
        return result;
    }

    /**
     * The molecule to display: this one, or a copy of it when a copy is asked for.
     */
    public ChMolecule getDisplayMolecule(boolean copy) {
        return copy ? cloneWith(processResult) : this;
    }

    /**
     * The structure (without the additional data) in a toolkit text format.
     */
    public String exportToFormat(String format) throws IOException {
        return getMolecule().toFormat(format);
    }

    public byte[] exportToBinaryFormat(String format) throws IOException {
        return getMolecule().toBinFormat(format);
    }

    /**
     * Structures, as the table's structure field, order by their SMILES text.
     */
    @Override
    public int compareTo(ChMolecule other) {
        // Each comparison exports both sides to SMILES. A structure that cannot be parsed throws
        // IllegalStateException, and an export failure throws UncheckedIOException.
        return toText(this).compareTo(toText(other));
    }

    /**
     * Reports the value of each header column, in the order of the headers, to the processor by
     * its type. A structure column gets a ChMolecule: this molecule for the table's own structure
     * column (source DATABASE_JCHEM), else one made from the value. Columns without a value are
     * not reported.
     */
    public void processAdditionalData(Map<String, HeaderInfo> columnHeaders, AdditionalDataProcessor processor) {
        // Starts at -1 and is raised before any skip, so the first header is 0 and the indexes
        // follow header positions.
        int index = -1;
        for (Map.Entry<String, HeaderInfo> column : columnHeaders.entrySet()) {
            index++;
            String key = column.getKey();
            Object value = additionalData.get(key);
            // Checked before the null test, so a structure column without a value can still report
            // this molecule.
            if (isStructureColumn(column.getValue())) {
                ChMolecule structure = toStructure(value, column.getValue());
                if (structure != null) {
                    processor.onStructureValue(index, key, structure);
                }
            } else if (value == null) {
                continue;
            } else if (value instanceof String) {
                processor.onStringValue(index, key, (String) value);
            } else if (value instanceof Integer) {
                // Exact boxed types only: a Long or a Float goes to unhandledType.
                processor.onIntegerValue(index, key, (Integer) value);
            } else if (value instanceof byte[]) {
                processor.onBinaryValue(index, key, (byte[]) value);
            } else if (value instanceof Double) {
                processor.onDoubleValue(index, key, (Double) value);
            } else if (value instanceof Date) {
                processor.onDateValue(index, key, (Date) value);
            } else if (value instanceof Boolean) {
                processor.onBooleanValue(index, key, (Boolean) value);
            } else {
                processor.unhandledType(index, key, value);
            }
        }
    }

    private ChMolecule toStructure(Object value, HeaderInfo header) {
        if (value == null) {
            // No value in a DATABASE_JCHEM column means the table's own structure, which is this
            // molecule; in other structure columns nothing is reported.
            return header.getSource() == FieldSource.DATABASE_JCHEM ? this : null;
        } else if (value instanceof ChMolecule) {
            return (ChMolecule) value;
        } else if (value instanceof Molecule) {
            return new ChMolecule((Molecule) value);
        } else if (value instanceof byte[]) {
            // Parsed only on first getMolecule, so a bad value fails there, not here.
            return new ChMolecule((byte[]) value, null);
        } else {
            // Any other value is parsed as structure text from its toString.
            return new ChMolecule(value.toString(), null);
        }
    }

    /**
     * A column value as text: dates as yyyy-MM-dd HH:mm:ss, bytes in Base64, structures as SMILES.
     */
    static String toText(Object value) {
        try {
            if (value == null || value instanceof String) {
                // Null answers null.
                return (String) value;
            } else if (value instanceof Date) {
                // A new formatter per call, since SimpleDateFormat keeps state between calls.
                // Locale.ROOT keeps the digits the same everywhere; the time zone is the JVM
                // default.
                return new SimpleDateFormat(DATE_PATTERN, Locale.ROOT).format((Date) value);
            } else if (value instanceof byte[]) {
                return Base64.getEncoder().encodeToString((byte[]) value);
            } else if (value instanceof ChMolecule) {
                return ((ChMolecule) value).exportToFormat("smiles");
            } else if (value instanceof Molecule) {
                return ((Molecule) value).toFormat("smiles");
            }
            // Other values use toString, so 2.5 gives "2.5" and true gives "true".
            return value.toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Writes additionalData and processResult; every value in the map must itself be
        // serializable, or NotSerializableException is thrown.
        out.defaultWriteObject();
        Molecule parsed;
        // Same lock as parse, so a molecule that is still being parsed is not read half-built.
        synchronized (this) {
            parsed = molecule;
        }
        // a parsed molecule may have been changed since, so it is written rather than the source
        out.writeObject(parsed != null ? parsed.toFormat("mrv") : source);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // The molecule stays null and is parsed from this source on first use.
        source = in.readObject();
    }
}
