/*
 * Streams molecules as one JSON array. getOutputStream opens the array on a UTF-8 writer. Each
 * write builds one object holding the exported structure, then walks the molecule's additional
 * data, whose JsonColumns callbacks add one property per column. close ends the array and closes
 * the writer, so a caller that skips close leaves the array without its closing bracket. The
 * structure format is checked once in the constructor and used unchecked afterwards.
 */
package beldetia.jchem.ws2chapi.exporter;

import beldetia.jchem.ws2base.dto.AdditionalDataProcessor;
import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2common.dto.HeaderInfo;
import beldetia.struc.Molecule;

import com.beldetia.connect.common.dto.BatchResult;
import com.beldetia.connect.common.jersey.GsonJsonProvider;
import com.google.common.base.Preconditions;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;

/**
 * The "json:&lt;format&gt;" format: a JSON array with one object per molecule, holding the structure
 * in the given format under "structure" and the value of each column under the column's name.
 */
public class JsonOutputStreamProvider implements MoleculeOutputStreamProvider {

    private static final String PREFIX = "json:";

    private final String structureFormat;

    /**
     * @param format "json:" followed by the structure format
     */
    public JsonOutputStreamProvider(String format) {
        // The first five characters are dropped whatever they are, so "json:sdf" gives "sdf"; a
        // format shorter than the prefix throws StringIndexOutOfBoundsException before the check
        // below runs.
        this.structureFormat = format.substring(PREFIX.length());
        Preconditions.checkArgument(Molecule.isExportFormat(structureFormat), "Unsupported export format: %s", format);
    }

    @Override
    public MoleculeOutputStream getOutputStream(String tableName, final Map<String, HeaderInfo> columnHeaders, OutputStream out) throws Exception {
        final Gson gson = GsonJsonProvider.getGson();
        // The writer takes the settings of the shared Gson, so objects written here follow the
        // same rules as its other output.
        final JsonWriter writer = gson.newJsonWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
        // The array is opened before any molecule, so an export with no molecules still gives "[]"
        // once closed.
        writer.beginArray();
        return new MoleculeOutputStream() {

            @Override
            public void write(ChMolecule molecule, Map<String, BatchResult<?>> preCalculatedFields) throws Exception {
                JsonObject item = new JsonObject();
                // JsonObject.add replaces a property with the same key, so a column named
                // "structure" overwrites this value.
                item.addProperty("structure", molecule.exportToFormat(structureFormat));
                molecule.processAdditionalData(columnHeaders, new JsonColumns(item, gson));
                // Writes the object as the next array element; nothing is flushed here, so the
                // text may stay buffered until flush or close.
                gson.toJson(item, writer);
            }

            @Override
            public void flush() throws IOException {
                writer.flush();
            }

            @Override
            public void close() throws IOException {
                // The array must be ended before closing; closing the JsonWriter also closes the
                // OutputStreamWriter and so the given stream.
                writer.endArray();
                writer.close();
            }
        };
    }

    /**
     * Adds each column value to the molecule's JSON object; structure values in the structure format.
     */
    private final class JsonColumns implements AdditionalDataProcessor {
        private final JsonObject item;
        private final Gson gson;

        JsonColumns(JsonObject item, Gson gson) {
            this.item = item;
            this.gson = gson;
        }

        private void add(String key, Object value) {
            // Gson turns a null value into JsonNull, so an empty column becomes a null property;
            // byte arrays become arrays of numbers.
            item.add(key, gson.toJsonTree(value));
        }

        @Override
        public void onStringValue(int columnIndex, String key, String value) {
            add(key, value);
        }

        @Override
        public void onIntegerValue(int columnIndex, String key, Integer value) {
            add(key, value);
        }

        @Override
        public void onBinaryValue(int columnIndex, String key, byte[] value) {
            add(key, value);
        }

        @Override
        public void onDoubleValue(int columnIndex, String key, Double value) {
            add(key, value);
        }

        @Override
        public void onDateValue(int columnIndex, String key, Date value) {
            add(key, value);
        }

        @Override
        public void onStructureValue(int columnIndex, String key, ChMolecule value) {
            try {
                add(key, value.exportToFormat(structureFormat));
            } catch (IOException e) {
                // The callback cannot throw checked exceptions, so the export failure leaves write
                // unchecked.
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public void onBooleanValue(int columnIndex, String key, Boolean value) {
            add(key, value);
        }

        @Override
        public void unhandledType(int columnIndex, String key, Object value) {
            // String.valueOf turns null into the text "null", not a JSON null.
            add(key, String.valueOf(value));
        }
    }
}
