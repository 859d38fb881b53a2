/*
 * A stand-in for the CliGate server, the TCP signalling server that the SDK's CliGate client
 * (CliGateConnection, CliGateApiManager) logs in to; it runs on this machine for the tests and on
 * its own (main).
 *
 * It speaks the client's "STS/1.0" frames: a request "POST <name> STS/1.0", "s:<id>", "l:<bytes>",
 * a blank line and <Request>...</Request>; a reply "STS/1.0 <status> <text>", "s:<id>R", "l:" and
 * <Reply>...</Reply> (an <Error code text/> when refused); a push "POST <uri> STS/1.0", "l:" and
 * <Message>...</Message>. The login is the client's: LoginTokenStart (client random; it answers
 * its own random and its RSA public key), TokenKeyData (the premaster secret and the authn token,
 * each RSA-encrypted with PKCS#1 padding on a JVM or none on Android, both taken, and the AppId,
 * refused unless the configuration server issued that app a key), after which
 * each direction is one RC4 stream keyed from the premaster and the randoms, and LoginFinish,
 * which answers the user or refuses the token. The token is one that the stand-in API gate
 * issued: the server signs its user in through that gate's own login_session calls, which use it
 * up. A user who logs in again elsewhere is sent /Presence/UserLogout and the older connection is
 * reset.
 *
 * Once logged in: KeepAlive; RegisterUser (answered, then /Presence/UserInfo); GetIceServers from
 * its settings; Join puts the user in the room of the PlayAppId (made at the first join);
 * SendMessage hands the request to the room's other members as /MplayerSignaling/NotifySignaling
 * with the sender's UserId; the others are told UserJoin and LeaveRoom as Commands the same way.
 * notice(text) sends /Presence/Message to everyone. The element names of the replies and pushes
 * are chosen here, in the client's PascalCase; the requests' are the client's.
 */
