/*
 * Handles a failed room entry for one step of a VPN connection sequence. It marks the step
 * refused, timestamps the refusal per room key, logs and records the failure, and reports it to
 * the service. Collections passed in are shared with the caller and changed in place.
 */
package unnamed;

import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.zalneren.vpn.ZalneRenVpnService;

public final class RoomEntryStep implements Cancellable {

	public final ArrayList indices;

	public final HashSet refusedIndices;

	public final ZalneRenVpnService service;

	public final List names;

	public final SuspendTwoArgFunction keyMapper;

	public final ResultTransformer retryHandler;

	public final ArrayList messages;

	public final RegexHolder progress;

	public RoomEntryStep(ArrayList indices, HashSet refusedIndices, ZalneRenVpnService service, List names, SuspendTwoArgFunction keyMapper, ResultTransformer retryHandler, ArrayList messages, RegexHolder progress) {
		this.indices = indices;
		this.refusedIndices = refusedIndices;
		this.service = service;
		this.names = names;
		this.keyMapper = keyMapper;
		this.retryHandler = retryHandler;
		this.messages = messages;
		this.progress = progress;
	}

	public final Object onRoomEntryFailed(Integer index, String reason, Long fasterHosts) {
		// index is a position in indices, which maps it to the id used for names; fasterHosts is
		// read as elapsed milliseconds.
		int position = index;
		long millis = fasterHosts;
		int id = ((Number)indices.get(position)).intValue();
		refusedIndices.add(id);
		String name = (String)names.get(id);
		String key = service.roomKey(name);
		// An empty room key becomes null, so no refusal time is stored for it.
		if (!(key.length() > 0)) key = null;
		if (key != null) {
			service.roomRefusedAt.put(key, SystemClock.elapsedRealtime());
		}
		service.yellowSince = SystemClock.uptimeMillis();
		String stepName = (String)keyMapper.invoke(id, names.get(id));
		Log.w("ZalneRenVpn", "ступень " + stepName + ": в комнату не вошли (" + reason + ")");
		retryHandler.transform(names.get(id));
		String statusString = stepName + ": в комнату не вошли";
		messages.add(statusString);
		// Integer division truncates to tenths before scaling: 2345 ms gives 23 / 10.0 = 2.3,
		// printed as "2,3".
		double seconds = millis / 100 / 10.0;
		String error = reason.length() > 0 ? ": ".concat(reason) : "";
		String verdict = StringUtils.replaceChar(String.valueOf(seconds), '.', ',');
		Object suffix = progress.value;
		service.tellStep(Strings.builder("ступень ", stepName, ": в комнату не вошли", error, " за ").append(verdict).append(" с").append(suffix).toString());
		return UnitValue.INSTANCE;
	}
}
