/*
 * Stand-in for Dropbox's API servers (api.dropboxapi.com and content.dropboxapi.com), for tests and
 * local runs, which can't reach Dropbox. It answers, on loopback and in the JSON the Dropbox SDK 3.1.5
 * reads, the calls this app makes through the SDK: files/upload, files/download, files/list_folder
 * (and /continue), files/get_metadata, files/copy_v2, files/delete_v2, users/get_current_account and
 * auth/token/revoke. Files are kept in a folder; any non-revoked bearer token is accepted.
 * Point the app at it with the system property dropbox.host=127.0.0.1:PORT (see DropboxClientFactory).
 */
package stubs.dropbox;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DropboxReplacementServer {

    private static final int PAGE = 100; // entries per list_folder page

    private final File root;
    private final HttpServer server;
    private final ExecutorService executor;
    private final Set<String> revoked = ConcurrentHashMap.newKeySet();

    /** Serves the files under root on 127.0.0.1:port (0 = a free port). */
    public DropboxReplacementServer(File root, int port) throws IOException {
        this.root = root.getAbsoluteFile();
        this.root.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "dropbox-replacement");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/2/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
            if (token.isEmpty() || revoked.contains(token)) {
                sendJson(ex, 401, error("invalid_access_token/", new JSONObject().put(".tag", "invalid_access_token")));
                return;
            }
            String route = ex.getRequestURI().getPath().substring("/2/".length());
            byte[] body = ex.getRequestBody().readAllBytes();
            String argText = ex.getRequestHeaders().getFirst("Dropbox-API-Arg");
            if (argText == null) {
                argText = new String(body, StandardCharsets.UTF_8).trim();
            }
            JSONObject arg = argText.isEmpty() || argText.equals("null") ? new JSONObject() : new JSONObject(argText);
            switch (route) {
                case "files/upload":
                    upload(ex, arg, body);
                    break;
                case "files/download":
                    download(ex, arg);
                    break;
                case "files/list_folder":
                    listFolder(ex, arg.getString("path"), 0);
                    break;
                case "files/list_folder/continue":
                    listContinue(ex, arg.getString("cursor"));
                    break;
                case "files/get_metadata":
                    getMetadata(ex, arg);
                    break;
                case "files/copy_v2":
                    copy(ex, arg);
                    break;
                case "files/delete_v2":
                    delete(ex, arg);
                    break;
                case "users/get_current_account":
                    sendJson(ex, 200, account());
                    break;
                case "auth/token/revoke":
                    revoked.add(token);
                    send(ex, 200, "application/json", "null");
                    break;
                default:
                    send(ex, 400, "text/plain", "Unknown API function: \"" + route + "\"");
            }
        } catch (JSONException e) {
            send(ex, 400, "text/plain", "Error in call: " + e.getMessage());
        } finally {
            ex.close();
        }
    }

    private void upload(HttpExchange ex, JSONObject arg, byte[] body) throws IOException, JSONException {
        File file = resolve(arg.getString("path"));
        file.getParentFile().mkdirs();
        // Writes over any existing file and ignores mode, autorename and client_modified, whereas
        // Dropbox's default add mode answers a conflict for an existing file with other content.
        Files.write(file.toPath(), body);
        sendJson(ex, 200, metadata(file));
    }

    private void download(HttpExchange ex, JSONObject arg) throws IOException, JSONException {
        File file = resolve(arg.getString("path"));
        // Only the latest revision is kept, so an older rev is not found.
        if (!file.exists() || (arg.has("rev") && !arg.getString("rev").equals(rev(file)))) {
            sendJson(ex, 409, lookupError("path", "not_found"));
        } else if (file.isDirectory()) {
            sendJson(ex, 409, lookupError("path", "not_file"));
        } else {
            byte[] data = Files.readAllBytes(file.toPath());
            ex.getResponseHeaders().set("Dropbox-API-Result", ascii(metadata(file).toString()));
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
    }

    /** One page of the folder's entries from offset; the cursor names the folder and the next offset. */
    private void listFolder(HttpExchange ex, String path, int offset) throws IOException, JSONException {
        File folder = resolve(path);
        if (!folder.exists()) {
            sendJson(ex, 409, lookupError("path", "not_found"));
            return;
        }
        if (!folder.isDirectory()) {
            sendJson(ex, 409, lookupError("path", "not_folder"));
            return;
        }
        File[] children = folder.listFiles();
        Arrays.sort(children, Comparator.comparing(f -> f.getName().toLowerCase(Locale.ROOT)));
        int end = Math.min(children.length, offset + PAGE);
        JSONArray entries = new JSONArray();
        for (int i = offset; i < end; i++) {
            entries.put(metadata(children[i]));
        }
        // Dropbox cursors are opaque and continue reports later changes to the folder; this one
        // only holds a resume offset and the path, so a folder changed between pages can skip or
        // repeat entries, and a finished cursor just yields an empty page with has_more false.
        String cursor = Base64.getUrlEncoder().encodeToString((end + "\n" + path).getBytes(StandardCharsets.UTF_8));
        sendJson(ex, 200, new JSONObject().put("entries", entries).put("cursor", cursor).put("has_more", end < children.length));
    }

    private void listContinue(HttpExchange ex, String cursor) throws IOException, JSONException {
        try {
            String[] parts = new String(Base64.getUrlDecoder().decode(cursor), StandardCharsets.UTF_8).split("\n", 2);
            listFolder(ex, parts[1], Integer.parseInt(parts[0]));
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            sendJson(ex, 409, error("reset/", new JSONObject().put(".tag", "reset")));
        }
    }

    private void getMetadata(HttpExchange ex, JSONObject arg) throws IOException, JSONException {
        File file = resolve(arg.getString("path"));
        if (!file.exists()) {
            sendJson(ex, 409, lookupError("path", "not_found"));
        } else {
            sendJson(ex, 200, metadata(file));
        }
    }

    private void copy(HttpExchange ex, JSONObject arg) throws IOException, JSONException {
        File from = resolve(arg.getString("from_path"));
        File to = resolve(arg.getString("to_path"));
        if (!from.exists()) {
            sendJson(ex, 409, lookupError("from_lookup", "not_found"));
        } else if (to.exists()) {
            String kind = to.isDirectory() ? "folder" : "file";
            JSONObject conflict = new JSONObject().put(".tag", "conflict").put("conflict", new JSONObject().put(".tag", kind));
            sendJson(ex, 409, error("to/conflict/" + kind + "/", new JSONObject().put(".tag", "to").put("to", conflict)));
        } else {
            to.getParentFile().mkdirs();
            // When from is a folder, Files.copy makes only an empty folder, while Dropbox copies
            // it with all its contents.
            Files.copy(from.toPath(), to.toPath());
            sendJson(ex, 200, new JSONObject().put("metadata", metadata(to)));
        }
    }

    private void delete(HttpExchange ex, JSONObject arg) throws IOException, JSONException {
        File file = resolve(arg.getString("path"));
        if (!file.exists()) {
            sendJson(ex, 409, lookupError("path_lookup", "not_found"));
            return;
        }
        JSONObject metadata = metadata(file);
        // Dropbox deletes a folder with everything in it; here Files.delete throws on a non-empty
        // folder, and the call ends without a Dropbox error body.
        Files.delete(file.toPath());
        sendJson(ex, 200, new JSONObject().put("metadata", metadata));
    }

    /** The one account that owns the folder. */
    private JSONObject account() throws JSONException {
        String user = System.getProperty("user.name", "user");
        JSONObject name = new JSONObject().put("given_name", user).put("surname", "").put("familiar_name", user)
                .put("display_name", user).put("abbreviated_name", user.substring(0, 1).toUpperCase(Locale.ROOT));
        return new JSONObject()
                .put("account_id", String.format("dbid:%035x", root.getPath().hashCode() & 0xffffffffL))
                .put("name", name)
                .put("email", user + "@localhost")
                .put("email_verified", true)
                .put("disabled", false)
                .put("locale", "en")
                .put("referral_link", "http://127.0.0.1:" + getPort() + "/referrals")
                .put("is_paired", false)
                .put("account_type", new JSONObject().put(".tag", "basic"))
                .put("root_info", new JSONObject().put(".tag", "user").put("root_namespace_id", "1").put("home_namespace_id", "1"));
    }

    /** The file for a Dropbox path; names match regardless of case, as on Dropbox. */
    private File resolve(String path) {
        File file = root;
        for (String part : path.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            File next = new File(file, part);
            String[] names = file.list();
            if (names != null) {
                for (String name : names) {
                    if (name.equalsIgnoreCase(part)) {
                        next = new File(file, name);
                    }
                }
            }
            file = next;
        }
        return file;
    }

    private JSONObject metadata(File file) throws JSONException {
        String display = file.getPath().substring(root.getPath().length()).replace(File.separatorChar, '/');
        String lower = display.toLowerCase(Locale.ROOT);
        JSONObject m = new JSONObject()
                .put(".tag", file.isDirectory() ? "folder" : "file")
                .put("name", file.getName())
                .put("path_lower", lower)
                .put("path_display", display)
                .put("id", "id:" + Integer.toHexString(lower.hashCode()));
        if (file.isFile()) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String modified = format.format(new Date(file.lastModified()));
            // Dropbox keeps client_modified as the client sent it; here both times are the file's
            // last-modified time, to the second.
            m.put("client_modified", modified).put("server_modified", modified).put("rev", rev(file)).put("size", file.length());
        }
        return m;
    }

    private static String rev(File file) {
        // Dropbox gives every upload a new rev; here the rev follows the modification time, so two
        // writes with the same timestamp share one rev.
        return String.format("%015x", file.lastModified());
    }

    private static JSONObject lookupError(String tag, String reason) throws JSONException {
        JSONObject error = new JSONObject().put(".tag", tag).put(tag, new JSONObject().put(".tag", reason));
        return error(tag + "/" + reason + "/", error);
    }

    private static JSONObject error(String summary, JSONObject error) throws JSONException {
        return new JSONObject().put("error_summary", summary).put("error", error);
    }

    /** JSON with every non-ASCII character escaped, as an HTTP header needs. */
    private static String ascii(String json) {
        StringBuilder sb = new StringBuilder();
        for (char c : json.toCharArray()) {
            sb.append(c < 0x7f ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }

    private static void sendJson(HttpExchange ex, int status, JSONObject json) throws IOException {
        send(ex, status, "application/json", json.toString());
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
