package com.factory.runintestii.utils;

/**
 * A closed range of values: contains is true from lower to upper, both included.
 */
public class RunInRange<T extends Comparable<? super T>> {
    private final T lower;
    private final T upper;

    public RunInRange(T lower, T upper) {
        this.lower = lower;
        this.upper = upper;
    }

    public T getLower() {
        return lower;
    }

    public T getUpper() {
        return upper;
    }

    public boolean contains(T value) {
        return value.compareTo(lower) >= 0 && value.compareTo(upper) <= 0;
    }
}
