package unnamed;

import android.view.WindowInsets;

/**
 * Copy of androidx.core.view.WindowInsetsCompat.BuilderImpl29: from API 29 the insets are built
 * by the platform's WindowInsets.Builder.
 */
public class InsetsBuilderApi29 extends InsetsBuilderBase {
    public final WindowInsets.Builder platformBuilder = new WindowInsets.Builder();

    @Override
    public InsetsHolder build() {
        return InsetsHolder.fromInsets(this.platformBuilder.build());
    }
}
