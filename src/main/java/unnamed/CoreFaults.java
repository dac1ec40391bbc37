/*
 * Holds an immutable snapshot of core fault counters, some paired with the text of their last
 * failure, and renders it as text. summarize builds a short text of at most 60 characters from the
 * receive, send and dial parts. coreSummary builds the full text prefixed with "ядро: ", or
 * returns an empty string when nothing is set. diff subtracts an earlier snapshot to leave only
 * the newer faults, falling back to the whole snapshot when a counter went down, and either
 * renderer can take its result. equals and hashCode cover all 18 fields.
 */
package unnamed;

import java.util.ArrayList;

// CoreFaults: Снимок ошибок работы ядра.
public final class CoreFaults {

    // -------------------------------------------------------------------------
    // ПОЛЯ
    // -------------------------------------------------------------------------

    public final long recvErrors;
    /**
     * Text of the last receive failure, where empty means none: summarize shows it as "ошибка" and
     * lastSuffix adds no suffix for it. The constructor rejects null here, as it does for sendLast
     * and dialLast.
     */
    public final String recvLast;
    public final long sendErrors;
    public final String sendLast;
    /**
     * Count of oversized outgoing packets. coreSummary reports it only inside the send entry, so
     * it is hidden while sendErrors is 0, and it takes no part in the all-clear check.
     */
    public final long sendTooBig;
    public final long sealErrors;
    public final long deviceReadErrors;
    /**
     * A flag, not a counter: diff keeps it true only when it was false in the earlier snapshot,
     * and the counter-decrease check leaves it out.
     */
    public final boolean deviceGone;
    public final long deviceWriteDrops;
    public final long redialsClosed;
    public final long redialsCallSilent;
    public final long redialsAsked;
    public final long redialsSilent;
    public final long dialFailures;
    public final String dialLast;
    /**
     * Free text in which an empty string means none. The constructor does not null-check it, but
     * summarize, coreSummary and hashCode call methods on it, so it must not be null.
     */
    public final String deadWhy;
    public final long rejected;
    public final long rotationFailures;

    // -------------------------------------------------------------------------
    // КОНСТРУКТОРЫ
    // -------------------------------------------------------------------------

    public CoreFaults(long recvErrors, String recvLast, long sendErrors, String sendLast, long sendTooBig, long sealErrors, long deviceReadErrors, boolean deviceGone, long deviceWriteDrops, long redialsClosed, long redialsCallSilent, long redialsAsked, long redialsSilent, long dialFailures, String dialLast, String deadWhy, long rejected, long rotationFailures) {
        // getClass is called only for its null check, so a null recvLast, sendLast or dialLast
        // throws NullPointerException before any field is set.
        recvLast.getClass();
        sendLast.getClass();
        dialLast.getClass();
        this.recvErrors = recvErrors;
        this.recvLast = recvLast;
        this.sendErrors = sendErrors;
        this.sendLast = sendLast;
        this.sendTooBig = sendTooBig;
        this.sealErrors = sealErrors;
        this.deviceReadErrors = deviceReadErrors;
        this.deviceGone = deviceGone;
        this.deviceWriteDrops = deviceWriteDrops;
        this.redialsClosed = redialsClosed;
        this.redialsCallSilent = redialsCallSilent;
        this.redialsAsked = redialsAsked;
        this.redialsSilent = redialsSilent;
        this.dialFailures = dialFailures;
        this.dialLast = dialLast;
        this.deadWhy = deadWhy;
        this.rejected = rejected;
        this.rotationFailures = rotationFailures;
    }

    // -------------------------------------------------------------------------
    // СТАТИЧЕСКИЕ МЕТОДЫ
    // -------------------------------------------------------------------------

    /** Суффикс причины: " (последняя: …)" либо пустая строка. */
    public static String lastSuffix(String reason) {
        // An empty reason adds nothing; otherwise "timeout" becomes " (последняя: timeout)", which
        // coreSummary appends after a count. A null reason throws NullPointerException from
        // length().
        if (reason.length() == 0) {
            return "";
        }
        return Strings.concat(" (последняя: ", reason, ")");
    }

