/*
 * Holds two fixed references, either of which may be null, and is built only through of. Two pairs
 * are equal when both their firsts and both their seconds are equal.
 */
package com.fentatra.base.types;

import java.util.Objects;

/**
 * Two values, either of which may be null.
 */
public final class Pair<A, B> {
    private final A first;
    private final B second;

    private Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> of(A first, B second) {
        return new Pair<>(first, second);
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) o;
        // Objects.equals counts two nulls as equal, so Pair.of(null, 1) equals another
        // Pair.of(null, 1).
        return Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }
}
