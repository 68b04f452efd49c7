/* Stand-in for the chemistry toolkit (not available here): the molecule, which writes "mrv" (the service's default format) as an SDF record; the chemistry is done by CDK. */
package beldetia.struc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.depict.Depiction;
import org.openscience.cdk.depict.DepictionGenerator;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.geometry.GeometryUtil;
import org.openscience.cdk.graph.ConnectivityChecker;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IAtomContainerSet;
import org.openscience.cdk.io.MDLV2000Writer;
import org.openscience.cdk.isomorphism.matchers.Expr;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smarts.Smarts;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;

/**
 * A structure (a CDK atom container) with a name and properties kept in the order they were
 * set. Export formats (case-insensitive, options after ':' ignored): "sdf" and "mrv" give one
 * SDF record (molfile, the properties as data fields, "$$$$"), "mol" the molfile alone, "smiles"
 * canonical SMILES with the name after a blank, "smarts", and "png" (binary, 300x200). "mrv" is
 * the name the service uses for its default format: the stand-in writes it as an SDF record and
 * reads it back as one.
 */
public class Molecule {
    private static final Set<String> EXPORT_FORMATS = Set.of("mrv", "sdf", "mol", "smiles", "smarts", "png");

    private final IAtomContainer container;
    final Map<String, Object> properties = new LinkedHashMap<>();
    private MDocument document;

    public Molecule() {
        this(SilentChemObjectBuilder.getInstance().newAtomContainer());
    }

    /**
     * A molecule over the given CDK structure (not copied).
     */
    public Molecule(IAtomContainer container) {
        this.container = container;
    }

    /**
     * The CDK structure behind this molecule.
     */
    public IAtomContainer getAtomContainer() {
        return container;
    }

    /**
     * The title: molfile line 1, or the text after the SMILES.
     */
    public String getName() {
        return container.getTitle();
    }

    public void setName(String name) {
        container.setTitle(name);
    }

    public MPropertyContainer properties() {
        return new MPropertyContainer(properties);
    }

    /**
     * Adds or replaces a property; a null value removes it.
     */
    public void setPropertyObject(String key, Object value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, value);
        }
    }

    public void clearProperties() {
        properties.clear();
    }

    public MolAtom[] getAtomArray() {
        MolAtom[] atoms = new MolAtom[container.getAtomCount()];
        for (int i = 0; i < atoms.length; i++) {
            atoms[i] = new MolAtom(container.getAtom(i));
        }
        return atoms;
    }

    /**
     * The disconnected fragments as new molecules (copies, without properties). The stand-in knows
     * one kind of fragmentation, so the class and type arguments are not used.
     */
    public Molecule[] findFrags(Class<? extends Molecule> fragmentClass, int type) {
        IAtomContainerSet parts = ConnectivityChecker.partitionIntoMolecules(container);
        Molecule[] fragments = new Molecule[parts.getAtomContainerCount()];
        for (int i = 0; i < fragments.length; i++) {
            fragments[i] = new Molecule(copy(parts.getAtomContainer(i)));
        }
        return fragments;
    }

    public Molecule[] convertToFrags() {
        return findFrags(Molecule.class, 0);
    }

    /**
     * The document made for this molecule, or null.
     */
    public MDocument getDocument() {
        return document;
    }

    void setDocument(MDocument document) {
        this.document = document;
    }

    /**
     * Adds a copy of the other molecule's atoms and bonds to this structure.
     */
    public void fuse(Molecule other) {
        container.add(copy(other.container));
    }

    public boolean isReaction() {
        return false;
    }

    /**
     * A deep copy, properties included in their order.
     */
    public Molecule cloneMolecule() {
        Molecule clone = new Molecule(copy(container));
        clone.properties.putAll(properties);
        return clone;
    }

    /**
     * The molecular formula in Hill order, e.g. "C6H6".
     */
    public String getFormula() {
        return MolecularFormulaManipulator.getString(MolecularFormulaManipulator.getMolecularFormula(container));
    }

    /**
     * The molecular weight.
     */
    public double getMass() {
        return MolecularFormulaManipulator.getMass(MolecularFormulaManipulator.getMolecularFormula(container),
                MolecularFormulaManipulator.MolWeight);
    }

    public static boolean isExportFormat(String format) {
        return format != null && EXPORT_FORMATS.contains(formatKey(format));
    }

    /**
     * Text export in one of the text formats listed in the class comment.
     */
    public String toFormat(String format) throws IOException {
        try {
            switch (format == null ? "" : formatKey(format)) {
                case "mrv":
                case "sdf":
                    return toSdfRecord();
                case "mol":
                    return toMolfile();
                case "smiles":
                    return withName(new SmilesGenerator(SmiFlavor.Canonical).create(container));
                case "smarts":
                    IAtomContainer aromatized = aromatize(copy(container));
                    return Smarts.generate(QueryAtomContainer.create(aromatized,
                            Expr.Type.ELEMENT, Expr.Type.IS_AROMATIC, Expr.Type.ALIPHATIC_ORDER));
                default:
                    throw new IOException("Unsupported export format: " + format);
            }
        } catch (CDKException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * "png" gives a 300x200 depiction; any text format its text as UTF-8.
     */
    public byte[] toBinFormat(String format) throws IOException {
        if (format == null || !"png".equals(formatKey(format))) {
            return toFormat(format).getBytes(StandardCharsets.UTF_8);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            depict(new DepictionGenerator().withSize(300, 200)).writeTo(Depiction.PNG_FMT, out);
        } catch (CDKException e) {
            throw new IOException(e.getMessage(), e);
        }
        return out.toByteArray();
    }

    /**
     * The depiction of this structure (a copy, since the generator may lay it out).
     */
    Depiction depict(DepictionGenerator generator) throws CDKException {
        return generator.depict(copy(container));
    }

    /**
     * The format name without options, in lower case.
     */
    static String formatKey(String format) {
        int colon = format.indexOf(':');
        return (colon < 0 ? format : format.substring(0, colon)).trim().toLowerCase(Locale.ROOT);
    }

    String withName(String smiles) {
        String name = getName();
        return name == null || name.isEmpty() ? smiles : smiles + " " + name;
    }

    private String toSdfRecord() throws CDKException, IOException {
        StringBuilder record = new StringBuilder(toMolfile());
        for (Map.Entry<String, Object> property : properties.entrySet()) {
            record.append("> <").append(property.getKey()).append(">\n")
                    .append(property.getValue()).append("\n\n");
        }
        return record.append("$$$$\n").toString();
    }

    private String toMolfile() throws CDKException, IOException {
        IAtomContainer mol = container;
        // Structures read from SMILES have no coordinates; lay out a copy.
        if (!mol.isEmpty() && !GeometryUtil.has2DCoordinates(mol) && !GeometryUtil.has3DCoordinates(mol)) {
            mol = copy(mol);
            new StructureDiagramGenerator().generateCoordinates(mol);
        }
        StringWriter out = new StringWriter();
        try (MDLV2000Writer writer = new MDLV2000Writer(out)) {
            writer.write(mol);
        }
        return out.toString();
    }

    static IAtomContainer aromatize(IAtomContainer mol) throws CDKException {
        new Aromaticity(Aromaticity.Model.Daylight, Cycles.or(Cycles.all(), Cycles.all(6))).apply(mol);
        return mol;
    }

    static IAtomContainer copy(IAtomContainer mol) {
        try {
            return mol.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
