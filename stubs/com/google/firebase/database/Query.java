/*
 * Stand-in for com.google.firebase.database.Query (Firebase Realtime Database): a location with an
 * optional orderByChild filter (equalTo, endAt), read through value listeners. See FirebaseDatabase.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A location plus an optional child ordering, equality filter and upper bound, which evaluate
 * applies in memory to each value a registered listener receives.
 */
public class Query {

    final FirebaseDatabase database;
    final List<String> path;
    private final String orderByChild;
    private final boolean hasEqualTo;
    private final Object equalTo;
    private final Double endAt;

    Query(FirebaseDatabase database, List<String> path) {
        this(database, path, null, false, null, null);
    }

    private Query(FirebaseDatabase database, List<String> path, String orderByChild, boolean hasEqualTo,
                  Object equalTo, Double endAt) {
        this.database = database;
        this.path = path;
        this.orderByChild = orderByChild;
        this.hasEqualTo = hasEqualTo;
        this.equalTo = equalTo;
        this.endAt = endAt;
    }

    public Query orderByChild(String path) {
        return new Query(database, this.path, path, false, null, null);
    }

    public Query equalTo(String value) {
        return new Query(database, path, orderByChild, true, value, endAt);
    }

    public Query endAt(double value) {
        // Firebase rejects endAt after equalTo, since both set an end point; here the call is
        // accepted and both filters apply.
        return new Query(database, path, orderByChild, hasEqualTo, equalTo, value);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.addListener(this, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(this, listener);
    }

    /** The children of the location that pass the filter, in the order of the ordering child. */
    Object evaluate(Object value) {
        if (orderByChild == null || !(value instanceof Map)) return value;
        List<Map.Entry<String, Object>> kept = new ArrayList<>();
        for (Map.Entry<String, Object> e : FirebaseDatabase.castTree(value).entrySet()) {
            Object v = childValue(e.getValue());
            if (hasEqualTo && FirebaseDatabase.compareValues(v, equalTo) != 0) continue;
            if (endAt != null && FirebaseDatabase.compareValues(v, endAt) > 0) continue;
            kept.add(e);
        }
        java.util.Collections.sort(kept, new java.util.Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                int c = FirebaseDatabase.compareValues(childValue(a.getValue()), childValue(b.getValue()));
                return c != 0 ? c : FirebaseDatabase.KEYS.compare(a.getKey(), b.getKey());
            }
        });
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : kept) out.put(e.getKey(), e.getValue());
        return out.isEmpty() ? null : out;
    }

    private Object childValue(Object node) {
        for (String seg : FirebaseDatabase.parsePath(new ArrayList<String>(), orderByChild)) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(seg);
        }
        return node;
    }
}
