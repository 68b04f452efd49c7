/*
 * Builds Excel workbooks in memory from a stream of molecules. The workbook is HSSF or XSSF, and
 * it is filled in one of two layouts. With JCHEM4EXCEL, structures go through JChemExcelAPI and
 * take one column each. With SIMPLE_TABLE, each structure takes two columns: a PNG image and its
 * text next to it. The constructor of the inner stream writes the header row and sets column
 * merges. Each write then fills the next row, moving later columns right once per structure
 * column, so cells stay under their headers. close serialises the result.
 */
package beldetia.jchem.webservice2.util.exporter;

import beldetia.formats.documents.jchemexcel.JChemExcelAPI;
import beldetia.jchem.ws2base.GlobalCache;
import beldetia.jchem.ws2base.dto.AdditionalDataProcessor;
import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2base.mapping.dto.FieldMapperContext;
import beldetia.jchem.ws2base.mapping.dto.MoleculeImage;
import beldetia.jchem.ws2base.util.ParallelProcessor;
import beldetia.jchem.ws2base.util.WsMolExporter;
import beldetia.jchem.ws2chapi.exporter.MoleculeOutputStream;
import beldetia.jchem.ws2chapi.exporter.MoleculeOutputStreamProvider;
import beldetia.jchem.ws2common.calculator.dto.ImageParameters;
import beldetia.jchem.ws2common.dto.HeaderInfo;
import beldetia.license.LicenseException;
import beldetia.marvin.io.MolExportException;

