package unnamed;

import java.util.Iterator;

public final class CollectionUtils {
    public static Object firstOrNull(Iterable items) {
        Iterator iterator = items.iterator();
        return iterator.hasNext() ? iterator.next() : null;
    }

    /** The items' text joined by separator; the last two arguments are unused defaults. */
    public static String join(Iterable items, CharSequence separator, Object unused, int mask) {
        StringBuilder text = new StringBuilder();
        for (Object item : items) {
            if (text.length() > 0) text.append(separator);
            text.append(item);
        }
        return text.toString();
    }
}
