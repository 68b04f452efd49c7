/*
 * Maps a single property value to a storage type and a display type, and for strings may also
 * replace the value with a parsed form. Display types supplied through property mappings override
 * the detected display type by property name but leave the storage type alone. The returned
 * TypeResolverResult pairs the chosen PropertyType with the value to store.
 */
package beldetia.jchem.webservice2.util.importutil;

import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2base.util.DataTypeUtils;
import beldetia.jchem.ws2common.dto.PropertyMapping;
import beldetia.jchem.ws2common.importer.PropertyDbType;
import beldetia.jchem.ws2common.importer.PropertyDisplayType;
import beldetia.jchem.ws2common.importer.PropertyType;
import beldetia.jchem.ws2common.importer.TypeResolver;
import beldetia.jchem.ws2common.importer.TypeResolverResult;
import beldetia.marvin.modules.mprop.VolumetricData;
import beldetia.struc.Molecule;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class DefaultTypeResolver implements TypeResolver {

    public DefaultTypeResolver() {
    }
    
    /**
     * Keyed by property name; a name given twice keeps the type of its last mapping, and mappings
     * without a type are left out.
     */
    private Map<String, PropertyDisplayType> providedDisplayTypes = Maps.newLinkedHashMap();

    public DefaultTypeResolver(List<PropertyMapping> propertyMappings) {
        if (propertyMappings != null) {
            for (PropertyMapping mapping : propertyMappings) {
                if (mapping.getType() == null) {
                    continue;
                }
                providedDisplayTypes.put(mapping.getPropertyName(), mapping.getType());
            }
        }        
    }
    
    @Override
    public TypeResolverResult determineType(String propertyName, Object value, PropertyType old) {
        PropertyType result = new PropertyType();
        // A null value yields an empty PropertyType and a null value, before any mapping is looked
        // at.
        if (value == null) {
            return new TypeResolverResult(result, null);
        }
        PropertyDbType valueType = PropertyDbType.STRING;
        PropertyDisplayType displayType = PropertyDisplayType.TEXT;
        Integer valueLength = null;
        
        Object finalValue = value;
        
        Class<?> type = value.getClass();
        if (String.class.isAssignableFrom(type)) {
            String stringValue = (String)value;
            valueLength = stringValue.length();
            // Parsing is skipped once the previous type for the property is already STRING, so a
            // property that has held plain text keeps the raw string for later values.
            if (!PropertyDbType.STRING.equals(old.getDbType())) {
                DataTypeUtils.TypeResult<?> typeResult = DataTypeUtils.getTypeResult(stringValue);
                // Only a parse yielding exactly one value is used; for example, if DataTypeUtils
                // returns one Double, the value becomes that Double with DOUBLE and NUMBER, and if
                // it returns one value of a type not tested below, the value is still replaced but
                // the types stay STRING and TEXT.
                if (typeResult.getValues().size() == 1) {
                    finalValue = typeResult.getValues().get(0);
                    if (Integer.class.isAssignableFrom(typeResult.getJavaType())) {
                        valueType = PropertyDbType.INT;
                        displayType = PropertyDisplayType.NUMBER;
                    }
                    else if (Double.class.isAssignableFrom(typeResult.getJavaType())) {
                        valueType = PropertyDbType.DOUBLE;
                        displayType = PropertyDisplayType.NUMBER;
                    }
                    else if (Date.class.isAssignableFrom(typeResult.getJavaType())) {
                        valueType = PropertyDbType.DATETIME;
                        displayType = PropertyDisplayType.DATETIME;
                    }
                    else if (Boolean.class.isAssignableFrom(typeResult.getJavaType())) {
                        valueType = PropertyDbType.BOOLEAN;
                        displayType = PropertyDisplayType.BOOLEAN;
                    }
                }
            }
        }
        else if (byte[].class.isAssignableFrom(type)) {
            valueType = PropertyDbType.BLOB;
            displayType = PropertyDisplayType.BASE64;
        }
        else if (Integer.class.isAssignableFrom(type) || int.class.isAssignableFrom(type)) {
            valueType = PropertyDbType.INT;
            displayType = PropertyDisplayType.NUMBER;
        }
        else if (Long.class.isAssignableFrom(type) || long.class.isAssignableFrom(type)) {
            valueType = PropertyDbType.INT;
            displayType = PropertyDisplayType.NUMBER;
        }
        else if (Short.class.isAssignableFrom(type) || short.class.isAssignableFrom(type)) {
            valueType = PropertyDbType.INT;
            displayType = PropertyDisplayType.NUMBER;
        }
        else if (Byte.class.isAssignableFrom(type) || byte.class.isAssignableFrom(type)) {
            valueType = PropertyDbType.INT;
            displayType = PropertyDisplayType.NUMBER;
        }
        else if (Double.class.isAssignableFrom(type) || double.class.isAssignableFrom(type)) {
            valueType = PropertyDbType.DOUBLE;
            displayType = PropertyDisplayType.NUMBER;
        }
        else if (BigDecimal.class.isAssignableFrom(type)) {
            valueType = PropertyDbType.DOUBLE;
            displayType = PropertyDisplayType.NUMBER;
        }
        else if (Float.class.isAssignableFrom(type) || float.class.isAssignableFrom(type)) {
            valueType = PropertyDbType.DOUBLE;
            displayType = PropertyDisplayType.NUMBER;
        }
        else if (Boolean.class.isAssignableFrom(type) || boolean.class.isAssignableFrom(type)) {
            valueType = PropertyDbType.BOOLEAN;
            displayType = PropertyDisplayType.BOOLEAN;
        }
        else if (VolumetricData.class.isAssignableFrom(type)) {
            VolumetricData volumetricdata = (VolumetricData) value;
            valueType = PropertyDbType.STRING;
            displayType = PropertyDisplayType.TEXT;
        }
        else if (Molecule.class.isAssignableFrom(type)) {
            Molecule beldetiaMolecule = (Molecule) value;
            valueType = PropertyDbType.BLOB;
            displayType = PropertyDisplayType.STRUCTURE;
        }
        else if (ChMolecule.class.isAssignableFrom(type)) {
            ChMolecule chmolecule = (ChMolecule) value;
            valueType = PropertyDbType.BLOB;
            displayType = PropertyDisplayType.STRUCTURE;
        }
        else if (Date.class.isAssignableFrom(type)) {
            Date date = (Date) value;
            valueType = PropertyDbType.DATETIME;
            displayType = PropertyDisplayType.DATETIME;
        }
        else {
            String message = "unhandled value type: " + value.getClass().getName();
            if (value.getClass().isArray()) {
                message = "unhandled array type: " + value.getClass().getComponentType();
            }

            throw new IllegalStateException(message);
        }
        
        result.setDbType(valueType);
        result.setDisplayType(displayType);
        // Applied after detection, so a mapping can turn, say, a column's detected TEXT display
        // into another display type while its DbType stays as detected.
        PropertyDisplayType providedDisplayType = providedDisplayTypes.get(propertyName);
        if (providedDisplayType != null) {
            result.setDisplayType(providedDisplayType);
        }
        // Only strings set a maximum length, taken from the raw string even when it was parsed
        // into another type.
        if (valueLength != null) {
            result.setMaxLength(valueLength);
        }
        return new TypeResolverResult(result, finalValue);
    }
    
}
