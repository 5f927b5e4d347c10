package com.daldavo.barcodereader;

/**
 * Holds a value that a method can replace
 */
class Ref<T> {
    /**
     * Public and non-final so the callee can write its result straight into it.
     */
    public T value;

    public Ref(T value) {
        this.value = value;
    }
}
