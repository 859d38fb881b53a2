/*
 * Maps provider code strings to enum constants; NcAuth compares request codes against getCode()
 * and resolves them back with get().
 */
package com.sybenex.android.mop;

public enum NcAuthProvider {
    /**
     * Its empty code means get("") resolves to Np.
     */
    Np(""),
    Plaync("plaync"),
    Facebook("facebook"),
    Google("google"),
    Twitter("twitter"),
    Beanfun("gamania"),
    Line("line"),
    Appleid("appleid"),
    Guest("guest"),
    NpAccount("np:account"),
    Default("default"),
    _All("_all");

    String code;

    NcAuthProvider(String code) {
        this.code = code;
    }

    /**
     * Scans constants in declaration order with an exact, case-sensitive match, returning null for
     * a null or unknown code.
     */
    public static NcAuthProvider get(String code) {
        if (code != null) {
            for (NcAuthProvider authProviderCode : NcAuthProvider.values()) {
                if (authProviderCode.getCode().equals(code)) {
                    return authProviderCode;
                }
            }
        }
        return null;
    }

    public String getCode() {
        return code;
    }
}
