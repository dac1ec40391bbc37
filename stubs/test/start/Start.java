// The start: launches the app under Robolectric in place of a device and the Flutter UI, and plays
// the UI's part on the app's method channel. Lines come from standard input, or from the file
// given as the first argument; StartSession says what a line may be.
package start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class Start {
    public static void main(String[] args) {
        if (args.length > 0) {
            // A system property reaches the session inside Robolectric's class loader.
            System.setProperty("start.input", args[0]);
        }
        // No run sends to the fixed resolver address the code names: the call rooms' fallback DNS
        // points at this machine.
        if (System.getProperty("zalneren.call.dns") == null) {
            System.setProperty("zalneren.call.dns", "127.0.0.1:53");
        }
        // The app's log goes to standard error, beside the replies on standard output.
        if (System.getProperty("robolectric.logging") == null) {
            System.setProperty("robolectric.logging", "stderr");
        }
        Result result = new JUnitCore().run(StartSession.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
