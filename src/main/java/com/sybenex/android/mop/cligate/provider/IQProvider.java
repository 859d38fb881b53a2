package com.sybenex.android.mop.cligate.provider;

import com.sybenex.android.mop.cligate.packet.IQ;

import org.xmlpull.v1.XmlPullParser;

/**
 * Builds the reply IQ from the inner XML of a 200 reply (registered by the request's name).
 */
public interface IQProvider {
    IQ parseIQ(XmlPullParser parser, String xml);
}
