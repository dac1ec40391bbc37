package unnamed;

/**
 * Copy of androidx.core.view.WindowInsetsCompat.BuilderImpl31, the insets builder from API 31.
 */
public class InsetsBuilderApi31 extends InsetsBuilderApi30 {
}
