/*
 * Pre-draw listener that holds back drawing until the shared state is ready. While ready is false,
 * it returns false and cancels the draw pass.
 */
package unnamed;

import android.view.ViewTreeObserver;

public final class PreDrawRemovalListener implements ViewTreeObserver.OnPreDrawListener {
    public final PreDrawState state;
    public final ViewHolder view;

    @Override
    public boolean onPreDraw() {
        PreDrawState state = this.state;
        // Once ready with a pending value, it removes itself and clears pending; if pending is
        // already null, it stays registered and keeps returning true.
        if (state.ready && state.pending != null) {
            view.getViewTreeObserver().removeOnPreDrawListener(this);
            state.pending = null;
        }
        return state.ready;
    }

    public PreDrawRemovalListener(PreDrawState state, ViewHolder view) {
        this.state = state;
        this.view = view;
    }
}
