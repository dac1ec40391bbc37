/*
 * Three health outcomes, declared as alive, revived and healed.
 */
package unnamed;

public enum HealthState {
   ALIVE,
   REVIVED,
   HEALED;
}
