/*
 * Holds a lookup table that turns each OkHttp.MethodType constant's ordinal into a fixed case
 * number: GET 1, POST 2, PUT 3, DELETE 4.
 */
package com.sybenex.authenticator.network;

// Maps OkHttp.MethodType ordinals to switch case indices.
public final class MethodTypeSwitchMap {
    /**
     * Sized from values() so every constant has a slot, and any constant not assigned below reads
     * 0.
     */
    public static final int[] $SwitchMap$com$sybenex$authenticator$network$OkHttp$MethodType = new int[OkHttp.MethodType.values().length];

    static {
        $SwitchMap$com$sybenex$authenticator$network$OkHttp$MethodType[OkHttp.MethodType.GET.ordinal()] = 1;
        $SwitchMap$com$sybenex$authenticator$network$OkHttp$MethodType[OkHttp.MethodType.POST.ordinal()] = 2;
        $SwitchMap$com$sybenex$authenticator$network$OkHttp$MethodType[OkHttp.MethodType.PUT.ordinal()] = 3;
        $SwitchMap$com$sybenex$authenticator$network$OkHttp$MethodType[OkHttp.MethodType.DELETE.ordinal()] = 4;
    }
}
