// Stand-in for the ksoap2 library (not served by any registry here), written for this app.
package org.ksoap2.serialization;

/**
 * A reply value given as text, such as the content of a .NET method's XxxResult element.
 */
public class SoapPrimitive {

    final String namespace;
    final String name;
    final String value;

    SoapPrimitive(String namespace, String name, String value) {
        this.namespace = namespace;
        this.name = name;
        this.value = value;
    }

    /** The element's text. */
    @Override
    public String toString() {
        return value;
    }
}
