/*
 * Represents a server notice pushed as /Presence/Message. Its Provider turns the raw XML of each
 * push into a new Notice whose response data holds the same content as JSON text.
 */
package com.sybenex.android.mop.cligate.api.packet;

import com.sybenex.android.mop.cligate.packet.Notification;
import com.sybenex.android.mop.cligate.parser.XML;
import com.sybenex.android.mop.cligate.provider.NotificationProvider;

import org.xmlpull.v1.XmlPullParser;

/**
 * 서버 공지 push (/Presence/Message). getResponseData() is the message as JSON text.
 */
public class Notice extends Notification {

    public static final String NAME = "/Presence/Message";

    public Notice() {
        super(NAME);
    }

    public static class Provider implements NotificationProvider {
        @Override
        public Notification parseNotification(XmlPullParser parser, String xml) {
            // A new instance is built for each push, so no data carries over from one message to
            // the next.
            Notice notification = new Notice();
            notification.setResponseData(XML.toJSONObject(xml).toString());
            return notification;
        }
    }
}
