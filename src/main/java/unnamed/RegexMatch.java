/*
 * Wraps a Matcher with its input; getGroups builds the MatchGroups view on first call and returns
 * that same object afterwards.
 */
package unnamed;

import java.util.List;
import java.util.regex.Matcher;

public final class RegexMatch {

	public final Matcher matcher;

	public final String input;

	public MatchGroups groupsCache;

	public RegexMatch(Matcher matcher, String input) {
		this.matcher = matcher;
		this.input = input;
	}

	public final List getGroups() {
		if (groupsCache == null) {
			groupsCache = new MatchGroups(this);
		}
		return groupsCache;
	}
}
