package beldetia.jchem.ws2base.mapping.dto;

/**
 * A rendered picture of a molecule (PNG bytes).
 */
public class MoleculeImage {

    private final byte[] image;

    public MoleculeImage(byte[] image) {
        // The array is kept and returned as given, without a copy.
        this.image = image;
    }

    public byte[] getImage() {
        return image;
    }
}
