package beldetia.jchem.ws2common.calculator.dto;

/**
 * Parameters of a structure image: its type, e.g. "png".
 */
public class ImageParameters {

    /**
     * Stays null unless set.
     */
    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
