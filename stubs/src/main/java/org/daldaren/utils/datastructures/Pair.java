/*
 * Stand-in for Pair of the utils library: two values kept together.
 */
package org.daldaren.utils.datastructures;

import java.util.Objects;

public class Pair<T1, T2> {

    public final T1 first;
    public final T2 second;

    public Pair(T1 first, T2 second) {
        this.first = first;
        this.second = second;
    }

    public static <T1, T2> Pair<T1, T2> make(T1 first, T2 second) {
        return new Pair<>(first, second);
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Pair)) return false;
        Pair<?, ?> other = (Pair<?, ?>) object;
        return Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return "<" + first + ", " + second + ">";
    }

}