    /**
     * Короткая сводка снимка ошибок (не длиннее 60 символов).
     */
    public static String summarize(CoreFaults f) {
        // Parts are gathered in a fixed priority order. Stopped reception comes first, then
        // receive, send and dial failures, each with its last reason (or "ошибка" when empty) and
        // a count suffix, then deadWhy unchanged. The seal, device read and write, redial,
        // rejection and rotation counters are not shown here.
        ArrayList<String> parts = new ArrayList<String>();
        if (f.deviceGone) {
            parts.add("приём остановлен");
        }
        if (f.recvErrors > 0) {
            String reason = f.recvLast;
            if (reason.length() == 0) {
                reason = "ошибка";
            }
            parts.add("приём: " + reason + countSuffix(f.recvErrors));
        }
        if (f.sendErrors > 0) {
            String reason = f.sendLast;
            if (reason.length() == 0) {
                reason = "ошибка";
            }
            parts.add("отправка: " + reason + countSuffix(f.sendErrors));
        }
        if (f.dialFailures > 0) {
            String reason = f.dialLast;
            if (reason.length() == 0) {
                reason = "ошибка";
            }
            parts.add("не открылось: " + reason + countSuffix(f.dialFailures));
        }
        if (f.deadWhy.length() > 0) {
            parts.add(f.deadWhy);
        }
        // Parts are joined greedily with "; ", and the loop stops at the first part that would
        // push the text past 60 characters, dropping it and every later part even when a later one
        // is short. With parts of 40 and 25 characters the second would give 67, so only the first
        // is returned; a first part longer than 60 gives an empty string.
        String text = "";
        for (String part : parts) {
            String candidate;
            if (text.length() == 0) {
                candidate = part;
            } else {
                candidate = text + "; " + part;
            }
            if (candidate.length() > 60) {
                break;
            }
            text = candidate;
        }
        return text;
    }

    /**
     * Adds " ×N" only for counts above 1, so counts of 1 or less add nothing and 3 gives " ×3".
     */
    public static String countSuffix(long count) {
        if (count > 1) {
            return " ×" + count;
        }
        return "";
    }

    // -------------------------------------------------------------------------
    // МЕТОДЫ
    // -------------------------------------------------------------------------

