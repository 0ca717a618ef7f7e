// Stand-in for the sing-box libbox library (io.nekohasekai.libbox): an iterator over strings, read
// once through hasNext/next. The app implements it (ListStringIterator).
package io.nekohasekai.libbox;

public interface StringIterator {
    boolean hasNext();

    String next();
}
