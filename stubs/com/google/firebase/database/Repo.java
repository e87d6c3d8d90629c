// Stand-in for the Firebase Realtime Database (a server that can't be had here): the one in-memory
// JSON tree that every FirebaseDatabase instance shares, with its listeners, writes and onDisconnect
// operations. Nodes are null, Boolean, Long, Double, String or a key-ordered TreeMap; a stored node
// is never changed in place (writes copy the maps along the path), so snapshots can hold on to it.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

final class Repo {

    static final Object LOCK = new Object();

    private static Object root;
    private static boolean seeded;
    private static final List<Registration> regs = new ArrayList<>();
    /** onDisconnect operations: path to canonical value, run by FirebaseDatabase.goOffline(). */
    private static final Map<String, Object> onDisconnect = new LinkedHashMap<>();

    private Repo() {
    }

    private static final class Registration {
        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        final boolean once;
        volatile boolean active = true;
        Object lastNode;
        Object lastValue;
        LinkedHashMap<String, Object> lastChildren;

        Registration(Query query, ValueEventListener v, ChildEventListener c, boolean once) {
            this.query = query;
            this.valueListener = v;
            this.childListener = c;
            this.once = once;
        }
    }

    // ---- paths ----

    static String normalize(String path) {
        if (path == null) {
            throw new NullPointerException("Can't pass null for argument 'pathString' in child()");
        }
        StringBuilder sb = new StringBuilder();
        for (String s : path.split("/")) {
            if (s.isEmpty()) {
                continue;
            }
            checkKey(s);
            if (sb.length() > 0) {
                sb.append('/');
            }
            sb.append(s);
        }
        return sb.toString();
    }

