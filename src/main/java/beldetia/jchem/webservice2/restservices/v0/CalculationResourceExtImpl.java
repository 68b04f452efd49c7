/*
 * Handles a multipart calculation upload. It reads an optional JSON parameters form field and the
 * first uploaded file, imports the first molecule from that file and returns calculateResponse for
 * it. Parts are read in request order and the method returns as soon as it reaches a file part, so
 * the parameters apply only when their part comes before the file.
 */
package beldetia.jchem.webservice2.restservices.v0;

import beldetia.formats.MolImporter;
import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2base.mapping.FieldMapper;
import beldetia.jchem.ws2base.restservices.AbstractMoleculeProvider;
import beldetia.jchem.ws2base.restservices.v0.CalculationResourceImpl;
import beldetia.jchem.ws2common.util.serializer.WsGsonBuilder;

import com.google.common.base.Preconditions;
import com.google.gson.JsonElement;

import java.io.InputStreamReader;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalculationResourceExtImpl extends CalculationResourceImpl {

    public CalculationResourceExtImpl(String calculatorDefinitionString, FieldMapper fieldMapper, AbstractMoleculeProvider molProvider) {
        super(calculatorDefinitionString, fieldMapper, molProvider);
    }
    
	private static final Logger LOG = LoggerFactory.getLogger(CalculationResourceExtImpl.class);

	@Override
	public Response calculateUpload(HttpServletRequest request, UriInfo uriInfo) throws Exception {
		// If the request is not multipart, this fails with IllegalArgumentException before any
		// part is read.
		Preconditions.checkArgument(ServletFileUpload.isMultipartContent(request),
				"Request does not contain multipart content!");

		JsonElement parameters = null;

		ServletFileUpload upload = new ServletFileUpload();
		FileItemIterator iter = upload.getItemIterator(request);
		while (iter.hasNext()) {
			FileItemStream item = iter.next();
			if (item.isFormField()) {
				// This is a text based item
				if ("parameters".equals(item.getFieldName())) {
					LOG.debug("parameters found with content type: {}", item.getContentType());
					// A parameters part with no content type is parsed as JSON without a check,
					// while one that declares a type must be compatible with application/json.
					if (item.getContentType() != null) {
						MediaType expected = MediaType.APPLICATION_JSON_TYPE;
						MediaType actual = MediaType.valueOf(item.getContentType());

						Preconditions.checkArgument(MediaType.APPLICATION_JSON_TYPE.isCompatible(actual),
								"Incompatible media type: %s, expected: %s", item.getContentType(), expected);
					}

					parameters = WsGsonBuilder.getGson()
							.fromJson(new InputStreamReader(item.openStream()), JsonElement.class);
				}
			} else {
				LOG.debug("processing uploaded file: {}({})", item.getName(), item.getContentType());

				try (MolImporter importer = new MolImporter(item.openStream());) {
					// Only the first molecule in the file is used, and any later molecules are
					// ignored.
					ChMolecule molecule = new ChMolecule(importer.getMoleculeIterator().next());
					return calculateResponse(molecule, parameters, null, uriInfo);
				}
			}
		}

		// This is reached when the request has no file part, including when only the parameters
		// field was sent.
		throw new Exception("No processable request found!");
	}
}
