/*
 * Defines the last login request, sent under /Auth/LoginFinish with no inner content. It also
 * defines a provider that turns the reply's XML into JSON text and keeps that text as the response
 * data.
 */
package com.sybenex.android.mop.cligate.packet;

import com.sybenex.android.mop.cligate.parser.XML;
import com.sybenex.android.mop.cligate.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

/**
 * 로그인 마지막 단계 (첫 암호화 패킷). 응답 JSON 이 connect 의 결과가 된다.
 */
public class LoginFinishIQ extends IQ {

    public static final String NAME = "/Auth/LoginFinish";

    public LoginFinishIQ() {
        super(NAME);
    }

    @Override
    protected String getContent() {
        return null;
    }

    public static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser, String xml) {
            LoginFinishIQ iq = new LoginFinishIQ();
            // XML.toJSONObject throws IllegalArgumentException on misshaped text. Null or empty
            // xml gives "{}".
            iq.setResponseData(XML.toJSONObject(xml).toString());
            return iq;
        }
    }
}
