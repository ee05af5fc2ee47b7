/*
 * Compares null-safely: two nulls are equal, one null is not.
 */
package unnamed;

import java.util.Objects;

public final class Strings {
    public static boolean areEqual(Object first, Object second) {
        return Objects.equals(first, second);
    }
}
