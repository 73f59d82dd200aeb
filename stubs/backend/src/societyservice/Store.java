// Part of the back-end stand-in (stubs/backend): the stored data, as tables of rows kept in
// <data>/db.json, the uploaded and generated files in <data>/uploads/, and the outbox of what the
// service would send by SMS or e-mail in <data>/outbox.txt.
package societyservice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class Store {

    /** One stored record: column name to value (String, Number or Boolean). */
    public static class Row extends LinkedHashMap<String, Object> {
        public Row with(String k, Object v) {
            put(k, v);
            return this;
        }

        public int integer(String k) {
            Object v = get(k);
            if (v instanceof Number) return ((Number) v).intValue();
            if (v == null || v.toString().isEmpty()) return 0;
            return (int) Double.parseDouble(v.toString());
        }

        public double dbl(String k) {
            Object v = get(k);
            if (v instanceof Number) return ((Number) v).doubleValue();
            if (v == null || v.toString().isEmpty()) return 0;
            return Double.parseDouble(v.toString());
        }

        public String str(String k) {
            Object v = get(k);
            if (v == null) return "";
            if (v instanceof Double && (Double) v == Math.rint((Double) v)) return String.valueOf(((Double) v).longValue());
            return v.toString();
        }

        public boolean bool(String k) {
            Object v = get(k);
            return v instanceof Boolean ? (Boolean) v : "true".equalsIgnoreCase(String.valueOf(v)) || "1".equals(String.valueOf(v));
        }
    }

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private final File dir;
    private Map<String, List<Row>> tables = new LinkedHashMap<>();

    public Store(File dir) throws IOException {
        this.dir = dir;
        new File(dir, "uploads").mkdirs();
        File db = new File(dir, "db.json");
        if (db.isFile()) {
            tables = GSON.fromJson(new String(Files.readAllBytes(db.toPath()), StandardCharsets.UTF_8),
                    new TypeToken<LinkedHashMap<String, List<Row>>>() { }.getType());
        }
    }

    public synchronized List<Row> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    /** Stores row in table under the next free "id" and returns it. */
    public synchronized Row insert(String name, Row row) {
        int max = 0;
        for (Row r : table(name)) max = Math.max(max, r.integer("id"));
        row.put("id", max + 1);
        table(name).add(row);
        return row;
    }

    public synchronized List<Row> where(String name, Predicate<Row> p) {
        List<Row> out = new ArrayList<>();
        for (Row r : table(name)) if (p.test(r)) out.add(r);
        return out;
    }

    public synchronized Row first(String name, Predicate<Row> p) {
        for (Row r : table(name)) if (p.test(r)) return r;
        return null;
    }

    public Row byId(String name, int id) {
        return first(name, r -> r.integer("id") == id);
    }

    /** Removes the matching rows and returns how many went. */
    public synchronized int delete(String name, Predicate<Row> p) {
        List<Row> t = table(name);
        int before = t.size();
        t.removeIf(p);
        return before - t.size();
    }

    public File upload(String name) {
        return new File(new File(dir, "uploads"), new File(name).getName());
    }

    /** Records what would be sent (kind: SMS, EMAIL or OTP) in the outbox table and outbox.txt. */
    public synchronized void outbox(int housingId, String kind, String to, String text) {
        String when = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
        insert("outbox", new Row().with("housingid", housingId).with("kind", kind).with("to", to)
                .with("text", text).with("time", when));
        try {
            Files.write(new File(dir, "outbox.txt").toPath(),
                    (when + "\t" + kind + "\t" + to + "\t" + text.replace("\n", " ") + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public synchronized void save() throws IOException {
        Files.write(new File(dir, "db.json").toPath(), GSON.toJson(tables).getBytes(StandardCharsets.UTF_8));
    }

    public static String json(Object o) {
        return GSON.toJson(o);
    }
}
