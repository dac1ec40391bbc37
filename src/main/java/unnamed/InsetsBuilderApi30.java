package unnamed;

/**
 * Copy of androidx.core.view.WindowInsetsCompat.BuilderImpl30, the insets builder from API 30.
 */
public class InsetsBuilderApi30 extends InsetsBuilderApi29 {
}
