// Stand-in for the Microblink SDK (not served here): base of the recognizers; a result starts (and here stays) Empty.
package com.microblink.entities.recognizers;

import com.microblink.entities.Entity;

public abstract class Recognizer<T extends Recognizer.Result> extends Entity<T> {

    protected Recognizer(T emptyResult) {
        super(emptyResult);
    }

    public static abstract class Result extends Entity.Result {

        public enum State {
            Empty,
            Uncertain,
            Valid,
            StageValid
        }

        public State getResultState() {
            return State.Empty;
        }
    }
}
