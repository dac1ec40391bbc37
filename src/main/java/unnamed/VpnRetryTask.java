/*
 * Deferred VPN service action chosen by op. Op 0 runs the service's revoke handler with the
 * reason; any other op may ask the service to schedule a retry with that reason.
 */
package unnamed;

import org.zalneren.vpn.ZalneRenVpnService;

public final class VpnRetryTask implements Runnable {
   public final int op;

   public final ZalneRenVpnService service;

   public final String reason;

   public VpnRetryTask(ZalneRenVpnService service, String reason, int op) {
      this.op = op;
      this.service = service;
      this.reason = reason;
   }

   @Override
   public final void run() {
      int op = this.op;
      String reason = this.reason;
      ZalneRenVpnService service = this.service;
      switch(op) {
         case 0:
            ZalneRenVpnService.runOnRevoke(service, reason);
            return;
         default:
            // Once the service is being destroyed, nothing is scheduled.
            if(!service.destroying) {
               // retry only while the tunnel is wanted and not already up or coming up
               if(TunnelHelper.isWanted(service) && !SelfUpdateUtils.areEqual(ZalneRenVpnService.state, "connected") && !SelfUpdateUtils.areEqual(ZalneRenVpnService.state, "connecting")) {
                  service.scheduleRetry(reason);
               }
            }
      }
   }
}
