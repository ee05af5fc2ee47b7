package unnamed;

import java.util.Iterator;
import java.util.StringJoiner;

public final class CollectionUtils {
    public static Object firstOrNull(Iterable items) {
        Iterator iterator = items.iterator();
        return iterator.hasNext() ? iterator.next() : null;
    }

    /** The items' text joined by separator; the last two arguments are unused defaults. */
    public static String join(Iterable items, CharSequence separator, Object unused, int mask) {
        StringJoiner text = new StringJoiner(separator);
        for (Object item : items) text.add(String.valueOf(item));
        return text.toString();
    }
}
