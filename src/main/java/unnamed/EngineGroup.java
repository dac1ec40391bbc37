/*
 * Creates Flutter engines that share one Dart runtime. The first engine is built in full, and each
 * later one is spawned from that first engine through FlutterJNI. The constructor makes sure the
 * runtime is loaded before any engine is made. Every created engine is kept in the list with a
 * listener attached.
 */
package unnamed;

import android.content.Context;

import io.flutter.embedding.engine.FlutterJNI;

import java.util.ArrayList;
import java.util.List;

public final class EngineGroup {
   /**
    * Index 0 holds the source engine that later engines are spawned from.
    */
   public final ArrayList engines = new ArrayList<>();

   public EngineGroup(Context context, String[] dartArgs) {
      super();
      DartRuntime runtime = (DartRuntime) BridgeCall.instance().runtime;
      if (!runtime.loaded) {
         runtime.ensureLoaded(context.getApplicationContext());
         runtime.startLoader(context.getApplicationContext(), dartArgs);
      }

   }

   /**
    * Options map title to the initial route, attachments to entrypoint arguments, includeLogs to
    * automatic registration, and sent to waiting for restoration data.
    */
   public final EngineInstance createEngine(ReportConfig options) {
      Context context = options.context;
      Entrypoint dartEntrypoint = options.handler;
      String initialRoute = options.title;
      List dartEntrypointArgs = options.attachments;
      EngineSettings settings = new EngineSettings();
      boolean automaticallyRegister = options.includeLogs;
      boolean waitForRestorationData = options.sent;
      if (dartEntrypoint == null) {
         DartRuntime runtime = (DartRuntime) BridgeCall.instance().runtime;
         if (!runtime.loaded) {
            throw new AssertionError("DartEntrypoints can only be created once a FlutterEngine is created.");
         } else {
            String bundlePath = (String) runtime.config.bundlePath;
            // Without an entrypoint, the main function of the loaded bundle path is used.
            dartEntrypoint = new Entrypoint(bundlePath, "main");
         }
      }

      EngineInstance engine;
      if (this.engines.size() == 0) {
         engine = new EngineInstance(context, null, settings, automaticallyRegister, waitForRestorationData);
         if (initialRoute != null) {
            // The route is sent before the entrypoint runs; a spawned engine receives it through
            // spawn instead.
            engine.navigation.channel.send("setInitialRoute", initialRoute, null);
         }

         engine.executor.run(dartEntrypoint, dartEntrypointArgs);
      } else {
         EngineInstance sourceEngine = (EngineInstance)this.engines.get(0);
         if (!sourceEngine.jni.isAttached()) {
            ThrowHelper.throwIllegalState("Spawn can only be called on a fully constructed FlutterEngine");
            return null;
         }

         FlutterJNI jni = sourceEngine.jni;
         String dartEntrypointFunctionName = dartEntrypoint.functionName;
         String dartEntrypointLibrary = dartEntrypoint.library;
         FlutterJNI spawnedJni = jni.spawn(dartEntrypointFunctionName, dartEntrypointLibrary, initialRoute, dartEntrypointArgs, EngineInstance.SPAWN_FLAGS);
         engine = new EngineInstance(context, spawnedJni, settings, automaticallyRegister, waitForRestorationData);
      }

      this.engines.add(engine);
      EngineListener listener = new EngineListener(this, engine);
      engine.listeners.add(listener);
      return engine;
   }
}
