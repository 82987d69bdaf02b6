// Stand-in for the Microblink SDK (not served here): base of the processors run on a detected document; a result starts (and here stays) Empty.
package com.microblink.entities.processors;

import com.microblink.entities.Entity;

public abstract class Processor<T extends Processor.Result> extends Entity<T> {

    protected Processor(T emptyResult) {
        super(emptyResult);
    }

    public static abstract class Result extends Entity.Result {

        public enum State {
            Empty,
            Valid
        }

        public State getResultState() {
            return State.Empty;
        }
    }
}
