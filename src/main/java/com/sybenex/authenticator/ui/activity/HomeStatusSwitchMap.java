/*
 * Holds three lookup tables from HomeActivity.STATUS ordinals to case numbers. Each is sized to
 * the enum, so any ordinal indexes safely and unassigned constants read 0. The tables differ only
 * in which constants they number: the first covers DEFAULT and CANCEL, the second only DEFAULT,
 * and the third seven constants in order.
 */
package com.sybenex.authenticator.ui.activity;

// Maps HomeActivity.STATUS ordinals to switch case indices.
public final class HomeStatusSwitchMap {
    public static final int[] $SwitchMap$com$sybenex$authenticator$ui$activity$HomeActivity$STATUS = new int[HomeActivity.STATUS.values().length];
    /**
     * Declared final without an initializer; the static block assigns this table and the next one
     * exactly once.
     */
    public static final int[] $SwitchMap$com$sybenex$authenticator$ui$activity$HomeActivity$STATUS$;
    public static final int[] $SwitchMap$com$sybenex$authenticator$ui$activity$HomeActivity$STATUS$$;

    static {
        $SwitchMap$com$sybenex$authenticator$ui$activity$HomeActivity$STATUS[HomeActivity.STATUS.DEFAULT.ordinal()] = 1;
        $SwitchMap$com$sybenex$authenticator$ui$activity$HomeActivity$STATUS[HomeActivity.STATUS.CANCEL.ordinal()] = 2;
        $SwitchMap$com$sybenex$authenticator$ui$activity$HomeActivity$STATUS$ = new int[HomeActivity.STATUS.values().length];
        $SwitchMap$com$sybenex$authenticator$ui$activity$HomeActivity$STATUS$[HomeActivity.STATUS.DEFAULT.ordinal()] = 1;
        // DEFAULT, REQUEST, PROGRESS, FAIL, SUCCESS, CANCEL and NOREQUEST get 1 to 7 in that
        // order, so FAIL, for instance, reads 4.
        $SwitchMap$com$sybenex$authenticator$ui$activity$HomeActivity$STATUS$$ = new int[HomeActivity.STATUS.values().length];
        $SwitchMap$com$sybenex$authenticator$ui$activity$HomeActivity$STATUS$$[HomeActivity.STATUS.DEFAULT.ordinal()] = 1;
        $SwitchMap$com$sybenex$authenticator$ui$activity$HomeActivity$STATUS$$[HomeActivity.STATUS.REQUEST.ordinal()] = 2;
        $SwitchMap$com$sybenex$authenticator$ui$activity$HomeActivity$STATUS$$[HomeActivity.STATUS.PROGRESS.ordinal()] = 3;
        $SwitchMap$com$sybenex$authenticator$ui$activity$HomeActivity$STATUS$$[HomeActivity.STATUS.FAIL.ordinal()] = 4;
        $SwitchMap$com$sybenex$authenticator$ui$activity$HomeActivity$STATUS$$[HomeActivity.STATUS.SUCCESS.ordinal()] = 5;
        $SwitchMap$com$sybenex$authenticator$ui$activity$HomeActivity$STATUS$$[HomeActivity.STATUS.CANCEL.ordinal()] = 6;
        $SwitchMap$com$sybenex$authenticator$ui$activity$HomeActivity$STATUS$$[HomeActivity.STATUS.NOREQUEST.ordinal()] = 7;
    }
}
