package lanvovia.supervisor;

import java.util.ArrayList;

/**
 * The values of one request parameter.
 */
public class RequestItem {
    private final ArrayList<String> values = new ArrayList<String>();

    void add(String value) { values.add(value); }

    /** @return the value at the index. */
    public String getValue(int i) { return values.get(i); }
}
