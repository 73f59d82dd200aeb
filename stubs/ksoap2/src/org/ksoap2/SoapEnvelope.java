// Stand-in for the ksoap2 library (not served by any registry here), written for this app.
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SOAP envelope: write() gives the request document around the body the caller set, and
 * parse() reads a reply. Subclasses write and read what goes inside the Body element.
 */
public class SoapEnvelope {

    /** SOAP 1.1. */
    public static final int VER11 = 110;
    /** SOAP 1.2: the transport sends it as application/soap+xml. */
    public static final int VER12 = 120;

    private static final String ENV11 = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String ENC11 = "http://schemas.xmlsoap.org/soap/encoding/";
    private static final String ENV12 = "http://www.w3.org/2003/05/soap-envelope";
    private static final String ENC12 = "http://www.w3.org/2003/05/soap-encoding";
    private static final String XSD = "http://www.w3.org/2001/XMLSchema";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    /** VER11 or VER12, as given to the constructor. */
    public final int version;
    /** The request body. */
    protected Object bodyOut;
    /** What the reply's body held, once parsed. */
    protected Object bodyIn;

    public SoapEnvelope(int version) {
        this.version = version;
    }

    /**
     * The whole request document. In the body, the prefixes i, d and c stand for the schema
     * instance, schema and SOAP encoding namespaces.
     */
    public String write() {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<v:Envelope xmlns:i=\"").append(XSI)
                .append("\" xmlns:d=\"").append(XSD)
                .append("\" xmlns:c=\"").append(version >= VER12 ? ENC12 : ENC11)
                .append("\" xmlns:v=\"").append(version >= VER12 ? ENV12 : ENV11).append("\">");
        sb.append("<v:Header />");
        sb.append("<v:Body>");
        writeBody(sb);
        sb.append("</v:Body>");
        sb.append("</v:Envelope>");
        return sb.toString();
    }

    /** Appends the content of the Body element. */
    protected void writeBody(StringBuilder sb) {
    }

    /**
     * Reads a reply that came with the given HTTP status. A SOAP fault, whatever the status,
     * throws an IOException carrying the fault's code and text. Otherwise a status other than
     * 200 throws an IOException naming it, and a 200 reply's Body goes to parseBody.
     */
    public void parse(InputStream in, int httpStatus) throws IOException {
        bodyIn = null;
        Document doc;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setExpandEntityReferences(false);
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception ignored) {
                // Not every parser knows this feature.
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Errors are thrown, not printed as well.
            builder.setErrorHandler(new DefaultHandler());
            doc = builder.parse(in);
        } catch (Exception e) {
            if (httpStatus != 200) {
                throw httpError(httpStatus);
            }
            throw new IOException("Cannot parse the SOAP reply: " + e, e);
        }
        Element envelope = doc.getDocumentElement();
        Element body = null;
        if (envelope != null && "Envelope".equals(localName(envelope))) {
            body = firstChild(envelope, "Body");
        }
        if (body == null) {
            if (httpStatus != 200) {
                throw httpError(httpStatus);
            }
            throw new IOException("The reply is not a SOAP envelope with a Body");
        }
        Element first = firstChild(body, null);
        if (first != null && "Fault".equals(localName(first))) {
            throw new IOException(faultText(first));
        }
        if (httpStatus != 200) {
            throw httpError(httpStatus);
        }
        parseBody(first);
    }

    /** Reads the Body's first element, or null when the Body is empty. */
    protected void parseBody(Element element) throws IOException {
    }

    private static IOException httpError(int status) {
        return new IOException("HTTP request failed, HTTP status: " + status);
    }

    /** "SoapFault - faultcode: 'x' faultstring: 'y'", from a SOAP 1.1 or 1.2 fault. */
    private static String faultText(Element fault) {
        String code;
        String message;
        Element code11 = firstChild(fault, "faultcode");
        if (code11 != null) {
            code = code11.getTextContent().trim();
            Element string11 = firstChild(fault, "faultstring");
            message = string11 == null ? "" : string11.getTextContent().trim();
        } else {
            Element code12 = firstChild(fault, "Code");
            Element value12 = code12 == null ? null : firstChild(code12, "Value");
            code = value12 == null ? "" : value12.getTextContent().trim();
            Element reason12 = firstChild(fault, "Reason");
            Element text12 = reason12 == null ? null : firstChild(reason12, "Text");
            message = text12 == null ? "" : text12.getTextContent().trim();
        }
        return "SoapFault - faultcode: '" + code + "' faultstring: '" + message + "'";
    }

    /**
     * The first child element with that local name, or the first child element of any name
     * when name is null; null if there is none.
     */
    protected static Element firstChild(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE
                    && (name == null || name.equals(localName(n)))) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String localName(Node n) {
        String name = n.getLocalName();
        return name != null ? name : n.getNodeName();
    }
}
