package beldetia.jchem.ws2base.dto;

import java.util.Date;

/**
 * Hands every value that is not a structure on as text to {@link #onProperty}; dates are written
 * as yyyy-MM-dd HH:mm:ss, binary values in Base64. Subclasses decide what to do with structures.
 */
public abstract class TextAdditionalDataProcessor implements AdditionalDataProcessor {

    /**
     * Receives every non-structure value already converted to text; the column index and key are
     * passed on unchanged.
     */
    protected abstract void onProperty(int columnIndex, String key, String value);

    @Override
    public void onStringValue(int columnIndex, String key, String value) {
        // Strings are passed on as they are, without conversion.
        onProperty(columnIndex, key, value);
    }

    @Override
    public void onIntegerValue(int columnIndex, String key, Integer value) {
        onProperty(columnIndex, key, ChMolecule.toText(value));
    }

    @Override
    public void onBinaryValue(int columnIndex, String key, byte[] value) {
        onProperty(columnIndex, key, ChMolecule.toText(value));
    }

    @Override
    public void onDoubleValue(int columnIndex, String key, Double value) {
        onProperty(columnIndex, key, ChMolecule.toText(value));
    }

    @Override
    public void onDateValue(int columnIndex, String key, Date value) {
        onProperty(columnIndex, key, ChMolecule.toText(value));
    }

    @Override
    public void onBooleanValue(int columnIndex, String key, Boolean value) {
        onProperty(columnIndex, key, ChMolecule.toText(value));
    }

    @Override
    public void unhandledType(int columnIndex, String key, Object value) {
        // Values of any other type also end up as text, so subclasses see only strings apart from
        // structures.
        onProperty(columnIndex, key, ChMolecule.toText(value));
    }
}
