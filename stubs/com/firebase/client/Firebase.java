// Stand-in for the Firebase 2.x realtime database client (com.firebase.client.Firebase) and its server together:
// the whole database is one JSON tree kept in <app files dir>/firebase-db.json. The URL's host is ignored, its path
// is the node. Writes go through Jackson; value and child listeners fire on the main looper when data under them
// changes (and once when added).
package com.firebase.client;

import android.app.ActivityThread;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;

public class Firebase {

    public interface CompletionListener {
        void onComplete(FirebaseError error, Firebase ref);
    }

    static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    // keys in Firebase order: array indexes numerically first, then the other keys as strings
    static final Comparator<String> KEYS = (a, b) -> {
        boolean x = isIndex(a), y = isIndex(b);
        return x && y ? Long.compare(Long.parseLong(a), Long.parseLong(b)) : x ? -1 : y ? 1 : a.compareTo(b);
    };
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    /**
     * Push keys here take their last 12 characters from this one counter, which goes up by one per
     * push from a random start, whereas Firebase picks fresh random characters whenever the
     * millisecond changes.
     */
    private static long pushCount = new Random().nextLong() >>> 8;
    private static Context context;
    private static File file;
    private static Object root; // nodes are maps or leaves and never change once in the tree (copy on write)
    private static final List<Registration> registrations = new ArrayList<>();

    private final String path;

    public Firebase(String url) {
        StringBuilder b = new StringBuilder();
        for (String s : url.replaceFirst("^\\w+://[^/]*", "").split("/"))
            if (!s.isEmpty()) b.append(b.length() > 0 ? "/" : "").append(s);
        path = b.toString();
    }

    public static void setAndroidContext(Context c) {
        context = c.getApplicationContext();
    }

    public Firebase child(String childPath) {
        return new Firebase(path + "/" + childPath);
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    // a child with a unique key that sorts after every key pushed before it
    public Firebase push() {
        long t = System.currentTimeMillis(), n;
        synchronized (Firebase.class) { n = ++pushCount; }
        char[] id = new char[20];
        for (int i = 7; i >= 0; i--, t >>>= 6) id[i] = PUSH_CHARS.charAt((int) (t & 63));
        for (int i = 19; i >= 8; i--, n >>>= 6) id[i] = PUSH_CHARS.charAt((int) (n & 63));
        return child(new String(id));
    }

    public void setValue(Object value) {
        setValue(value, null);
    }

    public void setValue(Object value, final CompletionListener listener) {
        write(normalize(MAPPER.convertValue(value, Object.class)));
        // The completion listener always gets a null error, because the write has already landed
        // in the local tree and file; the Firebase SDK reports after the server accepts or rejects
        // it.
        if (listener != null) post(() -> listener.onComplete(null, this));
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        listen(listener);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        listen(listener);
        return listener;
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final DataSnapshot snapshot;
        // This answers at once from the local tree, delivered on the main looper, instead of
        // waiting for the server's copy as the SDK does.
        synchronized (Firebase.class) { snapshot = new DataSnapshot(this, get(tree(), path)); }
        post(() -> listener.onDataChange(snapshot));
    }

    public void removeEventListener(Object listener) {
        synchronized (Firebase.class) {
            for (int i = registrations.size() - 1; i >= 0; i--) {
                Registration r = registrations.get(i);
                if (r.listener == listener && r.ref.path.equals(path)) registrations.remove(i);
            }
        }
    }

    private void listen(Object listener) {
        synchronized (Firebase.class) {
            Object now = get(tree(), path);
            Registration r = new Registration(this, listener);
            registrations.add(r);
            r.fire(null, now, true);
        }
    }

    private void write(Object value) {
        synchronized (Firebase.class) {
            Object before = tree();
            root = with(before, path.isEmpty() ? new String[0] : path.split("/"), 0, value);
            try {
                MAPPER.writeValue(file, root == null ? Collections.emptyMap() : root);
            } catch (IOException e) {
                e.printStackTrace();
            }
            for (Registration r : registrations)
                r.fire(get(before, r.ref.path), get(root, r.ref.path), false);
        }
    }

    // the tree of the running app (else the one set); a new files dir (another app run) starts
    // over with its own file and listeners
    private static Object tree() {
        Context app = ActivityThread.currentApplication();
        File f = new File((app != null ? app : context).getFilesDir(), "firebase-db.json");
        if (!f.equals(file)) {
            file = f;
            registrations.clear();
            try {
                root = f.exists() ? normalize(MAPPER.readValue(f, Object.class)) : null;
            } catch (IOException e) {
                root = null;
            }
        }
        return root;
    }

    private static Object with(Object node, String[] segs, int i, Object value) {
        if (i == segs.length) return value;
        TreeMap<String, Object> m = new TreeMap<>(KEYS);
        if (node instanceof Map) m.putAll((Map<String, Object>) node);
        Object c = with(m.get(segs[i]), segs, i + 1, value);
        if (c == null) m.remove(segs[i]); else m.put(segs[i], c);
        return m.isEmpty() ? null : m;
    }

    static Object get(Object node, String relPath) {
        for (String s : relPath.split("/"))
            if (!s.isEmpty()) node = node instanceof Map ? ((Map<?, ?>) node).get(s) : null;
        return node;
    }

    // Jackson's plain form -> the tree's form: sorted maps (lists become index keys), Long or Double, no nulls
    static Object normalize(Object o) {
        if (o instanceof Map || o instanceof List) {
            TreeMap<String, Object> m = new TreeMap<>(KEYS);
            if (o instanceof List) {
                List<?> l = (List<?>) o;
                for (int i = 0; i < l.size(); i++) m.put(String.valueOf(i), normalize(l.get(i)));
            } else {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) m.put(String.valueOf(e.getKey()), normalize(e.getValue()));
            }
            m.values().removeIf(Objects::isNull);
            return m.isEmpty() ? null : m;
        }
        if (o instanceof Double || o instanceof Float) {
            double d = ((Number) o).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9e18 ? (Object) (long) d : (Object) d;
        }
        return o instanceof Number ? (Object) ((Number) o).longValue() : o;
    }

