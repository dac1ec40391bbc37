package unnamed;

import java.util.AbstractList;

/**
 * The group values of one match: index 0 is the whole match, then each group in order. A group
 * that did not take part reads as "". Values are read from the matcher on each get.
 */
public final class MatchGroups extends AbstractList<String> {
    public final RegexMatch match;

    public MatchGroups(RegexMatch match) {
        this.match = match;
    }

    @Override
    public int size() {
        return this.match.matcher.groupCount() + 1;
    }

    @Override
    public String get(int index) {
        String value = this.match.matcher.group(index);
        return value != null ? value : "";
    }
}
