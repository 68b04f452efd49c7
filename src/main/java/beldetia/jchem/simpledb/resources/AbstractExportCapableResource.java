/*
 * Streams a table's molecules into a downloadable file in a requested chemical format. Subclasses
 * supply the data pages, field mapper, cache, table name and column headers, and both request
 * overloads and createExportResource end up in export(MolExportRequest). That method fixes the
 * format, picks a writer provider and returns a response whose StreamingOutput, run when the body
 * is written, selects the columns, then writes every non-null molecule page by page. Any failure
 * during streaming is rethrown as a web application exception with a JSON media type.
 */
package beldetia.jchem.simpledb.resources;

import beldetia.jchem.webservice2.util.exporter.MoleculeOutputStreamProvicerFactory;
import beldetia.jchem.ws2base.GlobalCache;
import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2base.mapping.FieldMapper;
import beldetia.jchem.ws2base.mapping.dto.FieldCalculatorContext;
import beldetia.jchem.ws2base.mapping.dto.FieldMapperContext;
import beldetia.jchem.ws2base.util.ResponseWithFileName;
import beldetia.jchem.ws2base.util.StaticDownloadCache;
import beldetia.jchem.ws2chapi.exporter.MoleculeOutputStream;
import beldetia.jchem.ws2chapi.exporter.MoleculeOutputStreamProvider;
import beldetia.jchem.ws2chapi.util.CloseableIterator;
import beldetia.jchem.ws2common.dto.FieldSource;
import beldetia.jchem.ws2common.dto.HeaderInfo;
import beldetia.jchem.ws2common.dto.MolExportRequest;
import beldetia.jchem.ws2common.resources.ExportCapableResource;

import com.beldetia.connect.common.util.WebApplicationExceptionHandler;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.io.OutputStream;
import java.net.URI;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract implementation of the molecule exporter service. The classes implementing this class have to
 * implement the exportData method which provides the data to export.
 */
public abstract class AbstractExportCapableResource implements ExportCapableResource {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractExportCapableResource.class);
    /**
     * Number of molecules asked from exportData per page during streaming.
     */
    private static final int PAGE_SIZE_FOR_EXPORT = 600;

    protected abstract GlobalCache getGlobalCache();

    protected abstract FieldMapper getFieldMapper();

    protected abstract String getTableName();

    protected abstract Map<String, HeaderInfo> getColumnHeaders();

    /**
     * Returns the pages to export; the iterator is closed by export after streaming, including on
     * failure.
     */
    protected abstract CloseableIterator<List<ChMolecule>> exportData(MolExportRequest request, int pageSize);

    @Override
    public final Response export(HttpServletRequest httpRequest) throws Exception {
        // Builds the export request from the servlet request's data and delegates to the main
        // export.
        MolExportRequest request = new MolExportRequest(httpRequest);
        return export(request);
    }

    @Override
    public final String createExportResource(MolExportRequest request, UriInfo uriInfo) throws Exception {
        // Builds the same streaming response as export and registers it in the static download
        // cache, returning the URL under which it can be fetched.
        return StaticDownloadCache.generateExportUrl(export(request), uriInfo);
    }

    @Override
    public final Response export(MolExportRequest request) throws Exception {
        Preconditions.checkArgument(request != null, "MolExportRequest must be provided!");
        // Defaults the format to "mrv", so both the writer provider and the file name extension
        // use it.
        if (request.getFormat() == null) {
            request.setFormat("mrv");
        }
        TableHandlerSimpleTableResource.preprocessSearchRequest(request);
        // The provider is chosen before the response is built, from the already defaulted format.
        MoleculeOutputStreamProvider outputStreamProvider = MoleculeOutputStreamProvicerFactory.createProvider(request.getFormat(), getGlobalCache());

        StreamingOutput streamingOutput = (OutputStream output) -> {
            try {
                Map<String, HeaderInfo> headers = getColumnHeaders();
                // Insertion-ordered so the writer gets columns in the order of the calculated
                // header infos.
                Map<String, HeaderInfo> columnLabelMapping = Maps.newLinkedHashMap();
                FieldCalculatorContext fieldCalcContext = getFieldMapper().getCalculators(request.getDisplay(), new FieldMapperContext((URI) null, headers));
                // The headers passed to the writer come from the calculator context for the
                // requested display fields, not from the raw column headers.
                headers = fieldCalcContext.getHeaderInfos(true);
                for (Map.Entry<String, HeaderInfo> entry : headers.entrySet()) {
                    // Columns whose source is DATABASE_JCHEM are never exported.
                    if (FieldSource.DATABASE_JCHEM.equals(entry.getValue().getSource())) {
                        continue;
                    }
                    EnumSet<FieldSource> allowedSources = EnumSet.of(FieldSource.DATABASE_USER, FieldSource.PROCESS);
                    // A column is kept unless excludeCalculatedColumns is TRUE; then only
                    // DATABASE_USER and PROCESS columns stay, so e.g. any other non-JChem source
                    // is dropped.
                    if (request.getExcludeCalculatedColumns() == null ||
                            !request.getExcludeCalculatedColumns() || allowedSources.contains(entry.getValue().getSource())) {
                        columnLabelMapping.put(entry.getKey(), entry.getValue());
                    }
                }

                // Both resources close even if writing fails; the writer closes before the data
                // iterator.
                try (CloseableIterator<List<ChMolecule>> searchMoleculeFeed = exportData(request, PAGE_SIZE_FOR_EXPORT);
                        MoleculeOutputStream out = outputStreamProvider.getOutputStream(getTableName(), columnLabelMapping, output)) {
                    List<ChMolecule> molecules = null;
                    while (searchMoleculeFeed.hasNext()) {
                        molecules = searchMoleculeFeed.next();
                        for (int i = 0; i < molecules.size(); i++) {
                            ChMolecule mol = molecules.get(i);
                            // Null entries inside a page are skipped instead of being written.
                            if (mol != null) {
                                out.write(mol, null);
                            }
                        }
                    }
                    out.flush();
                }
            } catch (Exception e) {
                // Any exception, including I/O ones, becomes a web application exception with a
                // JSON body type.
                throw WebApplicationExceptionHandler.asWebApplicationException(e, MediaType.APPLICATION_JSON_TYPE);
            }
        };

        // File name derives from the table name and the final format.
        String fileName = ResponseWithFileName.getFileName(getTableName(), request.getFormat());

        return ResponseWithFileName.create(fileName, streamingOutput).build();
    }

}
