/*
 * Holds two nullable objects that set replaces together, with equality and hashing based on the
 * values in both slots.
 */
package app.model;

public class MutablePair {
    Object first ;
    Object second ;

    public void set(Object a, Object b) {
        first = a ;
        second = b ;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MutablePair))
            return false ;
        MutablePair p = (MutablePair) o;
        return equalsNullable(p . first, first) && equalsNullable(p . second, second) ;
    }

    private static boolean equalsNullable(Object a, Object b) {
        return (a == b) || (a != null && a.equals(b));
    }

    @Override
    public int hashCode() {

        // XOR of both slot hashes, with null counted as 0, so (a, b) and (b, a) hash alike and a
        // pair of two equal values hashes to 0.
        return (first == null ? 0 : first.hashCode() )
                ^ (second == null ? 0 : second.hashCode());
    }

    @Override
    public String toString() {
        return "Pair{" + first + " "
                + second + "}";
    }
}
