/*
 * Groups consecutive weak traffic samples from a call into chains and turns each closed chain into
 * a text report, while also keeping call-wide totals for a summary. addSample adds every sample to
 * the totals, then either appends it to the pending chain or closes that chain. finishReport
 * closes a chain from outside. buildReport formats a chain, clears it and allows at most six
 * reports per rolling hour. drainStats summarises the totals and resets them. All state lives in
 * public mutable fields with no synchronization.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class CallTracker {

	/**
	 * Rounds of the current chain; buildReport swaps in a fresh list rather than clearing this
	 * one.
	 */
	public ArrayList pending = new ArrayList();

	public long pendingDurationMs;

	/**
	 * Sample seen just before the chain began, shown in the report lead; null after a report or
	 * finishReport.
	 */
	public TrafficSample lastSample;

	/**
	 * True when the last report cut a still-running chain at eight rounds, so the next chain is
	 * written as its continuation.
	 */
	public boolean delayed;

	public boolean wasDelayed;

	/**
	 * Numbers chains; a continuation refers back to the report it continues as number - 1.
	 */
	public int sessionCount;

	/**
	 * Times of reports written within the last hour, oldest first.
	 */
	public final ArrayQueue recentTimes = new ArrayQueue();

	/**
	 * Reports suppressed by the hourly limit since the last one that was written.
	 */
	public int overflowCount;

	public long totalDuration;

	public long sumF;

	public long sumG;

	public long totalWeight;

	public Double worstFrameRate;

	public long totalNeeded;

	public long totalDone;

	public int sampleCount;

	public Double minRatio;

	public int episodeCount;

	// добавить замер к цепочке кругов звонка; отчёт или null
	public final String addSample(TrafficSample sample, long now, boolean end) {
		long k = sample.rxBytes;
		Long needed = sample.used;
		Long done = sample.limit;
		totalDuration += sample.durationMs;
		Long f = sample.serverFrames;
		Long g = sample.packetCount;
		// Frame averages are weighted by duration, so a sample counts only when it has both counts
		// and a positive duration.
		if (f != null && g != null && sample.durationMs > 0) {
			sumF += f;
			sumG += g;
			totalWeight += sample.durationMs;
			Number peak = sample.frameRate();
			if (peak != null) {
				double value = peak.doubleValue();
				// The smallest frame rate seen is the worst round.
				if (worstFrameRate == null || worstFrameRate > value) worstFrameRate = value;
			}
		}
		// Probe totals use only rounds with at least 30 probes; got is capped at done, so the
		// ratio never exceeds 1.
		if (done != null && done >= 30) {
			long got = needed != null ? Math.min(needed, done) : 0;
			totalNeeded += done;
			totalDone += got;
			sampleCount++;
			double ratio = (double)got / (double)done;
			if (minRatio == null || minRatio > ratio) minRatio = ratio;
		}
		// An end sample skips these checks and is always appended to the chain.
		if (!end) {
			// At 65536 received bytes or more the stream counts as back, so the chain closes and
			// this sample becomes the next lead.
			if (k >= 65536) {
				String report = pending.isEmpty() ? null : buildReport(now, k >= 65536 ? "поток вернулся" : "кадры вернулись", false);
				delayed = false;
				lastSample = sample;
				return report;
			}
			// круг в цепочку, если кадров в секунду мало или вернулось мало проб
			Number rate = sample.frameRate();
			boolean weightGap = rate != null && rate.doubleValue() < 1.5;
			boolean doneGap = false;
			// Example: done 20 and needed 15 give 0.75 < 0.8, which is a gap; with fewer than 10
			// probes the ratio is ignored.
			if (done != null && done >= 10) {
				long got = needed != null ? Math.min(needed, done) : 0;
				doneGap = (double)got / (double)done < 0.8;
			}
			if (!weightGap && !doneGap) {
				String report = pending.isEmpty() ? null : buildReport(now, k >= 65536 ? "поток вернулся" : "кадры вернулись", false);
				delayed = false;
				lastSample = sample;
				return report;
			}
		}
		// A new chain gets its number here and records whether the previous chain was cut, which
		// buildReport reads as continuation.
		if (pending.isEmpty()) {
			sessionCount++;
			wasDelayed = delayed;
			delayed = false;
		}
		pending.add(sample);
		pendingDurationMs += sample.durationMs;
		// At eight rounds the chain is reported with starving=true, leaving delayed set so the
		// following rounds form a continuation.
		return pending.size() >= 8 ? buildReport(now, "ещё идёт", true) : null;
	}

	// закрыть цепочку; отчёт или null
	public final String finishReport(long now, String reason) {
		String report = pending.isEmpty() ? null : buildReport(now, reason, false);
		delayed = false;
		// Clearing lastSample makes the next chain's lead read as the start of a session.
		lastSample = null;
		return report;
	}

	// собрать отчёт и зачистить цепочку; null — сверх часового предела,
	// круги всё равно стёрты
	public final String buildReport(long now, String endReason, boolean starving) {
		List list = CollectionUtils.toList(pending);
		long k = pendingDurationMs;
		int number = sessionCount;
		String lead = wasDelayed ? Strings.withNumber(number - 1, "; продолжение №") : lastSample != null ? "; до: ".concat(SharedUtils.formatTrafficStats(lastSample)) : "; до: начало сеанса";
		pending = new ArrayList();
		pendingDurationMs = 0;
		lastSample = null;
		this.delayed = starving;
		// A continuation is not counted as a new episode.
		if (!wasDelayed) episodeCount++;
		// не больше 6 отчётов в скользящем часе
		while (!recentTimes.isEmpty() && now - ((Number)recentTimes.first()).longValue() >= 3_600_000) recentTimes.removeFirst();
		// Example: six reports at minutes 0 to 50 block a seventh at minute 55; at minute 60 the
		// first report expires, so a new one is written.
		if (recentTimes.size >= 6) {
			overflowCount++;
			return null;
		}
		recentTimes.addLast(now);
		int skipped = overflowCount;
		overflowCount = 0;
		String line = "капля звонка №" + number + ": кругов " + list.size() + ", " + (k / 1000) + " с (кбит/с; к — кадров сервера в с, д — из них с данными, п — проб вернулось/ушло)";
		return line + lead + CollectionUtils.joinToString(list, " | ", "; круги: ", null, new ElementFormatter(10), 28) + Strings.concat("; кончилось: ", endReason, skipped > 0 ? Strings.withNumber(skipped, "; сверх предела не записано ") : "");
	}

	// сводка звонка для лога; счётчики после неё обнулены
	public final String drainStats() {
		if (totalDuration == 0) return "";
		ArrayList prefix = new ArrayList();
		if (totalWeight > 0) {
			// Weight is in ms, so multiplying by 1000 gives per-second rates: sumF 300 over 60000
			// ms is 5.0/s.
			String pass = SharedUtils.formatOneDecimal(sumF * 1000.0 / totalWeight);
			String data = SharedUtils.formatOneDecimal(sumG * 1000.0 / totalWeight);
			String peak = worstFrameRate != null ? Strings.concat(", худший круг ", SharedUtils.formatOneDecimal(worstFrameRate), "/с") : "";
			prefix.add(Strings.builder("кадров сервера ", pass, "/с (с данными ", data, "/с").append(peak).append(")").toString());
		}
		if (sampleCount > 0) {
			// The worst ratio is truncated to a whole percent: 0.756 prints as 75 %.
			String info = totalDone + "/" + totalNeeded + " за " + sampleCount + " кр." + (minRatio != null ? Strings.concat(" (худший круг ", (int)(minRatio * 100) + " %", ")") : "");
			prefix.add("пробы под нагрузкой " + info);
		} else {
			prefix.add("кругов под нагрузкой нет");
		}
		if (episodeCount > 0) prefix.add("эпизодов капли " + episodeCount);
		// Only the totals reset here; the chain, the session numbering and the hourly-limit state
		// are kept.
		totalDuration = sumF = sumG = totalWeight = 0;
		worstFrameRate = null;
		totalNeeded = totalDone = 0;
		sampleCount = 0;
		minRatio = null;
		episodeCount = 0;
		return "; звонок: ".concat(CollectionUtils.joinToString(prefix, ", ", null, null, null, 62));
	}
}