    /**
     * Полная строка ошибок ядра; "" — если ошибок нет.
     */
    public final String coreSummary() {

        long recvErrors = this.recvErrors;
        long rotationFailures = this.rotationFailures;
        long rejected = this.rejected;
        long dialFailures = this.dialFailures;
        long redialsSilent = this.redialsSilent;
        long redialsAsked = this.redialsAsked;
        long redialsCallSilent = this.redialsCallSilent;
        long redialsClosed = this.redialsClosed;
        long deviceWriteDrops = this.deviceWriteDrops;
        boolean deviceGone = this.deviceGone;
        long deviceReadErrors = this.deviceReadErrors;
        long sealErrors = this.sealErrors;
        long sendErrors = this.sendErrors;

        // The empty result is chosen only when every counter that yields an entry below is zero,
        // deviceGone is false and deadWhy is empty. sendTooBig and the last-reason strings are
        // left out because they only appear alongside their counters.
        if (recvErrors == 0 && sendErrors == 0 && sealErrors == 0 && deviceReadErrors == 0
                && !deviceGone && deviceWriteDrops == 0
                && redialsClosed == 0 && redialsCallSilent == 0 && redialsAsked == 0
                && redialsSilent == 0 && dialFailures == 0
                && rejected == 0 && rotationFailures == 0
                && this.deadWhy.length() == 0) {
            return "";
        }
        // Entries are added in a fixed order, which is the order shown. Stopped reception comes
        // first, then receive, send, reconnects, dial failures and deadWhy, and the remaining
        // counters come last.
        ArrayList<String> reasons = new ArrayList<String>();
        if (deviceGone) {
            reasons.add("приём остановлен: запись в адаптер не удалась");
        }
        if (recvErrors > 0) {
            reasons.add("приём — ошибок " + recvErrors + lastSuffix(this.recvLast));
        }
        if (sendErrors > 0) {
            String lastError = lastSuffix(this.sendLast);
            String oversize;
            // The oversize count is appended to the send entry only when positive. For example, 4
            // errors with last reason "x" and 2 oversized packets give "отправка — ошибок 4
            // (последняя: x), велик пакет 2".
            if (this.sendTooBig > 0) {
                oversize = ", велик пакет " + this.sendTooBig;
            } else {
                oversize = "";
            }
            reasons.add("отправка — ошибок " + sendErrors + lastError + oversize);
        }
        // Each of the four reconnect causes is paired with its count, so only the positive ones
        // are kept and joined into a single entry, each formatted by ElementFormatter(12). With
        // redialsClosed 2, redialsAsked 1 and the others 0, the entry lists two pairs, closed
        // first and then asked, following this array's order.
        ObjectPair[] drops = new ObjectPair[]{
                new ObjectPair("закрыто", redialsClosed),
                new ObjectPair("звонок молчал", redialsCallSilent),
                new ObjectPair("шлём — ответа нет", redialsSilent),
                new ObjectPair("по просьбе службы", redialsAsked)
        };
        Iterable nonZero = CollectionUtils.listOf(drops);
        ArrayList nonZeroDrops = new ArrayList();
        for (Object element : nonZero) {
            if (((Number) ((ObjectPair) element).second).longValue() > 0) {
                nonZeroDrops.add(element);
            }
        }
        if (!nonZeroDrops.isEmpty()) {
            reasons.add("соединение заново — " + CollectionUtils.joinToString(nonZeroDrops, ", ", null, null, new ElementFormatter(12), 30));
        }
        if (dialFailures > 0) {
            reasons.add("не открылось " + dialFailures + lastSuffix(this.dialLast));
        }
        if (this.deadWhy.length() > 0) {
            reasons.add("не держится: ".concat(this.deadWhy));
        }
        if (rotationFailures > 0) {
            reasons.add("плановых смен не вышло " + rotationFailures);
        }
        if (rejected > 0) {
            reasons.add("чужих пакетов " + rejected);
        }
        if (sealErrors > 0) {
            reasons.add("не зашифровано " + sealErrors);
        }
        if (deviceReadErrors > 0) {
            reasons.add("ошибок чтения адаптера " + deviceReadErrors);
        }
        if (deviceWriteDrops > 0) {
            reasons.add("в адаптер не записано " + deviceWriteDrops);
        }
        // The entries are joined with "; " behind the fixed "ядро: " prefix, with 62 passed on to
        // joinToString.
        return "ядро: ".concat(CollectionUtils.joinToString(reasons, "; ", null, null, null, 62));
    }

