package com.sybenex.android.mop.internal;

/**
 * One step of a chained flow (Facebook and Google login, Facebook friends). A step does its work
 * in perform and hands its state on to nextOperator, if one is set.
 */
public abstract class Operator {

    protected Operator nextOperator;

    public abstract void perform(Object... parameters);

    /**
     * Returns the operator it was given, so calls chain as a.setNext(b).setNext(c). Null ends the
     * chain after this step.
     */
    public Operator setNext(Operator next) {
        nextOperator = next;
        return next;
    }
}
