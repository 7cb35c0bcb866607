/*
 * Stand-in for DataContainer of the utils library: one value that another thread or a callback
 * sets.
 */
package org.daldaren.utils;

public class DataContainer<T> {

    private volatile T value;

    public DataContainer() {
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }

}