package com.sybenex.standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sybenex.standin.StandInServer.Call;
import com.sybenex.standin.StandInServer.Json;
import com.sybenex.standin.StandInServer.Reply;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CliGateServer {

    public static final int ERR_BAD_REQUEST = 400;
    /** The authn token is unknown, used or expired. */
    public static final int ERR_TOKEN_REFUSED = 401;
    public static final int ERR_NOT_LOGGED_IN = 403;
    /** No such room, or the user is not in it. */
    public static final int ERR_NOT_IN_ROOM = 404;
    /** The AppId is not an app that the configuration server knows. */
    public static final int ERR_UNKNOWN_APP = 405;

    static final String NOTIFY_SIGNALING = "/MplayerSignaling/NotifySignaling";
    static final String USER_INFO = "/Presence/UserInfo";
    static final String USER_LOGOUT = "/Presence/UserLogout";
    static final String NOTICE = "/Presence/Message";

    private final StandInServer api;
    private final int requestedPort;
    private final SecureRandom random = new SecureRandom();
    private final KeyPair keys;
    private ServerSocket socket;
    private volatile boolean echo;

    // State, guarded by this.
    private final List<Client> clients = new ArrayList<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private int roomCount;
    private List<String> iceServers;

    /** A room: its members in order of joining. */
    private record Room(String id, String playAppId, Set<Client> members) {
    }

    /** One request: its name, transaction id (-1 without one) and body. */
    private record Frame(String name, long id, String body) {
    }

    /** Checks authn tokens against that stand-in API gate. */
    public CliGateServer(StandInServer api, int port) {
        this.api = api;
        this.requestedPort = port;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keys = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the stand-in server (API gate) and this CliGate server beside it. */
    public static void main(String[] args) throws IOException {
        StandInServer api = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        CliGateServer cliGate = new CliGateServer(api, args.length > 1 ? Integer.parseInt(args[1]) : 18090);
        api.setEcho(true);
        cliGate.echo = true;
        api.start();
        cliGate.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            cliGate.stop();
            api.stop();
        }));
        System.out.println("stand-in server at " + api.getBaseUrl() + ", CliGate at 127.0.0.1:" + cliGate.getPort());
    }

    public synchronized void start() throws IOException {
        socket = new ServerSocket();
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort));
        if (iceServers == null) {
            iceServers = List.of("stun:127.0.0.1:3478");
        }
        Thread accept = new Thread(this::accept, "CliGate stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    /** Stops listening and resets every connection. */
    public void stop() {
        List<Client> open;
        synchronized (this) {
            open = new ArrayList<>(clients);
            try {
                socket.close();
            } catch (IOException ignored) {
                // closed already
            }
        }
        open.forEach(Client::drop);
    }

    public synchronized int getPort() {
        return socket.getLocalPort();
    }

    /** The ICE server URLs that GetIceServers answers; one STUN server on this machine by default. */
    public synchronized void setIceServers(String... urls) {
        iceServers = List.of(urls);
    }

    /** Sends a notice (/Presence/Message) to every user logged in. */
    public synchronized void notice(String text) {
        for (Client client : clients) {
            if (client.loggedIn) {
                client.push(NOTICE, tag("Text", text));
            }
        }
    }

    private void accept() {
        try {
            while (true) {
                Client client = new Client(socket.accept());
                synchronized (this) {
                    clients.add(client);
                }
                Thread thread = new Thread(client, "CliGate stand-in client");
                thread.setDaemon(true);
                thread.start();
            }
        } catch (IOException e) {
            // stopped
        }
    }

    // ---- requests ----

    private void handle(Client c, Frame f) {
        String body = f.body();
        switch (f.name()) {
            case "/Sts/Connect":
                return;
            case "/Auth/LoginTokenStart":
                c.clientRand = Base64.getDecoder().decode(field(body, "ClientRand"));
                c.serverRand = new byte[32];
                random.nextBytes(c.serverRand);
                c.reply(f, tag("ServerRand", b64(c.serverRand)) + tag("ServerPublicKey", publicKeyBlob()));
                return;
            case "/Auth/TokenKeyData":
                tokenKeyData(c, f);
                return;
            case "/Auth/LoginFinish":
                loginFinish(c, f);
                return;
            default:
                break;
        }
        if (!c.loggedIn) {
            c.error(f, ERR_NOT_LOGGED_IN, "not logged in");
            return;
        }
        synchronized (this) {
            switch (f.name()) {
                case "/MplayerSignaling/KeepAlive":
                    c.reply(f, "");
                    break;
                case "/MplayerSignaling/RegisterUser":
                    c.userType = field(body, "UserType");
                    c.reply(f, "");
                    c.push(USER_INFO, c.identity() + tag("UserType", c.userType));
                    break;
                case "/MplayerSignaling/GetIceServers":
                    StringBuilder servers = new StringBuilder();
                    iceServers.forEach(url -> servers.append("<IceServer>").append(tag("Url", url)).append("</IceServer>"));
                    c.reply(f, "<IceServers>" + servers + "</IceServers>");
                    break;
                case "/MplayerSignaling/Join":
                    join(c, f);
                    break;
                case "/MplayerSignaling/LeaveRoom":
                case "/MplayerSignaling/SendMessage":
                    Room room = rooms.get(field(body, "RoomId"));
                    if (room == null || !room.members().contains(c)) {
                        c.error(f, ERR_NOT_IN_ROOM, "not in room " + field(body, "RoomId"));
                    } else if (f.name().endsWith("/SendMessage")) {
                        int delivered = tellOthers(room, c, inner(body) + tag("UserId", c.userId()));
                        c.reply(f, tag("RoomId", room.id()) + tag("Delivered", String.valueOf(delivered)));
                    } else {
                        leave(room, c);
                        c.reply(f, tag("RoomId", room.id()));
                    }
                    break;
                default:
                    c.error(f, ERR_BAD_REQUEST, "unknown request " + f.name());
            }
        }
    }

    private void tokenKeyData(Client c, Frame f) {
        byte[] premaster;
        String token;
        try {
            premaster = rsaOpen(field(f.body(), "PremasterSecret"), 48);
            token = new String(rsaOpen(field(f.body(), "AuthnToken"), 0), UTF_8);
            if (premaster[0] != 3 || premaster[1] != 3 || c.clientRand == null) {
                throw new GeneralSecurityException("not a premaster secret of this login");
            }
        } catch (GeneralSecurityException | RuntimeException e) {
            c.error(f, ERR_BAD_REQUEST, "cannot open the key data");
            return;
        }
        if (!api.knowsApp(field(f.body(), "AppId"))) {
            c.error(f, ERR_UNKNOWN_APP, "unknown AppId " + field(f.body(), "AppId"));
            return;
        }
        c.user = redeem(token);
        byte[] block = derive(derive(premaster, 48, c.clientRand, c.serverRand), 288, c.serverRand, c.clientRand);
        c.reply(f, "");
        try {
            c.reader = rc4(Cipher.DECRYPT_MODE, Arrays.copyOfRange(block, 32, 160));
            c.writer = rc4(Cipher.ENCRYPT_MODE, Arrays.copyOfRange(block, 160, 288));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private void loginFinish(Client c, Frame f) {
        if (c.user == null || c.writer == null) {
            c.error(f, ERR_TOKEN_REFUSED, "authn token refused");
            c.drop();
            return;
        }
        synchronized (this) {
            for (Client other : new ArrayList<>(clients)) {
                if (other != c && other.loggedIn && other.userId().equals(c.userId())) {
                    other.push(USER_LOGOUT, tag("UserId", other.userId()) + tag("Reason", "logged in elsewhere"));
                    other.drop();
                }
            }
            c.loggedIn = true;
        }
        c.reply(f, c.identity());
    }

    /** The {user_id, game_account_id} the token proves, signed in at the API gate; null if refused. */
    private Map<String, Object> redeem(String token) {
        try {
            Call start = new Call();
            start.method = "POST";
            start.path = "/sessions/v1.0/login_session";
            start.params = StandInServer.obj("authn_token", token, "auth_provider_code", "");
            Map<String, Object> login = json(api.answer(start));
            Call finish = new Call();
            finish.method = "POST";
            finish.path = "/sessions/v1.0/login_session;finish";
            finish.session = (String) login.get("session");
            finish.params = StandInServer.obj("login_session_id", login.get("login_session_id"));
            return json(api.answer(finish));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Map<String, Object> json(Reply reply) {
        if (reply.status() != 200) {
            throw new IllegalStateException(reply.outcome());
        }
        return StandInServer.asMap(Json.parse(reply.body()));
    }

    private void join(Client c, Frame f) {
        String playAppId = field(f.body(), "PlayAppId");
        if (playAppId == null || playAppId.isEmpty()) {
            c.error(f, ERR_BAD_REQUEST, "PlayAppId is required");
            return;
        }
        Room room = rooms.values().stream().filter(r -> r.playAppId().equals(playAppId)).findFirst().orElse(null);
        if (room == null) {
            room = new Room("room-" + ++roomCount, playAppId, new LinkedHashSet<>());
            rooms.put(room.id(), room);
        }
        if (room.members().add(c)) {
            tellOthers(room, c, tag("Command", "UserJoin") + tag("RoomId", room.id()) + tag("UserId", c.userId())
                    + inner(f.body()));
        }
        c.reply(f, tag("RoomId", room.id()) + tag("Members", String.valueOf(room.members().size())));
    }

    private void leave(Room room, Client c) {
        room.members().remove(c);
        tellOthers(room, c, tag("Command", "LeaveRoom") + tag("RoomId", room.id()) + tag("UserId", c.userId())
                + tag("UserType", c.userType));
        if (room.members().isEmpty()) {
            rooms.remove(room.id());
        }
    }

    /** Pushes the message to the room's members but one; gives how many it reached. */
    private int tellOthers(Room room, Client from, String message) {
        int reached = 0;
        for (Client member : room.members()) {
            if (member != from && member.push(NOTIFY_SIGNALING, message)) {
                reached++;
            }
        }
        return reached;
    }

    private synchronized void gone(Client c) {
        clients.remove(c);
        for (Room room : new ArrayList<>(rooms.values())) {
            if (room.members().contains(c)) {
                leave(room, c);
            }
        }
    }

    // ---- crypto: the client's RSA key blob and premaster, and its RC4 key schedule ----

    /** LE32 length, exponent little-endian, LE32 length, modulus little-endian; Base64. */
    private String publicKeyBlob() {
        RSAPublicKey pub = (RSAPublicKey) keys.getPublic();
        byte[] e = littleEndian(pub.getPublicExponent());
        byte[] n = littleEndian(pub.getModulus());
        ByteBuffer blob = ByteBuffer.allocate(8 + e.length + n.length).order(ByteOrder.LITTLE_ENDIAN);
        blob.putInt(e.length).put(e).putInt(n.length).put(n);
        return b64(blob.array());
    }

    private static byte[] littleEndian(BigInteger value) {
        byte[] bytes = value.toByteArray();
        return reverse(bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes);
    }

    /**
     * Opens Base64 of the reversed RSA ciphertext of the reversed message: a PKCS#1 block is
     * unpadded; a raw one gives its last length bytes (0: all after its leading zeros).
     */
    private byte[] rsaOpen(String text, int length) throws GeneralSecurityException {
        Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding");
        rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        byte[] opened = rsa.doFinal(reverse(Base64.getDecoder().decode(text)));
        int size = (((RSAPublicKey) keys.getPublic()).getModulus().bitLength() + 7) / 8;
        byte[] block = new byte[size];
        System.arraycopy(opened, 0, block, size - opened.length, opened.length);
        int start;
        if (block[0] == 0 && block[1] == 2) {
            start = 3;
            while (start < size && block[start - 1] != 0) {
                start++;
            }
        } else if (length > 0) {
            start = size - length;
        } else {
            start = 0;
            while (start < size && block[start] == 0) {
                start++;
            }
        }
        return reverse(Arrays.copyOfRange(block, start, size));
    }

    /** size bytes of MD5(secret ‖ SHA-256(d(o) ‖ secret ‖ a ‖ b)) for o = 0, 1, ...; d(o) is o%26+1 letters. */
    private static byte[] derive(byte[] secret, int size, byte[] a, byte[] b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            for (int o = 0; out.size() < size; o++) {
                byte[] dummy = new byte[o % 26 + 1];
                Arrays.fill(dummy, (byte) ('A' + dummy.length));
                MessageDigest sha = MessageDigest.getInstance("SHA-256");
                sha.update(dummy);
                sha.update(secret);
                sha.update(a);
                sha.update(b);
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                md5.update(secret);
                out.write(md5.digest(sha.digest()));
            }
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException(e);
        }
        return Arrays.copyOf(out.toByteArray(), size);
    }

    private static Cipher rc4(int mode, byte[] key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("ARCFOUR");
        cipher.init(mode, new SecretKeySpec(key, "ARCFOUR"));
        return cipher;
    }

    private static byte[] reverse(byte[] bytes) {
        byte[] out = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            out[i] = bytes[bytes.length - 1 - i];
        }
        return out;
    }

    private static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    // ---- XML ----

    /** The unescaped text of the first element of that name; "" for an empty one, null if none. */
    private static String field(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + "(?:>(.*?)</" + name + ">|\\s*/>)", Pattern.DOTALL).matcher(xml);
        return !m.find() ? null : m.group(1) == null ? "" : unescape(m.group(1));
    }

    /** What the <Request> element holds. */
    private static String inner(String body) {
        String text = body.trim();
        return text.startsWith("<Request>") ? text.substring(9, text.lastIndexOf("</Request>")) : "";
    }

    private static String tag(String name, String text) {
        return "<" + name + ">" + escape(text) + "</" + name + ">";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    private static String unescape(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&amp;", "&");
    }

    // ---- connections ----

    private final class Client implements Runnable {
        private final Socket socket;
        private final InputStream in;
        private final OutputStream out;
        /** RC4 of each direction, from TokenKeyData's reply on. */
        private volatile Cipher reader;
        private volatile Cipher writer;
        private byte[] clientRand;
        private byte[] serverRand;
        /** {user_id, game_account_id} of the token sent, or null. */
        private volatile Map<String, Object> user;
        private volatile boolean loggedIn;
        private String userType = "0";

        Client(Socket socket) throws IOException {
            this.socket = socket;
            socket.setTcpNoDelay(true);
            this.in = socket.getInputStream();
            this.out = socket.getOutputStream();
        }

        String userId() {
            return String.valueOf(user.get("user_id"));
        }

        /** The UserId and GameAccountId elements of the user. */
        String identity() {
            return tag("UserId", userId()) + tag("GameAccountId", String.valueOf(user.get("game_account_id")));
        }

        @Override
        public void run() {
            try {
                Frame frame;
                while ((frame = read()) != null) {
                    if (echo) {
                        System.out.println("CliGate " + frame.name() + (user == null ? "" : " of " + userId()));
                    }
                    handle(this, frame);
                }
            } catch (IOException | RuntimeException e) {
                // reset, closed or broken
            } finally {
                gone(this);
                drop();
            }
        }

        private Frame read() throws IOException {
            StringBuilder head = new StringBuilder();
            while (head.length() < 4 || !head.substring(head.length() - 4).equals("\r\n\r\n")) {
                int b = next();
                if (b < 0) {
                    return null;
                }
                head.append((char) b);
            }
            String[] lines = head.toString().split("\r\n");
            long id = -1;
            int length = 0;
            for (String line : lines) {
                if (line.startsWith("s:")) {
                    id = Long.parseLong(line.substring(2).trim());
                } else if (line.startsWith("l:")) {
                    length = Integer.parseInt(line.substring(2).trim());
                }
            }
            byte[] body = new byte[length];
            for (int i = 0; i < length; i++) {
                int b = next();
                if (b < 0) {
                    throw new EOFException();
                }
                body[i] = (byte) b;
            }
            return new Frame(lines[0].split(" ")[1], id, new String(body, UTF_8));
        }

        private int next() throws IOException {
            int b = in.read();
            return b < 0 || reader == null ? b : reader.update(new byte[] {(byte) b})[0] & 0xff;
        }

        void reply(Frame f, String inner) {
            send("STS/1.0 200 OK\r\ns:" + f.id() + "R\r\n", inner.isEmpty() ? "<Reply/>" : "<Reply>" + inner + "</Reply>");
        }

        void error(Frame f, int code, String text) {
            send("STS/1.0 " + code + " " + text + "\r\ns:" + f.id() + "R\r\n",
                    "<Reply><Error code=\"" + code + "\" text=\"" + escape(text) + "\"/></Reply>");
        }

        boolean push(String uri, String message) {
            return send("POST " + uri + " STS/1.0\r\n", "<Message>" + message + "</Message>");
        }

        /** Writes one frame, RC4-encrypted once the keys are made; false when the connection is gone. */
        synchronized boolean send(String head, String body) {
            byte[] content = body.getBytes(UTF_8);
            byte[] start = (head + "l:" + content.length + "\r\n\r\n").getBytes(UTF_8);
            byte[] frame = Arrays.copyOf(start, start.length + content.length);
            System.arraycopy(content, 0, frame, start.length, content.length);
            try {
                out.write(writer == null ? frame : writer.update(frame));
                out.flush();
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        /** Closes the connection with a reset, as a dropped link. */
        void drop() {
            try {
                socket.setSoLinger(true, 0);
                socket.close();
            } catch (IOException ignored) {
                // closed already
            }
        }
    }
}
