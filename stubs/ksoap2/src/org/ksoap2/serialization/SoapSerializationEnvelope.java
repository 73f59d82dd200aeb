// Stand-in for the ksoap2 library (not served by any registry here), written for this app.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;

/**
 * Writes a SoapObject as the request body and reads the reply's result as a SoapPrimitive.
 *
 * With dotNet the method element is written as {@code <Method xmlns="ns">}; otherwise as
 * {@code <n0:Method xmlns:n0="ns">}. Each parameter is {@code <name xmlns="its namespace">}, or
 * {@code <name>} when it has no namespace (which, with dotNet, puts it in the method's
 * namespace and, without, in none). Unless implicitTypes is set, String, Integer, Long,
 * Boolean and byte[] values carry an i:type attribute; a null value is written as i:nil.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

    /** Writes the method element in the .NET form, see the class comment. */
    public boolean dotNet;
    /** Leaves out the i:type attributes. */
    public boolean implicitTypes;

    private boolean addAdornments = true;
    boolean base64Registered;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /** Whether the method element gets ksoap2's id="o0" and c:root="1" attributes. */
    public void setAddAdornments(boolean addAdornments) {
        this.addAdornments = addAdornments;
    }

    /** Sets the request body, a SoapObject. */
    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /**
     * The reply's result once the transport's call returned: a SoapPrimitive with the text of
     * the first child of the XxxResponse element, or null when there was none or it was nil.
     */
    public Object getResponse() {
        return bodyIn;
    }

    @Override
    protected void writeBody(StringBuilder sb) {
        if (bodyOut == null) {
            return;
        }
        if (!(bodyOut instanceof SoapObject)) {
            throw new RuntimeException("Cannot serialize: " + bodyOut);
        }
        SoapObject method = (SoapObject) bodyOut;
        String methodNs = method.namespace == null ? "" : method.namespace;
        String methodTag = dotNet ? method.name : "n0:" + method.name;
        sb.append('<').append(methodTag);
        if (addAdornments) {
            sb.append(" id=\"o0\" c:root=\"1\"");
        }
        if (dotNet) {
            sb.append(" xmlns=\"").append(escape(methodNs, true)).append('"');
        } else {
            sb.append(" xmlns:n0=\"").append(escape(methodNs, true)).append('"');
        }
        sb.append('>');
        for (PropertyInfo p : method.properties) {
            writeProperty(sb, p);
        }
        sb.append("</").append(methodTag).append('>');
    }

    private void writeProperty(StringBuilder sb, PropertyInfo p) {
        Object value = p.value;
        sb.append('<').append(p.name);
        if (p.namespace != null && p.namespace.length() > 0) {
            sb.append(" xmlns=\"").append(escape(p.namespace, true)).append('"');
        }
        if (value == null) {
            sb.append(" i:nil=\"true\" />");
            return;
        }
        String text;
        String type;
        if (value instanceof byte[]) {
            if (!base64Registered) {
                throw new RuntimeException("Cannot serialize: " + value
                        + " (register a MarshalBase64 on the envelope first)");
            }
            text = MarshalBase64.encode((byte[]) value);
            type = "base64Binary";
        } else {
            text = escape(String.valueOf(value), false);
            type = value instanceof String ? "string"
                    : value instanceof Integer ? "int"
                    : value instanceof Long ? "long"
                    : value instanceof Boolean ? "boolean"
                    : null;
        }
        if (!implicitTypes && type != null) {
            sb.append(" i:type=\"d:").append(type).append('"');
        }
        sb.append('>').append(text).append("</").append(p.name).append('>');
    }

    @Override
    protected void parseBody(Element response) {
        bodyIn = null;
        if (response == null) {
            return;
        }
        Element result = firstChild(response, null);
        if (result == null) {
            return;
        }
        String nil = result.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil");
        if ("true".equals(nil) || "1".equals(nil)) {
            return;
        }
        bodyIn = new SoapPrimitive(result.getNamespaceURI(), result.getLocalName(),
                result.getTextContent());
    }

    /**
     * Escapes text for XML: &amp;, &lt; and &gt; always, quotes in attributes, CR so it
     * survives, and other control characters as character references, as ksoap2's writer does.
     */
    private static String escape(String s, boolean attribute) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append(attribute ? "&quot;" : "\"");
                    break;
                case '\n':
                case '\t':
                    if (attribute) {
                        sb.append("&#").append((int) c).append(';');
                    } else {
                        sb.append(c);
                    }
                    break;
                default:
                    if (c < ' ') {
                        sb.append("&#").append((int) c).append(';');
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }
}
