/*
 * Carries the signaling push sent as /MplayerSignaling/NotifySignaling. The Provider converts the
 * raw XML of each push into a new instance whose response data is that message as JSON text, and
 * the reader of that JSON tells the kinds apart.
 */
package com.sybenex.android.mop.cligate.api.packet.signaling;

import com.sybenex.android.mop.cligate.packet.Notification;
import com.sybenex.android.mop.cligate.parser.XML;
import com.sybenex.android.mop.cligate.provider.NotificationProvider;

import org.xmlpull.v1.XmlPullParser;

/**
 * Signaling push (/MplayerSignaling/NotifySignaling); its JSON "Command" says which kind.
 * getResponseData() is the message as JSON text.
 */
public class NotifySignaling extends Notification {

    public static final String NAME = "/MplayerSignaling/NotifySignaling";

    public NotifySignaling() {
        super(NAME);
    }

    public static class Provider implements NotificationProvider {
        @Override
        public Notification parseNotification(XmlPullParser parser, String xml) {
            NotifySignaling notification = new NotifySignaling();
            // The JSON is built from the raw xml string; the pull parser is not used for this.
            notification.setResponseData(XML.toJSONObject(xml).toString());
            return notification;
        }
    }
}
