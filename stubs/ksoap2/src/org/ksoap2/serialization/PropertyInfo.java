// Stand-in for the ksoap2 library (not served by any registry here), written for this app.
package org.ksoap2.serialization;

/**
 * One parameter of a SOAP call: its element name, its namespace and its value.
 */
public class PropertyInfo {

    /** The parameter element's namespace; null or "" leaves it in the method's namespace. */
    public String namespace;

    String name;
    Object value;
    Object type;

    public void setName(String name) {
        this.name = name;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /** Kept for the caller's information: the value's own class decides how it is written. */
    public void setType(Object type) {
        this.type = type;
    }
}
