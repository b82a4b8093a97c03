/*
 * Stand-in for com.google.firebase.database.FirebaseDatabase (Firebase Realtime Database, a hosted
 * JSON tree; no registry here serves it). One in-memory tree per database URL, shared by every
 * user in the process, so a wall tablet and a phone in one process exchange data through it.
 * Values are kept as Firebase keeps them: Boolean, Long, Double, String and maps of them (lists are
 * stored as maps keyed "0", "1", ...). Listeners are called on the main looper, as on a device.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static final Map<String, FirebaseDatabase> instances = new HashMap<>();
    static final Gson gson = new Gson();

    private final String url;
    private TreeMap<String, Object> root = new TreeMap<>(KEYS);
    private final TreeMap<String, Object> info = new TreeMap<>(KEYS);
    private final List<Registration> registrations = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean used;

    private FirebaseDatabase(String url) {
        this.url = url;
        info.put("connected", Boolean.TRUE);   // the in-process server is always reachable
        info.put("serverTimeOffset", 0L);      // and shares this process's clock
    }

    /** The database of the default app (its options' database URL); throws if no default app. */
    public static FirebaseDatabase getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    public static FirebaseDatabase getInstance(FirebaseApp app) {
        String appUrl = app.getOptions().getDatabaseUrl();
        return getInstance(appUrl != null ? appUrl : "[" + app.getName() + "]");
    }

    public static synchronized FirebaseDatabase getInstance(String url) {
        FirebaseDatabase db = instances.get(url);
        if (db == null) {
            db = new FirebaseDatabase(url);
            instances.put(url, db);
        }
        return db;
    }

    public DatabaseReference getReference() {
        return getReference("");
    }

    public DatabaseReference getReference(String path) {
        synchronized (this) {
            used = true;
        }
        return new DatabaseReference(this, parsePath(new ArrayList<String>(), path));
    }

    /** Persistence has no meaning for an in-memory tree; like the real one it must come first. */
    public synchronized void setPersistenceEnabled(boolean enabled) {
        if (used) {
            throw new DatabaseException("Calls to setPersistenceEnabled() must be made before any other usage of FirebaseDatabase instance.");
        }
    }

    public void goOnline() {
        synchronized (this) {
            info.put("connected", Boolean.TRUE);
        }
        write(null, null, null);   // tells ".info/connected" listeners if that changed
    }

    @Override
    public String toString() {
        return "FirebaseDatabase(" + url + ")";
    }

    // ---- paths ----

    static List<String> parsePath(List<String> base, String path) {
        List<String> out = new ArrayList<>(base);
        for (String seg : path.split("/")) {
            if (seg.isEmpty()) continue;
            boolean info = out.isEmpty() && seg.equals(".info");
            if (!info && seg.matches(".*[.#$\\[\\]].*")) {
                throw new DatabaseException("Invalid Firebase Database path: " + path
                        + ". Firebase Database paths must not contain '.', '#', '$', '[', or ']'");
            }
            out.add(seg);
        }
        return out;
    }

    // ---- reading ----

    synchronized Object read(List<String> path) {
        Object node = root;
        int i = 0;
        if (!path.isEmpty() && path.get(0).equals(".info")) {
            node = info;
            i = 1;
        }
        for (; i < path.size(); i++) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(path.get(i));
        }
        return copy(node);
    }

    // ---- writing ----

    /**
     * Applies a set (update == null) or an update (paths relative to the location), then calls the
     * value listeners whose data changed. A null path only re-checks the listeners.
     */
    void write(List<String> path, Object value, Map<String, ?> update) {
        synchronized (this) {
            if (path != null) {
                if (!path.isEmpty() && path.get(0).equals(".info")) {
                    throw new DatabaseException("Invalid write location: " + path);
                }
                if (update == null) {
                    setAt(path, normalize(value));
                } else {
                    for (Map.Entry<String, ?> e : update.entrySet()) {
                        setAt(parsePath(path, e.getKey()), normalize(e.getValue()));
                    }
                }
            }
            for (Registration r : registrations) {
                schedule(r);
            }
        }
    }

    private void setAt(List<String> path, Object value) {
        if (path.isEmpty()) {
            root = value instanceof TreeMap ? stored(value) : new TreeMap<String, Object>(KEYS);
            return;
        }
        TreeMap<String, Object> node = root;
        List<TreeMap<String, Object>> parents = new ArrayList<>();
        for (int i = 0; i < path.size() - 1; i++) {
            parents.add(node);
            Object child = node.get(path.get(i));
            if (!(child instanceof TreeMap)) {
                if (value == null) return;   // nothing there to remove
                child = new TreeMap<String, Object>(KEYS);
                node.put(path.get(i), child);
            }
            node = stored(child);
        }
        String last = path.get(path.size() - 1);
        if (value == null) {
            node.remove(last);
            // a node with no children no longer exists
            for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
                parents.get(i).remove(path.get(i));
                node = parents.get(i);
            }
        } else {
            node.put(last, value);
        }
    }

    // ---- listeners ----

    void addListener(Query query, ValueEventListener listener, boolean single) {
        synchronized (this) {
            used = true;
            Registration r = new Registration(query, listener, single);
            registrations.add(r);
            schedule(r);
        }
    }

    synchronized void removeListener(Query query, ValueEventListener listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration r = registrations.get(i);
            if (r.listener == listener && r.query.path.equals(query.path)) {
                registrations.remove(i);
            }
        }
    }

    /**
     * Calls the listener on the main looper with the value at that time, unless it has seen that
     * value already; changes made before it runs are taken together.
     */
    private void schedule(final Registration r) {
        if (r.pending) return;
        r.pending = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Object now;
                synchronized (FirebaseDatabase.this) {
                    r.pending = false;
                    if (!registrations.contains(r)) return;
                    now = r.query.evaluate(read(r.query.path));
                    if (r.delivered && Objects.equals(now, r.last)) return;
                    r.delivered = true;
                    r.last = now;
                    if (r.single) registrations.remove(r);
                }
                r.listener.onDataChange(new DataSnapshot(new DatabaseReference(FirebaseDatabase.this, r.query.path), now));
            }
        });
    }

    void postCompletion(final DatabaseReference.CompletionListener listener, final DatabaseReference ref) {
        if (listener == null) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(null, ref);
            }
        });
    }

    private static final class Registration {
        final Query query;
        final ValueEventListener listener;
        final boolean single;
        boolean delivered;
        boolean pending;
        Object last;

        Registration(Query query, ValueEventListener listener, boolean single) {
            this.query = query;
            this.listener = listener;
            this.single = single;
        }
    }

    // ---- values ----

    /** Firebase key order: keys that are 32-bit integers first, by value, then the rest as strings. */
    static final Comparator<String> KEYS = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = asInt(a), ib = asInt(b);
            if (ia != null && ib != null) return ia.compareTo(ib);
            if (ia != null) return -1;
            if (ib != null) return 1;
            return a.compareTo(b);
        }
    };

    private static Integer asInt(String s) {
        if (!s.matches("-?(0|[1-9][0-9]{0,9})")) return null;
        long v = Long.parseLong(s);
        return v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? (int) v : null;
    }

    /** Firebase value order: null, false, true, numbers, strings, objects. */
    static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }

    /** Turns a written value into the stored form; null for nothing (also an empty map or list). */
    @SuppressWarnings("unchecked")
    static Object normalize(Object v) {
        if (v == null || v instanceof Boolean || v instanceof String) return v;
        if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9.0E15 ? (Object) (long) d : (Object) d;
        }
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof Map) {
            Map<Object, Object> m = (Map<Object, Object>) v;
            if (m.size() == 1 && "timestamp".equals(m.get(".sv"))) {
                return System.currentTimeMillis();   // ServerValue.TIMESTAMP: the server's clock
            }
            TreeMap<String, Object> out = new TreeMap<>(KEYS);
            for (Map.Entry<Object, Object> e : m.entrySet()) {
                Object n = normalize(e.getValue());
                if (n != null) out.put(String.valueOf(e.getKey()), n);
            }
            return out.isEmpty() ? null : out;
        }
        if (v instanceof Collection) return normalize(indexed(((Collection<Object>) v).toArray()));
        if (v.getClass().isArray()) {
            Object[] items = new Object[Array.getLength(v)];
            for (int i = 0; i < items.length; i++) items[i] = Array.get(v, i);
            return normalize(indexed(items));
        }
        return normalize(gson.toJsonTree(v));
    }

    private static Object normalize(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonPrimitive()) {
            JsonPrimitive p = e.getAsJsonPrimitive();
            if (p.isBoolean()) return p.getAsBoolean();
            if (p.isString()) return p.getAsString();
            return normalize((Object) p.getAsDouble());
        }
        if (e.isJsonArray()) {
            Object[] items = new Object[e.getAsJsonArray().size()];
            for (int i = 0; i < items.length; i++) items[i] = normalize(e.getAsJsonArray().get(i));
            return normalize(indexed(items));
        }
        TreeMap<String, Object> out = new TreeMap<>(KEYS);
        for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
            Object n = normalize(en.getValue());
            if (n != null) out.put(en.getKey(), n);
        }
        return out.isEmpty() ? null : out;
    }

    private static Map<String, Object> indexed(Object[] items) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < items.length; i++) m.put(String.valueOf(i), items[i]);
        return m;
    }

    /**
     * The stored value as JSON for Gson; a map keyed by integers that fill more than half of
     * 0..max reads back as an array, as Firebase returns it.
     */
    static JsonElement toJson(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof String) return new JsonPrimitive((String) v);
        Map<String, Object> m = castTree(v);
        int max = -1;
        boolean array = true;
        for (String k : m.keySet()) {
            Integer i = asInt(k);
            if (i == null || i < 0) {
                array = false;
                break;
            }
            max = Math.max(max, i);
        }
        if (array && max >= 0 && m.size() * 2 > max) {
            JsonArray a = new JsonArray();
            for (int i = 0; i <= max; i++) a.add(toJson(m.get(String.valueOf(i))));
            return a;
        }
        JsonObject o = new JsonObject();
        for (Map.Entry<String, Object> e : m.entrySet()) o.add(e.getKey(), toJson(e.getValue()));
        return o;
    }

    static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        TreeMap<String, Object> out = new TreeMap<>(KEYS);
        for (Map.Entry<String, Object> e : castTree(node).entrySet()) out.put(e.getKey(), copy(e.getValue()));
        return out;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> castTree(Object node) {
        return (Map<String, Object>) node;
    }

    @SuppressWarnings("unchecked")
    private static TreeMap<String, Object> stored(Object node) {
        return (TreeMap<String, Object>) node;
    }
}
