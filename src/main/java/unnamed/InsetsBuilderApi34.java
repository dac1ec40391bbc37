package unnamed;

/**
 * Copy of androidx.core.view.WindowInsetsCompat.BuilderImpl34, the insets builder from API 34.
 */
public class InsetsBuilderApi34 extends InsetsBuilderApi31 {
}