    // the tree's form -> what getValue() hands out: HashMaps, or ArrayLists for nodes keyed like an array
    static Object plain(Object o) {
        if (!(o instanceof Map)) return o;
        Map<String, Object> m = (Map<String, Object>) o;
        long max = -1;
        for (String k : m.keySet()) max = isIndex(k) ? Math.max(max, Long.parseLong(k)) : Long.MAX_VALUE;
        if (max < 2L * m.size()) {
            ArrayList<Object> l = new ArrayList<>(Collections.nCopies((int) max + 1, null));
            for (Map.Entry<String, Object> e : m.entrySet()) l.set(Integer.parseInt(e.getKey()), plain(e.getValue()));
            return l;
        }
        HashMap<String, Object> h = new HashMap<>();
        for (Map.Entry<String, Object> e : m.entrySet()) h.put(e.getKey(), plain(e.getValue()));
        return h;
    }

    private static boolean isIndex(String k) {
        return k.matches("0|[1-9]\\d{0,8}");
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static class Registration {
        final Firebase ref;
        final Object listener;

        Registration(Firebase ref, Object listener) {
            this.ref = ref;
            this.listener = listener;
        }

        void fire(Object old, Object now, boolean added) {
            if (listener instanceof ValueEventListener) {
                if (added || !Objects.equals(old, now)) {
                    DataSnapshot s = new DataSnapshot(ref, now);
                    deliver(() -> ((ValueEventListener) listener).onDataChange(s));
                }
                return;
            }
            // onChildMoved is never called here, since children always stay in key order and the
            // stub has no priorities or ordered queries.
            final ChildEventListener l = (ChildEventListener) listener;
            Map<String, Object> o = old instanceof Map ? (Map<String, Object>) old : Collections.emptyMap();
            Map<String, Object> n = now instanceof Map ? (Map<String, Object>) now : Collections.emptyMap();
            for (Map.Entry<String, Object> e : o.entrySet()) {
                if (n.containsKey(e.getKey())) continue;
                DataSnapshot s = new DataSnapshot(ref.child(e.getKey()), e.getValue());
                deliver(() -> l.onChildRemoved(s));
            }
            String previous = null;
            for (Map.Entry<String, Object> e : n.entrySet()) {
                DataSnapshot s = new DataSnapshot(ref.child(e.getKey()), e.getValue());
                String p = previous;
                if (!o.containsKey(e.getKey())) deliver(() -> l.onChildAdded(s, p));
                else if (!o.get(e.getKey()).equals(e.getValue())) deliver(() -> l.onChildChanged(s, p));
                previous = e.getKey();
            }
        }

        private void deliver(final Runnable event) {
            post(() -> {
                synchronized (Firebase.class) {
                    if (!registrations.contains(this)) return;
                }
                event.run();
            });
        }
    }
}