    /**
     * Разница с предыдущим снимком: счётчики вычитаются, причина deadWhy
     * остаётся, только если она изменилась.
     *
     * @param v предыдущий снимок (может быть null).
     * @return this, если v == null или какой-то из сравниваемых счётчиков
     *         уменьшился; иначе дельта.
     */
    public final CoreFaults diff(CoreFaults v) {
        // With no earlier snapshot every fault counts as new, so the snapshot itself is returned.
        if (v == null) {
            return this;
        }
        // A decrease in any counter (the counters were reset) makes the method return the full
        // snapshot instead of a delta, so no count in a delta is negative.
        if (this.recvErrors < v.recvErrors || this.sendErrors < v.sendErrors
                || this.dialFailures < v.dialFailures || this.rejected < v.rejected
                || this.redialsClosed < v.redialsClosed
                || this.deviceWriteDrops < v.deviceWriteDrops
                || this.redialsSilent < v.redialsSilent
                || this.sendTooBig < v.sendTooBig || this.sealErrors < v.sealErrors
                || this.deviceReadErrors < v.deviceReadErrors
                || this.redialsCallSilent < v.redialsCallSilent
                || this.redialsAsked < v.redialsAsked
                || this.rotationFailures < v.rotationFailures) {
            return this;
        }
        // Each counter becomes its growth since v: 7 receive errors now and 5 before give 2. No
        // result is negative, because any decrease has already returned above.
        long recvErrorsNew = this.recvErrors - v.recvErrors;
        long sendErrorsNew = this.sendErrors - v.sendErrors;
        long sendTooBigNew = this.sendTooBig - v.sendTooBig;
        long sealErrorsNew = this.sealErrors - v.sealErrors;
        long deviceReadErrorsNew = this.deviceReadErrors - v.deviceReadErrors;
        // deviceGone is true in the delta only when it went from false to true; a flag that stays
        // true between snapshots yields false.
        boolean deviceGoneNew = this.deviceGone && !v.deviceGone;
        long deviceWriteDropsNew = this.deviceWriteDrops - v.deviceWriteDrops;
        long redialsClosedNew = this.redialsClosed - v.redialsClosed;
        long redialsCallSilentNew = this.redialsCallSilent - v.redialsCallSilent;
        long redialsAskedNew = this.redialsAsked - v.redialsAsked;
        long redialsSilentNew = this.redialsSilent - v.redialsSilent;
        long dialFailuresNew = this.dialFailures - v.dialFailures;
        long rejectedNew = this.rejected - v.rejected;
        long rotationFailuresNew = this.rotationFailures - v.rotationFailures;
        // An unchanged deadWhy becomes "", so a repeated reason is not reported again, while a
        // changed one is carried over whole.
        String prevDeadWhy = v.deadWhy;
        String currentDeadWhy = this.deadWhy;
        boolean sameDeadWhy = SelfUpdateUtils.areEqual(currentDeadWhy, prevDeadWhy);
        String deadWhyNew = "";
        if (!sameDeadWhy) {
            deadWhyNew = currentDeadWhy;
        }
        // Last-reason texts are taken unchanged from the newer snapshot, not diffed. A delta with
        // a zero count may therefore carry a non-empty reason, which both renderers ignore because
        // they check the count first.
        String recvLastNew = this.recvLast;
        String sendLastNew = this.sendLast;
        String dialLastNew = this.dialLast;
        deadWhyNew.getClass();
        return new CoreFaults(recvErrorsNew, recvLastNew, sendErrorsNew,
                sendLastNew, sendTooBigNew, sealErrorsNew, deviceReadErrorsNew, deviceGoneNew,
                deviceWriteDropsNew, redialsClosedNew, redialsCallSilentNew,
                redialsAskedNew, redialsSilentNew,
                dialFailuresNew, dialLastNew, deadWhyNew,
                rejectedNew, rotationFailuresNew);
    }

