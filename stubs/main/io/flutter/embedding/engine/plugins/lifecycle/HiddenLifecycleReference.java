// Stands in for Flutter's HiddenLifecycleReference: hands an activity's lifecycle to plugins.
package io.flutter.embedding.engine.plugins.lifecycle;

import unnamed.LifecycleRegistry;

public class HiddenLifecycleReference {
    public final LifecycleRegistry lifecycle;

    public HiddenLifecycleReference(LifecycleRegistry lifecycle) {
        this.lifecycle = lifecycle;
    }
}
