package unnamed;

// Callback: Обратный вызов/обработчик.
public interface Callback {
    /**
     * Single-method handler; each implementation decides what the parameter holds.
     */
    void accept(Object param);
}
