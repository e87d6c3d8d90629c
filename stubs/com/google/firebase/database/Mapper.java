// Stand-in for the Firebase Realtime Database (a server that can't be had here): turns the app's values
// and model classes into tree nodes and back (public getters/isX, public fields and setters, @Exclude
// honoured), and holds the database's ordering rules for keys and values.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

final class Mapper {

    /** Keys that read as 32-bit integers come first, in numeric order, then the rest as strings. */
    static final Comparator<String> KEY_ORDER = Mapper::compareKeys;

    private static final Map<Class<?>, Bean> beans = new ConcurrentHashMap<>();

    /** A key that reads as an integer: optional minus, no leading zeros, at most 10 digits. */
    private static final Pattern INT_KEY = Pattern.compile("-?(0|[1-9][0-9]{0,9})");

    private Mapper() {
    }

    static int compareKeys(String a, String b) {
        Integer ia = asInt(a);
        Integer ib = asInt(b);
        if (ia != null && ib != null) {
            return ia.compareTo(ib);
        }
        if (ia != null || ib != null) {
            return ia != null ? -1 : 1;
        }
        return a.compareTo(b);
    }

    private static Integer asInt(String s) {
        if (!INT_KEY.matcher(s).matches()) {
            return null;
        }
        long v = Long.parseLong(s);
        return v < Integer.MIN_VALUE || v > Integer.MAX_VALUE ? null : (int) v;
    }

