package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class wa {
    public static List D(Collection items) {
        return new ArrayList(items);
    }
}
