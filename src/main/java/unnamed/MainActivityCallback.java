/*
 * Turns a failure or an application record into the value a MainActivity caller expects, with the
 * case picked by kind. Kinds 0 and 1 return a JSON string with ok=false and an error made of a
 * fixed prefix plus the exception's message. When the message is null, the exception's simple
 * class name is used instead. Kind 1 also adds response, code and message fields. Any other kind
 * returns true when the application's package differs from the activity's package.
 */
package unnamed;

import android.content.pm.ApplicationInfo;

import com.zalneren.zalneren_app.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivityCallback implements ResultTransformer {

    public final int kind;

    public final MainActivity activity;

    public MainActivityCallback(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object transform(Object obj) {
        try {
            // Stays 1 unless the package names match, so the Boolean result is true only for
            // another app.
            int otherApp = 1;
            switch (this.kind) {
                case 0:
                    Throwable th = (Throwable) obj;
                    String message = th.getMessage();
                    if (message == null) {
                        message = th.getClass().getSimpleName();
                    }
                    return new JSONObject().put("ok", false).put("error", "\u0432\u043d\u0443\u0442\u0440\u0435\u043d\u043d\u044f\u044f \u043e\u0448\u0438\u0431\u043a\u0430: ".concat(message)).toString();
                case 1:
                    Throwable th2 = (Throwable) obj;
                    String message2 = th2.getMessage();
                    if (message2 == null) {
                        message2 = th2.getClass().getSimpleName();
                    }
                    String errorText = "\u0432\u043d\u0443\u0442\u0440\u0435\u043d\u043d\u044f\u044f \u043e\u0448\u0438\u0431\u043a\u0430: ".concat(message2);
                    // The same text goes into both message and error; a message "boom" puts the
                    // prefix plus "boom" in each.
                    return new JSONObject().put("response", "error").put("code", "internal").put("message", errorText).put("ok", false).put("error", errorText).toString();
                default:
                    ApplicationInfo applicationInfo = (ApplicationInfo) obj;
                    if (SelfUpdateUtils.areEqual(applicationInfo.packageName, this.activity.getPackageName())) {
                        otherApp = 0;
                        break;
                    }
            }
            return Boolean.valueOf(otherApp != 0);
        } catch (JSONException e) {
            // sneakyThrow never returns; the throw keyword only lets the method end without a
            // return value.
            throw sneakyThrow(e);
        }
    }

    // Rethrows the checked exception unchanged, without wrapping it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
