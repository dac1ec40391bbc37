/*
 * Wraps a Context so that input-method service lookups return one fixed InputMethodManager. When
 * none is given, the manager is taken from the base context. Display contexts derived from this
 * wrapper are wrapped again with the same manager.
 */
package unnamed;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.Display;
import android.view.inputmethod.InputMethodManager;

public final class InputMethodContextWrapper extends ContextWrapper {
    public final InputMethodManager inputMethodManager;

    public InputMethodContextWrapper(Context baseContext, InputMethodManager inputMethodManager) {
        super(baseContext);
        this.inputMethodManager = inputMethodManager == null ? ((InputMethodManager) baseContext.getSystemService(Context.INPUT_METHOD_SERVICE)) : inputMethodManager;
    }

    @Override
    public final Context createDisplayContext(Display display) {
        return new InputMethodContextWrapper(super.createDisplayContext(display), this.inputMethodManager);
    }

    @Override
    public final Object getSystemService(String name) {
        // Every other service name is passed on to the base context.
        return Context.INPUT_METHOD_SERVICE.equals(name) ? this.inputMethodManager : super.getSystemService(name);
    }
}
