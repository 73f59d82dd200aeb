// Part of the back-end stand-in (stubs/backend): a web method's parameters, by the names the app sends.
package societyservice;

import java.util.Map;

public class Params {
    private final Map<String, String> values;

    Params(Map<String, String> values) {
        this.values = values;
    }

    public boolean has(String name) {
        return values.containsKey(name);
    }

    /** The value sent under name, or "" when it was not sent. */
    public String str(String name) {
        String v = values.get(name);
        return v == null ? "" : v.trim();
    }

    public int integer(String name) {
        String v = str(name);
        return v.isEmpty() ? 0 : (int) Double.parseDouble(v);
    }

    public double dbl(String name) {
        String v = str(name).replace(",", "");
        return v.isEmpty() ? 0 : Double.parseDouble(v);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
