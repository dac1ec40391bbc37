package unnamed;

import android.app.Notification;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * One notification for a side-channel listener, posted the way NotificationPoster posts it: null
 * tag, id 7312.
 */
public final class NotifyTask {
    // The listener's binder interface (INotificationSideChannel) and its notify call.
    static final String DESCRIPTOR = "android.support.v4.app.INotificationSideChannel";
    static final int TRANSACTION_NOTIFY = IBinder.FIRST_CALL_TRANSACTION;

    public final String packageName;
    public final int id = 7312;
    public final String tag = null;
    public final Notification notification;

    public NotifyTask(String packageName, Notification notification) {
        this.packageName = packageName;
        this.notification = notification;
    }

    /**
     * The call is one-way: the listener does not answer.
     */
    public final void send(IBinder listener) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeString(this.packageName);
            data.writeInt(this.id);
            data.writeString(this.tag);
            data.writeInt(1);
            this.notification.writeToParcel(data, 0);
            listener.transact(TRANSACTION_NOTIFY, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }
}
