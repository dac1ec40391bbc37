package unnamed;

import kotlin.jvm.internal.ClassReference;
import kotlin.jvm.internal.ReflectionFactory;

public abstract class Reflection {
    public static final ReflectionFactory reflectionFactory;

    static {
        ReflectionFactory factory = null;
        try {
            // The class is loaded by name, so the full reflection library stays optional. Each
            // listed failure leaves factory null.
            factory = (ReflectionFactory) Class.forName("kotlin.reflect.jvm.internal.ReflectionFactoryImpl").newInstance();
        } catch (ClassCastException ignored) {
        } catch (ClassNotFoundException ignored) {
        } catch (IllegalAccessException ignored) {
        } catch (InstantiationException ignored) {
        }
        // Falls back to the basic factory when the full reflection implementation is absent
        factory = factory == null ? new ReflectionFactory() : factory;
        reflectionFactory = factory;
    }

    /**
     * Every reference is built directly, whichever factory was loaded.
     */
    public static ClassReference classOf(Class cls) {
        return new ClassReference(cls);
    }
}
