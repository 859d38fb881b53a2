/*
 * Builds the /MplayerSignaling/LeaveRoom request from a user type and a room id set through
 * setParams. getContent writes UserType, then RoomId, as tags. The Provider turns each reply into
 * a new LeaveRoomIQ that holds the reply as JSON text.
 */
package com.sybenex.android.mop.cligate.api.packet.signaling;

import com.sybenex.android.mop.cligate.packet.IQ;
import com.sybenex.android.mop.cligate.parser.XML;
import com.sybenex.android.mop.cligate.provider.IQProvider;
import com.sybenex.android.mop.cligate.util.StringUtils;

import org.xmlpull.v1.XmlPullParser;

/**
 * 방에서 나간다.
 * The reply comes back as JSON text.
 */
public class LeaveRoomIQ extends IQ {

    public static final String NAME = "/MplayerSignaling/LeaveRoom";

    private int mUserType;
    private String mRoomId;

    public LeaveRoomIQ() {
        super(NAME);
    }

    public void setParams(int userType, String roomId) {
        mUserType = userType;
        mRoomId = roomId;
    }

    @Override
    protected String getContent() {
        StringBuilder sb = new StringBuilder();
        StringUtils.hugToTag(sb, "UserType", mUserType);
        // A null room id skips XML.escape and is passed to hugToTag as null; otherwise the escaped
        // text is written.
        StringUtils.hugToTag(sb, "RoomId", mRoomId == null ? null : XML.escape(mRoomId));
        return sb.toString();
    }

    public static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser, String xml) {
            LeaveRoomIQ iq = new LeaveRoomIQ();
            iq.setResponseData(XML.toJSONObject(xml).toString());
            return iq;
        }
    }
}
