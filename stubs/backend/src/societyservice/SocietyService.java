// Stand-in for the society's back-end (its SOAP web service and file host), which can't be had here.
// A plain Java program on the JDK's HttpsServer, loopback only. Settings (system properties):
//   service.port (default 8443), service.data (data folder, default ./service-data).
// It stores what the app saves in <data>/db.json, serves uploads under /uploads/, and writes what it
// would send by SMS or e-mail to <data>/outbox.txt.
package societyservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class SocietyService {

    /** One web method: takes the request's parameters by name, returns the <...Result> text. */
    public interface WebMethod {
        String call(Params p) throws Exception;
    }

    public final Store store;
    private final Map<String, WebMethod> methods = new HashMap<>();
    private HttpsServer server;
    private static String base = "https://localhost:8443/";

    /** The address the app reaches this service at, e.g. https://localhost:8443/ (files: base() + "uploads/" + name). */
    public static String base() {
        return base;
    }

    public SocietyService(File dataDir) throws IOException {
        this.store = new Store(dataDir);
        Access.register(this);
        Setup.register(this);
        Members.register(this);
        Receipts.register(this);
        Payments.register(this);
        Expenses.register(this);
        Reports.register(this);
        Home.register(this);
        Communication.register(this);
        // The picture the app shows for a user without one (the app's DEMO_PROFILE_PIC): a plain placeholder.
        File pic = store.upload("users.png");
        if (!pic.isFile()) Files.copy(new File("stubs/backend/users.png").toPath(), pic.toPath());
    }

    public void add(String name, WebMethod m) {
        methods.put(name, m);
    }

    /** Starts on 127.0.0.1:port (0 picks a free port) and returns the port. */
    public int start(int port) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = SocietyService.class.getResourceAsStream("/localhost.p12") != null
                ? SocietyService.class.getResourceAsStream("/localhost.p12")
                : Files.newInputStream(new File(System.getProperty("service.keystore", "stubs/backend/localhost.p12")).toPath())) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        base = "https://localhost:" + server.getAddress().getPort() + "/";
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().toString().replaceAll("[?#].*", "").replaceAll("/+", "/");   // "//admin/..." is a path, not a host
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/uploads/")) {
                File f = store.upload(path.substring("/uploads/".length()));
                if (!f.isFile()) {
                    send(ex, 404, "text/plain", "Not Found".getBytes());
                } else {
                    send(ex, 200, contentType(f.getName()), Files.readAllBytes(f.toPath()));
                }
            } else if (path.startsWith("/verify/")) {
                String r = invoke("VerifyEmail", java.util.Collections.singletonMap("key", path.substring("/verify/".length())));
                send(ex, 200, "text/plain", r.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/admin/Upload")) {
                upload(ex, path, body);
            } else if ("POST".equals(ex.getRequestMethod())) {
                soap(ex, body);
            } else {
                send(ex, 404, "text/plain", "Not Found".getBytes());
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void soap(HttpExchange ex, byte[] body) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(body));
        Element bodyEl = firstChild(firstChildNamed(doc.getDocumentElement(), "Body"));
        String name = bodyEl.getLocalName();
        Map<String, String> params = new LinkedHashMap<>();
        for (Node n = bodyEl.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) params.put(n.getLocalName(), n.getTextContent());
        }
        WebMethod m = methods.get(name);
        String xml;
        int status = 200;
        if (m == null) {
            status = 500;
            xml = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>Unknown web method "
                    + esc(name) + "</faultstring></soap:Fault>";
        } else {
            String result;
            synchronized (store) {
                result = m.call(new Params(params));
                store.save();
            }
            xml = "<" + name + "Response xmlns=\"http://tempuri.org/\"><" + name + "Result>"
                    + esc(result == null ? "" : result) + "</" + name + "Result></" + name + "Response>";
        }
        String env = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + xml + "</soap:Body></soap:Envelope>";
        send(ex, status, "text/xml; charset=utf-8", env.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Multipart upload: the part's filename is "<local uri>|<name>"; the file is stored as
     * <name>.png, which is the name the app loads it by. The rules upload sends the housing id as
     * the name and is stored as rules_<housing id>.png.
     */
    /** Runs a web method directly, as a request with these parameters would. */
    public String invoke(String name, Map<String, String> params) throws Exception {
        synchronized (store) {
            String result = methods.get(name).call(new Params(params));
            store.save();
            return result;
        }
    }

    private void upload(HttpExchange ex, String path, byte[] body) throws IOException {
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + ct.substring(ct.indexOf("boundary=") + 9).trim();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf(boundary);
        int headEnd = text.indexOf("\r\n\r\n", start);
        String head = text.substring(start, headEnd);
        int end = text.indexOf("\r\n" + boundary, headEnd + 4);
        String fname = head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
        if (fname.contains("|")) fname = fname.substring(fname.lastIndexOf('|') + 1);
        fname = new File(fname).getName();
        if (path.endsWith("/UploadRulesFromSettings")) fname = "rules_" + fname;
        if (!fname.contains(".")) fname += ".png";
        byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, end);
        synchronized (store) {
            Files.write(store.upload(fname).toPath(), data);
        }
        send(ex, 200, "text/plain", fname.getBytes(StandardCharsets.UTF_8));
    }

    private static Element firstChildNamed(Element e, String local) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && local.equals(n.getLocalName())) return (Element) n;
        }
        throw new IllegalArgumentException("no " + local);
    }

    private static Element firstChild(Element e) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) return (Element) n;
        }
        throw new IllegalArgumentException("empty " + e.getLocalName());
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        return "application/octet-stream";
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(System.getProperty("service.port", "8443"));
        File data = new File(System.getProperty("service.data", "service-data"));
        SocietyService s = new SocietyService(data);
        port = s.start(port);
        System.out.println("Society service stand-in on https://localhost:" + port + "/ (data: " + data.getAbsolutePath() + ")");
    }
}