    /** null, then false, true, numbers, strings, objects. */
    static int compareValues(Object a, Object b) {
        int ra = rank(a);
        int rb = rank(b);
        if (ra != rb) {
            return Integer.compare(ra, rb);
        }
        if (ra == 3) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (ra == 4) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    private static int rank(Object o) {
        if (o == null) {
            return 0;
        }
        if (o instanceof Boolean) {
            return (Boolean) o ? 2 : 1;
        }
        if (o instanceof Number) {
            return 3;
        }
        return o instanceof String ? 4 : 5;
    }

    // ---- Java value -> tree node ----

    static Object toTree(Object o) {
        return toTree(o, 0);
    }

    @SuppressWarnings("unchecked")
    private static Object toTree(Object o, int depth) {
        if (depth > 500) {
            throw new DatabaseException("Exceeded maximum depth of 500, which likely indicates there's an object cycle");
        }
        if (o == null || o instanceof String || o instanceof Boolean) {
            return o;
        }
        if (o instanceof Number) {
            return number((Number) o);
        }
        // A Character is stored as a one-character string here, while the real SDK's mapper
        // refuses Characters with a DatabaseException that asks for Strings.
        if (o instanceof Character || o instanceof Enum) {
            return o instanceof Enum ? ((Enum<?>) o).name() : o.toString();
        }
        if (o.getClass().isArray()) {
            throw new DatabaseException("Serializing Arrays is not supported, please use Lists instead");
        }
        TreeMap<String, Object> m = new TreeMap<>(KEY_ORDER);
        if (o instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (!(e.getKey() instanceof String)) {
                    throw new DatabaseException("Maps with non-string keys are not supported");
                }
                putChild(m, (String) e.getKey(), e.getValue(), depth);
            }
        } else if (o instanceof Collection) {
            int i = 0;
            for (Object x : (Collection<Object>) o) {
                putChild(m, String.valueOf(i++), x, depth);
            }
        } else {
            Bean b = bean(o.getClass());
            try {
                for (Map.Entry<String, Method> e : b.getters.entrySet()) {
                    putChild(m, e.getKey(), e.getValue().invoke(o), depth);
                }
                for (Map.Entry<String, Field> e : b.fields.entrySet()) {
                    if (!m.containsKey(e.getKey())) {
                        putChild(m, e.getKey(), e.getValue().get(o), depth);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new DatabaseException("Can't read the properties of " + o.getClass().getName(), e);
            }
        }
        return m.isEmpty() ? null : m;
    }

    private static void putChild(TreeMap<String, Object> m, String key, Object value, int depth) {
        if (key.isEmpty() || key.contains("/")) {
            throw new DatabaseException("Invalid key: " + key + ". Keys must not be empty or contain '/'");
        }
        Repo.checkKey(key);
        Object c = toTree(value, depth + 1);
        if (c != null) {
            m.put(key, c);
        }
    }

    private static Object number(Number n) {
        // Short and Byte are widened to Long here, while the real mapper throws for shorts and
        // bytes and accepts only int, long, float and double.
        if (n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte) {
            return n.longValue();
        }
        double d = n.doubleValue();
        if (Double.isNaN(d) || Double.isInfinite(d)) {
            throw new DatabaseException("Invalid number: " + n);
        }
        return d == Math.rint(d) && Math.abs(d) <= 9007199254740992d ? (Object) (long) d : (Object) d;
    }

    // ---- tree node -> Java value ----

    /** Plain copy: Long, Double, Boolean, String, Map, or List for maps keyed 0..n like arrays. */
    static Object toPlain(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<?, ?> m = (Map<?, ?>) node;
        List<Object> list = asArray(m);
        if (list != null) {
            List<Object> out = new ArrayList<>();
            for (Object x : list) {
                out.add(toPlain(x));
            }
            return out;
        }
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> e : m.entrySet()) {
            out.put((String) e.getKey(), toPlain(e.getValue()));
        }
        return out;
    }

    /** The children by index when every key is a non-negative integer and over half the slots are used. */
    private static List<Object> asArray(Map<?, ?> m) {
        int max = -1;
        for (Object k : m.keySet()) {
            Integer i = asInt((String) k);
            if (i == null || i < 0) {
                return null;
            }
            max = Math.max(max, i);
        }
        if (max >= 2 * m.size()) {
            return null;
        }
        List<Object> out = new ArrayList<>();
        for (int i = 0; i <= max; i++) {
            out.add(m.get(String.valueOf(i)));
        }
        return out;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object convert(Object node, Type type) {
        Class<?> raw = Object.class;
        Type[] args = null;
        if (type instanceof Class) {
            raw = (Class<?>) type;
        } else if (type instanceof ParameterizedType) {
            raw = (Class<?>) ((ParameterizedType) type).getRawType();
            args = ((ParameterizedType) type).getActualTypeArguments();
        }
        if (node == null) {
            return null;
        }
        if (raw == Object.class) {
            return toPlain(node);
        }
        if (raw == String.class) {
            if (node instanceof Map) {
                throw fail(node, raw);
            }
            // Numbers and booleans become their toString() text here, so a stored 5 reads back as
            // "5", while the real mapper throws when a non-String value is read into a String.
            return node.toString();
        }
        if (raw == Boolean.class || raw == boolean.class) {
            if (!(node instanceof Boolean)) {
                throw fail(node, raw);
            }
            return node;
        }
        if (raw.isPrimitive() || Number.class.isAssignableFrom(raw)) {
            if (!(node instanceof Number)) {
                throw fail(node, raw);
            }
            Number n = (Number) node;
            if (raw == Long.class || raw == long.class) {
                return n.longValue();
            } else if (raw == Integer.class || raw == int.class) {
                return n.intValue();
            } else if (raw == Double.class || raw == double.class) {
                return n.doubleValue();
            } else if (raw == Float.class || raw == float.class) {
                return n.floatValue();
            } else if (raw == Short.class || raw == short.class) {
                return n.shortValue();
            } else if (raw == Byte.class || raw == byte.class) {
                return n.byteValue();
            } else if (raw.isInstance(n)) {
                return n;
            }
            throw fail(node, raw);
        }
        if (raw.isEnum()) {
            try {
                return Enum.valueOf((Class<? extends Enum>) raw, String.valueOf(node));
            } catch (IllegalArgumentException e) {
                throw new DatabaseException("Could not find enum value of " + raw.getName() + " for value \"" + node + "\"");
            }
        }
        if (!(node instanceof Map)) {
            throw fail(node, raw);
        }
        Map<String, Object> m = (Map<String, Object>) node;
        if (raw.isAssignableFrom(HashMap.class)) {
            Map<String, Object> out = new HashMap<>();
            for (Map.Entry<String, Object> e : m.entrySet()) {
                out.put(e.getKey(), convert(e.getValue(), args != null ? args[1] : Object.class));
            }
            return out;
        }
        if (raw.isAssignableFrom(ArrayList.class)) {
            List<Object> src = asArray(m);
            List<Object> out = new ArrayList<>();
            for (Object x : src != null ? src : new ArrayList<>(m.values())) {
                out.add(convert(x, args != null ? args[0] : Object.class));
            }
            return out;
        }
        return toBean(m, raw);
    }

    private static DatabaseException fail(Object node, Class<?> raw) {
        return new DatabaseException("Failed to convert value of type " + node.getClass().getName()
                + " to " + raw.getName());
    }

    private static Object toBean(Map<String, Object> m, Class<?> cls) {
        Bean b = bean(cls);
        Object obj;
        try {
            Constructor<?> c = cls.getDeclaredConstructor();
            c.setAccessible(true);
            obj = c.newInstance();
        } catch (NoSuchMethodException e) {
            throw new DatabaseException("Class " + cls.getName()
                    + " does not define a no-argument constructor. If you are using ProGuard, make sure these constructors are not stripped.");
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Can't create " + cls.getName(), e);
        }
        for (Map.Entry<String, Object> e : m.entrySet()) {
            String name = b.setters.containsKey(e.getKey()) || b.fields.containsKey(e.getKey())
                    ? e.getKey() : b.lowerCase.get(e.getKey().toLowerCase(Locale.US));
            if (name == null || e.getValue() == null) {
                continue;
            }
            try {
                List<Method> setters = b.setters.get(name);
                if (setters != null) {
                    DatabaseException last = null;
                    for (Method s : setters) {
                        try {
                            s.invoke(obj, convert(e.getValue(), s.getGenericParameterTypes()[0]));
                            last = null;
                            break;
                        } catch (DatabaseException ex) {
                            last = ex;
                        }
                    }
                    if (last != null) {
                        throw last;
                    }
                } else if (b.fields.containsKey(name)) {
                    Field f = b.fields.get(name);
                    f.set(obj, convert(e.getValue(), f.getGenericType()));
                }
            } catch (ReflectiveOperationException ex) {
                throw new DatabaseException("Can't set property " + name + " of " + cls.getName(), ex);
            }
        }
        return obj;
    }

    // ---- class properties ----

    private static final class Bean {
        final Map<String, Method> getters = new LinkedHashMap<>();
        final Map<String, List<Method>> setters = new LinkedHashMap<>();
        final Map<String, Field> fields = new LinkedHashMap<>();
        final Map<String, String> lowerCase = new HashMap<>();
    }

    private static Bean bean(Class<?> cls) {
        Bean b = beans.get(cls);
        if (b != null) {
            return b;
        }
        b = new Bean();
        List<String> excluded = new ArrayList<>();
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(Exclude.class)) {
                    excluded.add(f.getName());
                }
            }
        }
        for (Method m : cls.getMethods()) {
            if (m.isAnnotationPresent(Exclude.class) && propertyName(m.getName()) != null) {
                excluded.add(propertyName(m.getName()));
            }
        }
        for (Method m : cls.getMethods()) {
            String name = propertyName(m.getName());
            if (name == null || excluded.contains(name) || Modifier.isStatic(m.getModifiers())
                    || m.getDeclaringClass() == Object.class || m.getDeclaringClass().getName().startsWith("android.")
                    || m.isBridge() || m.isSynthetic()) {
                continue;
            }
            boolean setter = m.getName().startsWith("set");
            if (setter && m.getParameterTypes().length == 1) {
                List<Method> l = b.setters.get(name);
                if (l == null) {
                    l = new ArrayList<>();
                    b.setters.put(name, l);
                }
                l.add(m);
            } else if (!setter && m.getParameterTypes().length == 0 && m.getReturnType() != void.class) {
                b.getters.put(name, m);
            }
        }
        for (Field f : cls.getFields()) {
            int mod = f.getModifiers();
            if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !excluded.contains(f.getName())) {
                b.fields.put(f.getName(), f);
            }
        }
        // as the real SDK does, a private field named like a getter's property is read back into directly
        for (String n : b.getters.keySet()) {
            for (Class<?> c = cls; c != null && c != Object.class && !b.setters.containsKey(n)
                    && !b.fields.containsKey(n); c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(n);
                    if (!Modifier.isStatic(f.getModifiers()) && !excluded.contains(n)) {
                        f.setAccessible(true);
                        b.fields.put(n, f);
                    }
                } catch (NoSuchFieldException ignored) {
                }
            }
        }
        for (String n : b.setters.keySet()) {
            b.lowerCase.put(n.toLowerCase(Locale.US), n);
        }
        for (String n : b.fields.keySet()) {
            b.lowerCase.put(n.toLowerCase(Locale.US), n);
        }
        beans.put(cls, b);
        return b;
    }

    /** getFooBar / isFooBar / setFooBar -> fooBar (a leading run of capitals is lower-cased). */
    private static String propertyName(String method) {
        int p = method.startsWith("get") || method.startsWith("set") ? 3 : method.startsWith("is") ? 2 : -1;
        if (p < 0 || method.length() == p || Character.isLowerCase(method.charAt(p))) {
            return null;
        }
        char[] c = method.substring(p).toCharArray();
        for (int i = 0; i < c.length && Character.isUpperCase(c[i]); i++) {
            c[i] = Character.toLowerCase(c[i]);
        }
        return new String(c);
    }
}
