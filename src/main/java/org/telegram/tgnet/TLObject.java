/*
 * Serializes every TL type by reflection instead of per-class code. A reference value is a 4-byte
 * presence flag; when present, a TLObject goes on with its runtime class name and then its public
 * non-static fields sorted by name, each written by its declared generic type. Primitive fields
 * are written bare, lists as a count and then their elements, and strings and byte arrays with a
 * length prefix. TLdeserialize walks the same form: it loads the named class, checks that it fits
 * the declared type, builds it with its no-argument constructor and fills the fields in the same
 * sorted order.
 */
package org.telegram.tgnet;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Base of every object sent to or received from the messenger's server. Every TL type shares one
 * serialized form: its class name, then its public fields by name, each by its declared type.
 */
public class TLObject {

    public void serializeToStream(AbstractSerializedData stream) {
        // Passing TLObject.class as the type writes this object with its presence flag and class
        // name, the same form TLdeserialize expects.
        writeValue(stream, this, TLObject.class);
    }

    public int getObjectSize() {
        // A counting stream stores nothing, so the size comes from one full serialization pass.
        SerializedData counter = new SerializedData(true);
        serializeToStream(counter);
        return counter.length();
    }

    /** Reads an object written by serializeToStream, or returns null (throws with exception set) if it can't. */
    public static TLObject TLdeserialize(AbstractSerializedData stream, boolean exception) {
        try {
            return (TLObject) readValue(stream, TLObject.class, exception);
        } catch (Exception e) {
            // Any failure, such as an unknown class name, a missing no-argument constructor or a
            // length past the end, ends up here.
            if (exception) {
                throw new RuntimeException("can't deserialize", e);
            }
            return null;
        }
    }

    private static Field[] fields(Class<?> type) {
        // getFields also returns inherited public fields. Its order is unspecified, so sorting by
        // name is what makes writer and reader agree. Example: TL_error writes code before text.
        Field[] fields = Arrays.stream(type.getFields()).filter(f -> !Modifier.isStatic(f.getModifiers())).toArray(Field[]::new);
        Arrays.sort(fields, Comparator.comparing(Field::getName));
        return fields;
    }

    private static void writeValue(AbstractSerializedData stream, Object value, Type type) {
        try {
            // Primitive field types are written without a presence flag, so a primitive is never
            // null on the wire.
            if (type == int.class) {
                stream.writeInt32((Integer) value);
            } else if (type == long.class) {
                stream.writeInt64((Long) value);
            } else if (type == boolean.class) {
                stream.writeBool((Boolean) value);
            } else if (type == double.class || type == float.class) {
                stream.writeDouble(((Number) value).doubleValue());
            } else if (value == null) {
                stream.writeBool(false);
            } else {
                stream.writeBool(true);
                if (value instanceof TLObject) {
                    // The runtime class, not the declared one, is named, so a TL_user in a User
                    // field comes back as a TL_user.
                    stream.writeString(value.getClass().getName());
                    for (Field field : fields(value.getClass())) {
                        writeValue(stream, field.get(value), field.getGenericType());
                    }
                } else if (value instanceof ArrayList) {
                    // The element type comes from the declared generic type; an ArrayList value
                    // whose declared type carries no type argument can't be written.
                    Type item = ((ParameterizedType) type).getActualTypeArguments()[0];
                    stream.writeInt32(((ArrayList<?>) value).size());
                    for (Object element : (ArrayList<?>) value) {
                        writeValue(stream, element, item);
                    }
                } else if (value instanceof String) {
                    stream.writeString((String) value);
                } else if (value instanceof byte[]) {
                    stream.writeByteArray((byte[]) value);
                } else if (value instanceof Integer) {
                    stream.writeInt32((Integer) value);
                } else if (value instanceof Long) {
                    stream.writeInt64((Long) value);
                } else if (value instanceof Number) {
                    stream.writeDouble(((Number) value).doubleValue());
                } else if (value instanceof Boolean) {
                    stream.writeBool((Boolean) value);
                } else {
                    // A value of any other class makes the whole write fail.
                    throw new IllegalArgumentException("no TL form for " + value.getClass());
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static Object readValue(AbstractSerializedData stream, Type type, boolean exception) throws Exception {
        if (type == int.class) {
            return stream.readInt32(exception);
        } else if (type == long.class) {
            return stream.readInt64(exception);
        } else if (type == boolean.class) {
            return stream.readBool(exception);
        } else if (type == double.class) {
            return stream.readDouble(exception);
        } else if (type == float.class) {
            return (float) stream.readDouble(exception);
        } else if (!stream.readBool(exception)) {
            return null;
        }
        // A type variable (as in Vector's list) stands for TL objects.
        Class<?> raw = type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType() : type instanceof Class ? (Class<?>) type : TLObject.class;
        if (TLObject.class.isAssignableFrom(raw)) {
            // The class named in the stream is loaded without running its static initializer.
            Class<?> cls = Class.forName(stream.readString(exception), false, TLObject.class.getClassLoader());
            // A class that does not fit the declared field type is refused; for example, a
            // TL_error where a User field is expected.
            if (!raw.isAssignableFrom(cls)) {
                throw new IllegalArgumentException("no TL form for " + cls);
            }
            // The class needs a no-argument constructor, which the plain nested data classes have
            // by default.
            Object object = cls.getDeclaredConstructor().newInstance();
            for (Field field : fields(object.getClass())) {
                field.set(object, readValue(stream, field.getGenericType(), exception));
            }
            return object;
        } else if (raw == ArrayList.class) {
            Type item = ((ParameterizedType) type).getActualTypeArguments()[0];
            // The count comes from the stream, so the loop trusts the bytes that follow it.
            // Example: with exception false, a count of a million in a short stream reads a null
            // presence flag that moves nothing, and the loop stops there instead of running a
            // million times.
            int count = stream.readInt32(exception);
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                int position = stream.length();
                list.add(readValue(stream, item, exception));
                // Every element takes at least four bytes, so one that took none lies past the end.
                if (stream.length() == position) {
                    throw new IllegalArgumentException("list of " + count + " past the end");
                }
            }
            return list;
        } else if (raw == String.class) {
            // Primitive and boxed types read the same bytes: boxing changes only whether a null
            // flag comes first.
            return stream.readString(exception);
        } else if (raw == byte[].class) {
            return stream.readByteArray(exception);
        } else if (raw == Integer.class) {
            return stream.readInt32(exception);
        } else if (raw == Long.class) {
            return stream.readInt64(exception);
        } else if (raw == Double.class || raw == Float.class) {
            double d = stream.readDouble(exception);
            // Both are stored as doubles; a Float field gets the value narrowed back.
            return raw == Float.class ? (Object) (float) d : (Object) d;
        } else if (raw == Boolean.class) {
            return stream.readBool(exception);
        }
        // Any other declared type has no TL form.
        throw new IllegalArgumentException("no TL form for " + type);
    }
}
