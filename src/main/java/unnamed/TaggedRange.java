/*
 * Immutable tagged span from start to end; the three-argument constructor sets priority to -1.
 */
package unnamed;

public final class TaggedRange {

	public final int start;

	public final int end;

	public final int priority;

	public final String tag;

	public TaggedRange(int start, int end, String tag) {
		this.tag = tag;
		this.start = start;
		this.end = end;
		priority = -1;
	}

	public TaggedRange(int start, int end, int priority, String tag) {
		this.tag = tag;
		this.start = start;
		this.end = end;
		this.priority = priority;
	}
}