import com.beldetia.connect.common.dto.BatchResult;
import com.google.common.base.Preconditions;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExcelOutputStreamProvider implements MoleculeOutputStreamProvider {

    private static final Logger LOG = LoggerFactory.getLogger(ExcelOutputStreamProvider.class);

    /**
     * Decides how structures are placed. This choice drives the header merges, the starting column
     * and what close does.
     */
    public enum ExcelExportType {
	JCHEM4EXCEL, 
	SIMPLE_TABLE	
    }

    /**
     * HSSF produces the binary .xls workbook and XSSF produces the .xlsx workbook.
     */
    public enum WorkbookStyle {
	XSSF, 
	HSSF
    }

    private final String targetFormat;
    private final WorkbookStyle style;
    private final ExcelExportType exportType;
    /**
     * PNG renderer taken from the cache; it is used only by the SIMPLE_TABLE branch of
     * drawStructure.
     */
    private final ParallelProcessor.Processor<MoleculeImage, ChMolecule, FieldMapperContext> imageProcessor;

    public ExcelOutputStreamProvider(String targetFormat, WorkbookStyle style, ExcelExportType exportType, GlobalCache cache) throws MolExportException, IllegalArgumentException, IOException {
	this.targetFormat = targetFormat;
	this.style = style;
	this.exportType = exportType;
	ImageParameters imageParameters = new ImageParameters();
	imageParameters.setType("png");
	// A null cache fails here with a NullPointerException that carries this message.
	imageProcessor = Preconditions.checkNotNull(cache, "GlobalCache must be provided for ExcelOutputStreamProvider!").getBinaryImageCalculator().getProcessor(imageParameters, null);
	// Throwaway objects are built against a scratch buffer and none of them is kept, so any
	// exception their constructors throw comes out of this constructor when the provider is
	// created.
	try (OutputStream out = new ByteArrayOutputStream()) {
	    new WsMolExporter(out, targetFormat);
	    switch (exportType) {
		case JCHEM4EXCEL:
		    new JChemExcelAPI(getNewWorkbook(), out);
		    break;
		case SIMPLE_TABLE:
		    break;
		default:
		    throw new IllegalStateException("Unhandled enum value: " + exportType);
	    }
	}
    }

    /**
     * Any style other than HSSF falls through to XSSF.
     */
    private Workbook getNewWorkbook() {
	switch (style) {
	    case HSSF:
		return new HSSFWorkbook();
	    case XSSF:
	    default:
		return new XSSFWorkbook();
	}
    }

    /**
     * One instance per getOutputStream call. It owns one workbook and one sheet, and it keeps
     * rowIndex as the next data row.
     */
    private class ExcelOutputStream implements MoleculeOutputStream {
	private OutputStream out = null;
	private Workbook wb = null;
	private Sheet sheet = null;
	private JChemExcelAPI excelApi = null;

	private CellStyle boldStyle = null;
	private CellStyle alignCenterStyle = null;
	private CellStyle alignCenterStyleWrap = null;
	private CellStyle dateStyle = null;
	/**
	 * Starts at 1 because row 0 is the header row.
	 */
	private int rowIndex = 1;
	private Map<String, HeaderInfo> columnHeaders = null;

	ExcelOutputStream(String workSheetName, Map<String, HeaderInfo> columnHeaders, OutputStream out)
		throws FileNotFoundException, LicenseException {

	    this.out = out;
	    this.columnHeaders = columnHeaders;

	    wb = getNewWorkbook();

	    switch (exportType) {
		case JCHEM4EXCEL:
		    excelApi = new JChemExcelAPI(wb, out);
		    sheet = excelApi.getOrCreateWorksheet(workSheetName);
		    break;
		case SIMPLE_TABLE:
		    sheet = wb.createSheet(workSheetName);
		    break;
		default:
		    throw new IllegalStateException("Unhandled enum value: " + exportType);
	    }

	    Font defaultFont = wb.createFont();
	    defaultFont.setFontHeightInPoints((short) 10);
	    defaultFont.setFontName("Arial");
	    defaultFont.setColor(IndexedColors.BLACK.getIndex());
	    defaultFont.setBoldweight(Font.BOLDWEIGHT_BOLD);
	    defaultFont.setItalic(false);

	    boldStyle = wb.createCellStyle();
	    Font f = wb.createFont();
	    f.setBoldweight(Font.BOLDWEIGHT_BOLD);
	    boldStyle.setFont(f);

	    alignCenterStyle = wb.createCellStyle();
	    alignCenterStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);

	    alignCenterStyleWrap = wb.createCellStyle();
	    alignCenterStyleWrap.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
	    alignCenterStyleWrap.setWrapText(true);

	    dateStyle = wb.createCellStyle();
	    dateStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
	    DataFormat df = wb.createDataFormat();
	    // Applied to date cells, which POI stores as numbers and Excel shows with this pattern.
	    dateStyle.setDataFormat(df.getFormat("dd-mm-yyyy"));

	    Row headerRow = sheet.createRow(0);

	    Cell structureCell = headerRow.createCell(0, Cell.CELL_TYPE_STRING);
	    structureCell.setCellStyle(boldStyle);
	    structureCell.setCellValue("STRUCTURE");

	    // Column where data headers start. JCHEM4EXCEL gives the main structure column 0 only, so
	    // headers start at 1. SIMPLE_TABLE gives it columns 0 and 1 (image and text), so headers
	    // start at 2.
	    int columnIndex = 2;
	    switch (exportType) {
		case JCHEM4EXCEL:
		    columnIndex = 1;
		    break;
		case SIMPLE_TABLE:
		    // Merges header cells 0 and 1, so one STRUCTURE label covers both the image and the
		    // text column.
		    CellRangeAddress region = new CellRangeAddress(0, 0, 0, 1);
		    sheet.addMergedRegion(region);
		    columnIndex = 2;
		    break;
		default:
		    throw new IllegalStateException("Unhandled enum value: " + exportType);
	    }

	    for (HeaderInfo column : this.columnHeaders.values()) {
		Cell headerCell = sheet.getRow(0).createCell(columnIndex, Cell.CELL_TYPE_STRING);
		headerCell.setCellStyle(boldStyle);
		headerCell.setCellValue(column.getLabel());
		// A structure column uses two cells, so its header is merged across both and the index
		// skips one extra. Example with SIMPLE_TABLE and headers A, S (structure), B: A goes to 2,
		// S goes to 3 merged with 4, and B goes to 5.
		if (ChMolecule.isStructureColumn(column)) {
		    CellRangeAddress headerRegion = new CellRangeAddress(0, 0, columnIndex, columnIndex + 1);
		    columnIndex++;
		    sheet.addMergedRegion(headerRegion);
		}
		columnIndex++;
	    }
	}

	/**
	 * The target column is columnIndex + startCol. In SIMPLE_TABLE the image goes into that column
	 * and the text into the next one. The current row must already exist, because the text cell is
	 * added to sheet.getRow(rowIndex).
	 */
	private void drawStructure(ChMolecule mol, int columnIndex, int startCol, Map<String, BatchResult<?>> preCalculatedFields) throws Exception {
	    // POI widths are in 1/256 of a character, so 5120 is about 20 characters.
	    sheet.setColumnWidth(columnIndex + startCol, 5120);
	    switch (exportType) {
		case JCHEM4EXCEL:
		    if (mol != null) {
			ChMolecule displayMolecule = mol.getDisplayMolecule(false);
			if (displayMolecule != null) {
			    // Only the display form of the molecule is placed, and nothing is placed if it is
			    // null.
			    excelApi.addStructure(sheet.getSheetName(), columnIndex + startCol,
				    rowIndex, displayMolecule.getMolecule(), targetFormat);
			}
		    }
		    break;
		case SIMPLE_TABLE:
		    if (mol != null) {
			int pictureIndex = -1;
			MoleculeImage molImage = imageProcessor.process(mol, null);

			pictureIndex = wb.addPicture(molImage.getImage(),
				Workbook.PICTURE_TYPE_PNG);
			if (pictureIndex > -1) {
			    Drawing drawing = sheet.createDrawingPatriarch();

			    // Anchors the image from the top-left of cell (col, rowIndex) to the next column
			    // and row, so it fills a single cell.
			    drawing.createPicture(drawing.createAnchor(0, 0, 200, 200,
				    columnIndex + startCol, rowIndex, columnIndex + startCol + 1, rowIndex + 1), pictureIndex);
			}

			Row currentRow = sheet.getRow(rowIndex);
			Cell cell = currentRow.createCell(columnIndex + startCol + 1);
			cell.setCellStyle(alignCenterStyleWrap);
			cell.setCellType(Cell.CELL_TYPE_STRING);

			// If SMARTS export throws for any reason, the cell falls back to the mrv form.
			try {
			    cell.setCellValue(mol.exportToFormat("smarts"));
			} catch (Exception e) {
			    cell.setCellValue(mol.exportToFormat("mrv"));
			}
			// 4352/256 gives a text column about 17 characters wide.
			sheet.setColumnWidth(columnIndex + startCol + 1, 4352);
		    }
		    break;
		default:
		    throw new IllegalStateException("Unhandled enum value: " + exportType);
	    }
	}

	@Override
	public void write(final ChMolecule mol, Map<String, BatchResult<?>> preCalculatedFields) throws Exception {
	    // The row must be created before drawStructure runs, because drawStructure looks it up to
	    // add the text cell. The 100-point height gives the images room.
	    Row currentRow = sheet.createRow(rowIndex);
	    currentRow.setHeightInPoints(100F);

	    // The main structure always goes in column 0.
	    drawStructure(mol, 0, 0, preCalculatedFields);
	    final int startCol;
	    // startCol must match the columnIndex that the constructor used for the first data header.
	    switch (exportType) {
		case JCHEM4EXCEL:
		    startCol = 1;
		    break;
		case SIMPLE_TABLE:
		    startCol = 2;
		    break;
		default:
		    throw new IllegalStateException("Unhandled enum value: " + exportType);
	    };

	    mol.processAdditionalData(columnHeaders, new AdditionalDataProcessor() {
		// extraColumnCounter counts the structure columns already passed in this row; each one
		// shifts later cells right by one. lastExtraCol is the highest column index counted so
		// far.
		private int extraColumnCounter = 0;
		private int lastExtraCol = -1;

		private void addExtraColumnAt(int columnIndex) {
		    // Guards against counting the same structure column twice if it is reported more than
		    // once. A column index at or below the last one counted is ignored.
		    if (lastExtraCol >= columnIndex) {
			// it is already increased for this column
			return;
		    }
		    lastExtraCol = columnIndex;
		    extraColumnCounter++;
		}

		@Override
		public void onStringValue(int columnIndex, String key, String value) {
		    // Example in SIMPLE_TABLE, one structure column already passed: columnIndex 2 goes to
		    // cell 2 + 2 + 1 = 5, which matches the header layout.
		    Cell cell = currentRow.createCell(columnIndex + startCol + extraColumnCounter);
		    cell.setCellStyle(alignCenterStyleWrap);

		    cell.setCellType(Cell.CELL_TYPE_STRING);
		    cell.setCellValue(value);
		}

		@Override
		public void onIntegerValue(int columnIndex, String key, Integer value) {
		    Cell cell = currentRow.createCell(columnIndex + startCol + extraColumnCounter);
		    cell.setCellStyle(alignCenterStyle);

		    cell.setCellType(Cell.CELL_TYPE_NUMERIC);
		    cell.setCellValue(value);
		}

		@Override
		public void onBinaryValue(int columnIndex, String key, byte[] value) {
		}

		@Override
		public void onDoubleValue(int columnIndex, String key, Double value) {
		    Cell cell = currentRow.createCell(columnIndex + startCol + extraColumnCounter);
		    cell.setCellStyle(alignCenterStyle);

		    cell.setCellType(Cell.CELL_TYPE_NUMERIC);
		    cell.setCellValue(value);
		}

		@Override
		public void onDateValue(int columnIndex, String key, Date value) {
		    Cell cell = currentRow.createCell(columnIndex + startCol + extraColumnCounter);
		    cell.setCellStyle(dateStyle);

		    cell.setCellType(Cell.CELL_TYPE_NUMERIC);
		    cell.setCellValue(value);
		}

		@Override
		public void onStructureValue(int columnIndex, String key, ChMolecule value) {
		    try {
			// A drawing failure is only logged. The column is still counted just below, so later
			// cells keep their alignment.
			drawStructure(value, columnIndex, startCol + extraColumnCounter, preCalculatedFields);
		    } catch (Exception e) {
			LOG.warn(e.getMessage(), e);
		    }
		    addExtraColumnAt(columnIndex);
		}

		@Override
		public void onBooleanValue(int columnIndex, String key, Boolean value) {
		    Cell cell = currentRow.createCell(columnIndex + startCol + extraColumnCounter);
		    cell.setCellStyle(alignCenterStyleWrap);

		    cell.setCellType(Cell.CELL_TYPE_BOOLEAN);
		    cell.setCellValue(value);
		}

		@Override
		public void unhandledType(int columnIndex, String key, Object value) {
		    Cell cell = currentRow.createCell(columnIndex + startCol + extraColumnCounter);
		    cell.setCellStyle(alignCenterStyleWrap);

		    cell.setCellType(Cell.CELL_TYPE_STRING);
		    cell.setCellValue(value == null ? null : value.toString());
		}
	    });

	    // Moves to the next row only after every cell of this row is written.
	    rowIndex++;
	}

	@Override
	public void close() throws IOException {
	    // Makes the exported sheet the selected tab when the file is opened.
	    wb.setSelectedTab(wb.getSheetIndex(sheet.getSheetName()));
	    switch (exportType) {
		case JCHEM4EXCEL:
		    // The JChemExcelAPI received out in the constructor, so here out is left to
		    // excelApi.finish().
		    excelApi.finish();
		    break;
		case SIMPLE_TABLE:
		    // In SIMPLE_TABLE nothing reaches out until this point, so an earlier flush sends no
		    // workbook bytes. This branch also closes out.
		    wb.write(out);
		    out.close();
		    break;
		default:
		    throw new IllegalStateException("Unhandled enum value: " + exportType);
	    }
	}

	@Override
	public void flush() throws IOException {
	    out.flush();
	}
    };

    @Override
    public MoleculeOutputStream getOutputStream(String tableName, Map<String, HeaderInfo> columnHeaders, OutputStream out) throws Exception {
	// The table name becomes the worksheet name.
	return new ExcelOutputStream(tableName, columnHeaders, out);
    }
}
