/*
 * Declares the callbacks a dispatcher receives: mode, enabled state, level, positions, sizes,
 * three kinds of data, and requests with a ThrowHelper callback, plus readiness and per-item time
 * queries.
 */
package unnamed;

public interface Dispatcher {
    void setMode(int frameSkip);

    void onDataA(DataItem data);

    void onDataB(DataBlock data);

    void setEnabled(boolean active);

    void onPosition(int index, double startPos, double endPos);

    void onSize(int rootSize, int subtitlesSize);

    void onDataC(DataItem data);

    long getDataTime(DataItem data);

    void setLevel(int level);

    void onRequest(DispatchRequest request, ThrowHelper callback);

    boolean isReady();
}
