// Stand-in for Bukkit's PersistentDataType (the real API is not served here): only the members RPEngine calls.
package org.bukkit.persistence;

/** Stand-in for Bukkit's PersistentDataType with its primitive types. */
public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = new Primitive<>(Byte.class);
    PersistentDataType<Short, Short> SHORT = new Primitive<>(Short.class);
    PersistentDataType<Integer, Integer> INTEGER = new Primitive<>(Integer.class);
    PersistentDataType<Long, Long> LONG = new Primitive<>(Long.class);
    PersistentDataType<Float, Float> FLOAT = new Primitive<>(Float.class);
    PersistentDataType<Double, Double> DOUBLE = new Primitive<>(Double.class);
    PersistentDataType<Byte, Boolean> BOOLEAN = new PersistentDataType<>() {
        public Class<Byte> getPrimitiveType() { return Byte.class; }

        public Class<Boolean> getComplexType() { return Boolean.class; }

        public Byte toPrimitive(Boolean complex, PersistentDataAdapterContext context) { return (byte) (complex ? 1 : 0); }

        public Boolean fromPrimitive(Byte primitive, PersistentDataAdapterContext context) { return primitive != 0; }
    };
    PersistentDataType<String, String> STRING = new Primitive<>(String.class);
    PersistentDataType<byte[], byte[]> BYTE_ARRAY = new Primitive<>(byte[].class);
    PersistentDataType<int[], int[]> INTEGER_ARRAY = new Primitive<>(int[].class);
    PersistentDataType<long[], long[]> LONG_ARRAY = new Primitive<>(long[].class);
    PersistentDataType<PersistentDataContainer, PersistentDataContainer> TAG_CONTAINER = new Primitive<>(PersistentDataContainer.class);

    Class<P> getPrimitiveType();

    Class<C> getComplexType();

    P toPrimitive(C complex, PersistentDataAdapterContext context);

    C fromPrimitive(P primitive, PersistentDataAdapterContext context);

    /** A type stored as itself. */
    final class Primitive<T> implements PersistentDataType<T, T> {
        private final Class<T> type;

        Primitive(Class<T> type) { this.type = type; }

        public Class<T> getPrimitiveType() { return type; }

        public Class<T> getComplexType() { return type; }

        public T toPrimitive(T complex, PersistentDataAdapterContext context) { return complex; }

        public T fromPrimitive(T primitive, PersistentDataAdapterContext context) { return primitive; }
    }
}
