/*
 * Immutable record of a kind, a millisecond time and a text, with value equality over all three
 * fields.
 */
package unnamed;

public final class Note {
   public final String kind;
   public final long atMs;
   public final String text;

   public Note(long atMs, String kind, String text) {
      super();
      this.kind = kind;
      this.atMs = atMs;
      this.text = text;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof Note)) {
         return false;
      } else {
         Note that = (Note)other;
         // Fields are compared kind first, then time, then text, stopping at the first difference.
         if (!SelfUpdateUtils.areEqual(this.kind, that.kind)) {
            return false;
         } else if (this.atMs != that.atMs) {
            return false;
         } else {
            return SelfUpdateUtils.areEqual(this.text, that.text);
         }
      }
   }

   @Override
   public final int hashCode() {
      // Needs non-null kind and text, though equals accepts nulls through SelfUpdateUtils.areEqual.
      int hash = this.kind.hashCode() * 31;
      // The time is folded into the kind's hash by Strings.hashLong with multiplier 31, then the
      // text hash is added.
      int mixed = Strings.hashLong(this.atMs, hash, 31);
      return this.text.hashCode() + mixed;
   }

   @Override
   public final String toString() {
      return "Note(kind=" + this.kind + ", atMs=" + this.atMs + ", text=" + this.text + ")";
   }
}
