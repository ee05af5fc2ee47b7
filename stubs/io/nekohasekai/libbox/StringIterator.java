/* Stand-in of the libbox proxy core (io.nekohasekai.libbox), written for this project from its callers. */
package io.nekohasekai.libbox;

public interface StringIterator {
    int len();

    boolean hasNext();

    String next();
}
