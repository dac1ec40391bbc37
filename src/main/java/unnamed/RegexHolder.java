/*
 * Serializable holder in which kind decides how toString reads value. Kind 1, from the string
 * constructor, holds a compiled Pattern. Kind 0 holds any value printed through String.valueOf;
 * that value starts null and prints "null".
 */
package unnamed;

import java.io.Serializable;
import java.util.regex.Pattern;

public final class RegexHolder implements Serializable {
    public final int kind;
    public Object value;

    @Override
    public String toString() {
        switch (this.kind) {
            case 0:
                return String.valueOf(this.value);
            default:
                return ((Pattern) value).toString();
        }
    }

    public RegexHolder(String pattern) {
        this.kind = 1;
        this.value = Pattern.compile(pattern);
    }

    public RegexHolder() {
        this.kind = 0;
    }

    public RegexHolder(boolean b) {
        this.kind = 0;
    }
}
