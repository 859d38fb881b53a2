package com.sybenex.android.mop.cligate.api.packet.signaling;

import com.sybenex.android.mop.cligate.packet.IQ;
import com.sybenex.android.mop.cligate.parser.XML;
import com.sybenex.android.mop.cligate.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

/**
 * ICE (STUN/TURN) 서버 목록 요청.
 * Sent with an empty body; the reply comes back as JSON text.
 */
public class GetIceServersIQ extends IQ {

    public static final String NAME = "/MplayerSignaling/GetIceServers";

    public GetIceServersIQ() {
        super(NAME);
    }

    @Override
    protected String getContent() {
        return null;
    }

    public static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser, String xml) {
            GetIceServersIQ iq = new GetIceServersIQ();
            iq.setResponseData(XML.toJSONObject(xml).toString());
            return iq;
        }
    }
}
