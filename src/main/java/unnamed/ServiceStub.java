package unnamed;

import android.os.IInterface;

/**
 * The interface a bound service's binder (ServiceBinder, an AIDL-style Stub) implements.
 */
public interface ServiceStub extends IInterface {
}
