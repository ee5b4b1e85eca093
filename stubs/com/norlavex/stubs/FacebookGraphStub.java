/*
 * STAND-IN for Facebook's Graph API (graph.facebook.com), which the real Facebook SDK calls: the
 * users the service knows and their friends, as a test declares them (addUser, befriend), and the
 * access tokens Facebook gave them (tokenFor, as the Facebook app's sign-in hands one over). Served by
 * PassportStub's server for the host graph.facebook.com (hosts file, certificate SAN). Answers
 * GET /[vX.Y/]{id|me}?fields=id,name,picture and /{id|me}/friends to a caller with a token it gave,
 * with Graph's error object otherwise.
 */
package com.norlavex.stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FacebookGraphStub {
    private static final Map<String, String> NAMES = new ConcurrentHashMap<>();
    private static final Map<String, List<String>> FRIENDS = new ConcurrentHashMap<>();
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    private FacebookGraphStub() {
    }

    public static void addUser(String id, String name) {
        NAMES.put(id, name);
        FRIENDS.putIfAbsent(id, new CopyOnWriteArrayList<>());
    }

    public static void befriend(String a, String b) {
        FRIENDS.get(a).add(b);
        FRIENDS.get(b).add(a);
    }

    /** A new access token of a user the service knows. */
    public static String tokenFor(String id) {
        String token = "EAAG" + Long.toHexString(PassportStub.RANDOM.nextLong()) + id;
        TOKENS.put(token, id);
        return token;
    }

    /** {status, JSON body} for a Graph request. */
    static Object[] answer(String path, Map<String, String> q) {
        String[] parts = path.replaceAll("/+", "/").replaceFirst("^/v\\d+\\.\\d+", "").replaceAll("^/|/$", "").split("/");
        String me = TOKENS.get(q.getOrDefault("access_token", ""));
        if (me == null) return error(190, "Invalid OAuth access token", "OAuthException");
        String id = parts[0].equals("me") ? me : parts[0];
        if (!NAMES.containsKey(id) || parts.length > 2 || parts.length == 2 && !parts[1].equals("friends"))
            return error(100, "Unsupported get request: " + path, "GraphMethodException");
        if (parts.length == 2) {
            List<String> friends = new ArrayList<>();
            // Graph lists only friends who use the app, while total_count counts all friends. Here
            // both cover every declared friend.
            for (String f : FRIENDS.get(id)) friends.add(user(f, "id,name"));
            return new Object[] {200, "{\"data\":[" + String.join(",", friends) + "],\"summary\":{\"total_count\":" + friends.size() + "}}"};
        }
        return new Object[] {200, user(id, q.getOrDefault("fields", "id,name"))};
    }

    private static String user(String id, String fields) {
        List<String> out = new ArrayList<>();
        // Unknown fields are skipped here; Graph answers them with error 100.
        for (String f : fields.split(",")) {
            if (f.equals("id")) out.add("\"id\":\"" + id + "\"");
            if (f.equals("name")) out.add("\"name\":\"" + NAMES.get(id) + "\"");
            if (f.equals("picture")) out.add("\"picture\":{\"data\":{\"url\":\"https://graph.facebook.com/" + id + "/picture\"}}");
        }
        return "{" + String.join(",", out) + "}";
    }

    private static Object[] error(int code, String message, String type) {
        return new Object[] {400, "{\"error\":{\"message\":\"" + message + "\",\"type\":\"" + type + "\",\"code\":" + code + "}}"};
    }
}
