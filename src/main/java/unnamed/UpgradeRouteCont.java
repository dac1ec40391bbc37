/*
 * Coroutine body that asks for one named route to be upgraded and records the outcome in the
 * owner's retry backoff. It builds an upgrade request holding the route's JSON, sends it through
 * RoomBoostController.callBond, and counts a response with ok true as success. It logs the result,
 * including the wait before the next try when it failed. After the incoming result has been
 * checked, the owner's upgradeInProgress flag is cleared on every exit.
 */
package unnamed;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UpgradeRouteCont extends BaseCoroutine implements SuspendTwoArgFunction {
   public final RoomBoostController owner;

   public final Route route;

   public final String routeName;

   public UpgradeRouteCont(RoomBoostController owner, Route route, String routeName, CoroutineContinuation completion) {
      super(completion);
      this.owner = owner;
      this.route = route;
      this.routeName = routeName;
   }

   @Override
   public final Object invoke(Object scope, Object completion) {
      // Builds a fresh instance for the given completion and starts it with the unit value; the
      // scope argument is not kept.
      return ((UpgradeRouteCont)this.create((CoroutineContinuation)completion, scope)).invokeSuspend(UnitValue.INSTANCE);
   }

   @Override
   public final CoroutineContinuation create(CoroutineContinuation completion, Object value) {
      return new UpgradeRouteCont(this.owner, this.route, this.routeName, completion);
   }

   @Override
   public final Object invokeSuspend(Object result) {
      try {
         // Rethrows if the incoming result carries a failure.
         MathUtils.throwOnFailure(result);
         try {
            // When the owner is disabled nothing is sent, but the finally block still clears the
            // in-progress flag.
            if(!owner.isEnabled()) {
               return UnitValue.INSTANCE;
            }

            JSONObject request = new JSONObject().put("op", "upgrade");
            JSONArray routes = new JSONArray();
            // JSONObject.put returns the same object, so body is request itself:
            // {"op":"upgrade","routes":[routeJson]}.
            JSONObject body = request.put("routes", routes.put(RoomBoostController.buildRouteJson(this.routeName, this.route)));
            JSONObject response = RoomBoostController.callBond(body);
            boolean ok;
            // A null response, a missing ok field or an ok of false all count as failure, because
            // optBoolean falls back to false.
            if(response != null && response.optBoolean("ok")) {
               ok = true;
            } else {
               ok = false;
            }

            // a success resets the backoff, a failure lengthens it
            RetryBackoff backoff = this.owner.backoff;
            synchronized(backoff) {
               // Example: attempts goes from 3 to 4 after a failure, or to 0 after a success; the
               // lock keeps concurrent updates from overwriting each other.
               backoff.attempts = ok ? 0 : backoff.attempts + 1;
            }

            String details;
            if(ok) {
               details = "";
            } else {
               String error;
               if(response != null) {
                  error = response.optString("error");
               } else {
                  error = null;
               }

               // The delay is backoffDelay in whole seconds, read after attempts has been updated;
               // optString yields an empty string for a missing error.
               details = " (" + (error == null ? "" : error) + ") \u2014 \u0441\u043d\u043e\u0432\u0430 \u043d\u0435 \u0440\u0430\u043d\u044c\u0448\u0435 \u0447\u0435\u043c \u0447\u0435\u0440\u0435\u0437 " + this.owner.backoff.backoffDelay() / 1000L + " \u0441";
            }

            Log.i("ZalneRenBoost", "\u043e\u0441\u043d\u043e\u0432\u043d\u043e\u0439 \u0437\u0432\u043e\u043d\u043e\u043a " + this.routeName + " \u0432\u0435\u0440\u043d\u0443\u043b\u0441\u044f \u0432 \u0441\u043a\u043b\u0435\u0439\u043a\u0443: " + ok + details);
         } finally {
            this.owner.upgradeInProgress.set(false);
         }

         return UnitValue.INSTANCE;
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   // rethrows checked exceptions without declaring them
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is unchecked and erased, so the original throwable propagates as it is, and
      // the declared return type only lets callers write throw.
      throw (T)thrown;
   }
}
