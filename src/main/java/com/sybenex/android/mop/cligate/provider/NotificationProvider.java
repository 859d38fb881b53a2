package com.sybenex.android.mop.cligate.provider;

import com.sybenex.android.mop.cligate.packet.Notification;

import org.xmlpull.v1.XmlPullParser;

/**
 * Builds a notification from the inner XML of a server push (registered by the push's uri).
 */
public interface NotificationProvider {
    Notification parseNotification(XmlPullParser parser, String xml);
}
