/*
 * Holds one signed-in account: user id, name, provider, session, and an external display name that
 * is set later. The provider is stored as an enum, either given directly or parsed from its
 * lowercase string. getMaskedName and getProviderString derive display text from name and
 * provider, and the static getId reads the stored account through PreferenceUtil instead of any
 * instance.
 */
package com.sybenex.android.mop.cligate.model;

import com.sybenex.android.mop.cligate.common.PreferenceUtil;

/**
 * 계정 정보를 담는 데이타 클래스.
 */

public class AccountData {

    public enum PROVIDER {
        NONE("none"),
        PLAYNC("plaync"),
        GOOGLE("google"),
        FACEBOOK("facebook"),;

        private final String value;
        PROVIDER(String v) { value = v; }

        /**
         * Any unrecognised string, including "none", gives NONE; v must not be null, because
         * switching on a null String throws NullPointerException.
         */
        public static PROVIDER get(String v) {
            switch (v) {
                case "plaync": return PLAYNC;
                case "google": return GOOGLE;
                case "facebook": return FACEBOOK;
            }
            return NONE;
        }
    }

    private String userId;
    private String name;
    private PROVIDER provider;
    private String externalName;
    private String session;

    public AccountData(String userId, String name, PROVIDER provider, String session) {
        this.userId = userId;
        this.name = name;
        this.provider = provider;
        this.session = session;
    }

    public AccountData(String userId, String name, String provider, String session) {
        this.userId = userId;
        this.name = name;
        this.provider = PROVIDER.get(provider);
        this.session = session;
    }

    /**
     * Gives null when no stored account is returned.
     */
    public static String getId() {
        AccountData info = PreferenceUtil.getAccountData();
        return (info == null) ? null : info.getUserId();
    }

    public String getExternalName() {
        return externalName;
    }

    /**
     * Returns the name with part of its id hidden. The two external providers return externalName
     * instead, which is null until setExternalName runs. Otherwise the known domain suffixes are
     * cut, the text before any further '@' is the id, and stars replace its middle, e.g. "ab"
     * gives "a*", "abcd" gives "a**d", "abcde" gives "a***e".
     */
    public String getMaskedName() {

        String r = null;

        if(null == name) {
        	r = null;
        } else if(provider == PROVIDER.FACEBOOK || provider == PROVIDER.GOOGLE) {
        	r = externalName;
        } else {
			// 아이디 마스킹
			String _temp = new String(name);
			StringBuffer sb;

			// A suffix is cut only when something precedes it; a name that starts with it stays
			// whole.
			if ( _temp.indexOf("@plaync.co.kr") > 0) {
			    _temp = _temp.substring(0, name.indexOf("@plaync.co.kr"));
			}

			if ( _temp.indexOf("@lineage.plaync.co.kr") > 0) {
				_temp = _temp.substring(0, name.indexOf("@lineage.plaync.co.kr"));
			}

			if ( _temp.indexOf("@lineage2.plaync.co.kr") > 0) {
				_temp = _temp.substring(0, name.indexOf("@lineage2.plaync.co.kr"));
			}        	

        	// A leading '@' is likewise ignored, so the whole text becomes the id.
        	int nPos = _temp.indexOf("@");
			if ( nPos > 0) {
				sb = new StringBuffer(_temp.substring(0, nPos));
			} else {
				sb = new StringBuffer(_temp);
			}

			final StringBuffer resultSb = new StringBuffer(_temp);
			int idLength = sb.length();
			int idVisibleLen = 1;
			String star = "*";
			String starString="";
			// Only an empty name gets here, and it yields null like a missing one.
			if(idLength < 1) {
				r = null;
			} else if(idLength == 1) {
				r = resultSb.toString();
			} else if(idLength == 2) {
				starString = star;
				r = resultSb.replace(idVisibleLen, idVisibleLen+1, starString).toString();
			} else if(idLength == 3) {
				starString = star;
				r = resultSb.replace(idVisibleLen, idVisibleLen+1, starString).toString();
			} else if(idLength == 4) {
				starString = star + star;
				r = resultSb.replace(idVisibleLen, idVisibleLen+2, starString).toString();
			} else if(idLength == 5) {
				starString = star + star + star;
				r = resultSb.replace(idVisibleLen, idVisibleLen+3, starString).toString();
			} else {
				starString = star + star + star;
				r = resultSb.replace(idLength-5, idLength-2, starString).toString();
			}
        	
        }

        return r;
    }

    public PROVIDER getProvider() {
        return provider;
    }

    /**
     * Picks one of three fixed labels by the name's domain suffix for the provider handled first,
     * falling back to the generic one; fixed names for external providers; null for NONE. provider
     * must be non-null, because switching on a null enum throws.
     */
    public String getProviderString() {
        switch (provider) {
            case PLAYNC:
                {
                    String r;
                    if (name != null) {
                        if (name.endsWith("@lineage.plaync.co.kr")) {
                            r = "리니지";
                        } else if (name.endsWith("@lineage2.plaync.co.kr")) {
                            r = "리니지2";
                        } else {
                            r = "통합계정";
                        }
                    } else {
                        r = "통합계정";
                    }
                    return r;
                }

            case GOOGLE:
                return "Google";

            case FACEBOOK:
                return "Facebook";

            default:
                return null;
        }
    }

    public String getSession() {
        return session;
    }

    public String getUserId() {
        return userId;
    }

    public void setExternalName(String externalName) {
        this.externalName = externalName;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public String toString() {
        return "AccountData{" +
                "name='" + name + '\'' +
                ", provider=" + provider +
                ", session='" + session + '\'' +
                '}';
    }
}
