/*
 * Builds the /MplayerSignaling/Join request. setParams stores seven values, and getContent writes
 * them as one tag each in a fixed order, passing the two string values through XML.escape first.
 * If setParams is never called, the ints are written as 0 and the strings as null. The Provider
 * turns a reply into a new JoinIQ that carries only the reply's JSON text.
 */
package com.sybenex.android.mop.cligate.api.packet.signaling;

import com.sybenex.android.mop.cligate.packet.IQ;
import com.sybenex.android.mop.cligate.parser.XML;
import com.sybenex.android.mop.cligate.provider.IQProvider;
import com.sybenex.android.mop.cligate.util.StringUtils;

import org.xmlpull.v1.XmlPullParser;

/**
 * 방에 들어간다 (agent 또는 일반 클라이언트).
 * The reply comes back as JSON text.
 */
public class JoinIQ extends IQ {

    public static final String NAME = "/MplayerSignaling/Join";

    /**
     * All seven fields start at their Java defaults (0 or null) and change only through setParams.
     */
    private int mUserType;
    private String mPlayAppId;
    private int mScreenWidth;
    private int mScreenHeight;
    private int mCreateType;
    private int mErrCode;
    private String mFriendlyMessage;

    public JoinIQ() {
        super(NAME);
    }

    public void setParams(int userType, String playAppId, int screenWidth, int screenHeight, int createType,
                          int errCode, String friendlyMessage) {
        mUserType = userType;
        mPlayAppId = playAppId;
        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;
        mCreateType = createType;
        mErrCode = errCode;
        mFriendlyMessage = friendlyMessage;
    }

    @Override
    protected String getContent() {
        StringBuilder sb = new StringBuilder();
        StringUtils.hugToTag(sb, "UserType", mUserType);
        // A string goes through XML.escape only when it is non-null; a null is passed to hugToTag
        // unchanged, and the int values are never escaped.
        StringUtils.hugToTag(sb, "PlayAppId", mPlayAppId == null ? null : XML.escape(mPlayAppId));
        StringUtils.hugToTag(sb, "ScreenWidth", mScreenWidth);
        StringUtils.hugToTag(sb, "ScreenHeight", mScreenHeight);
        StringUtils.hugToTag(sb, "CreateType", mCreateType);
        StringUtils.hugToTag(sb, "ErrCode", mErrCode);
        StringUtils.hugToTag(sb, "FriendlyMessage", mFriendlyMessage == null ? null : XML.escape(mFriendlyMessage));
        return sb.toString();
    }

    public static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser, String xml) {
            // The reply object is new, so its params keep their defaults and only the response
            // data is filled in.
            JoinIQ iq = new JoinIQ();
            iq.setResponseData(XML.toJSONObject(xml).toString());
            return iq;
        }
    }
}
