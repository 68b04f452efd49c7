package beldetia.jchem.ws2base.dto;

import java.util.Date;

/**
 * Receives the column values of a molecule from {@link ChMolecule#processAdditionalData}, one call
 * a column by the type of its value, with the 0-based index of the column among the headers.
 */
public interface AdditionalDataProcessor {

    /**
     * The index counts every header, including skipped columns, so the indexes received can have
     * gaps.
     */
    void onStringValue(int columnIndex, String key, String value);

    void onIntegerValue(int columnIndex, String key, Integer value);

    void onBinaryValue(int columnIndex, String key, byte[] value);

    void onDoubleValue(int columnIndex, String key, Double value);

    void onDateValue(int columnIndex, String key, Date value);

    /**
     * Whatever type a structure column stores, it arrives here as a ChMolecule.
     */
    void onStructureValue(int columnIndex, String key, ChMolecule value);

    void onBooleanValue(int columnIndex, String key, Boolean value);

    /**
     * A value of any other type.
     */
    void unhandledType(int columnIndex, String key, Object value);
}
