/* Stand-in for the chemistry toolkit (not available here): its licensed Excel writer, refused for lack of a licence; the chemistry is done by CDK. */
package beldetia.formats.documents.jchemexcel;

import beldetia.license.LicenseException;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Licensed component that writes structures into Excel workbooks. No licence is available here,
 * so construction always fails with a LicenseException and no instance ever exists.
 */
public class JChemExcelAPI {

    public JChemExcelAPI(Workbook workbook, OutputStream out) {
        throw noLicense();
    }

    public Sheet getOrCreateWorksheet(String name) {
        throw noLicense();
    }

    public void addStructure(String sheetName, int column, int row, Molecule molecule, String format) {
        throw noLicense();
    }

    public void finish() throws IOException {
        throw noLicense();
    }

    private static LicenseException noLicense() {
        return new LicenseException("JChemExcelAPI is a licensed component and no licence is available");
    }
}
