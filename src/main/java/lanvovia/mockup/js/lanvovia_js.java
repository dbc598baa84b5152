package lanvovia.mockup.js;

/**
 * The bundled lanvovia.js.
 */
public class lanvovia_js extends lanvovia.mockup.Bundle {
    /** Reads lanvovia/mockup/js/lanvovia.js. */
    public lanvovia_js(){
	super("lanvovia/mockup/js/lanvovia.js");
    }
}
