/*
 * Maps a format name to an output-stream provider. The Excel names xls, xlsx, xls:jchem and
 * xlsx:jchem, and the names tsv, csv and dump, are matched ignoring case. A name starting with
 * "json:" goes to the JSON provider. Every other name is passed unchanged to the molecule exporter
 * provider.
 */
package beldetia.jchem.webservice2.util.exporter;

import beldetia.jchem.ws2base.GlobalCache;
import beldetia.jchem.ws2chapi.exporter.JsonOutputStreamProvider;
import beldetia.jchem.ws2chapi.exporter.MolExporterOutputStreamProvider;
import beldetia.jchem.ws2chapi.exporter.MoleculeOutputStreamProvider;
import beldetia.jchem.ws2chapi.exporter.ObjectStreamChMoleculeOutputStreamProvider;

import com.google.common.base.Preconditions;

/**
 * Simple factory to create OutputStreamProvider based on the provided type
 */
public class MoleculeOutputStreamProvicerFactory {

    /**
     * The cache is passed only to the Excel providers, so a null cache fails only for the four
     * Excel formats.
     */
    public static MoleculeOutputStreamProvider createProvider(String format, GlobalCache cache) throws Exception {
	// A null or empty format throws IllegalArgumentException with this message.
	Preconditions.checkArgument(format != null && !"".equals(format), "Missing argument: format");
	MoleculeOutputStreamProvider result = null;
	// The plain xls and xlsx names give SIMPLE_TABLE with a SMILES target. The ":jchem" variants
	// give JCHEM4EXCEL with an mrv target. The xls names use HSSF and the xlsx names use XSSF.
	if (format.equalsIgnoreCase("xls")) {
	    result = new ExcelOutputStreamProvider("smiles", ExcelOutputStreamProvider.WorkbookStyle.HSSF, ExcelOutputStreamProvider.ExcelExportType.SIMPLE_TABLE, cache);
	} else if (format.equalsIgnoreCase("xlsx")) {
	    result = new ExcelOutputStreamProvider("smiles", ExcelOutputStreamProvider.WorkbookStyle.XSSF, ExcelOutputStreamProvider.ExcelExportType.SIMPLE_TABLE, cache);
	} else if (format.equalsIgnoreCase("xls:jchem")) {
	    result = new ExcelOutputStreamProvider("mrv", ExcelOutputStreamProvider.WorkbookStyle.HSSF, ExcelOutputStreamProvider.ExcelExportType.JCHEM4EXCEL, cache);
	} else if (format.equalsIgnoreCase("xlsx:jchem")) {
	    result = new ExcelOutputStreamProvider("mrv", ExcelOutputStreamProvider.WorkbookStyle.XSSF, ExcelOutputStreamProvider.ExcelExportType.JCHEM4EXCEL, cache);
	} else if (format.equalsIgnoreCase("tsv")) {
	    result = new CsvOutputStreamProvider('\t');
	} else if (format.equalsIgnoreCase("csv")) {
	    result = new CsvOutputStreamProvider(',');
	} else if (format.equalsIgnoreCase("dump")) {
	    result = new ObjectStreamChMoleculeOutputStreamProvider();
	} else if (format.startsWith("json:")) {
	    result = new JsonOutputStreamProvider(format);
	} else {
	    // Any other name, such as "sdf", is handed on as the format string.
	    result = new MolExporterOutputStreamProvider(format);
	}
	return result;
    }
}
