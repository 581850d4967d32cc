// Replacement for the EPM base library's pair of values.
package kd.epm.epbs.common.util;

import java.io.Serializable;

public class Pair<A, B> implements Serializable {
    private final A p1;
    private final B p2;

    private Pair(A p1, B p2) {
        this.p1 = p1;
        this.p2 = p2;
    }

    public static <A, B> Pair<A, B> onePair(A p1, B p2) { return new Pair<>(p1, p2); }

    public A getP1() { return p1; }

    public B getP2() { return p2; }
}
