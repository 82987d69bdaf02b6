// Stand-in for the Microblink SDK (not served here): base of recognizers and processors, each holding its latest result.
package com.microblink.entities;

public abstract class Entity<T extends Entity.Result> {

    private final T result;

    /**
     * The stand-in has no reading engine, so an entity's result stays the empty one it starts with.
     */
    protected Entity(T emptyResult) {
        this.result = emptyResult;
    }

    public T getResult() {
        return result;
    }

    public static abstract class Result {
    }
}
