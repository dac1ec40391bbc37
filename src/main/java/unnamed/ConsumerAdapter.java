/*
 * Routes an accepted layout info value to one of two targets chosen by kind. Kind 0 hands it to a
 * ViewHolder's display-feature setter, and any other kind completes a CompletableState with it.
 */
package unnamed;

public final class ConsumerAdapter implements Consumer {
    public final int kind;
    public final Object target;

    public ConsumerAdapter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // unnamed.Consumer
    public final void accept(Object obj) {
        switch (this.kind) {
            case 0:
                ((ViewHolder) this.target).setWindowInfoListenerDisplayFeatures((LayoutInfo) obj);
                break;
            default:
                ((CompletableState) this.target).complete((LayoutInfo) obj);
                break;
        }
    }
}
