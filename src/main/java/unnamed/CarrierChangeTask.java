package unnamed;

import android.net.Network;

import org.zalneren.vpn.ZalneRenVpnService;

/**
 * Variant 0 runs onCarrierMaybeChanged, and any other value runs onCarrierMaybeChangedLate. Both
 * get the same captured arguments.
 */
public final class CarrierChangeTask implements Runnable {

	public final int variant;

	public final ZalneRenVpnService service;

	/**
	 * The time is captured when the task is built, not when it runs.
	 */
	public final long now;

	public final Network lostNetwork;

	public final Network validatedNetwork;

	public final Network currentNetwork;

	public final String key;

	public CarrierChangeTask(ZalneRenVpnService service, long now, Network lostNetwork, Network validatedNetwork, Network currentNetwork, String key, int variant) {
		this.variant = variant;
		this.service = service;
		this.now = now;
		this.lostNetwork = lostNetwork;
		this.validatedNetwork = validatedNetwork;
		this.currentNetwork = currentNetwork;
		this.key = key;
	}

	@Override
	public final void run() {
		switch (variant) {
			case 0:
				ZalneRenVpnService.onCarrierMaybeChanged(this.service, this.now, this.lostNetwork, this.validatedNetwork, this.currentNetwork, this.key);
				return;
			default:
				ZalneRenVpnService.onCarrierMaybeChangedLate(this.service, this.now, this.lostNetwork, this.validatedNetwork, this.currentNetwork, this.key);
				return;
		}
	}
}
