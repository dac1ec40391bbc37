/*
 * Mutable, serializable int box whose text form is the number in decimal.
 */
package unnamed;

import java.io.Serializable;

public final class Counter implements Serializable {

	public int value;

	public Counter() {
	}

	@Override
	public final String toString() {
		return String.valueOf(value);
	}

	public Counter(int value) {
		this.value = value;
	}
}
