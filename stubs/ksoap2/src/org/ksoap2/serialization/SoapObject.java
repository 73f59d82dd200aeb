// Stand-in for the ksoap2 library (not served by any registry here), written for this app.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * A SOAP method call: the method's namespace and name and its parameters, in the order added.
 */
public class SoapObject {

    final String namespace;
    final String name;
    final List<PropertyInfo> properties = new ArrayList<PropertyInfo>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    /** The method's name. */
    public String getName() {
        return name;
    }

    /**
     * Adds a parameter. Name, namespace and value are read when the request is written, so
     * later changes to the PropertyInfo still count.
     */
    public SoapObject addProperty(PropertyInfo propertyInfo) {
        properties.add(propertyInfo);
        return this;
    }
}
