/*
 * Coroutine whose outcome is delivered through a BufferedPipe. Normal completion closes the pipe
 * cleanly, while failure or cancellation closes it with the cause. Await, getCompleted and
 * complete all delegate to the pipe. registerHandler lets one handler claim the pipe's state slot
 * and receive the value once it is waiting.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class CompletableState extends CoroutineBase implements FreezeWakeSignal, ChannelReceiver {
   public final BufferedPipe state;

   public CompletableState(ContextProvider parentContext, BufferedPipe state) {
      super(parentContext, true);
      this.state = state;
   }

   @Override
   public final void onCompletedExceptionally(Throwable cause, boolean handled) {
      // A cause the pipe did not take and nobody handled goes to the coroutine exception handler,
      // so it is not lost.
      if (!this.state.closeChannel(cause, false) && !handled) {
         SelfUpdateUtils.handleCoroutineException(this.context, cause);
      }

   }

   @Override
   public final void onCompletedValue(Object value) {
      this.state.closeChannel((Throwable)null, false);
   }

   public final void registerHandler(CallbackAdapter handler) {
      BufferedPipe channel = this.state;
      AtomicReferenceFieldUpdater updater = BufferedPipe.stateUpdater;

      // Claims the empty slot for the handler; the loop ends once the slot holds anything else.
      do {
         if (updater.compareAndSet(channel, null, handler)) {
            return;
         }
      } while (updater.get(channel) == null);

      Object prevState;
      while (true) {
         prevState = updater.get(channel);
         FoldEnum waiting = ChannelStates.waiting;
         if (prevState != waiting) {
            break;
         }

         FoldEnum invoked = ChannelStates.invoked;
         do {
            // Switching waiting to invoked before taking the value makes sure only one caller
            // delivers it.
            if (updater.compareAndSet(channel, waiting, invoked)) {
               handler.transform(channel.takeValue());
               return;
            }
         } while (updater.get(channel) == waiting);
      }

      if (prevState == ChannelStates.invoked) {
         ThrowHelper.throwIllegalState("Another handler was already registered and successfully invoked");
         return;
      }

      ThrowHelper.throwIllegalStateWith(prevState, "Another handler is already registered: ");
   }

   @Override
   public final void cancel(CancellationException cause) {
      Object state = this.getState();
      // Cancels only when the state is neither an ExceptionalResult nor a pending Step.
      if (!(state instanceof ExceptionalResult) && (!(state instanceof Step) || !((Step)state).isPending())) {
         if (cause == null) {
            // When no cause is given, a JobCancellation naming this coroutine is created.
            cause = new JobCancellation(this.nameString(), null, this);
         }

         this.cancelWith(cause);
      }

   }

   @Override
   public final Object awaitSuspend(CoroutineContinuation continuation) {
      return this.state.awaitSuspend(continuation);
   }

   @Override
   public final Object getCompleted() {
      return this.state.getCompleted();
   }

   @Override
   public final Object complete(Object value) {
      return this.state.complete(value);
   }

   @Override
   public final void cancelWith(CancellationException cause) {
      // The pipe is closed with the cause before the coroutine itself is cancelled.
      this.state.closeChannel(cause, true);
      this.cancelCoroutine(cause);
   }
}
