/*
 * Holds a lookup table from AccountListAdapterType ordinals to case numbers; only LIST_DIALOG is
 * assigned, as 1, and every other constant reads 0.
 */
package com.sybenex.authenticator.ui.accountlist;

import com.sybenex.authenticator.common.AccountListAdapterType;

// Maps AccountListAdapterType ordinals to switch case indices.
public final class AccountListTypeSwitchMap {
    public static final int[] $SwitchMap$com$sybenex$authenticator$common$AccountListAdapterType = new int[AccountListAdapterType.values().length];

    static {
        $SwitchMap$com$sybenex$authenticator$common$AccountListAdapterType[AccountListAdapterType.LIST_DIALOG.ordinal()] = 1;
    }
}
