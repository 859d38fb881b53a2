/*
 * Builds the /MplayerSignaling/SendMessage request. setParams stores a command, a room id, a user
 * type, a transaction flag and an options map, and getContent writes them as tags in that order.
 * Non-null strings are escaped with XML.escape, the flag is written as text, and the map, when
 * present, becomes nested XML through XML.toString. The Provider parses each reply into a new
 * instance holding its JSON text.
 */
package com.sybenex.android.mop.cligate.api.packet.signaling;

import com.sybenex.android.mop.cligate.packet.IQ;
import com.sybenex.android.mop.cligate.parser.XML;
import com.sybenex.android.mop.cligate.provider.IQProvider;
import com.sybenex.android.mop.cligate.util.StringUtils;

import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * 상대에게 command 메시지를 보낸다; options 는 &lt;Options&gt; 아래 tag 가 된다.
 * The reply comes back as JSON text.
 */
public class SendMessageIQ extends IQ {

    public static final String NAME = "/MplayerSignaling/SendMessage";

    private String mCommand;
    private String mRoomId;
    private int mUserType;
    private boolean mIsTxn;
    private Map<String, Object> mOptions;

    public SendMessageIQ() {
        super(NAME);
    }

    public void setParams(String command, String roomId, int userType, boolean isTxn, Map<String, Object> options) {
        mCommand = command;
        mRoomId = roomId;
        mUserType = userType;
        mIsTxn = isTxn;
        // Keeps a reference to the caller's map, not a copy, so changes made to that map before
        // getContent runs end up in the body.
        mOptions = options;
    }

    @Override
    protected String getContent() {
        StringBuilder sb = new StringBuilder();
        StringUtils.hugToTag(sb, "Command", mCommand == null ? null : XML.escape(mCommand));
        StringUtils.hugToTag(sb, "RoomId", mRoomId == null ? null : XML.escape(mRoomId));
        StringUtils.hugToTag(sb, "UserType", mUserType);
        // String.valueOf writes the flag as the text "true" or "false".
        StringUtils.hugToTag(sb, "IsTxn", String.valueOf(mIsTxn));
        // When the map is null, the Options tag is left out entirely rather than written empty.
        if (mOptions != null) {
            StringUtils.hugToTag(sb, "Options", XML.toString(mOptions));
        }
        return sb.toString();
    }

    public static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser, String xml) {
            SendMessageIQ iq = new SendMessageIQ();
            iq.setResponseData(XML.toJSONObject(xml).toString());
            return iq;
        }
    }
}
