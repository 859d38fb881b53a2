package com.sybenex.android.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sybenex.android.mop.cligate.CliGateConfiguration;
import com.sybenex.android.mop.cligate.CliGateConnection;
import com.sybenex.android.mop.cligate.ConnectionCreationListener;
import com.sybenex.android.mop.cligate.api.packet.signaling.JoinIQ;
import com.sybenex.android.mop.cligate.api.packet.signaling.NotifySignaling;
import com.sybenex.android.mop.cligate.api.packet.signaling.SendMessageIQ;
import com.sybenex.android.mop.cligate.filter.IQTransactionIdFilter;
import com.sybenex.android.mop.cligate.packet.CliGateError;
import com.sybenex.android.mop.cligate.packet.IQ;
import com.sybenex.android.mop.cligate.packet.Packet;
import com.sybenex.android.mop.cligate.packet.PacketTypeFilter;
import com.sybenex.standin.CliGateServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The SDK's CliGate signalling as an app calls it through CliGateApiManager, against the CliGate
 * stand-in on this machine: the login with an authn token of the API gate, ICE servers, a room and
 * its members' messages, and the listeners told what the server pushes.
 */
public class CliGateTest extends SdkTest {

    /** What the listeners were told, as "who.event json", in order. */
    private static final List<String> TOLD = new CopyOnWriteArrayList<>();
    private static boolean listening;
    private CliGateServer cliGate;
    private CliGateApiManager gate;
    private String appId;

    /** Records what it is told under its role: signal, app or login. */
    private static final class Listener implements BaseCliGateManager.OnSignalingListener,
            BaseCliGateManager.OnAppConfigListener, BaseCliGateManager.OnLoginListener {
        private final String who;

        Listener(String who) {
            this.who = who;
        }

        private void told(String event, JSONObject json) {
            TOLD.add(who + "." + event + " " + json);
        }

        @Override public void onNotifySignaling(JSONObject json) { told("notify", json); }
        @Override public void onNotifyAppConfig(JSONObject json) { told("notify", json); }
        @Override public void onSystemError(JSONObject json) { told("error", json); }
        @Override public void onUserInfo(JSONObject json) { told("info", json); }
        @Override public void onUserLogout(JSONObject json) { told("logout", json); }
        @Override public void onNoticeMessage(JSONObject json) { told("notice", json); }
    }

    /** Another member: a second connection of the SDK's CliGate classes, logged in as that user. */
    private final class Member {
        final CliGateConnection connection;
        final BlockingQueue<String> signals = new LinkedBlockingQueue<>();

        Member(String userId) throws Exception {
            CliGateConfiguration config = new CliGateConfiguration(appId, "127.0.0.1", cliGate.getPort(), 1,
                    "127.0.0.1", 400, 1001, 2201, 1000, 1);
            config.setConnectionTimeout(5000);
            config.setReadTimeout(60000);
            connection = new CliGateConnection(config);
            connection.connect();
            AtomicReference<String> failed = new AtomicReference<>();
            connection.setConnectionCreationListener(new ConnectionCreationListener() {
                @Override public void connectionCreated(String json) { }
                @Override public void connectionFailed(CliGateError error) { failed.set(String.valueOf(error)); }
            });
            connection.addPacketListener(p -> signals.add(p.getResponseData()), new PacketTypeFilter(NotifySignaling.class));
            connection.login(server.issueAuthnToken(userId));
            assertTrue(String.valueOf(failed.get()), connection.isAuthenticated());
        }

        JSONObject request(IQ iq) throws Exception {
            BlockingQueue<Packet> reply = new LinkedBlockingQueue<>();
            connection.addPacketListener(reply::add, new IQTransactionIdFilter(iq.getTransactionId()));
            connection.sendPacket(iq);
            return new JSONObject(reply.poll(WAIT, TimeUnit.MILLISECONDS).getResponseData());
        }

        JSONObject nextSignal() throws Exception {
            return new JSONObject(signals.poll(WAIT, TimeUnit.MILLISECONDS));
        }
    }

    @Before
    public void startCliGate() throws Exception {
        cliGate = new CliGateServer(server, 0);
        cliGate.start();
        appId = NcPlatformSdk.getAppIdInternal();
        gate = CliGateApiManager.get();
        gate.initialize("127.0.0.1", cliGate.getPort());
        if (!listening) {
            gate.addOnSignalingListener(new Listener("signal"));
            gate.addOnAppListener(new Listener("app"));
            listening = true;
        }
        gate.setOnLoginListener(new Listener("login"));
        TOLD.clear();
    }

