/*
 * Immutable snapshot of VPN facts: a mode, the lit, busy and whitelist flags, and three elapsed
 * times in milliseconds. Equality, hashing and toString all cover the seven fields, so two
 * snapshots match only when every field does.
 */
package unnamed;

public final class VpnFacts {
   public final String mode;

   public final boolean lit;

   public final long sessionAgeMs;

   public final long sinceSwitchMs;

   public final long sinceHealMs;

   public final boolean busy;

   public final boolean whitelist;

   public VpnFacts(String mode, boolean lit, long sessionAgeMs, long sinceSwitchMs, long sinceHealMs, boolean busy, boolean whitelist) {
      this.mode = mode;
      this.lit = lit;
      this.sessionAgeMs = sessionAgeMs;
      this.sinceSwitchMs = sinceSwitchMs;
      this.sinceHealMs = sinceHealMs;
      this.busy = busy;
      this.whitelist = whitelist;
   }

   @Override
   public final boolean equals(Object other) {
      if(this != other) {
         if(other instanceof VpnFacts) {
            VpnFacts facts = (VpnFacts)other;
            // mode is compared with equals, and the booleans and longs by value.
            if(this.mode.equals(facts.mode) && this.lit == facts.lit && this.sessionAgeMs == facts.sessionAgeMs && this.sinceSwitchMs == facts.sinceSwitchMs && this.sinceHealMs == facts.sinceHealMs && this.busy == facts.busy && this.whitelist == facts.whitelist) {
               return true;
            }
         }

         return false;
      }

      return true;
   }

   @Override
   public final int hashCode() {
      // Fields are folded in declaration order with multiplier 31; each long is combined with the
      // running result through Strings.hashLong. Booleans contribute Boolean.hashCode, which is
      // 1231 for true and 1237 for false.
      int result = this.mode.hashCode() * 31;
      result = (Boolean.hashCode(this.lit) + result) * 31;
      result = Strings.hashLong(this.sessionAgeMs, result, 31);
      result = Strings.hashLong(this.sinceSwitchMs, result, 31);
      result = Strings.hashLong(this.sinceHealMs, result, 31);
      result = (Boolean.hashCode(this.busy) + result) * 31;
      return Boolean.hashCode(this.whitelist) + result;
   }

   @Override
   public final String toString() {
      // Prints as Facts(mode=..., lit=..., ...) with the fields in declaration order.
      return new StringBuilder().append("Facts(mode=").append(this.mode).append(", lit=").append(this.lit).append(", sessionAgeMs=").append(this.sessionAgeMs).append(", sinceSwitchMs=").append(this.sinceSwitchMs).append(", sinceHealMs=").append(this.sinceHealMs).append(", busy=").append(this.busy).append(", whitelist=").append(this.whitelist).append(')').toString();
   }
}
