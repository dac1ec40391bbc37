package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

/**
 * A platform handler of uncaught coroutine failures, registered as a service; each one sees every
 * uncaught failure before the thread's own handler does.
 */
public interface ExceptionHandlerRegistry {
    List<ExceptionHandlerRegistry> handlers = load();

    void handleFailure(Throwable exception);

    static List<ExceptionHandlerRegistry> load() {
        List<ExceptionHandlerRegistry> found = new ArrayList<>();
        for (ExceptionHandlerRegistry handler : ServiceLoader.load(ExceptionHandlerRegistry.class, ExceptionHandlerRegistry.class.getClassLoader())) {
            found.add(handler);
        }
        return found;
    }
}
