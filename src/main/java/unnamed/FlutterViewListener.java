package unnamed;

import io.flutter.view.AccessibilityBridge;

/**
 * onAttach receives the AccessibilityBridge. onDetach takes no argument.
 */
public interface FlutterViewListener {
  boolean consumeEvent(int i);

  void onAttach(AccessibilityBridge view);

  void onDetach();

  void onVisibilityChange(int i);
}
