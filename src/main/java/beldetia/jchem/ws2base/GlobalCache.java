package beldetia.jchem.ws2base;

import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2base.mapping.dto.FieldMapperContext;
import beldetia.jchem.ws2base.mapping.dto.MoleculeImage;
import beldetia.jchem.ws2base.util.ParallelProcessor;
import beldetia.jchem.ws2common.calculator.dto.ImageParameters;

/**
 * The shared calculators of the service (a bean): the image calculator that the Excel exports
 * embed pictures with.
 */
public class GlobalCache {

    /**
     * Every image is a PNG depiction of the toolkit.
     */
    private final BinaryImageCalculator binaryImageCalculator =
            (parameters, context) -> (molecule, mapperContext) -> new MoleculeImage(molecule.exportToBinaryFormat("png"));

    /**
     * The same calculator object on every call.
     */
    public BinaryImageCalculator getBinaryImageCalculator() {
        return binaryImageCalculator;
    }

    /**
     * Makes processors that render a molecule as an image.
     */
    public interface BinaryImageCalculator {

        ParallelProcessor.Processor<MoleculeImage, ChMolecule, FieldMapperContext> getProcessor(ImageParameters parameters, Object context);
    }
}
