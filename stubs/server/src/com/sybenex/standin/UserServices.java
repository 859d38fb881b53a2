/*
 * The user services of the stand-in API gate, beside Accounts: the sign-up of a user who owes it
 * (POST /users/v1.0/signup with the signup_session) and the guardian's consent it may need
 * (/guardian/v1.0/...), and moving a game account to another user (/users/v1.0/me/game_accounts/
 * move;start|check|end and the transfer code's account), the user's accounts in a game, and game
 * profile images (/profileimage/v1.0/...) with the file server they are uploaded to and fetched
 * from (/profileimage/files/..., a path chosen here). StandInServer calls it under its lock.
 *
 * A move starts with the game account's own session (move;start gives token_id and token_secret,
 * the secret being the transfer code) and ends with the receiving user's session (move;end): the
 * receiver then holds the game account and the user it came from has none.
 *
 * A sign-up needs a guardian when the user's age is under the guardian policy's age limit or not
 * known: the sign-up answers 24902 with a guardian_session, on which the user either declares to
 * be of age (meet_age_limit, refused with 3717 when the server knows otherwise) or has a guardian
 * confirm by email (email/send, email/verify with the emailed code, agree). Either gives a
 * guardian_token, which the sign-up then takes in market_policy_token.
 */
package com.sybenex.standin;

import static com.sybenex.standin.Accounts.str;
import static com.sybenex.standin.StandInServer.ERR_BAD_REQUEST;
import static com.sybenex.standin.StandInServer.obj;

