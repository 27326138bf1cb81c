package beldetia.marvin.alignment;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflection on the classes' own private steps and fields, for the tests that drive the work
 * behind a licence check in the order the entry point runs it.
 */
public final class Reflect {

    private Reflect() {
    }

    /** Calls the method of cls with this name and argument count on target (null: static). */
    @SuppressWarnings("unchecked")
    public static <T> T call(Object target, Class<?> cls, String name, Object... args) throws Exception {
        for (Method m : cls.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    return (T) m.invoke(target, args);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof Error) {
                        throw (Error) e.getCause();
                    }
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Calls the method of target's own class with this name and argument count. */
    public static <T> T call(Object target, String name, Object... args) throws Exception {
        return call(target, target.getClass(), name, args);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Object target, String name) throws Exception {
        return (T) field(target, name).get(target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target, value);
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
        throw new NoSuchFieldException(name);
    }
}