    static void checkKey(String key) {
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            if (c == '.' || c == '#' || c == '$' || c == '[' || c == ']' || c < 32 || c == 127) {
                throw new DatabaseException("Invalid Firebase Database path: " + key
                        + ". Firebase Database paths must not contain '.', '#', '$', '[', or ']'");
            }
        }
    }

    static String[] segments(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    static String join(String base, String rel) {
        return base.isEmpty() ? rel : rel.isEmpty() ? base : base + "/" + rel;
    }

    // ---- tree ----

    static Object child(Object node, String path) {
        for (String s : segments(path)) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(s);
        }
        return node;
    }

    static Object get(String path) {
        synchronized (LOCK) {
            return child(root, path);
        }
    }

    /** Returns a copy of node with value put at segs[i..]; empty maps collapse to null. */
    @SuppressWarnings("unchecked")
    static Object put(Object node, String[] segs, int i, Object value) {
        if (i == segs.length) {
            return value;
        }
        TreeMap<String, Object> m = node instanceof TreeMap
                ? new TreeMap<>((TreeMap<String, Object>) node) : new TreeMap<>(Mapper.KEY_ORDER);
        Object c = put(m.get(segs[i]), segs, i + 1, value);
        if (c == null) {
            m.remove(segs[i]);
        } else {
            m.put(segs[i], c);
        }
        return m.isEmpty() ? null : m;
    }

    /** Writes canonical values at the given paths, fires the listeners and returns a completing Task. */
    static Task<Void> write(Map<String, Object> updates) {
        final TaskCompletionSource<Void> tcs = new TaskCompletionSource<>();
        synchronized (LOCK) {
            // Overlapping paths are all applied here in map order, so a later deeper path
            // overwrites part of an earlier one, while the real updateChildren rejects an update
            // in which one path is an ancestor of another.
            for (Map.Entry<String, Object> e : updates.entrySet()) {
                root = put(root, segments(e.getKey()), 0, e.getValue());
            }
            fire();
        }
        post(() -> tcs.setResult(null));
        return tcs.getTask();
    }

    static Task<Void> write(String path, Object canonical) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(path, canonical);
        return write(m);
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    // ---- listeners ----

    static void addValue(final Query q, final ValueEventListener l, final boolean once) {
        synchronized (LOCK) {
            final Registration r = new Registration(q, l, null, once);
            r.lastNode = child(root, q.path);
            r.lastValue = q.view(r.lastNode);
            regs.add(r);
            final Object v = r.lastValue;
            post(() -> {
                if (once) {
                    synchronized (LOCK) {
                        regs.remove(r);
                    }
                }
                if (r.active) {
                    r.active = !once;
                    l.onDataChange(new DataSnapshot(q.getRef(), v));
                }
            });
        }
    }

    static void addChild(Query q, ChildEventListener l) {
        synchronized (LOCK) {
            Registration r = new Registration(q, null, l, false);
            r.lastNode = child(root, q.path);
            r.lastChildren = q.window(r.lastNode);
            regs.add(r);
            String prev = null;
            for (Map.Entry<String, Object> e : r.lastChildren.entrySet()) {
                postChild(r, 0, e.getKey(), e.getValue(), prev);
                prev = e.getKey();
            }
        }
    }

    static void remove(Object listener) {
        synchronized (LOCK) {
            for (Iterator<Registration> it = regs.iterator(); it.hasNext(); ) {
                Registration r = it.next();
                if (r.valueListener == listener || r.childListener == listener) {
                    r.active = false;
                    it.remove();
                }
            }
        }
    }

    private static void fire() {
        for (Registration r : new ArrayList<>(regs)) {
            if (r.once) {
                continue;
            }
            Object node = child(root, r.query.path);
            if (node == r.lastNode) {
                continue;
            }
            r.lastNode = node;
            if (r.valueListener != null) {
                final Object v = r.query.view(node);
                if (!Objects.equals(v, r.lastValue)) {
                    r.lastValue = v;
                    final Registration reg = r;
                    post(() -> {
                        if (reg.active) {
                            reg.valueListener.onDataChange(new DataSnapshot(reg.query.getRef(), v));
                        }
                    });
                }
            } else {
                diff(r, r.query.window(node));
            }
        }
    }

    /** Posts removed, added, moved and changed events between the last and the new children. */
    private static void diff(Registration r, LinkedHashMap<String, Object> now) {
        LinkedHashMap<String, Object> old = r.lastChildren;
        r.lastChildren = now;
        Map<String, String> oldPrev = new LinkedHashMap<>();
        String p = null;
        for (Map.Entry<String, Object> e : old.entrySet()) {
            if (!now.containsKey(e.getKey())) {
                postChild(r, 2, e.getKey(), e.getValue(), null);
            } else {
                oldPrev.put(e.getKey(), p);
                p = e.getKey();
            }
        }
        List<Object[]> moved = new ArrayList<>();
        List<Object[]> changed = new ArrayList<>();
        String prev = null;
        String prevCommon = null;
        for (Map.Entry<String, Object> e : now.entrySet()) {
            String k = e.getKey();
            if (!old.containsKey(k)) {
                postChild(r, 0, k, e.getValue(), prev);
            } else {
                if (!Objects.equals(old.get(k), e.getValue())) {
                    if (!Objects.equals(oldPrev.get(k), prevCommon)) {
                        moved.add(new Object[]{k, e.getValue(), prev});
                    }
                    changed.add(new Object[]{k, e.getValue(), prev});
                }
                prevCommon = k;
            }
            prev = k;
        }
        for (Object[] m : moved) {
            postChild(r, 3, (String) m[0], m[1], (String) m[2]);
        }
        for (Object[] c : changed) {
            postChild(r, 1, (String) c[0], c[1], (String) c[2]);
        }
    }

    /** kind: 0 added, 1 changed, 2 removed, 3 moved. */
    private static void postChild(final Registration r, final int kind, final String key,
                                  final Object value, final String prev) {
        post(() -> {
            if (!r.active) {
                return;
            }
            DataSnapshot s = new DataSnapshot(r.query.getRef().child(key), value);
            ChildEventListener l = r.childListener;
            if (kind == 0) {
                l.onChildAdded(s, prev);
            } else if (kind == 1) {
                l.onChildChanged(s, prev);
            } else if (kind == 2) {
                l.onChildRemoved(s);
            } else {
                l.onChildMoved(s, prev);
            }
        });
    }

    // ---- onDisconnect ----

    static void addOnDisconnect(String path, Object canonical) {
        synchronized (LOCK) {
            onDisconnect.remove(path);
            onDisconnect.put(path, canonical);
        }
    }

    /** The connection drops: the recorded onDisconnect operations run, as the server would run them. */
    static void disconnect() {
        Map<String, Object> ops;
        synchronized (LOCK) {
            ops = new LinkedHashMap<>(onDisconnect);
            onDisconnect.clear();
        }
        if (!ops.isEmpty()) {
            write(ops);
        }
    }

    // ---- seed and reset ----

    /** Loads the JSON file named by the system property "firebase.database.seed", once. */
    static void seed() {
        synchronized (LOCK) {
            if (seeded) {
                return;
            }
            seeded = true;
            String file = System.getProperty("firebase.database.seed");
            if (file == null || file.isEmpty()) {
                return;
            }
            try {
                String text = new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
                root = Mapper.toTree(fromJson(new JSONTokener(text).nextValue()));
            } catch (Exception e) {
                throw new DatabaseException("Can't load the seed file " + file, e);
            }
            fire();
        }
    }

    private static Object fromJson(Object o) throws Exception {
        if (o instanceof JSONObject) {
            JSONObject j = (JSONObject) o;
            Map<String, Object> m = new LinkedHashMap<>();
            for (Iterator<String> it = j.keys(); it.hasNext(); ) {
                String k = it.next();
                m.put(k, fromJson(j.get(k)));
            }
            return m;
        }
        if (o instanceof JSONArray) {
            JSONArray a = (JSONArray) o;
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) {
                l.add(fromJson(a.get(i)));
            }
            return l;
        }
        return o == JSONObject.NULL ? null : o;
    }

    static void clear() {
        synchronized (LOCK) {
            root = null;
            seeded = false;
            for (Registration r : regs) {
                r.active = false;
            }
            regs.clear();
            onDisconnect.clear();
        }
    }
}
