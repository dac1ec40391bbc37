package unnamed;

/** The core's advice to move the tunnel to another mode, with its reason and two numbers of the
 * advice (their keys are not named in this source). */
public final class SpeedChange {
    public final String mode;

    public final String why;

    public final long first;

    public final long second;

    public SpeedChange(String mode, String why, long first, long second) {
        this.mode = mode;
        this.why = why;
        this.first = first;
        this.second = second;
    }
}
