/*
 * Deferred call into ZalneRenVpnService that captures the service, an attempt number, a tag and a
 * value at construction, so the call can run later as a Runnable.
 */
package unnamed;

import org.zalneren.vpn.ZalneRenVpnService;

/**
 * Forwards to one of four ZalneRenVpnService static calls, chosen by op, always passing the same
 * four arguments.
 */
public final class VpnServiceTask implements Runnable {
   public final int op;

   public final ZalneRenVpnService service;

   /**
    * attempt is passed through unchanged; this class neither compares nor increments it.
    */
   public final long attempt;

   public final String tag;

   public final String value;

   public VpnServiceTask(ZalneRenVpnService service, long attempt, String tag, String value, int op) {
      this.op = op;
      this.service = service;
      this.attempt = attempt;
      this.tag = tag;
      this.value = value;
   }

   @Override
   public final void run() {
      int op = this.op;
      String value = this.value;
      String tag = this.tag;
      long attempt = this.attempt;
      ZalneRenVpnService service = this.service;
      // op 0 goes to switchSpeed, 1 to switchThrottle and 2 to throttleSwitch2; any other value,
      // including negatives, falls through to switchSpeedNested.
      switch(op) {
         case 0:
            ZalneRenVpnService.switchSpeed(service, attempt, tag, value);
            return;
         case 1:
            ZalneRenVpnService.switchThrottle(service, attempt, tag, value);
            return;
         case 2:
            ZalneRenVpnService.throttleSwitch2(service, attempt, tag, value);
            return;
         default:
            ZalneRenVpnService.switchSpeedNested(service, attempt, tag, value);
      }
   }
}
