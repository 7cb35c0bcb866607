/*
 * Stand-in for Binding of the databoard library, which cannot be had here: binds one class whose
 * public instance fields are Longs and Maps and Sets of them, as ClusterSets' blobs are, and
 * writes and reads its objects in a compact binary form that starts with a tag of the fields'
 * names and types.
 */
package org.daldaren.databoard.binding;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class Binding {

    private final Class<?> type;
    private final Field[] fields;
    /**
     * Bytes of a class with other field names or types start with another tag, so reading them
     * fails at once instead of yielding a wrong object.
     */
    private final int tag;

    public Binding(Class<?> type) {
        this.type = type;
        List<Field> list = new ArrayList<>();
        for (Field f : type.getFields())
            if (!Modifier.isStatic(f.getModifiers())) {
                if (!supported(f.getGenericType()))
                    throw new IllegalArgumentException("Cannot bind " + f + ": only Long, Map and Set of them");
                list.add(f);
            }
        // getFields gives no defined order, so the names fix it.
        list.sort(Comparator.comparing(Field::getName));
        fields = list.toArray(new Field[0]);
        StringBuilder signature = new StringBuilder();
        for (Field f : fields)
            signature.append(f.getName()).append(':').append(f.getGenericType().getTypeName()).append(';');
        tag = signature.toString().hashCode();
        try {
            type.getConstructor();
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("Cannot bind " + type.getName() + ": no public constructor without arguments", e);
        }
    }

    /** Maps and sets are read back as HashMap and HashSet, so the field must accept those. */
    private static boolean supported(Type t) {
        if (t == Long.class) return true;
        if (!(t instanceof ParameterizedType)) return false;
        ParameterizedType p = (ParameterizedType) t;
        Class<?> raw = (Class<?>) p.getRawType();
        Type[] args = p.getActualTypeArguments();
        if (Map.class.isAssignableFrom(raw))
            return raw.isAssignableFrom(HashMap.class) && supported(args[0]) && supported(args[1]);
        return Collection.class.isAssignableFrom(raw) && raw.isAssignableFrom(HashSet.class) && supported(args[0]);
    }

    public void write(DataOutput out, Object value) throws IOException {
        if (!type.isInstance(value))
            throw new IllegalArgumentException("Not a " + type.getName() + ": " + value);
        out.writeInt(tag);
        try {
            for (Field f : fields)
                write(out, f.getGenericType(), f.get(value));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(DataOutput out, Type t, Object value) throws IOException {
        // Every value carries a presence byte, since the maps may hold null.
        out.writeBoolean(value != null);
        if (value == null) return;
        if (t == Long.class) {
            out.writeLong((Long) value);
            return;
        }
        Type[] args = ((ParameterizedType) t).getActualTypeArguments();
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            out.writeInt(map.size());
            for (Map.Entry<?, ?> e : map.entrySet()) {
                write(out, args[0], e.getKey());
                write(out, args[1], e.getValue());
            }
        } else {
            Collection<?> items = (Collection<?>) value;
            out.writeInt(items.size());
            for (Object item : items)
                write(out, args[0], item);
        }
    }

    /**
     * Throws IOException when the bytes are not a value of this binding's class: another tag, a
     * bad presence byte, a negative size or too few bytes.
     */
    public Object read(DataInput in) throws IOException {
        int found = in.readInt();
        if (found != tag)
            throw new IOException("Not a " + type.getName() + ": tag " + found + ", expected " + tag);
        try {
            Object value = type.getConstructor().newInstance();
            for (Field f : fields)
                f.set(value, read(in, f.getGenericType()));
            return value;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object read(DataInput in, Type t) throws IOException {
        int present = in.readUnsignedByte();
        if (present > 1) throw new IOException("Corrupt value: presence byte " + present);
        if (present == 0) return null;
        if (t == Long.class) return in.readLong();
        Type[] args = ((ParameterizedType) t).getActualTypeArguments();
        int size = in.readInt();
        if (size < 0) throw new IOException("Corrupt value: size " + size);
        // No capacity from the size: a corrupt size then ends in EOF, not in a huge allocation.
        if (Map.class.isAssignableFrom((Class<?>) ((ParameterizedType) t).getRawType())) {
            HashMap<Object, Object> map = new HashMap<>();
            for (int i = 0; i < size; i++)
                map.put(read(in, args[0]), read(in, args[1]));
            return map;
        }
        HashSet<Object> set = new HashSet<>();
        for (int i = 0; i < size; i++)
            set.add(read(in, args[0]));
        return set;
    }

}