import com.sybenex.standin.Accounts.User;
import com.sybenex.standin.StandInServer.Call;
import com.sybenex.standin.StandInServer.Fail;
import com.sybenex.standin.StandInServer.Reply;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class UserServices {

    static final int ERR_NEED_GUARDIAN_AGREEMENT = 24902;
    static final int ERR_LIMITED_AGE = 3717;

    static final int ERR_GAME_ACCOUNT_NOT_CHANGEABLE = 3802;
    static final int ERR_IDENTICAL_USER = 3780;
    static final int ERR_NO_AUTHORIZATION = 49;
    private static final long MOVE_MILLIS = 600_000;
    private static final Pattern GAME_ACCOUNTS = Pattern.compile("/users/v1\\.0/me/game_accounts/([^/]+)");
    private static final Pattern GAMES = Pattern.compile("/users/v1\\.0/me/games/([^/]+)/accounts");
    private static final Pattern MY_PROFILE_IMAGE = Pattern.compile("/profileimage/v1\\.0/my/game_profile_images/([^/]+)");
    private static final Pattern PROFILE_IMAGE = Pattern.compile("/profileimage/v1\\.0/game_profile_images/([^/]+)");
    private static final Pattern FILES = Pattern.compile("/profileimage/files/(upload/)?([^/]+)");
    private static final Pattern GUARDIAN_PATH =
            Pattern.compile("/guardian/v1\\.0/sessions/([^/]+)/(meet_age_limit|email/send|email/verify|agree)");

    /** A guardian session: whose sign-up, and the email sent and verified in it. */
    static final class Guardian {
        String userId;
        String emailTokenId;
        String email;
        String code;
        String verifiedToken;
    }

    /** An uploaded image file and the user who uploaded it. */
    record ImageFile(String userId, String name, byte[] bytes) {
    }

    /** A started move of the game account of userId. */
    record Move(String tokenId, String userId, long expiresAt) {
    }

    private final StandInServer server;
    private final Accounts accounts;
    /** The guardian policy's age limit. */
    int ageLimit = 14;
    private final Map<String, Guardian> guardianSessions = new HashMap<>();
    /** guardian_token to the user it consents for. */
    private final Map<String, String> guardianTokens = new HashMap<>();
    /** The guardian email each user's sign-up was consented from. */
    private final Map<String, String> guardianEmails = new HashMap<>();
    String lastGuardianCode;
    /** Started moves by token_secret (the transfer code). */
    private final Map<String, Move> moves = new HashMap<>();
    /** Each user's accounts in other games, by game code. */
    private final Map<String, Map<String, List<Object>>> games = new HashMap<>();
    /** Upload tokens to the user they let upload. */
    private final Map<String, String> uploadTokens = new HashMap<>();
    private final Map<String, ImageFile> files = new HashMap<>();
    /** The profile image of each game account: {game_account_id, image_type, image_key, image_url, ...}. */
    private final Map<String, Map<String, Object>> profileImages = new HashMap<>();

    UserServices(StandInServer server, Accounts accounts) {
        this.server = server;
        this.accounts = accounts;
    }

    String guardianOf(String userId) {
        return guardianEmails.get(userId);
    }

    /** The reply for a path of these services, or null when the path is not one. */
    Reply route(Call call) {
        String m = call.method;
        String p = call.path;
        Matcher match;
        if (m.equals("POST") && p.equals("/users/v1.0/signup")) {
            return signUp(call);
        } else if (m.equals("GET") && p.equals("/guardian/v1.0/policies")) {
            return Reply.json(obj("policies", List.of(obj("age_limit", String.valueOf(ageLimit)))), "guardian policies");
        } else if (m.equals("POST") && (match = GUARDIAN_PATH.matcher(p)).matches()) {
            return guardian(call, match.group(1), match.group(2));
        } else if ((match = GAME_ACCOUNTS.matcher(p)).matches()) {
            return gameAccounts(call, match.group(1));
        } else if (m.equals("GET") && (match = GAMES.matcher(p)).matches()) {
            User user = accounts.sessionUser(call);
            List<Object> list = games.getOrDefault(user.id, Map.of()).getOrDefault(match.group(1), List.of());
            return Reply.json(list, list.size() + " accounts of " + user.id + " in " + match.group(1));
        } else if (m.equals("POST") && p.equals("/profileimage/v1.0/token")) {
            User user = accounts.sessionUser(call);
            String token = "up-" + server.randomText(24);
            uploadTokens.put(token, user.id);
            return Reply.json(obj("upload_url", server.getBaseUrl() + "/profileimage/files/upload/" + token), "upload token of " + user.id);
        } else if ((m.equals("POST") || m.equals("DELETE")) && (match = MY_PROFILE_IMAGE.matcher(p)).matches()) {
            return myProfileImage(call, match.group(1));
        } else if (m.equals("GET") && (match = PROFILE_IMAGE.matcher(p)).matches()) {
            Map<String, Object> image = profileImages.get(match.group(1));
            accounts.sessionUser(call);
            if (image == null) {
                throw new Fail(Accounts.ERR_KEY_NOT_FOUND, "no profile image of " + match.group(1));
            }
            return Reply.json(image, "profile image of " + match.group(1));
        }
        return null;
    }

    /** Adds an account of the user in the game of this code; gives its game_account_id. */
    String addGameAccount(User user, String gameCode, String characterName) {
        String id = UUID.randomUUID().toString().toUpperCase();
        games.computeIfAbsent(user.id, k -> new HashMap<>()).computeIfAbsent(gameCode, k -> new ArrayList<>())
                .add(obj("game_account_id", id, "game_code", gameCode, "character_name", characterName));
        return id;
    }

    // ---- profile images ----

    /**
     * The file server: a POST to an upload URL keeps the multipart "attachment" if it is an image
     * ({"successed":"true", id}, else "successed" INVALID_TOKEN or INVALID_FILE_TYPE); a GET of a
     * file gives its bytes back.
     */
    Reply fileServer(String method, String path, String contentType, byte[] body) {
        Matcher m = FILES.matcher(path);
        if (!m.matches()) {
            return new Reply(404, "text/plain; charset=utf-8", "unknown path", "unknown path");
        }
        if (m.group(1) == null) {
            ImageFile file = files.get(m.group(2));
            return file == null ? new Reply(404, "text/plain; charset=utf-8", "no such file", "no file")
                    : new Reply(200, "image/png", new String(file.bytes(), StandardCharsets.ISO_8859_1), "file " + m.group(2));
        }
        String userId = method.equals("POST") ? uploadTokens.remove(m.group(2)) : null;
        StandInServer.Upload upload = StandInServer.attachment(contentType, body);
        if (userId == null || upload == null || !StandInServer.isImage(upload.bytes())) {
            String outcome = userId == null ? "INVALID_TOKEN" : "INVALID_FILE_TYPE";
            return Reply.json(obj("successed", outcome), outcome);
        }
        String id = "img-" + server.randomText(16);
        files.put(id, new ImageFile(userId, upload.name(), upload.bytes()));
        return Reply.json(obj("successed", "true", "id", id), "kept " + upload.name() + " as " + id);
    }

    /**
     * Sets (POST {image_type, image_key, ...}) or removes (DELETE) the profile image of the
     * session's own game account: "fileserver" takes an image the user uploaded, "url" an image's
     * address.
     */
    private Reply myProfileImage(Call call, String gameAccountId) {
        User user = accounts.sessionUser(call);
        if (!gameAccountId.equals(user.gameAccountId)) {
            throw new Fail(ERR_NO_AUTHORIZATION, "not the session's game account");
        }
        if (call.method.equals("DELETE")) {
            if (profileImages.remove(gameAccountId) == null) {
                throw new Fail(Accounts.ERR_KEY_NOT_FOUND, "no profile image");
            }
            return Reply.json(Map.of(), "profile image of " + gameAccountId + " removed");
        }
        String type = str(call.params.get("image_type"));
        String key = str(call.params.get("image_key"));
        String url;
        if (type.equals("fileserver")) {
            ImageFile file = files.get(key);
            if (file == null || !file.userId().equals(user.id)) {
                throw new Fail(Accounts.ERR_KEY_NOT_FOUND, "no uploaded image " + key);
            }
            url = server.getBaseUrl() + "/profileimage/files/" + key;
        } else if (type.equals("url") && key.matches("https?://.+")) {
            url = key;
        } else {
            throw new Fail(ERR_BAD_REQUEST, "unknown image_type or image_key");
        }
        Map<String, Object> image = new LinkedHashMap<>(call.params);
        image.putAll(obj("game_account_id", gameAccountId, "image_type", type, "image_key", key, "image_url", url));
        profileImages.put(gameAccountId, image);
        return Reply.json(image, "profile image of " + gameAccountId);
    }

    // ---- game account moves ----

    private Reply gameAccounts(Call call, String what) {
        User user = accounts.sessionUser(call);
        boolean post = call.method.equals("POST");
        if (what.equals("move;check") && !post) {
            return Reply.json(obj("is_user_changeable", user.gameAccountId != null ? 1 : 0), "move check of " + user.id);
        } else if (what.equals("move;start") && post) {
            if (user.gameAccountId == null) {
                throw new Fail(ERR_GAME_ACCOUNT_NOT_CHANGEABLE, "no game account to move");
            }
            String tokenId = "mv-" + server.randomText(16);
            String secret = server.randomText(12).toUpperCase();
            moves.put(secret, new Move(tokenId, user.id, System.currentTimeMillis() + MOVE_MILLIS));
            return Reply.json(obj("token_id", tokenId, "token_secret", secret), "move of " + user.gameAccountId + " started");
        } else if (what.equals("move;end") && post) {
            User from = moved(str(call.params.get("token_secret")));
            Move move = moves.get(str(call.params.get("token_secret")));
            String tokenId = str(call.params.get("token_id"));
            if (!tokenId.isEmpty() && !tokenId.equals(move.tokenId())) {
                throw new Fail(Accounts.ERR_TOKEN_INVALID, "token_id does not match");
            }
            if (from == user) {
                throw new Fail(ERR_IDENTICAL_USER, "the game account is the user's already");
            }
            moves.remove(str(call.params.get("token_secret")));
            user.gameAccountId = from.gameAccountId;
            from.gameAccountId = null;
            return Reply.json(obj("game_account_id", user.gameAccountId), "game account moved to " + user.id);
        } else if (!post && !what.startsWith("move;")) {
            User from = moved(what);
            return Reply.json(obj("game_account_id", from.gameAccountId, "user_name", from.userName,
                    "login_name", from.loginName), "game account of transfer code");
        }
        return null;
    }

    /** The user whose game account a transfer code moves; 3301 when unknown or expired. */
    private User moved(String secret) {
        Move move = moves.get(secret);
        User from = move == null || move.expiresAt() < System.currentTimeMillis() ? null : accounts.user(move.userId());
        if (from == null || from.gameAccountId == null) {
            throw new Fail(Accounts.ERR_TOKEN_NOT_FOUND, "unknown or expired transfer code");
        }
        return from;
    }

    // ---- sign-up and guardian ----

    private boolean needsGuardian(User user) {
        return user.age <= 0 || user.age < ageLimit;
    }

    private Reply signUp(Call call) {
        User user = accounts.signUpUser(str(call.params.get("signup_session")));
        if (needsGuardian(user)) {
            Object policies = call.params.get("market_policy_token");
            String token = policies instanceof Map ? str(((Map<?, ?>) policies).get("guardian_token")) : "";
            if (!user.id.equals(guardianTokens.remove(token))) {
                String session = "gs-" + server.randomText(24);
                Guardian guardian = new Guardian();
                guardian.userId = user.id;
                guardianSessions.put(session, guardian);
                return Accounts.failure(ERR_NEED_GUARDIAN_AGREEMENT, "a guardian's consent is needed", "guardian_session", session);
            }
        }
        return Reply.json(obj("login_token", accounts.finishSignUp(user)), "signed up " + user.id);
    }

    private Reply guardian(Call call, String session, String action) {
        Guardian guardian = guardianSessions.get(session);
        if (guardian == null) {
            throw new Fail(Accounts.ERR_TOKEN_NOT_FOUND, "unknown guardian session");
        }
        User user = accounts.user(guardian.userId);
        switch (action) {
            case "meet_age_limit":
                if (user.age > 0 && user.age < ageLimit) {
                    throw new Fail(ERR_LIMITED_AGE, "the user is under " + ageLimit);
                }
                return consent(session, guardian, null);
            case "email/send": {
                String email = str(call.params.get("guardian_email"));
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    throw new Fail(ERR_BAD_REQUEST, "guardian_email is not an email address");
                }
                guardian.email = email;
                guardian.emailTokenId = "et-" + server.randomText(16);
                guardian.code = String.format("%06d", server.randomInt(1_000_000));
                lastGuardianCode = guardian.code;
                System.out.println("guardian code for " + email + ": " + guardian.code);
                return Reply.json(obj("email_token_id", guardian.emailTokenId), "guardian email to " + email);
            }
            case "email/verify":
                if (guardian.emailTokenId == null || !guardian.emailTokenId.equals(str(call.params.get("email_token_id")))) {
                    throw new Fail(Accounts.ERR_TOKEN_NOT_FOUND, "unknown email_token_id");
                }
                if (!guardian.code.equals(str(call.params.get("email_token_secret")))) {
                    throw new Fail(Accounts.ERR_TOKEN_INVALID, "wrong code");
                }
                guardian.verifiedToken = "vg-" + server.randomText(24);
                return Reply.json(obj("verified_guardian_email_token", guardian.verifiedToken), "guardian email verified");
            default:
                if (guardian.verifiedToken == null || !guardian.verifiedToken.equals(str(call.params.get("verified_guardian_email_token")))) {
                    throw new Fail(Accounts.ERR_TOKEN_INVALID, "no verified guardian email");
                }
                return consent(session, guardian, guardian.email);
        }
    }

    /** The guardian session ends in a guardian_token for its user's sign-up. */
    private Reply consent(String session, Guardian guardian, String email) {
        guardianSessions.remove(session);
        String token = "gt-" + server.randomText(24);
        guardianTokens.put(token, guardian.userId);
        if (email != null) {
            guardianEmails.put(guardian.userId, email);
        }
        return Reply.json(obj("guardian_token", token), "guardian consent for " + guardian.userId);
    }
}