    @After
    public void stopCliGate() {
        gate.disconnect();
        cliGate.stop();
    }

    /** Runs the host until a listener was told that event with that text in it; gives its JSON. */
    private JSONObject told(String event, String containing) throws Exception {
        AtomicReference<String> found = new AtomicReference<>();
        driver.runUntil(() -> {
            for (String told : TOLD) {
                if (told.startsWith(event + " ") && told.contains(containing)) {
                    found.set(told.substring(event.length() + 1));
                    return true;
                }
            }
            return false;
        }, WAIT);
        assertNotNull(event + " " + containing + " in " + TOLD, found.get());
        return new JSONObject(found.get());
    }

    private NcResult connect(String authnToken) throws InterruptedException {
        return call(cb -> gate.connect(appId, 2201, authnToken, cb));
    }

    /**
     * Connected with an authn token of the API gate, the app gets the ICE servers, joins a room,
     * is told of the other member's joining and its answer, its own offer reaches the other, it
     * keeps the link alive and leaves; a message to the room it left is refused.
     */
    @Test
    public void connectGetIceServersJoinMessageAndLeave() throws Exception {
        String userId = server.createUser("cligate-a", "pw");
        cliGate.setIceServers("stun:stun.standin:3478", "turn:turn.standin:3478");

        NcResult connected = connect(server.issueAuthnToken(userId));
        assertOk(connected);
        assertEquals(userId, connected.getData().getString("UserId"));
        assertTrue(gate.isConnected());
        NcResult ice = call(gate::getIceServers);
        assertEquals("turn:turn.standin:3478",
                ice.getData().getJSONObject("IceServers").getJSONArray("IceServer").getJSONObject(1).getString("Url"));
        NcResult joined = call(cb -> gate.join(0, "play-app", 1080, 1920, 0, 0, "ready", cb));
        String roomId = joined.getData().getString("RoomId");

        String otherId = server.createUser("cligate-b", "pw");
        Member other = new Member(otherId);
        JoinIQ join = new JoinIQ();
        join.setParams(1, "play-app", 0, 0, 0, 0, null);
        assertEquals(2, other.request(join).getInt("Members"));
        assertEquals(otherId, told("signal.notify", "UserJoin").getString("UserId"));
        NcResult sent = call(cb -> gate.sendMessage("Offer", roomId, 0, false, Map.of("Sdp", "v=0 offer"), cb));
        assertEquals(1, sent.getData().getInt("Delivered"));
        JSONObject offer = other.nextSignal();
        assertEquals("Offer", offer.getString("Command"));
        assertEquals(userId, offer.getString("UserId"));
        assertEquals("v=0 offer", offer.getJSONObject("Options").getString("Sdp"));
        SendMessageIQ answer = new SendMessageIQ();
        answer.setParams("Answer", roomId, 1, false, Map.of("Sdp", "v=0 answer"));
        other.request(answer);
        assertEquals("v=0 answer", told("signal.notify", "Answer").getJSONObject("Options").getString("Sdp"));
        assertTrue(call(cb -> gate.signalingKeepAliveIQ(0, cb)).isSucceed());

        assertTrue(call(cb -> gate.leaveRoom(0, roomId, cb)).isSucceed());
        JSONObject left = other.nextSignal();
        assertEquals("LeaveRoom", left.getString("Command"));
        assertEquals(userId, left.getString("UserId"));
        NcResult refused = call(cb -> gate.sendMessage("Offer", roomId, 0, false, null, cb));
        assertEquals(811, refused.getError().getInt("domain"));
        assertEquals(CliGateServer.ERR_NOT_IN_ROOM, refused.getError().getInt("error"));
    }

