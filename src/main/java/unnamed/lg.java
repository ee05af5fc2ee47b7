package unnamed;

import java.util.Collections;
import java.util.List;

public final class lg {
    public static final List d = Collections.emptyList();
}
