package lanvovia.tag;

import java.io.Serializable;

/**
 * A name and value of a tag.
 */
public class Attribute implements Serializable {
    private static final long serialVersionUID = 1L;
    final String name;
    final String value;

    /**
     * @param name the attribute name.
     * @param value the value, written escaped.
     */
    public Attribute(String name, String value) {
	this.name = name;
	this.value = value;
    }
}
