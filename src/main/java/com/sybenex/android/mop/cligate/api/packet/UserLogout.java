/*
 * Represents a logout push sent as /Presence/UserLogout. Its Provider turns the raw XML of each
 * push into a new UserLogout whose response data holds the same content as JSON text.
 */
package com.sybenex.android.mop.cligate.api.packet;

import com.sybenex.android.mop.cligate.packet.Notification;
import com.sybenex.android.mop.cligate.parser.XML;
import com.sybenex.android.mop.cligate.provider.NotificationProvider;

import org.xmlpull.v1.XmlPullParser;

/**
 * 로그아웃 push (/Presence/UserLogout). getResponseData() is the message as JSON text.
 */
public class UserLogout extends Notification {

    public static final String NAME = "/Presence/UserLogout";

    public UserLogout() {
        super(NAME);
    }

    public static class Provider implements NotificationProvider {
        @Override
        public Notification parseNotification(XmlPullParser parser, String xml) {
            // A new instance is built for each push, so no data carries over from one message to
            // the next.
            UserLogout notification = new UserLogout();
            notification.setResponseData(XML.toJSONObject(xml).toString());
            return notification;
        }
    }
}
