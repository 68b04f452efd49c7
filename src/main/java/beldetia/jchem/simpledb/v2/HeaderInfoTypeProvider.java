/*
 * Maps a field name to the Java class used for its values, based on the HeaderInfo type stored
 * under that name.
 */
package beldetia.jchem.simpledb.v2;

import beldetia.jchem.simpledb.conditions.simple.TypeProvider;
import beldetia.jchem.ws2common.dto.HeaderInfo;

import com.google.common.base.Preconditions;

import java.util.Date;
import java.util.Map;

public class HeaderInfoTypeProvider implements TypeProvider {

	private final Map<String, HeaderInfo> headerInfos;
	
	public HeaderInfoTypeProvider(Map<String, HeaderInfo> headerInfos) {
		this.headerInfos = headerInfos;
	}

	@Override
	public Class<?> getType(String fieldName) {
		try {
			HeaderInfo header = headerInfos.get(fieldName);
			// An unknown field name fails here, and the catch rethrows it as an
			// IllegalStateException with the same message.
			Preconditions.checkNotNull(header, "Cannot find field by name: %s", fieldName);
			// This is the result when the header has no type, and it is also kept for COMPLEX.
			Class<?> fieldType = String.class;
			if (header.getType() != null) {
				switch(header.getType()) {
				case B64_BINARY:
				case BINARY:
				case IMAGE:
				case MOLECULE:
				case STRUCTURE:
				case EXPLODED_MOLECULE:
				case STRUCTUREDATA:
					fieldType = byte[].class;
					break;
				case ID:
				case INTEGER:
				case BIGINTEGER:
					// ID and BIGINTEGER are also reported as Integer.
					fieldType = Integer.class;
					break;
				case BOOLEAN:
					fieldType = Boolean.class;
					break;
				case COMPLEX:
					break;
				case DATETIME:
					fieldType = Date.class;
					break;
				case DOUBLE:
				case DOUBLE_FIXED:
					fieldType = Double.class;
					break;
				default:
					fieldType = String.class;
					break;
				}
			}
				
			return fieldType;
		} catch(Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
