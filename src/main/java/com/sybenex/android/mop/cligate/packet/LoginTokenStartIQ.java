/*
 * Defines the first login request, /Auth/LoginTokenStart. setParams stores the client random
 * bytes, and getContent wraps them in Base64 inside a ClientRand element. The provider turns the
 * reply's XML into JSON text and keeps it as response data.
 */
package com.sybenex.android.mop.cligate.packet;

import android.util.Base64;

import com.sybenex.android.mop.cligate.parser.XML;
import com.sybenex.android.mop.cligate.provider.IQProvider;
import com.sybenex.android.mop.cligate.util.StringUtils;

import org.xmlpull.v1.XmlPullParser;

/**
 * 로그인 1단계: client random 을 보내고 ServerRand, ServerPublicKey 를 받는다.
 */
public class LoginTokenStartIQ extends IQ {

    public static final String NAME = "/Auth/LoginTokenStart";

    /**
     * Kept as the array given to setParams, not a copy. It is null until setParams is called.
     */
    private byte[] mClientRand;

    public LoginTokenStartIQ() {
        super(NAME);
    }

    public void setParams(byte[] clientRand) {
        mClientRand = clientRand;
    }

    /**
     * NO_WRAP Base64, the same text the key schedule starts from.
     */
    @Override
    protected String getContent() {
        StringBuilder sb = new StringBuilder();
        StringUtils.hugToTag(sb, "ClientRand",
                mClientRand == null ? null : Base64.encodeToString(mClientRand, Base64.NO_WRAP));
        return sb.toString();
    }

    public static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser, String xml) {
            LoginTokenStartIQ iq = new LoginTokenStartIQ();
            iq.setResponseData(XML.toJSONObject(xml).toString());
            return iq;
        }
    }
}