    /**
     * The server's pushes reach the listener of their kind: app data the app listener, a notice
     * the login listener, and a signalling command the client doesn't know the login listener as
     * error 819/3003.
     */
    @Test
    public void pushesReachTheirListeners() throws Exception {
        assertTrue(connect(server.issueAuthnToken(server.createUser("cligate-c", "pw"))).isSucceed());
        String roomId = call(cb -> gate.join(0, "play-app", 1080, 1920, 0, 0, null, cb)).getData().getString("RoomId");
        Member other = new Member(server.createUser("cligate-d", "pw"));
        JoinIQ join = new JoinIQ();
        join.setParams(1, "play-app", 0, 0, 0, 0, null);
        other.request(join);
        for (String command : new String[] {"AppData", "Shout"}) {
            SendMessageIQ message = new SendMessageIQ();
            message.setParams(command, roomId, 1, false, Map.of("Value", command + " value"));
            other.request(message);
        }
        cliGate.notice("maintenance at ten");

        assertEquals("AppData value", told("app.notify", "AppData").getJSONObject("Options").getString("Value"));
        assertEquals(3003, told("login.error", "").getInt("error"));
        assertEquals("maintenance at ten", told("login.notice", "").getString("Text"));
    }

    /**
     * After a disconnect, the authn token already used is refused at login, and a client id that
     * the server doesn't know is refused at the key exchange: each time the callback gets the
     * server's error.
     */
    @Test
    public void usedTokenOrUnknownAppIsRefused() throws Exception {
        String token = server.issueAuthnToken(server.createUser("cligate-e", "pw"));
        assertTrue(connect(token).isSucceed());
        gate.disconnect();
        assertFalse(gate.isConnected());

        NcResult refused = connect(token);
        assertEquals(CliGateServer.ERR_TOKEN_REFUSED, refused.getError().getInt("error"));
        assertFalse(gate.isConnected());

        String other = server.issueAuthnToken(server.createUser("cligate-f", "pw"));
        NcResult unknownApp = call(cb -> gate.connect("NO-SUCH-APP", 2201, other, cb));
        assertEquals(CliGateServer.ERR_UNKNOWN_APP, unknownApp.getError().getInt("error"));
        assertFalse(gate.isConnected());
    }

    /**
     * Connecting again closes the link it replaces: the listeners are told neither a logout nor a
     * lost link, and the new link gets the server's notices.
     */
    @Test
    public void connectAgainReplacesTheLink() throws Exception {
        String userId = server.createUser("cligate-h", "pw");
        assertTrue(connect(server.issueAuthnToken(userId)).isSucceed());
        assertTrue(connect(server.issueAuthnToken(userId)).isSucceed());
        cliGate.notice("after reconnect");

        told("login.notice", "after reconnect");
        assertFalse(TOLD.toString(), TOLD.toString().contains("logout") || TOLD.toString().contains("error"));
        assertTrue(gate.isConnected());
    }

    /** A notice already on its way to the main thread is dropped once the login listener is cleared. */
    @Test
    public void noticeAfterTheLoginListenerIsClearedIsDropped() throws Exception {
        assertTrue(connect(server.issueAuthnToken(server.createUser("cligate-i", "pw"))).isSucceed());
        shadowOf(Looper.getMainLooper()).idle();
        cliGate.notice("nobody listens");
        long end = System.currentTimeMillis() + WAIT;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        gate.setOnLoginListener(null);

        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TOLD.isEmpty());
    }

    /**
     * A call while not connected connects with an authn token of the logged-in user for this app
     * and registers the user, whose info the login listener is told; with no user logged in it
     * fails as 812/3001.
     */
    @Test
    public void callWhileNotConnectedConnectsFirst() throws Exception {
        NcResult noUser = call(gate::getIceServers);
        assertEquals(812, noUser.getError().getInt("domain"));
        assertEquals(3001, noUser.getError().getInt("error"));
        assertFalse(gate.isConnected());

        String userId = login("cligate-f");
        NcResult ice = call(gate::getIceServers);
        assertOk(ice);
        assertTrue(gate.isConnected());
        assertEquals(appId, new JSONObject(server.lastJwtPayload()).getJSONObject("request").getString("app_id"));
        assertEquals(userId, told("login.info", "").getString("UserId"));
    }

    /**
     * When the user logs in elsewhere, the server sends user logout and drops the connection: the
     * login listener is told both, the signalling listener the lost link, and the app is no
     * longer connected.
     */
    @Test
    public void connectionDroppedByTheServerTellsTheListeners() throws Exception {
        String userId = server.createUser("cligate-g", "pw");
        assertTrue(connect(server.issueAuthnToken(userId)).isSucceed());

        new Member(userId);

        assertEquals(userId, told("login.logout", "").getString("UserId"));
        assertEquals(3002, told("signal.error", "").getInt("error"));
        assertEquals(819, told("login.error", "").getInt("domain"));
        assertFalse(gate.isConnected());
    }
}
