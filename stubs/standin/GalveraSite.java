/*
 * Stand-in for the Galvera site and API server (a game's server, not rebuilt here), on top of
 * StandInServer: device users and their one-time tokens, the OAuth token and login pages, the
 * profile and connections, A/B tests with per-identity selections, analytics events, the
 * prefetch manifest with its files, and videos (one by id, suggestions, likes) with their media
 * files. The site is at url("/"), the API at url("/v1/").
 */
package standin;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalveraSite {

    public static class User {
        public final String id;
        public final String identifier;
        public String oneTimeToken = UUID.randomUUID().toString();
        public final List<String> connections = new CopyOnWriteArrayList<>();
        /** Ids of the videos this user likes. */
        public final Set<Long> likes = ConcurrentHashMap.newKeySet();

        User(String id, String identifier) {
            this.id = id;
            this.identifier = identifier;
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject().put("id", id).put("username", "player" + id).put("identifier", identifier);
        }
    }

    public static final String SCOPE = "basic,video";

    public final StandInServer server;
    private final String clientId;
    private final String clientSecret;
    public final Map<String, User> users = new ConcurrentHashMap<>();
    public final Map<String, User> accessTokens = new ConcurrentHashMap<>();
    /** Test id to its alternatives; a test with a winner answers only the winner. */
    private final Map<String, String[]> tests = new LinkedHashMap<>();
    private final Map<String, String> winners = new HashMap<>();
    public final List<JSONObject> selections = new CopyOnWriteArrayList<>();
    public final List<JSONObject> conversions = new CopyOnWriteArrayList<>();
    public final List<JSONObject> events = new CopyOnWriteArrayList<>();
    private final Map<String, String[]> prefetchFiles = new LinkedHashMap<>();
    /** Video id to its JSON, in the order given; guarded by this. */
    private final Map<Long, JSONObject> videos = new LinkedHashMap<>();

    public GalveraSite(String clientId, String clientSecret) throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        server = new StandInServer();
        on("/verified", this::verified);
        on("/connect/verify/reset", r -> {
            User user = users.get(param(r.query, "identifier"));
            if (user != null) user.oneTimeToken = UUID.randomUUID().toString();
            return json(200, new JSONObject());
        });
        on("/v1/users", this::createUser);
        on("/oauth/token", this::token);
        on("/v1/me", r -> {
            User user = caller(r);
            return user == null ? error(401, "unauthorized") : json(200, user.toJson());
        });
        on("/v1/me/connections", r -> {
            User user = caller(r);
            if (user == null) return error(401, "unauthorized");
            JSONArray list = new JSONArray();
            for (String service : user.connections) list.put(new JSONObject().put("service", service));
            return json(200, list);
        });
        on("/abtest/tests", this::abTests);
        on("/abtest/tests/", this::abTestPost);
        on("/event/abtest", r -> {
            events.add(new JSONObject(r.bodyText()));
            return json(200, new JSONObject());
        });
        on("/event/", r -> {
            events.add(new JSONObject(r.bodyText()));
            return json(200, new JSONObject());
        });
        on("/v1/videos/", this::videoById);
        on("/v1/search", this::search);
        on("/v1/me/likes/", this::like);
        on("/api/prefetch", this::prefetchManifest);
        on("/files/", r -> {
            String[] file = prefetchFiles.get(r.path.substring("/files/".length()));
            return file == null ? error(404, "not found") : new StandInServer.Response(200, file[0], file[1]);
        });
        on("/home", r -> page("Galvera", "<p>Welcome to Galvera.</p>"));
        on("/oauth/authorize", this::authorizePage);
        on("/oauth/authorize/done", this::authorizeDone);
        on("/connect/", this::connect);
    }

    private interface Handler {
        StandInServer.Response handle(StandInServer.Request r) throws Exception;
    }

    /** A request the handler can't read (a bad JSON body) is answered 400. */
    private void on(String path, Handler handler) {
        server.route(path, r -> {
            try {
                return handler.handle(r);
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                return error(400, "bad request");
            }
        });
    }

    /** The AppConfig settings that point the SDK at this server. */
    public Map<String, String> settings() {
        Map<String, String> settings = new HashMap<>();
        settings.put("kGalveraAPIURLKey", server.url("/v1/"));
        settings.put("kGalveraAppAPIURLKey", server.url("/"));
        settings.put("kGalveraAccessTokenURLKey", server.url("/oauth/token"));
        settings.put("kGalveraDefaultPathKey", "home");
        return settings;
    }

    public GalveraSite abTest(String id, String winner, String... alternatives) {
        tests.put(id, alternatives);
        if (winner != null) winners.put(id, winner);
        return this;
    }

    public GalveraSite prefetchFile(String key, String mimeType, String content) {
        prefetchFiles.put(key, new String[] {mimeType, content});
        return this;
    }

    /**
     * Adds a video (the JSON of model.Video, with "id"), answered by GET v1/videos/<id> and among
     * the suggestions for the others; a missing "base_url" becomes url("/media/").
     */
    public synchronized GalveraSite video(JSONObject video) throws JSONException {
        JSONObject copy = new JSONObject(video.toString());
        if (!copy.has("base_url")) copy.put("base_url", server.url("/media/"));
        videos.put(copy.getLong("id"), copy);
        return this;
    }

    /** Serves a file (a video's mp4, a thumbnail jpg) at url("/media/" + name). */
    public GalveraSite media(String name, String contentType, byte[] body) {
        server.file("/media/" + name, contentType, body);
        return this;
    }

    public void stop() {
        server.stop();
    }

    private StandInServer.Response verified(StandInServer.Request r) throws Exception {
        User user = users.get(param(r.query, "identifier"));
        JSONObject answer = new JSONObject().put("verified", false).put("found", user != null);
        if (user != null) answer.put("token", user.oneTimeToken);
        return json(200, answer);
    }

    private synchronized StandInServer.Response createUser(StandInServer.Request r) throws Exception {
        String identifier = new JSONObject(r.bodyText()).optString("identifier", "");
        if (identifier.isEmpty()) return error(400, "identifier missing");
        if (users.containsKey(identifier)) return error(409, "user exists");
        User user = new User(String.valueOf(users.size() + 1), identifier);
        users.put(identifier, user);
        return json(201, user.toJson());
    }

    /** The password grant: the device identifier with its one-time token, as a JSON body. */
    private StandInServer.Response token(StandInServer.Request r) throws Exception {
        JSONObject body = new JSONObject(r.bodyText());
        if (!clientId.equals(body.optString("client_id")) || !clientSecret.equals(body.optString("client_secret"))) {
            return error(401, "invalid_client");
        }
        User user = users.get(body.optString("username"));
        if (!"password".equals(body.optString("grant_type")) || user == null || !user.oneTimeToken.equals(body.optString("password"))) {
            return error(400, "invalid_grant");
        }
        user.oneTimeToken = UUID.randomUUID().toString();
        return json(200, new JSONObject().put("access_token", issue(user)).put("scope", SCOPE));
    }

    private String issue(User user) {
        String token = UUID.randomUUID().toString();
        accessTokens.put(token, user);
        return token;
    }

    private User caller(StandInServer.Request r) {
        String auth = r.headers.get("authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : param(r.query, "access_token");
        return token == null ? null : accessTokens.get(token);
    }

    private StandInServer.Response abTests(StandInServer.Request r) throws Exception {
        String identity = param(r.query, "identity");
        if (identity == null) return error(400, "identity missing");
        JSONArray list = new JSONArray();
        for (Map.Entry<String, String[]> test : tests.entrySet()) {
            String winner = winners.get(test.getKey());
            String[] alternatives = test.getValue();
            String selection = winner != null ? winner
            : alternatives[Math.floorMod((identity + test.getKey()).hashCode(), alternatives.length)];
            list.put(new JSONObject().put("id", test.getKey()).put("selection", selection).put("winner", winner == null ? "" : winner));
        }
        return json(200, list);
    }

    /** POST abtest/tests/<id>/selections or /conversions. */
    private StandInServer.Response abTestPost(StandInServer.Request r) throws Exception {
        String[] parts = r.path.split("/");
        if (!"POST".equals(r.method) || parts.length != 5 || !tests.containsKey(parts[3])) return error(404, "no such test");
        JSONObject body = new JSONObject(r.bodyText()).put("test", parts[3]);
        if (parts[4].equals("selections")) selections.add(body);
        else if (parts[4].equals("conversions")) conversions.add(body);
        else return error(404, "not found");
        return json(200, new JSONObject());
    }

    /** The video with the caller's "user_liked". */
    private synchronized StandInServer.Response videoById(StandInServer.Request r) throws Exception {
        JSONObject video = videos.get(Long.parseLong(r.path.substring("/v1/videos/".length())));
        return video == null ? error(404, "no such video") : json(200, forCaller(video, caller(r)));
    }

    private JSONObject forCaller(JSONObject video, User user) throws JSONException {
        return new JSONObject(video.toString()).put("user_liked", user != null && user.likes.contains(video.getLong("id")));
    }

    /** Only type=video&custom=suggested_videos&flatten=true: a list of the other videos, at most limit. */
    private synchronized StandInServer.Response search(StandInServer.Request r) throws Exception {
        if (!"video".equals(param(r.query, "type")) || !"suggested_videos".equals(param(r.query, "custom"))
        || !"true".equals(param(r.query, "flatten"))) {
            return error(400, "unsupported search");
        }
        String id = param(r.query, "id");
        String limit = param(r.query, "limit");
        int max = limit == null ? Integer.MAX_VALUE : Integer.parseInt(limit);
        User user = caller(r);
        JSONArray list = new JSONArray();
        for (JSONObject video : videos.values()) {
            if (list.length() < max && !String.valueOf(video.getLong("id")).equals(id)) list.put(forCaller(video, user));
        }
        return json(200, list);
    }

    /** PUT likes the video for the caller, DELETE unlikes it; likes_count follows. */
    private synchronized StandInServer.Response like(StandInServer.Request r) throws Exception {
        User user = caller(r);
        if (user == null) return error(401, "unauthorized");
        long id = Long.parseLong(r.path.substring("/v1/me/likes/".length()));
        JSONObject video = videos.get(id);
        if (video == null) return error(404, "no such video");
        if ("PUT".equals(r.method)) {
            if (user.likes.add(id)) video.put("likes_count", video.optInt("likes_count") + 1);
        } else if ("DELETE".equals(r.method)) {
            if (user.likes.remove(id)) video.put("likes_count", video.optInt("likes_count") - 1);
        } else {
            return error(405, "method not allowed");
        }
        return json(200, new JSONObject());
    }

    private StandInServer.Response prefetchManifest(StandInServer.Request r) throws Exception {
        JSONArray files = new JSONArray();
        for (Map.Entry<String, String[]> file : prefetchFiles.entrySet()) {
            files.put(new JSONObject().put("md5", md5(file.getValue()[1])).put("mt", file.getValue()[0])
            .put("f", file.getKey()).put("k", file.getKey()));
        }
        return json(200, new JSONObject().put("b", server.url("/files/")).put("f", files));
    }

    private StandInServer.Response authorizePage(StandInServer.Request r) {
        if (!clientId.equals(param(r.query, "client_id"))) return page("Error", "<p>Unknown client.</p>");
        return page("Log in", "<form action=\"/oauth/authorize/done\">"
                + "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + param(r.query, "redirect_uri") + "\">"
                + "<p>Player name <input name=\"username\"></p><button>Log in</button></form>");
    }

    /** Logs the named player in (making the account if new) and redirects with the token. */
    private synchronized StandInServer.Response authorizeDone(StandInServer.Request r) {
        String name = param(r.query, "username");
        String redirect = param(r.query, "redirect_uri");
        if (name == null || name.isEmpty()) return redirect(redirect + "#error=access_denied");
        User user = users.computeIfAbsent(name, n -> new User(String.valueOf(users.size() + 1), n));
        return redirect(redirect + "#access_token=" + issue(user) + "&scope=" + SCOPE);
    }

    /** /connect/<service> shows the page for the logged-in caller; /connect/<service>/<user id> connects. */
    private StandInServer.Response connect(StandInServer.Request r) {
        String[] parts = r.path.split("/");
        String redirect = param(r.query, "redirect_uri");
        if (parts.length == 3) {
            User user = caller(r);
            if (user == null) return page("Error", "<p>Log in first.</p>");
            return page("Connect " + parts[2], "<a href=\"/connect/" + parts[2] + "/" + user.id + "?redirect_uri="
            + encode(redirect) + "\">Connect " + parts[2] + "</a>");
        }
        for (User user : users.values()) {
            if (user.id.equals(parts[3])) {
                user.connections.add(parts[2]);
                return redirect(redirect);
            }
        }
        return redirect(redirect + "?error=no_user");
    }

    private static StandInServer.Response json(int status, Object body) {
        return new StandInServer.Response(status, "application/json", body.toString());
    }

    private static StandInServer.Response error(int status, String message) {
        return new StandInServer.Response(status, "application/json", "{\"error\":\"" + message + "\"}");
    }

    private static StandInServer.Response page(String title, String body) {
        return new StandInServer.Response(200, "text/html", "<html><head><title>" + title + "</title></head><body>" + body + "</body></html>");
    }

    private static StandInServer.Response redirect(String location) {
        return new StandInServer.Response(302, null, new byte[0]).header("Location", location);
    }

    private static String param(String query, String name) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (URLDecoder.decode(key, StandardCharsets.UTF_8).equals(name)) {
                return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    private static String md5(String content) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(content.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
