/*
 * Starts the whole web service in-process on a free port once for the class, then drives it over
 * real HTTP with the JDK client, checking status codes and JSON bodies. Helpers build requests,
 * including hand-written multipart bodies, assert either success or an error carrying a given
 * message, and poll wherever work runs in the background. Many tests first upload the same
 * four-record SDF into a new table of the in-memory tempDb, then address it by the name the server
 * returns rather than the one requested.
 */
package beldetia.jchem;

import com.google.common.io.Resources;
import com.google.common.primitives.Bytes;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The REST jobs, against the program started by its own main on a free port.
 */
public class RestJobsTest {

    /**
     * One client serves every request; the JDK HttpClient is reusable across requests.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static Server server;
    /**
     * Ends with a slash, so relative paths are appended without a leading one.
     */
    private static String base;
    static String sdf;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port; getPort reads back the port actually bound.
        server = WebServiceMain.start(0);
        base = "http://127.0.0.1:" + WebServiceMain.getPort(server) + "/";
        sdf = Resources.toString(Resources.getResource("structures.sdf"), StandardCharsets.UTF_8);
    }

    @AfterClass
    public static void stop() throws Exception {
        // Stops the server so its port and threads are released after the class.
        server.stop();
    }

    static HttpResponse<String> send(String method, String path, String contentType, String body) throws Exception {
        // Absolute URLs, such as the one exportUrl answers, are used as given; any other path is
        // relative to base.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(path.startsWith("http") ? path : base + path));
        if (contentType != null) {
            request.header("Content-Type", contentType);
        }
        // A body publisher is required even for GET and DELETE, so a null body becomes noBody().
        request.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static String ok(HttpResponse<String> response) {
        // The body is passed as the assertion message, so a failed status shows the server's error
        // text.
        assertEquals(response.body(), 200, response.statusCode());
        return response.body();
    }

    /** An error answer that carries its message. */
    static void fails(HttpResponse<String> response, String message) {
        // Any status other than 200 counts as an error here, including other 2xx codes.
        assertNotEquals(200, response.statusCode());
        assertTrue(response.body(), response.body().contains(message));
    }

    static JsonElement json(HttpResponse<String> response) {
        // Parses only after ok() has passed, so an error body is never treated as a result.
        return JsonParser.parseString(ok(response));
    }

    static String get(String path) throws Exception {
        return ok(send("GET", path, null, null));
    }

    static JsonElement postJson(String path, String body) throws Exception {
        return json(send("POST", path, "application/json", body));
    }

    /** A multipart body: name/value form fields, then the file part. */
    static HttpResponse<String> postMultipart(String path, String file, String... fields) throws Exception {
        return postMultipart(path, file.getBytes(StandardCharsets.UTF_8), fields);
    }

    /**
     * Builds the body by hand: a random boundary, one part for each name and value pair, then the
     * part named file with filename s.sdf, then the closing boundary with two trailing dashes.
     */
    static HttpResponse<String> postMultipart(String path, byte[] file, String... fields) throws Exception {
        String boundary = UUID.randomUUID().toString();
        StringBuilder head = new StringBuilder();
        // fields must alternate names and values; an odd length throws
        // ArrayIndexOutOfBoundsException at fields[i + 1].
        for (int i = 0; i < fields.length; i += 2) {
            head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                    .append(fields[i]).append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
        }
        head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"s.sdf\"\r\n")
                .append("Content-Type: application/octet-stream\r\n\r\n");
        // Joined as bytes, so the file part can carry binary data such as a serialization dump
        // unchanged.
        byte[] body = Bytes.concat(head.toString().getBytes(StandardCharsets.UTF_8), file,
                ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + path))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary).POST(HttpRequest.BodyPublishers.ofByteArray(body)).build();
        return HTTP.send(request, HttpResponse.BodyHandlers.ofString());
    }

    /** Uploads the test SDF into a new table of tempDb and answers the table's name. */
    static String newTable(String name, String parameters) throws Exception {
        // A multipart POST to tempDb creates a table; its name and parameters travel as form
        // fields.
        JsonObject result = json(postMultipart("tempDb", sdf, "tableName", name, "parameters", parameters)).getAsJsonObject();
        return result.getAsJsonObject("table").get("name").getAsString();
    }

    /** Copies run in the background: waits a bounded time for the row count. */
    static void awaitCount(String table, int expected) throws Exception {
        // Up to 50 polls 100 ms apart, about 5 seconds, before the final assertion reports the
        // count actually reached.
        for (int i = 0; i < 50 && Integer.parseInt(get(table + "/count")) != expected; i++) {
            Thread.sleep(100);
        }
        assertEquals(String.valueOf(expected), get(table + "/count"));
    }

    static List<String> column(JsonObject result, String column) {
        List<String> values = new ArrayList<>();
        for (JsonElement row : result.getAsJsonArray("data")) {
            // A row without the column yields null here, and getAsString then throws
            // NullPointerException.
            values.add(row.getAsJsonObject().get(column).getAsString());
        }
        return values;
    }

    @Test
    public void convertsStructures() throws Exception {
        // Converts an SDF body to SMILES, one line per molecule, so four lines.
        String smiles = ok(send("POST", "utilext/convert/smiles", "chemical/x-mdl-sdfile", sdf));
        assertEquals(4, smiles.trim().split("\n").length);
        // Either atom order is accepted, because the test does not rely on the order the SMILES
        // writer chooses.
        assertTrue(smiles, smiles.contains("CCO") || smiles.contains("OCC"));

        // json:smiles answers a JSON array of objects, each carrying its additionalData properties
        // as fields.
        JsonArray converted = postJson("utilext/convert/json:smiles",
                "{\"data\": [{\"structure\": \"CCO\", \"additionalData\": {\"name\": \"ethanol\"}}]}").getAsJsonArray();
        assertEquals(1, converted.size());
        assertEquals("ethanol", converted.get(0).getAsJsonObject().get("name").getAsString());

        // Fused, the first molecule's columns win and the others add theirs.
        JsonObject fused = postJson("utilext/convert/json:smiles", "{\"fusePartitionSize\": -1, \"data\": ["
                + "{\"structure\": \"CCO\", \"additionalData\": {\"name\": \"ethanol\"}},"
                + " {\"structure\": \"O\", \"additionalData\": {\"name\": \"water\", \"note\": \"wet\"}}]}")
                .getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("ethanol", fused.get("name").getAsString());
        assertEquals("wet", fused.get("note").getAsString());
        // The fused structure is a single SMILES with a dot between its parts.
        assertTrue(fused.get("structure").getAsString().contains("."));

        String[] csv = ok(send("POST", "utilext/convert/csv", "text/plain", sdf)).trim().split("\n");
        // A header row plus four data rows.
        assertEquals(5, csv.length);
        // Headers are double-quoted, and the STRUCTURE column comes first.
        assertTrue(csv[0], csv[0].startsWith("\"STRUCTURE\",") && csv[0].contains("\"name\""));

        fails(send("POST", "utilext/convert/nosuchformat", "text/plain", "CCO"), "Unsupported export format");
        // The xlsx:jchem format is refused with a message that mentions a licence.
        fails(send("POST", "utilext/convert/xlsx:jchem", "text/plain", "CCO"), "licence");
    }

    @Test
    public void calculatesForUpload() throws Exception {
        // The calculator names form a comma-separated list in the path, and each one becomes a key
        // of the answer.
        JsonObject values = json(postMultipart("utilext/calculate/formula,mass", "CCO\n", "parameters", "{}")).getAsJsonObject();
        assertEquals("C2H6O", values.get("formula").getAsString());
        assertEquals(46.07, values.get("mass").getAsDouble(), 0.01);

        fails(postMultipart("utilext/calculate/nosuchcalculator", "CCO\n"), "Unknown calculator");
    }

    @Test
    public void startsCounter() throws Exception {
        // The counter answers its monitor id at once as plain text, while the count runs in the
        // background.
        String monitorId = ok(send("POST", "utilext/counter/1", null, null));
        JsonObject monitor = json(send("GET", "monitor/" + monitorId, null, null)).getAsJsonObject();
        // Polls up to 50 times, 100 ms apart, for the one-second counter to finish.
        for (int i = 0; i < 50 && !monitor.get("finished").getAsBoolean(); i++) {
            Thread.sleep(100);
            monitor = json(send("GET", "monitor/" + monitorId, null, null)).getAsJsonObject();
        }
        assertEquals(100, monitor.getAsJsonObject("data").get("progress").getAsDouble(), 0);
        // "soon" cannot be converted to the int path parameter, so JAX-RS answers 404.
        assertEquals(404, send("POST", "utilext/counter/soon", null, null).statusCode());

        // A 60-second counter is still running when it is cancelled; DELETE answers 204, and the
        // monitor then shows cancelled.
        String longCounter = ok(send("POST", "utilext/counter/60", null, null));
        assertEquals(204, send("DELETE", "monitor/" + longCounter, null, null).statusCode());
        assertTrue(json(send("GET", "monitor/" + longCounter, null, null)).getAsJsonObject().get("cancelled").getAsBoolean());
        fails(send("GET", "monitor/nosuch", null, null), "No monitor with id: nosuch");
    }

    @Test
    public void importsIntoTempDb() throws Exception {
        // The monitorId field names the import's monitor, so its counts can be read back under
        // monitor/importMonitor.
        String table = json(postMultipart("tempDb", sdf, "monitorId", "importMonitor", "tableName", "imported",
                "parameters", "{\"duplicateFiltering\": true}")).getAsJsonObject().getAsJsonObject("table").get("name").getAsString();
        assertEquals("4", get("tempDb/table/" + table + "/count"));
        assertEquals(4, json(send("GET", "monitor/importMonitor", null, null)).getAsJsonObject().getAsJsonObject("data").get("imported").getAsInt());

        // Duplicate filtering keeps a single copy of each of the four structures uploaded twice.
        String twice = sdf + sdf;
        String filtered = json(postMultipart("tempDb", twice, "tableName", "filtered", "parameters", "{\"duplicateFiltering\": true}"))
                .getAsJsonObject().getAsJsonObject("table").get("name").getAsString();
        assertEquals("4", get("tempDb/table/" + filtered + "/count"));

        // fragmented true splits CCO.C into two rows.
        JsonObject fromJson = postJson("tempDb", "{\"tableName\": \"json\", \"data\": [{\"structure\": \"CCO.C\"}], \"fragmented\": true}")
                .getAsJsonObject();
        assertEquals("2", get("tempDb/table/" + fromJson.getAsJsonObject("table").get("name").getAsString() + "/count"));

        // tempDb's GET answers text that starts with the provider's name.
        assertTrue(get("tempDb").startsWith("InMemoryDatabaseProvider"));
        assertTrue(get("tempDb/table").contains("\"" + table + "\""));
        // A body without tableName is refused.
        fails(send("POST", "tempDb", "application/json", "{\"data\": [{\"structure\": \"CCO\"}]}"), "Name must be provided");
    }

    @Test
    public void importsServerFilesAndDumps() throws Exception {
        // serverFilePath names a file on the server side; the import runs in the background, so
        // the count is polled.
        JsonObject imported = postJson("tempDb", "{\"tableName\": \"serverFile\", \"serverFilePath\": \"src/test/resources/structures.sdf\"}")
                .getAsJsonObject();
        awaitCount("tempDb/table/" + imported.getAsJsonObject("table").get("name").getAsString(), 4);
        Path outside = Files.createTempFile("outside", ".smi");
        Files.write(outside, "CCO\n".getBytes(StandardCharsets.UTF_8));
        // A temporary file outside the configured server file folder must be refused.
        fails(send("POST", "tempDb", "application/json", "{\"tableName\": \"outside\", \"serverFilePath\": \"" + outside + "\"}"),
                "outside the server file folder");

        // A dump imports as its molecules; junk behind them, or objects of another class, fail.
        HttpRequest convert = HttpRequest.newBuilder(URI.create(base + "utilext/convert/dump"))
                .header("Content-Type", "text/plain").POST(HttpRequest.BodyPublishers.ofString(sdf)).build();
        // convert/dump answers binary data, so the body is read as bytes.
        byte[] dump = HTTP.send(convert, HttpResponse.BodyHandlers.ofByteArray()).body();
        JsonObject dumped = json(postMultipart("tempDb", dump, "tableName", "dumped")).getAsJsonObject();
        assertEquals("4", get("tempDb/table/" + dumped.getAsJsonObject("table").get("name").getAsString() + "/count"));
        // Extra bytes after the dumped objects make deserialization fail with an invalid type
        // code.
        fails(postMultipart("tempDb", Bytes.concat(dump, "junk".getBytes(StandardCharsets.UTF_8)), "tableName", "junk"), "invalid type code");
        ByteArrayOutputStream foreign = new ByteArrayOutputStream();
        try (ObjectOutputStream objects = new ObjectOutputStream(foreign)) {
            // A well-formed serialized object of a class the import does not accept; REJECTED is
            // the status name a Java serialization filter reports.
            objects.writeObject(new AtomicInteger(1));
        }
        fails(postMultipart("tempDb", foreign.toByteArray(), "tableName", "foreign"), "REJECTED");
    }

    @Test
    public void searchesTable() throws Exception {
        String table = newTable("search", "{}");
        // simpleConditions takes the form field;operator;value, and a leading minus in orderBy
        // sorts descending, so methane and ethanol, both under 50, arrive heaviest first.
        JsonObject light = postJson("tempDb/table/" + table + "/search",
                "{\"filter\": {\"simpleConditions\": \"mass;lt;50\", \"orderBy\": \"-mass\"}}").getAsJsonObject();
        assertEquals(2, light.get("total").getAsInt());
        assertEquals(List.of("ethanol", "methane"), column(light, "name"));

        // A substructure query for a benzene ring, combined with JSON conditions that exclude only
        // the name x, so every ring hit is kept.
        JsonObject rings = postJson("tempDb/table/" + table + "/search",
                "{\"searchOptions\": {\"queryStructure\": \"c1ccccc1\"}, \"filter\": {\"conditions\": \"{\\\"$not\\\": {\\\"name\\\": {\\\"$eq\\\": \\\"x\\\"}}}\"}}")
                .getAsJsonObject();
        assertEquals(List.of("benzene", "phenol"), column(rings, "name"));

        // The conditions travel URL-encoded in the query string; with three matches, offset 1 and
        // limit 1 return the second, benzene, and hasMore is true.
        JsonObject paged = json(send("GET", "tempDb/table/" + table + "/search?conditions=%7B%22mass%22%3A%7B%22%24gt%22%3A20%7D%7D&offset=1&limit=1", null, null))
                .getAsJsonObject();
        assertEquals(3, paged.get("total").getAsInt());
        assertTrue(paged.get("hasMore").getAsBoolean());
        assertEquals(List.of("benzene"), column(paged, "name"));

        // The unknown operator is named in the error.
        fails(send("POST", "tempDb/table/" + table + "/search", "application/json",
                "{\"filter\": {\"simpleConditions\": \"mass;nosuchop;50\"}}"), "nosuchop");
    }

    @Test
    public void editsTable() throws Exception {
        String table = newTable("edit", "{}");
        String data = "tempDb/table/" + table + "/data";
        // Inserting CC.O fragmented adds two rows, taking the count from 4 to 6, and the answer
        // carries a rowId.
        int inserted = postJson(data, "{\"operationType\": \"INSERT\", \"structure\": \"CC.O\", \"settings\": {\"fragmented\": true},"
                + " \"additionalData\": {\"name\": \"pieces\"}}").getAsJsonObject().get("rowId").getAsInt();
        assertEquals("6", get("tempDb/table/" + table + "/count"));

        // UPDATE by rowId sets a new structure and a note property; the search on note then finds
        // exactly one row.
        postJson(data, "{\"operationType\": \"UPDATE\", \"rowId\": " + inserted + ", \"structure\": \"CCCl\", \"additionalData\": {\"note\": \"chloroethane\"}}");
        JsonObject updated = postJson("tempDb/table/" + table + "/search", "{\"filter\": {\"simpleConditions\": \"note;eq;chloroethane\"}}")
                .getAsJsonObject();
        assertEquals(1, updated.get("total").getAsInt());

        // Deleting that row and then methane brings 6 down to 4; the other inserted fragment
        // stays.
        postJson(data, "{\"operationType\": \"DELETE\", \"rowId\": " + inserted + "}");
        postJson(data, "{\"operationType\": \"DELETE\", \"filter\": {\"simpleConditions\": \"name;eq;methane\"}}");
        assertEquals("4", get("tempDb/table/" + table + "/count"));
        // An empty filter is refused rather than deleting every row.
        fails(send("POST", data, "application/json", "{\"operationType\": \"DELETE\", \"filter\": {}}"), "No conditions specified");
        // The unparsable structure is echoed in the error.
        fails(send("POST", data, "application/json", "{\"operationType\": \"INSERT\", \"structure\": \"C1CC\"}"), "C1CC");
        // CLEAR empties the table but keeps it, so headers and info still answer afterwards.
        postJson(data, "{\"operationType\": \"CLEAR\"}");
        assertEquals("0", get("tempDb/table/" + table + "/count"));

        assertTrue(get("tempDb/table/" + table + "/headers").contains("\"mass\""));
        // PUT changes the label only; the GET below shows the name unchanged.
        JsonObject info = json(send("PUT", "tempDb/table/" + table, "application/json", "{\"tableLabel\": \"Edited\"}")).getAsJsonObject();
        assertEquals("Edited", info.getAsJsonObject("meta").get("label").getAsString());
        assertEquals(table, json(send("GET", "tempDb/table/" + table, null, null)).getAsJsonObject().get("name").getAsString());
        send("DELETE", "tempDb/table/" + table, null, null);
        assertTrue(!get("tempDb/table").contains("\"" + table + "\""));
    }

    @Test
    public void exportsTable() throws Exception {
        String table = newTable("export", "{}");
        // Each SDF record ends with $$$$, so the split yields one more piece than there are
        // records.
        String exported = get("tempDb/table/" + table + "/export?format=sdf");
        assertEquals(4, exported.split("\\$\\$\\$\\$").length - 1);
        assertTrue(exported.contains("phenol"));

        String csv = ok(send("POST", "tempDb/table/" + table + "/export", "application/json", "{\"format\": \"csv\"}"));
        assertTrue(csv, csv.contains("benzene"));

        // exportUrl answers an absolute download URL: the first GET returns four SMILES lines, and
        // a second GET gets 404.
        String url = ok(send("POST", "tempDb/table/" + table + "/exportUrl", "application/json", "{\"format\": \"smiles\"}"));
        assertEquals(4, get(url).trim().split("\n").length);
        assertEquals(404, send("GET", url, null, null).statusCode());
        fails(send("GET", "tempDb/table/nosuch/export", null, null), "does not exist");
    }

    @Test
    public void importsIntoExistingTableAndCopies() throws Exception {
        String table = newTable("target", "{}");
        // A multipart POST to an existing table's path adds to it, here one SMILES line, taking
        // the count from 4 to 5.
        ok(postMultipart("tempDb/table/" + table, "CCCC butane\n"));
        assertEquals("5", get("tempDb/table/" + table + "/count"));

        // between takes two bounds joined by +; the copy is expected to hold phenol, benzene and
        // ethanol in that order, heaviest first, without butane.
        JsonObject copy = postJson("tempDb/table/" + table + "/copy",
                "{\"targetTableName\": \"copied\", \"filter\": {\"simpleConditions\": \"mass;between;40+100\", \"orderBy\": \"-mass\"}}").getAsJsonObject();
        // The copy answers the new table's info at once while rows arrive in the background, hence
        // the polling.
        String copied = copy.get("name").getAsString();
        awaitCount("tempDb/table/" + copied, 3);
        JsonObject rows = postJson("tempDb/table/" + copied + "/search", "{}").getAsJsonObject();
        assertEquals(List.of("phenol", "benzene", "ethanol"), column(rows, "name"));
        fails(send("POST", "tempDb/table/nosuch/copy", "application/json", "{\"targetTableName\": \"x\"}"), "does not exist");
    }

    @Test
    public void servesSimpleDatabase() throws Exception {
        assertTrue(get("simpledata").contains("InMemoryDatabaseProvider"));
        // The database info of TEMP is answered as the plain text TEMP.
        assertEquals("TEMP", get("simpledata/TEMP"));
        JsonObject imported = postJson("simpledata/TEMP", "{\"tableName\": \"simple\", \"data\": [{\"structure\": \"CCO\", \"additionalData\": {\"name\": \"ethanol\"}}]}")
                .getAsJsonObject();
        String table = imported.getAsJsonObject("table").get("name").getAsString();
        assertTrue(get("simpledata/TEMP/table").contains("\"" + table + "\""));
        assertTrue(get("simpledata/TEMP/table/" + table + "/headers").contains("\"name\""));

        JsonObject row = postJson("simpledata/TEMP/table/" + table + "/search", "{}").getAsJsonObject()
                .getAsJsonArray("data").get(0).getAsJsonObject();
        // The row id comes from the cd_id of a search hit; detail answers that row's fields by
        // name.
        JsonObject detail = json(send("GET", "simpledata/TEMP/table/" + table + "/detail/" + row.get("cd_id").getAsInt(), null, null))
                .getAsJsonObject();
        assertEquals("ethanol", detail.get("name").getAsString());
        // An id with no matching row answers 404.
        assertEquals(404, send("GET", "simpledata/TEMP/table/" + table + "/detail/999", null, null).statusCode());

        // The database-level copy names its source table in the body, whereas the table-level copy
        // takes it from the path.
        JsonObject copy = postJson("simpledata/TEMP/copy", "{\"sourceTableName\": \"" + table + "\", \"targetTableName\": \"simplecopy\"}")
                .getAsJsonObject();
        awaitCount("simpledata/TEMP/table/" + copy.get("name").getAsString(), 1);
        // A copy without targetTableName is refused with a message naming that field.
        fails(send("POST", "simpledata/TEMP/copy", "application/json", "{\"sourceTableName\": \"" + table + "\"}"), "TargetTableName");
    }
}