    /**
     * Compares all 18 fields, the counters and the flag by value and the strings through
     * SelfUpdateUtils.areEqual, so two snapshots are equal only when every field matches.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CoreFaults)) {
            return false;
        }
        CoreFaults a = (CoreFaults) obj;
        if (this.recvErrors != a.recvErrors) {
            return false;
        }
        if (!SelfUpdateUtils.areEqual(this.recvLast, a.recvLast)) {
            return false;
        }
        if (this.sendErrors != a.sendErrors) {
            return false;
        }
        if (!SelfUpdateUtils.areEqual(this.sendLast, a.sendLast)) {
            return false;
        }
        if (this.sendTooBig != a.sendTooBig) {
            return false;
        }
        if (this.sealErrors != a.sealErrors) {
            return false;
        }
        if (this.deviceReadErrors != a.deviceReadErrors) {
            return false;
        }
        if (this.deviceGone != a.deviceGone) {
            return false;
        }
        if (this.deviceWriteDrops != a.deviceWriteDrops) {
            return false;
        }
        if (this.redialsClosed != a.redialsClosed) {
            return false;
        }
        if (this.redialsCallSilent != a.redialsCallSilent) {
            return false;
        }
        if (this.redialsAsked != a.redialsAsked) {
            return false;
        }
        if (this.redialsSilent != a.redialsSilent) {
            return false;
        }
        if (this.dialFailures != a.dialFailures) {
            return false;
        }
        if (!SelfUpdateUtils.areEqual(this.dialLast, a.dialLast)) {
            return false;
        }
        if (!SelfUpdateUtils.areEqual(this.deadWhy, a.deadWhy)) {
            return false;
        }
        if (this.rejected != a.rejected) {
            return false;
        }
        return this.rotationFailures == a.rotationFailures;
    }

    /**
     * Folds the fields in the same order as equals, with 31 as the multiplier and each string by
     * its own hashCode, so equal snapshots hash alike.
     */
    @Override
    public final int hashCode() {
        int result = Long.hashCode(this.recvErrors) * 31;
        int result1 = (this.recvLast.hashCode() + result) * 31;
        int result2 = Strings.hashLong(this.sendErrors, result1, 31);
        int result3 = (this.sendLast.hashCode() + result2) * 31;
        int result4 = Strings.hashLong(this.sendTooBig, result3, 31);
        int result5 = Strings.hashLong(this.sealErrors, result4, 31);
        int result6 = Strings.hashLong(this.deviceReadErrors, result5, 31);
        int result7 = (Boolean.hashCode(this.deviceGone) + result6) * 31;
        int result8 = Strings.hashLong(this.deviceWriteDrops, result7, 31);
        int result9 = Strings.hashLong(this.redialsClosed, result8, 31);
        int result10 = Strings.hashLong(this.redialsCallSilent, result9, 31);
        int result11 = Strings.hashLong(this.redialsAsked, result10, 31);
        int result12 = Strings.hashLong(this.redialsSilent, result11, 31);
        int result13 = Strings.hashLong(this.dialFailures, result12, 31);
        int result14 = (this.dialLast.hashCode() + result13) * 31;
        int result15 = (this.deadWhy.hashCode() + result14) * 31;
        int result16 = Strings.hashLong(this.rejected, result15, 31);
        return Long.hashCode(this.rotationFailures) + result16;
    }

    /**
     * Lists all 18 fields by name in declaration order. Strings are printed without quotes, so an
     * empty reason shows as nothing after its '='.
     */
    @Override
    public final String toString() {
        long recvErrors = this.recvErrors;
        String recvLast = this.recvLast;
        long sendErrors = this.sendErrors;
        String sendLast = this.sendLast;
        long sendTooBig = this.sendTooBig;
        long sealErrors = this.sealErrors;
        long deviceReadErrors = this.deviceReadErrors;
        boolean deviceGone = this.deviceGone;
        long deviceWriteDrops = this.deviceWriteDrops;
        long redialsClosed = this.redialsClosed;
        long redialsCallSilent = this.redialsCallSilent;
        long redialsAsked = this.redialsAsked;
        long redialsSilent = this.redialsSilent;
        long dialFailures = this.dialFailures;
        String dialLast = this.dialLast;
        String deadWhy = this.deadWhy;
        long rejected = this.rejected;
        long rotationFailures = this.rotationFailures;
        return "CoreFaults(recvErrors=" + recvErrors + ", recvLast=" + recvLast
                + ", sendErrors=" + sendErrors + ", sendLast=" + sendLast
                + ", sendTooBig=" + sendTooBig + ", sealErrors=" + sealErrors
                + ", deviceReadErrors=" + deviceReadErrors + ", deviceGone=" + deviceGone
                + ", deviceWriteDrops=" + deviceWriteDrops
                + ", redialsClosed=" + redialsClosed
                + ", redialsCallSilent=" + redialsCallSilent
                + ", redialsAsked=" + redialsAsked
                + ", redialsSilent=" + redialsSilent
                + ", dialFailures=" + dialFailures
                + ", dialLast=" + dialLast
                + ", deadWhy=" + deadWhy
                + ", rejected=" + rejected
                + ", rotationFailures=" + rotationFailures + ")";
    }

    /**
     * The all-zero snapshot with empty texts, for which coreSummary and summarize both return an
     * empty string.
     */
    public CoreFaults() {
        this(0L, "", 0L, "", 0L, 0L, 0L, false, 0L, 0L, 0L, 0L, 0L, 0L, "", "", 0L, 0L);
    }
}
