/*
 * Builds the /MplayerSignaling/RegisterUser request, whose body is a single UserType tag taken
 * from setParams. The Provider parses each reply into a new instance that carries the reply as
 * JSON text.
 */
package com.sybenex.android.mop.cligate.api.packet.signaling;

import com.sybenex.android.mop.cligate.packet.IQ;
import com.sybenex.android.mop.cligate.parser.XML;
import com.sybenex.android.mop.cligate.provider.IQProvider;
import com.sybenex.android.mop.cligate.util.StringUtils;

import org.xmlpull.v1.XmlPullParser;

/**
 * 로그인 후 signaling 서버에 사용자를 등록한다.
 * The reply comes back as JSON text.
 */
public class RegisterUserIQ extends IQ {

    public static final String NAME = "/MplayerSignaling/RegisterUser";

    /**
     * Stays 0 if setParams is not called before the body is built.
     */
    private int mUserType;

    public RegisterUserIQ() {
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
            RegisterUserIQ iq = new RegisterUserIQ();
            iq.setResponseData(XML.toJSONObject(xml).toString());
            return iq;
        }
    }
}
