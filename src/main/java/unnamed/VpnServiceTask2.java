package unnamed;

import android.net.Network;

import org.zalneren.vpn.ZalneRenVpnService;

/**
 * Variant 0 runs onCarrierMaybeChanged, and any other value runs onCarrierMaybeChangedLate. Both
 * get the same captured arguments.
 */
public final class VpnServiceTask2 implements Runnable {

	public final int variant;

	public final ZalneRenVpnService service;

	/**
	 * The time is captured when the task is built, not when it runs.
	 */
	public final long now;

	public final Network primaryNetwork;

	public final Network secondaryNetwork;

	public final Network tertiaryNetwork;

	public final String key;

	public VpnServiceTask2(ZalneRenVpnService service, long now, Network primaryNetwork, Network secondaryNetwork, Network tertiaryNetwork, String key, int variant) {
		this.variant = variant;
		this.service = service;
		this.now = now;
		this.primaryNetwork = primaryNetwork;
		this.secondaryNetwork = secondaryNetwork;
		this.tertiaryNetwork = tertiaryNetwork;
		this.key = key;
	}

	@Override
	public final void run() {
		switch (variant) {
			case 0:
				ZalneRenVpnService.onCarrierMaybeChanged(this.service, this.now, this.primaryNetwork, this.secondaryNetwork, this.tertiaryNetwork, this.key);
				return;
			default:
				ZalneRenVpnService.onCarrierMaybeChangedLate(this.service, this.now, this.primaryNetwork, this.secondaryNetwork, this.tertiaryNetwork, this.key);
				return;
		}
	}
}
