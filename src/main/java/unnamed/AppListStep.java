package unnamed;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.Map;

/**
 * Steps of the installed-app list. Kind 1 keeps an app that the person can pick: one that is not
 * a plain system app, or one the route map sends past the tunnel. Kind 2 turns an app into its
 * (label, package) pair.
 */
public final class AppListStep implements ResultTransformer {
    public final int kind;
    public final Object source;

    public AppListStep(int kind, Object source) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public final Object transform(Object obj) {
        ApplicationInfo app = (ApplicationInfo) obj;
        switch (this.kind) {
            case 1: {
                // A system app that was never updated (FLAG_SYSTEM 1 without
                // FLAG_UPDATED_SYSTEM_APP 128) is listed only when it goes direct, so every direct
                // package stays visible. Without a route map (or with an empty one) only the
                // flags decide.
                boolean plainSystem = (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0 && (app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0;
                Map routeMap = (Map) this.source;
                RouteDecision route = routeMap != null ? (RouteDecision) routeMap.get(app.packageName) : null;
                return Boolean.valueOf(!plainSystem || (route != null && route.direct));
            }
            default: {
                PackageManager pm = (PackageManager) this.source;
                String label;
                try {
                    label = pm.getApplicationLabel(app).toString();
                } catch (Throwable th) {
                    label = null;
                }
                // An app without a readable label is listed under its package name.
                if (label == null || label.length() == 0) {
                    label = app.packageName;
                }
                return new ObjectPair(label, app.packageName);
            }
        }
    }
}
