package lanvovia.mockup.css;

/**
 * The bundled lanvovia.css.
 */
public class lanvovia_css extends lanvovia.mockup.Bundle {
    /** Reads lanvovia/mockup/css/lanvovia.css. */
    public lanvovia_css(){
	super("lanvovia/mockup/css/lanvovia.css");
    }
}
