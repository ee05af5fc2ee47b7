package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapBuilder {
    /** A map of the pairs, in their order. */
    public static Map build(KeyValue... pairs) {
        Map map = new LinkedHashMap();
        for (KeyValue pair : pairs) map.put(pair.key, pair.value);
        return map;
    }
}
