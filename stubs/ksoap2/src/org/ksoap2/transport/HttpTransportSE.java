// Stand-in for the ksoap2 library (not served by any registry here), written for this app.
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.ksoap2.SoapEnvelope;

/**
 * Posts a SOAP envelope to a URL with HttpURLConnection (https goes through the platform's
 * default trust store) and reads the reply into the same envelope.
 */
public class HttpTransportSE {

    private static final int DEFAULT_TIMEOUT = 20000;

    private final String url;
    private final int timeout;

    public HttpTransportSE(String url) {
        this(url, DEFAULT_TIMEOUT);
    }

    /** timeout is in milliseconds, for connecting and for reading alike. */
    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    /**
     * Sends the envelope as a SOAP 1.1 request (text/xml with a SOAPAction header), or as SOAP
     * 1.2 (application/soap+xml with the action in the content type) for a VER12 envelope, and
     * parses the reply. Throws IOException on a network error, a SOAP fault, an HTTP status
     * other than 200 or a reply that is not a SOAP envelope.
     */
    public void call(String soapAction, SoapEnvelope envelope) throws IOException {
        if (soapAction == null) {
            soapAction = "\"\"";
        }
        byte[] request = envelope.write().getBytes("UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("User-Agent", "ksoap2-android/2.6.0+");
            if (envelope.version >= SoapEnvelope.VER12) {
                connection.setRequestProperty("Content-Type",
                        "application/soap+xml; charset=utf-8; action=\"" + soapAction + "\"");
            } else {
                connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                connection.setRequestProperty("SOAPAction", soapAction);
            }
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setFixedLengthStreamingMode(request.length);

            OutputStream out = connection.getOutputStream();
            try {
                out.write(request);
            } finally {
                out.close();
            }

            int status = connection.getResponseCode();
            InputStream in;
            try {
                in = connection.getInputStream();
            } catch (IOException e) {
                in = connection.getErrorStream();
            }
            byte[] reply = new byte[0];
            if (in != null) {
                try {
                    if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                        in = new GZIPInputStream(in);
                    }
                    reply = readAll(in);
                } finally {
                    in.close();
                }
            }
            if (reply.length == 0) {
                if (status != 200) {
                    throw new IOException("HTTP request failed, HTTP status: " + status);
                }
                throw new IOException("Empty SOAP reply");
            }
            envelope.parse(new ByteArrayInputStream(reply), status);
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }
}
