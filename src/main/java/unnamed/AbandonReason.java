/*
 * A value object holding one reason string. Two instances are equal when their reasons are equal,
 * the hash code is the reason's hash, and toString gives Abandon(why=...).
 */
package unnamed;

public final class AbandonReason extends NetworkUtils {
    public final String why;

    public AbandonReason(String why) {
        this.why = why;
    }

    @Override
    public final String toString() {
        return Strings.concat("Abandon(why=", this.why, ")");
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            return (obj instanceof AbandonReason) && this.why.equals(((AbandonReason) obj).why);
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return this.why.hashCode();
    }
}
