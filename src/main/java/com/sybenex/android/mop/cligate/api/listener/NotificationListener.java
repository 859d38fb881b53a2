/*
 * Routes incoming packets by their runtime type to one of four abstract callbacks that subclasses
 * implement; a packet of any other type is ignored.
 */
package com.sybenex.android.mop.cligate.api.listener;

import com.sybenex.android.mop.cligate.PacketListener;
import com.sybenex.android.mop.cligate.api.packet.Notice;
import com.sybenex.android.mop.cligate.api.packet.UserInfo;
import com.sybenex.android.mop.cligate.api.packet.UserLogout;
import com.sybenex.android.mop.cligate.api.packet.signaling.NotifySignaling;
import com.sybenex.android.mop.cligate.packet.Packet;

import org.json.JSONException;

public abstract class NotificationListener implements PacketListener {

    /**
     * The type checks exclude each other, so a packet reaches at most one callback. A
     * JSONException thrown by a callback is printed and swallowed, so it never reaches the code
     * that delivers packets.
     */
    @Override
    public void processPacket(Packet packet) {
        if (packet instanceof Notice) {
            Notice notice = (Notice) packet;
            try {
                onNotice(notice);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (packet instanceof UserInfo) {
            UserInfo userInfo = (UserInfo) packet;
            try {
                onUserInfo(userInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (packet instanceof UserLogout) {
            UserLogout userLogout = (UserLogout) packet;
            try {
                onUserLogout(userLogout);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (packet instanceof NotifySignaling) {
            NotifySignaling notifySignaling = (NotifySignaling) packet;
            try {
                onNotifySignaling(notifySignaling);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each callback may throw JSONException, which processPacket catches and prints instead of
     * passing it on.
     */
    public abstract void onNotice(Notice notice) throws JSONException;
    public abstract void onUserInfo(UserInfo userInfo) throws JSONException;
    public abstract void onUserLogout(UserLogout userLogout) throws JSONException;
    public abstract void onNotifySignaling(NotifySignaling notifySignaling) throws JSONException;
}
