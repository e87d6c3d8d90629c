// Stand-in for the Firebase Realtime Database (a server that can't be had here): a query over the
// in-memory tree. Ordering, range filters and limits are applied for real to the children of its location.
package com.google.firebase.database;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {

    private static final int BY_PRIORITY = 0;
    private static final int BY_CHILD = 1;
    private static final int BY_KEY = 2;
    private static final int BY_VALUE = 3;

    final String path;
    private int order = BY_PRIORITY;
    private String orderPath;
    private boolean hasStart;
    private boolean hasEnd;
    private Object start;
    private Object end;
    private int limit;
    private boolean limitLast;

    Query(String path) {
        this.path = path;
    }

    /**
     * The copy keeps the earlier order, bounds and limit, and later calls simply overwrite them,
     * while the real Query throws on a second orderBy, a second startAt/endAt/equalTo or a second
     * limit.
     */
    private Query copy() {
        Query q = new Query(path);
        q.order = order;
        q.orderPath = orderPath;
        q.hasStart = hasStart;
        q.hasEnd = hasEnd;
        q.start = start;
        q.end = end;
        q.limit = limit;
        q.limitLast = limitLast;
        return q;
    }

    @NonNull
    public ValueEventListener addValueEventListener(@NonNull ValueEventListener listener) {
        Repo.addValue(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(@NonNull ValueEventListener listener) {
        Repo.addValue(this, listener, true);
    }

    @NonNull
    public ChildEventListener addChildEventListener(@NonNull ChildEventListener listener) {
        Repo.addChild(this, listener);
        return listener;
    }

    public void removeEventListener(@NonNull ValueEventListener listener) {
        Repo.remove(listener);
    }

    public void removeEventListener(@NonNull ChildEventListener listener) {
        Repo.remove(listener);
    }

    @NonNull
    public Query orderByChild(@NonNull String path) {
        Query q = copy();
        q.order = BY_CHILD;
        q.orderPath = Repo.normalize(path);
        return q;
    }

    @NonNull
    public Query orderByKey() {
        Query q = copy();
        q.order = BY_KEY;
        return q;
    }

    @NonNull
    public Query orderByValue() {
        Query q = copy();
        q.order = BY_VALUE;
        return q;
    }

    /**
     * Only String bounds exist here, so under orderByChild or orderByValue a bound ranks after
     * every null, boolean and number. The real Query also has double and boolean overloads and a
     * second key argument for breaking ties.
     */
    @NonNull
    public Query startAt(String value) {
        Query q = copy();
        q.hasStart = true;
        q.start = value;
        return q;
    }

    @NonNull
    public Query endAt(String value) {
        Query q = copy();
        q.hasEnd = true;
        q.end = value;
        return q;
    }

    @NonNull
    public Query equalTo(String value) {
        return startAt(value).endAt(value);
    }

    @NonNull
    public Query limitToFirst(int limit) {
        return limit(limit, false);
    }

    @NonNull
    public Query limitToLast(int limit) {
        return limit(limit, true);
    }

    private Query limit(int n, boolean last) {
        if (n <= 0) {
            throw new IllegalArgumentException("Limit must be a positive integer!");
        }
        Query q = copy();
        q.limit = n;
        q.limitLast = last;
        return q;
    }

    @NonNull
    public DatabaseReference getRef() {
        return new DatabaseReference(path);
    }

    // ---- evaluation ----

    /** What a value listener sees: the node itself, or the ordered window when the query shapes it. */
    Object view(Object node) {
        if (order == BY_PRIORITY && !hasStart && !hasEnd && limit == 0) {
            return node;
        }
        Map<String, Object> w = window(node);
        return w.isEmpty() ? null : w;
    }

    /** The children of node that the query selects, in query order. */
    @SuppressWarnings("unchecked")
    LinkedHashMap<String, Object> window(Object node) {
        List<Map.Entry<String, Object>> list = node instanceof Map
                ? new ArrayList<>(((Map<String, Object>) node).entrySet())
                : new ArrayList<Map.Entry<String, Object>>();
        if (order == BY_CHILD || order == BY_VALUE) {
            Collections.sort(list, (a, b) -> {
                int c = Mapper.compareValues(sortValue(a), sortValue(b));
                return c != 0 ? c : Mapper.compareKeys(a.getKey(), b.getKey());
            });
        }
        List<Map.Entry<String, Object>> kept = new ArrayList<>();
        for (Map.Entry<String, Object> e : list) {
            if ((!hasStart || compareBound(e, start) >= 0) && (!hasEnd || compareBound(e, end) <= 0)) {
                kept.add(e);
            }
        }
        if (limit > 0 && kept.size() > limit) {
            kept = limitLast ? kept.subList(kept.size() - limit, kept.size()) : kept.subList(0, limit);
        }
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : kept) {
            out.put(e.getKey(), e.getValue());
        }
        return out;
    }

    private Object sortValue(Map.Entry<String, Object> e) {
        if (order == BY_CHILD) {
            return Repo.child(e.getValue(), orderPath);
        }
        return order == BY_VALUE ? e.getValue() : null;
    }

    private int compareBound(Map.Entry<String, Object> e, Object bound) {
        if (order == BY_KEY) {
            return bound == null ? 1 : Mapper.compareKeys(e.getKey(), (String) bound);
        }
        return Mapper.compareValues(sortValue(e), bound);
    }
}
