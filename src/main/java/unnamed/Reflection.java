package unnamed;

public abstract class Reflection {
    public static final KClassFactory reflectionFactory;

    static {
        KClassFactory factory = null;
        try {
            // The class is loaded by name, so the full reflection library stays optional. Each
            // listed failure leaves factory null.
            factory = (KClassFactory) Class.forName("kotlin.reflect.jvm.internal.ReflectionFactoryImpl").newInstance();
        } catch (ClassCastException ignored) {
        } catch (ClassNotFoundException ignored) {
        } catch (IllegalAccessException ignored) {
        } catch (InstantiationException ignored) {
        }
        // Falls back to the basic factory when the full reflection implementation is absent
        factory = factory == null ? new KClassFactory() : factory;
        reflectionFactory = factory;
    }

    /**
     * The factory is only null-checked here; every reference is built directly, whichever factory
     * was loaded.
     */
    public static KClassReference classOf(Class cls) {
        KClassFactory factory = reflectionFactory;
        factory.getClass();
        return new KClassReference(cls);
    }
}
