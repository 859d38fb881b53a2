/*
 * Builds the /MplayerSignaling/KeepAlive request, whose body is one UserType tag set through
 * setParams. The Provider parses each reply into a new instance that holds the reply as JSON text.
 * When the request is sent is decided by whoever creates and sends it.
 */
package com.sybenex.android.mop.cligate.api.packet.signaling;

import com.sybenex.android.mop.cligate.packet.IQ;
import com.sybenex.android.mop.cligate.parser.XML;
import com.sybenex.android.mop.cligate.provider.IQProvider;
import com.sybenex.android.mop.cligate.util.StringUtils;

import org.xmlpull.v1.XmlPullParser;

/**
 * Signaling 연결 유지 (25초마다).
 * The reply comes back as JSON text.
 */
public class SignalingKeepAliveIQ extends IQ {

    public static final String NAME = "/MplayerSignaling/KeepAlive";

    /**
     * Stays 0 if setParams is not called before the body is built.
     */
    private int mUserType;

    public SignalingKeepAliveIQ() {
        super(NAME);
    }

    public void setParams(int userType) {
        mUserType = userType;
    }

    @Override
    protected String getContent() {
        StringBuilder sb = new StringBuilder();
        StringUtils.hugToTag(sb, "UserType", mUserType);
        return sb.toString();
    }

    public static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser, String xml) {
            // A new instance for the reply, so its user type is 0; only the response data is set.
            SignalingKeepAliveIQ iq = new SignalingKeepAliveIQ();
            iq.setResponseData(XML.toJSONObject(xml).toString());
            return iq;
        }
    }
}
