/*
 * Four connection speed categories: two slow mobile grades, FAST and UNKNOWN.
 */
package unnamed;

public enum ConnectionSpeed {

    SLOW_2G,

    MID_3G,

    FAST,
    UNKNOWN
}
