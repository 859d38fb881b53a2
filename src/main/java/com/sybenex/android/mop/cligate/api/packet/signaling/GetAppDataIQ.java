package com.sybenex.android.mop.cligate.api.packet.signaling;

import com.sybenex.android.mop.cligate.packet.IQ;
import com.sybenex.android.mop.cligate.parser.XML;
import com.sybenex.android.mop.cligate.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

/**
 * 앱 데이터 조회 요청 (등록만 되고 보내지 않음).
 * Sent with an empty body; the reply comes back as JSON text.
 */
public class GetAppDataIQ extends IQ {

    public static final String NAME = "/MplayerSignaling/GetAppData";

    public GetAppDataIQ() {
        super(NAME);
    }

    @Override
    protected String getContent() {
        return null;
    }

    public static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser, String xml) {
            GetAppDataIQ iq = new GetAppDataIQ();
            iq.setResponseData(XML.toJSONObject(xml).toString());
            return iq;
        }
    }
}
