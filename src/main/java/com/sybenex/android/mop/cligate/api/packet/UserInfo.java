/*
 * Represents a user-info push sent as /Presence/UserInfo. Its Provider turns the raw XML of each
 * push into a new UserInfo whose response data holds the same content as JSON text.
 */
package com.sybenex.android.mop.cligate.api.packet;

import com.sybenex.android.mop.cligate.packet.Notification;
import com.sybenex.android.mop.cligate.parser.XML;
import com.sybenex.android.mop.cligate.provider.NotificationProvider;

import org.xmlpull.v1.XmlPullParser;

/**
 * 사용자 정보 push (/Presence/UserInfo). getResponseData() is the message as JSON text.
 */
public class UserInfo extends Notification {

    public static final String NAME = "/Presence/UserInfo";

    public UserInfo() {
        super(NAME);
    }

    public static class Provider implements NotificationProvider {
        @Override
        public Notification parseNotification(XmlPullParser parser, String xml) {
            // A new instance is built for each push, so no data carries over from one message to
            // the next.
            UserInfo notification = new UserInfo();
            notification.setResponseData(XML.toJSONObject(xml).toString());
            return notification;
        }
    }
}
