package unnamed;

/**
 * onAttach receives the io.flutter.view.b instance. onDetach takes no argument.
 */
public interface FlutterViewListener {
  boolean consumeEvent(int i);

  void onAttach(io.flutter.view.b view);

  void onDetach();

  void onVisibilityChange(int i);
}
