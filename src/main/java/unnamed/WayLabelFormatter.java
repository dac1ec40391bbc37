/*
 * Two-argument function producing a progress label for one way: its 1-based position shifted by
 * off, over the list size plus off, then the name the service gives for the way's ID.
 */
package unnamed;

import java.util.List;

import org.zalneren.vpn.ZalneRenVpnService;

public final class WayLabelFormatter implements SuspendTwoArgFunction {
  public final int off;
  public final List ways;
  public final ZalneRenVpnService service;

  public WayLabelFormatter(int off, List ways, ZalneRenVpnService service) {
    this.off = off;
    this.ways = ways;
    this.service = service;
  }

  // Builds a label of the form "position/total name"
  @Override
  public final Object invoke(Object index, Object way) {
    int position = ((Integer) index).intValue();
    String wayId = (String) way;
    // With off 2, index 0 and 3 ways, this gives "3/5 " followed by the name.
    return (position + this.off + 1) + "/" + (this.ways.size() + this.off) + " " + this.service.wayName(wayId);
  }
}
