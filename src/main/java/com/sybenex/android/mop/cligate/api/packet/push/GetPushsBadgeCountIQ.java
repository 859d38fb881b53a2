package com.sybenex.android.mop.cligate.api.packet.push;

import com.sybenex.android.mop.cligate.packet.IQ;
import com.sybenex.android.mop.cligate.parser.XML;
import com.sybenex.android.mop.cligate.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

/**
 * 읽지 않은 push 개수 요청 (등록만 되고 보내지 않음).
 * Sent with an empty body; the reply comes back as JSON text.
 */
public class GetPushsBadgeCountIQ extends IQ {

    public static final String NAME = "/MplayerPush/GetPushsBadgeCount";

    public GetPushsBadgeCountIQ() {
        super(NAME);
    }

    @Override
    protected String getContent() {
        return null;
    }

    public static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser, String xml) {
            GetPushsBadgeCountIQ iq = new GetPushsBadgeCountIQ();
            iq.setResponseData(XML.toJSONObject(xml).toString());
            return iq;
        }
    }
}
