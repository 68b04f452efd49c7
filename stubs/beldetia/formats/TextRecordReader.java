/* Stand-in for the chemistry toolkit (not available here): the record reader of the text formats; the chemistry is done by CDK. */
package beldetia.formats;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordReader;
import beldetia.struc.MPropertyContainer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cuts SDF/molfile text into records at the "$$$$" lines and SMILES text into its non-blank
 * lines. Without a known format it looks at the first bytes: line 4 with V2000/V3000 is MDL
 * ("sdf" when a "$$$$" or "> " data line follows, else "mol"), anything else SMILES.
 */
final class TextRecordReader implements MRecordReader {
    private static final int LOOK_AHEAD = 64 * 1024;

    private final BufferedReader reader;
    private final String format;
    private final boolean smiles;

    TextRecordReader(InputStream in, String format, Charset charset) throws IOException {
        BufferedInputStream buffered = new BufferedInputStream(in, LOOK_AHEAD);
        MFileFormat known = MFileFormatUtil.getFormat(format);
        if (known != null) {
            this.format = known.getName();
        } else {
            buffered.mark(LOOK_AHEAD + 1);
            byte[] head = buffered.readNBytes(LOOK_AHEAD);
            buffered.reset();
            this.format = detect(new String(head, charset));
        }
        this.smiles = "smiles".equals(this.format);
        this.reader = new BufferedReader(new InputStreamReader(buffered, charset));
    }

    static String detect(String head) {
        String[] lines = head.split("\r?\n", -1);
        if (lines.length > 3 && (lines[3].contains("V2000") || lines[3].contains("V3000"))) {
            for (String line : lines) {
                if (line.startsWith("$$$$") || line.startsWith("> ")) {
                    return "sdf";
                }
            }
            return "mol";
        }
        return "smiles";
    }

    boolean isSmiles() {
        return smiles;
    }

    @Override
    public MRecord nextRecord() throws IOException {
        if (smiles) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    return new MRecord(line.trim(), new MPropertyContainer(new LinkedHashMap<String, Object>()));
                }
            }
            return null;
        }
        StringBuilder record = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            record.append(line).append('\n');
            if (line.startsWith("$$$$")) {
                break;
            }
        }
        String text = record.toString();
        return text.trim().isEmpty() ? null : new MRecord(text, new MPropertyContainer(dataFields(text)));
    }

    /**
     * The SDF data fields after the "M  END" line: "> <name>" and the value lines up to a blank
     * line (several lines joined by '\n'), in file order.
     */
    static Map<String, Object> dataFields(String record) {
        Map<String, Object> fields = new LinkedHashMap<>();
        boolean afterMolfile = false;
        String name = null;
        StringBuilder value = new StringBuilder();
        for (String line : record.split("\r?\n")) {
            if (!afterMolfile) {
                afterMolfile = line.startsWith("M  END");
            } else if (line.startsWith("$$$$")) {
                break;
            } else if (name == null) {
                int open = line.indexOf('<');
                int close = line.indexOf('>', open + 1);
                if (line.startsWith(">") && open > 0 && close > open) {
                    name = line.substring(open + 1, close);
                    value.setLength(0);
                }
            } else if (line.isEmpty()) {
                fields.put(name, value.toString());
                name = null;
            } else {
                value.append(value.length() > 0 ? "\n" : "").append(line);
            }
        }
        if (name != null) {
            fields.put(name, value.toString());
        }
        return fields;
    }

    @Override
    public String getRecognizedFormat() {
        return format;
    }

    @Override
    public MRecordReader getEncapsulatedReader() {
        return null;
    }

    @Override
    public String getHeaderAsString() {
        return null;
    }

    @Override
    public String getFooterAsString() {
        return null;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
