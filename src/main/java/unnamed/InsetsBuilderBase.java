package unnamed;

/**
 * Copy of androidx.core.view.WindowInsetsCompat.BuilderImpl, the insets builder below API 29: it
 * builds insets with nothing set.
 */
public class InsetsBuilderBase {
    public InsetsHolder build() {
        return new InsetsHolder();
    }
}
