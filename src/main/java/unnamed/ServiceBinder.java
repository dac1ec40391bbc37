package unnamed;

import android.os.Binder;

// ServiceBinder: Привязка к службе.
public abstract class ServiceBinder extends Binder implements ServiceStub {
    /**
     * Shared constant equal to 0; nothing in this class reads it.
     */
    public static final int DEFAULT_KIND = 0;
}
