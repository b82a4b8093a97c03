package com.renrilin.advantage.model;

import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Field-by-field merge shared by the model classes' update methods: a null field in the delta
 * means "unchanged"; every other JSON field that differs is copied and, with a collector, recorded
 * as a Firebase update under collector.path. Fields holding model objects or maps of them are left
 * to the class's own update, which knows their keys.
 */
final class ModelMerge {

    static final com.google.gson.Gson GSON = new com.google.gson.Gson();

    private ModelMerge() {
    }

    static boolean mergeFields(Object target, Object delta, UpdateCollector collector) {
        if (target == null || delta == null) return false;
        boolean changed = false;
        for (Field f : target.getClass().getFields()) {
            int mod = f.getModifiers();
            if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || Modifier.isFinal(mod)) continue;
            if (!f.getDeclaringClass().isInstance(delta) || isNested(f)) continue;
            try {
                Object value = f.get(delta);
                if (value == null || value.equals(f.get(target))) continue;
                f.set(target, copyValue(value));
                changed = true;
                if (collector != null) {
                    SerializedName name = f.getAnnotation(SerializedName.class);
                    collector.addUpdate(name != null ? name.value() : f.getName(), firebaseValue(value));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return changed;
    }

    /** Merges one model object into another (its class's update). */
    interface Merger<T> {
        boolean merge(T target, T delta, UpdateCollector collector);
    }

    /** Makes an empty model object for a key not held yet. */
    interface Factory<T> {
        T create(String key);
    }

    /**
     * Merges each entry of the delta map into the target map; an entry not held yet is made by
     * the factory and filled from the delta, so the target never shares objects with the delta.
     * Firebase paths go under path + key + "/".
     */
    static <T> boolean mergeMap(java.util.Map<String, T> target, java.util.Map<String, T> delta, Factory<T> factory,
                                Merger<T> merger, UpdateCollector collector, String path) {
        if (delta == null) return false;
        boolean changed = false;
        for (java.util.Map.Entry<String, T> e : delta.entrySet()) {
            if (e.getValue() == null) continue;
            T t = target.get(e.getKey());
            if (t == null) {
                t = factory.create(e.getKey());
                target.put(e.getKey(), t);
                changed = true;
            }
            if (collector != null) collector.path = path + e.getKey() + "/";
            changed |= merger.merge(t, e.getValue(), collector);
        }
        return changed;
    }

    /** Copies every field of src into a fresh target, nested objects included (used by copy()). */
    static <T> T copyOf(T src, T fresh) {
        for (Field f : src.getClass().getFields()) {
            int mod = f.getModifiers();
            if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || Modifier.isFinal(mod)) continue;
            try {
                Object value = f.get(src);
                f.set(fresh, value != null && isNested(f)
                        ? GSON.fromJson(GSON.toJson(value), f.getGenericType()) : copyValue(value));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return fresh;
    }

    private static boolean isNested(Field f) {
        Class<?> t = f.getType();
        if (Map.class.isAssignableFrom(t) && f.getGenericType() instanceof java.lang.reflect.ParameterizedType) {
            java.lang.reflect.Type v = ((java.lang.reflect.ParameterizedType) f.getGenericType()).getActualTypeArguments()[1];
            if (v instanceof Class) t = (Class<?>) v;
        }
        return t.getPackage() == ModelMerge.class.getPackage() && hasUpdate(t);
    }

    /** Model classes with their own update merge themselves; plain ones (FirmwareVersion) are values. */
    private static boolean hasUpdate(Class<?> t) {
        for (java.lang.reflect.Method m : t.getMethods()) {
            if (m.getName().equals("update")) return true;
        }
        return false;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object copyValue(Object value) {
        if (value instanceof ArrayList) return new ArrayList((Collection) value);
        if (value instanceof HashMap) return new HashMap((Map) value);
        return value;
    }

    /** The value as Firebase stores it: enums by their JSON name. */
    static Object firebaseValue(Object value) {
        if (value instanceof Enum) {
            try {
                SerializedName n = value.getClass().getField(((Enum<?>) value).name()).getAnnotation(SerializedName.class);
                if (n != null) return n.value();
            } catch (NoSuchFieldException ignored) {
            }
            return ((Enum<?>) value).name();
        }
        return value;
    }
}
