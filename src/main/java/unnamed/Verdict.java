/*
 * Immutable record of one measurement verdict: a kind label plus six long figures, namely rate,
 * backlog, retransmits, cwnd, round-trip time and span. Equality and hashing cover all seven
 * fields.
 */
package unnamed;

public final class Verdict {
   public final String kind;
   public final long kbps;
   public final long backlogKb;
   public final long retransmits;
   public final long cwnd;
   public final long rttMs;
   public final long spanMs;

   public Verdict(String kind, long kbps, long backlogKb, long retransmits, long cwnd, long rttMs, long spanMs) {
      super();
      this.kind = kind;
      this.kbps = kbps;
      this.backlogKb = backlogKb;
      this.retransmits = retransmits;
      this.cwnd = cwnd;
      this.rttMs = rttMs;
      this.spanMs = spanMs;
   }

   @Override
   public final boolean equals(Object other) {
      if (this != other) {
         boolean same;
         check: {
            if (other instanceof Verdict) {
               Verdict that = (Verdict)other;
               // kind is compared with equals on this side, so it must not be null here.
               if (this.kind.equals(that.kind)) {
                  // Any differing number leaves the if without breaking, so the code below sets
                  // same to false.
                  if (this.kbps == that.kbps && this.backlogKb == that.backlogKb && this.retransmits == that.retransmits && this.cwnd == that.cwnd && this.rttMs == that.rttMs && this.spanMs == that.spanMs) {
                     same = true;
                     break check;
                  }
               } else {
                  same = false;
                  break check;
               }
            }

            // Reached for a non-Verdict or a number mismatch.
            same = false;
         }

         if (!same) {
            return false;
         }
      }

      return true;
   }

   @Override
   public final int hashCode() {
      // Starting from the kind's hash, each long is folded in with Strings.hashLong and multiplier
      // 31; spanMs is added last through Long.hashCode.
      int hash = this.kind.hashCode() * 31;
      int mixed = Strings.hashLong(this.kbps, hash, 31);
      int mixed1 = Strings.hashLong(this.backlogKb, mixed, 31);
      int mixed2 = Strings.hashLong(this.retransmits, mixed1, 31);
      int mixed3 = Strings.hashLong(this.cwnd, mixed2, 31);
      int mixed4 = Strings.hashLong(this.rttMs, mixed3, 31);
      return Long.hashCode(this.spanMs) + mixed4;
   }

   @Override
   public final String toString() {
      // retransmits is printed under the shorter label retrans.
      return "Verdict(kind=" + this.kind + ", kbps=" + this.kbps + ", backlogKb=" + this.backlogKb + ", retrans=" + this.retransmits + ", cwnd=" + this.cwnd + ", rttMs=" + this.rttMs + ", spanMs=" + this.spanMs + ")";
   }
}
