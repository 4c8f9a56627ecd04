/*
 * Stand-in for the cloud storage service, written only for this app's tests and for starting the
 * app locally. It is NOT the real service: it was written from the app's own HTTP calls and keeps
 * accounts, tokens and links in memory, and file bytes in a real folder tree under the data folder.
 *
 * Run:  java stubs/server/StorageServer.java <port> <data folder>     (port 0 = any free port)
 * Test: StorageServer s = new StorageServer(0, dir); s.start(); s.getPort(); ... s.stop();
 * Listens on 127.0.0.1 only. JDK only, one file. Token lifetime: -Dstorageserver.tokenTtl=<seconds>.
 *
 * Rules worth knowing:
 * - Paths in URLs are percent-decoded once (the app's Utils.utfEncode does not escape '%', so its
 *   "double" encoding equals a single one). '+' stays '+', a '%' not followed by two hex digits
 *   stays literal. Only if the text being decoded contained "%25" (a standard encoder's escaped
 *   '%', i.e. a true double encoding) is it decoded again. Repeated '/' are collapsed, a trailing
 *   '/' is dropped; "." and ".." segments are refused.
 * - GET /1/files/l/<p> is the thumbnail of /<p> when /<p> is an existing file; otherwise it is the
 *   download of /l/<p> (a real folder named "l"). If both exist the thumbnail wins.
 * - Each change sets the mtime of the changed entry and of all its ancestors to
 *   max(now, previous whole second + 1), so a change is always visible to a second-precision
 *   If-Modified-Since, even several changes within one second (folder mtimes may then run a few
 *   seconds ahead of the clock). The account's last_modified_time becomes max(now, previous + 1 ms).
 * - mkdir, upload and move create missing parent folders.
 * - Search hits come newest first (mtime descending, then by path), as the Pictures tab groups them.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.*;
import java.nio.file.*;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class StorageServer {
    private static final long TOTAL_SPACE = 10L * 1024 * 1024 * 1024;
    private static final String ACCOUNT_SCOPE = "create_device read write", DEVICE_SCOPE = "read write";

    private final int requestedPort;
    private final File dataDir;
    private final long tokenTtlSeconds = Long.getLong("storageserver.tokenTtl", 3600L);
    private final Object lock = new Object();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();   // lower-case email -> account
    private final Map<String, Token> byAccess = new HashMap<>(), byRefresh = new HashMap<>();
    private final Map<String, Link> links = new HashMap<>();
    private int nextAccountId = 1, nextDeviceId = 1;
    private HttpServer http;
    private ExecutorService executor;
    private volatile boolean verbose;

    static final class Account {
        int id; String email, password, firstname, lastname, language, type;
        File dir, tmp; Node root = new Node("", true); double lastModified;
    }
    static final class Token { String access, refresh, scope; Account account; int deviceId; long expiresAt; }
    static final class Link { Account account; String path; }
    static final class Node {
        final boolean dir; String name, checksum = ""; long size; double mtime, clientMtime;
        final TreeMap<String, Node> kids = new TreeMap<>();
        Node(String name, boolean dir) { this.name = name; this.dir = dir; }
    }
    /** Ends a request with a status and a JSON body {"error": code} (no body for 204/304). */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status; final String code;
        Fail(int status, String code) { super(code, null, false, false); this.status = status; this.code = code; }
    }

    public StorageServer(int port, File dataDir) { this.requestedPort = port; this.dataDir = dataDir; }

    public void start() throws IOException {
        if (!dataDir.isDirectory() && !dataDir.mkdirs()) throw new IOException("cannot create " + dataDir);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0);
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    public int getPort() { return http.getAddress().getPort(); }

    /** For tests: dates an existing entry of the account with this e-mail as changed at the given unix time. */
    public void setMtime(String email, String path, double seconds) {
        synchronized (lock) { find(accounts.get(email.toLowerCase(Locale.ROOT)), normalize(path)).mtime = seconds; }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java stubs/server/StorageServer.java <port> <data folder>");
            System.exit(2);
        }
        StorageServer s = new StorageServer(Integer.parseInt(args[0]), new File(args[1]));
        s.verbose = true;
        s.start();
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("StorageServer listening on http://127.0.0.1:" + s.getPort());
    }

    // ---------------------------------------------------------------- routing

    private void handle(HttpExchange ex) {
        String m = ex.getRequestMethod(), raw = ex.getRequestURI().getRawPath();
        if (verbose) System.out.println(m + " " + ex.getRequestURI());
        try {
            if (raw == null) raw = "/";
            String r = raw.startsWith("/1/") ? raw.substring(2) : null, rest;
            if (raw.startsWith("/s/") && m.equals("GET")) sharedLink(ex, raw.substring(3));
            else if (r == null) throw new Fail(404, "not_found");
            else if (r.equals("/account")) { method(m, "POST"); register(ex); }
            else if (r.equals("/account/devices")) { method(m, "POST"); registerDevice(ex); }
            else if (r.equals("/auth")) { method(m, "POST"); auth(ex); }
            else if (r.equals("/device_refresh")) { method(m, "GET"); deviceRefresh(ex); }
            else if (r.equals("/account/last_modified_time")) { method(m, "GET"); lastModified(ex); }
            else if (r.equals("/account/search")) { method(m, "GET"); search(ex); }
            else if ((rest = under(r, "/metadata")) != null) { method(m, "GET"); metadata(ex, rest); }
            else if ((rest = under(r, "/link")) != null) { method(m, "POST"); link(ex, rest, false); }
            else if ((rest = under(r, "/short_link")) != null) { method(m, "POST"); link(ex, rest, true); }
            else if ((rest = under(r, "/files")) != null) {
                switch (m) {
                    case "GET": download(ex, rest); break;
                    case "POST": upload(ex, rest); break;
                    case "PUT": put(ex, rest); break;
                    case "DELETE": delete(ex, rest); break;
                    default: throw new Fail(405, "method_not_allowed");
                }
            } else throw new Fail(404, "not_found");
        } catch (Fail f) {
            trySend(ex, f.status, f.status == 204 || f.status == 304 ? null : "{\"error\": " + q(f.code) + "}");
        } catch (Throwable t) {
            if (verbose) t.printStackTrace();
            trySend(ex, 500, "{\"error\": \"server_error\"}");
        } finally {
            ex.close();
        }
    }

    private static void method(String actual, String wanted) {
        if (!actual.equals(wanted)) throw new Fail(405, "method_not_allowed");
    }

    /** The rest of r after prefix when r is prefix itself or prefix + "/...", else null. */
    private static String under(String r, String prefix) {
        if (r.equals(prefix)) return "";
        return r.startsWith(prefix + "/") ? r.substring(prefix.length()) : null;
    }

    // ---------------------------------------------------------------- accounts and tokens

    private void register(HttpExchange ex) throws IOException {
        requireClient(ex);
        Map<String, String> f = form(ex);
        String first = f.get("firstname"), last = f.get("lastname"), email = f.get("email"), pass = f.get("password");
        if (first == null) throw new Fail(400, "no_firstname");
        first = pct(first, false, false, null); // the app sends the names through Utils.utfEncode first
        if (first.isBlank()) throw new Fail(400, "empty_firstname");
        if (last != null) { last = pct(last, false, false, null); if (last.isBlank()) throw new Fail(400, "empty_lastname"); }
        if (email == null || email.isBlank()) throw new Fail(400, "no_email");
        email = email.trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, "invalid_email");
        if (pass == null || pass.isEmpty()) throw new Fail(400, "no_password");
        if (pass.length() < 6) throw new Fail(400, "password_too_short");
        if (pass.equalsIgnoreCase(email) || pass.equalsIgnoreCase(email.substring(0, email.indexOf('@'))))
            throw new Fail(400, "password_equals_email");
        String body;
        synchronized (lock) {
            if (accounts.containsKey(email.toLowerCase(Locale.ROOT))) throw new Fail(400, "user_exists");
            Account a = new Account();
            a.id = nextAccountId++;
            a.email = email; a.password = pass; a.firstname = first; a.lastname = last == null ? "" : last;
            a.language = f.getOrDefault("language", ""); a.type = f.getOrDefault("account_type", "private");
            File base = new File(dataDir, "account-" + a.id + "-" + randomToken(4));
            a.dir = new File(base, "files"); a.tmp = new File(base, "tmp");
            if (!a.dir.mkdirs() || !a.tmp.mkdirs()) throw new IOException("cannot create " + base);
            a.root.mtime = a.root.clientMtime = a.lastModified = now();
            accounts.put(email.toLowerCase(Locale.ROOT), a);
            body = userJson(ex, a, newToken(a, 0, ACCOUNT_SCOPE));
        }
        send(ex, 200, "application/json; charset=utf-8", body);
    }

    private void auth(HttpExchange ex) throws IOException {
        requireClient(ex);
        Map<String, String> f = form(ex);
        String grant = f.get("grant_type"), body;
        if (grant == null) throw new Fail(400, "invalid_request");
        synchronized (lock) {
            if (grant.equals("password")) {
                String user = f.get("username"), pass = f.get("password");
                if (user == null || pass == null) throw new Fail(400, "invalid_request");
                Account a = accounts.get(user.trim().toLowerCase(Locale.ROOT));
                if (a == null || !a.password.equals(pass)) throw new Fail(400, "invalid_grant");
                body = userJson(ex, a, newToken(a, 0, ACCOUNT_SCOPE));
            } else if (grant.equals("refresh_token")) {
                Token old = byRefresh.get(f.getOrDefault("refresh_token", ""));
                if (old == null) throw new Fail(400, "invalid_grant");
                if (old.deviceId != 0 && !String.valueOf(old.deviceId).equals(f.getOrDefault("device_id", "").trim()))
                    throw new Fail(400, "invalid_grant");
                byRefresh.remove(old.refresh);
                byAccess.remove(old.access);
                body = tokenJson(newToken(old.account, old.deviceId, old.scope), null);
            } else throw new Fail(400, "unsupported_grant_type");
        }
        send(ex, 200, "application/json; charset=utf-8", body);
    }

    private void registerDevice(HttpExchange ex) throws IOException {
        requireClient(ex);
        Account a = account(ex);
        Map<String, String> f = form(ex);
        String host = f.get("hostname"), os = f.get("osType");
        if (host == null || os == null) throw new Fail(400, "invalid_request");
        String body;
        synchronized (lock) {
            int id = nextDeviceId++;
            body = tokenJson(newToken(a, id, DEVICE_SCOPE),
                    "\"device_id\": " + id + ", \"hostname\": " + q(host) + ", \"os_type\": " + q(os));
        }
        send(ex, 200, "application/json; charset=utf-8", body);
    }

    private void deviceRefresh(HttpExchange ex) throws IOException {
        synchronized (lock) {
            if (validToken(ex.getRequestHeaders().getFirst("X-Access-Token")) == null) throw new Fail(403, "invalid_token");
        }
        send(ex, 200, "application/json; charset=utf-8", "{\"status\": \"ok\"}");
    }

    private void lastModified(HttpExchange ex) throws IOException {
        Account a = account(ex);
        String body;
        synchronized (lock) { body = num(a.lastModified); }
        send(ex, 200, "text/plain; charset=utf-8", body);
    }

    /** Client credentials: the app always sends "Authorization: Basic ..."; any value is accepted. */
    private static void requireClient(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.regionMatches(true, 0, "Basic ", 0, 6)) throw new Fail(400, "invalid_client");
    }

    /** The account of the X-Access-Token header; 401 {"error":"invalid_token"} if unknown or expired. */
    private Account account(HttpExchange ex) {
        synchronized (lock) {
            Token t = validToken(ex.getRequestHeaders().getFirst("X-Access-Token"));
            if (t == null) throw new Fail(401, "invalid_token");
            return t.account;
        }
    }

    private Token validToken(String access) {
        Token t = access == null ? null : byAccess.get(access.trim());
        return t == null || System.currentTimeMillis() >= t.expiresAt ? null : t;
    }

    private Token newToken(Account a, int deviceId, String scope) {
        Token t = new Token();
        t.account = a; t.deviceId = deviceId; t.scope = scope;
        t.access = randomToken(20); t.refresh = randomToken(20);
        t.expiresAt = System.currentTimeMillis() + tokenTtlSeconds * 1000;
        byAccess.put(t.access, t);
        byRefresh.put(t.refresh, t);
        return t;
    }

    private String tokenJson(Token t, String extra) {
        return "{" + (extra == null ? "" : extra + ", ") + "\"access_token\": " + q(t.access) + ", \"refresh_token\": "
                + q(t.refresh) + ", \"expires_in\": " + tokenTtlSeconds + ", \"token_type\": \"bearer\", \"scope\": " + q(t.scope) + "}";
    }

    private String userJson(HttpExchange ex, Account a, Token t) {
        long used = used(a.root);
        String servers = "[{\"name\": " + q(baseUrl(ex)) + ", \"wage\": 1}]";
        return tokenJson(t, "\"username\": " + q(a.email) + ", \"firstname\": " + q(a.firstname) + ", \"lastname\": "
                + q(a.lastname) + ", \"account_type\": " + q(a.type) + ", \"total_space\": " + TOTAL_SPACE
                + ", \"available_space\": " + Math.max(0, TOTAL_SPACE - used) + ", \"storage_secret_key\": \"\""
                + ", \"storage_access_key\": \"\", \"storage_bucket_name\": \"account-" + a.id + "\", \"queue_name\": \"\""
                + ", \"management_servers\": " + servers + ", \"storage_servers\": " + servers
                + ", \"notification_servers\": " + servers);
    }

    private static long used(Node n) {
        long s = n.dir ? 0 : n.size;
        for (Node k : n.kids.values()) s += used(k);
        return s;
    }

    // ---------------------------------------------------------------- files

    private void metadata(HttpExchange ex, String rest) throws IOException {
        Account a = account(ex);
        String path = path(rest), body;
        synchronized (lock) {
            Node n = find(a, path);
            if (n == null) throw new Fail(404, "not_found");
            String ims = ex.getRequestHeaders().getFirst("If-Modified-Since");
            Long since = ims == null ? null : httpDate(ims);
            if (since != null && (long) Math.floor(n.mtime) <= since) throw new Fail(304, "not_modified");
            body = metaJson(path, n, true);
        }
        send(ex, 200, "application/json; charset=utf-8", body);
    }

    private void put(HttpExchange ex, String rest) throws IOException {
        Account a = account(ex);
        String path = path(rest), from = form(ex).get("move_from"), body;
        synchronized (lock) {
            if (from != null) {                              // move / rename
                String src = normalize(from);                // used as given; percent-decoded only as a fallback
                if (find(a, src) == null) src = normalize(pct(from, false, false, null));
                Node n = find(a, src);
                if (n == null) throw new Fail(404, "not_found");
                if (src.equals("/") || path.equals("/")) throw new Fail(400, "invalid_move");
                if (!src.equals(path)) {
                    if (path.startsWith(src + "/")) throw new Fail(400, "invalid_move");
                    if (find(a, path) != null) throw new Fail(400, "file_exists");
                    Node parent = mkdirs(a, parent(path));
                    Files.move(file(a, src).toPath(), file(a, path).toPath());
                    find(a, parent(src)).kids.remove(n.name);
                    n.name = leaf(path);
                    parent.kids.put(n.name, n);
                    touch(a, parent(src));
                    touch(a, path);
                }
                body = metaJson(path, n, true);
            } else {                                         // create folder
                Node n = find(a, path);
                if (n != null) throw new Fail(400, n.dir ? "directory_exists" : "file_exists");
                n = mkdirs(a, path);
                touch(a, path);
                body = metaJson(path, n, true);
            }
        }
        send(ex, 200, "application/json; charset=utf-8", body);
    }

    private void delete(HttpExchange ex, String rest) throws IOException {
        Account a = account(ex);
        String path = path(rest);
        synchronized (lock) {
            if (path.equals("/")) throw new Fail(400, "cannot_delete_root");
            Node n = find(a, path);
            if (n == null) throw new Fail(404, "not_found");
            deleteTree(file(a, path));
            find(a, parent(path)).kids.remove(n.name);
            links.values().removeIf(l -> l.account == a && (l.path.equals(path) || l.path.startsWith(path + "/")));
            touch(a, parent(path));
        }
        send(ex, 204, null, (byte[]) null);
    }

    private void upload(HttpExchange ex, String rest) throws IOException {
        Account a = account(ex);
        String path = path(rest);
        if (path.equals("/")) throw new Fail(400, "invalid_path");
        File tmp = File.createTempFile("upload", ".part", a.tmp);
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            long size;
            try (InputStream in = new DigestInputStream(ex.getRequestBody(), md5)) {
                size = Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            String expected = ex.getRequestHeaders().getFirst("X-Target-Size");
            if (expected != null && !expected.trim().equals(String.valueOf(size))) throw new Fail(400, "incomplete_upload");
            double clientMtime = clientTime(ex.getRequestHeaders().getFirst("Last-Modified"));
            String body;
            synchronized (lock) {
                Node n = find(a, path);
                if (n != null && n.dir) throw new Fail(400, "directory_exists");
                Node parent = mkdirs(a, parent(path));
                Files.move(tmp.toPath(), file(a, path).toPath(), StandardCopyOption.REPLACE_EXISTING);
                if (n == null) parent.kids.put(leaf(path), n = new Node(leaf(path), false));
                n.size = size;
                n.checksum = hex(md5.digest());
                touch(a, path);
                n.clientMtime = Double.isNaN(clientMtime) ? n.mtime : clientMtime;
                body = metaJson(path, n, false);
            }
            send(ex, 200, "application/json; charset=utf-8", body);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        } finally {
            tmp.delete();
        }
    }

    private void download(HttpExchange ex, String rest) throws IOException {
        Account a = account(ex);
        File f, thumbOf = null;
        String path;
        synchronized (lock) {
            if (rest.startsWith("/l/")) {                    // thumbnail route, see the rule at the top
                String target = path(rest.substring(2));
                Node n = find(a, target);
                if (n != null && !n.dir) thumbOf = file(a, target);
            }
        }
        if (thumbOf != null) {
            byte[] png = thumbnail(thumbOf);
            if (png == null) throw new Fail(404, "no_thumbnail");
            send(ex, 200, "image/png", png);
            return;
        }
        synchronized (lock) {
            path = path(rest);
            Node n = find(a, path);
            if (n == null) throw new Fail(404, "not_found");
            if (n.dir) throw new Fail(400, "is_directory");
            f = file(a, path);
        }
        sendFile(ex, f, leaf(path));
    }

    private void link(HttpExchange ex, String rest, boolean shortLink) throws IOException {
        Account a = account(ex);
        String path = path(rest), token;
        synchronized (lock) {
            if (find(a, path) == null) throw new Fail(404, "not_found");
            Link l = new Link();
            l.account = a; l.path = path;
            do token = randomToken(shortLink ? 5 : 16); while (links.containsKey(token));
            links.put(token, l);
        }
        send(ex, 200, "text/plain; charset=utf-8", baseUrl(ex) + "/s/" + token);
    }

    private void sharedLink(HttpExchange ex, String token) throws IOException {
        File f;
        String path;
        synchronized (lock) {
            Link l = links.get(token);
            Node n = l == null ? null : find(l.account, l.path);
            if (n == null) throw new Fail(404, "not_found");
            path = l.path;
            if (n.dir) { send(ex, 200, "application/json; charset=utf-8", metaJson(path, n, true)); return; }
            f = file(l.account, path);
        }
        sendFile(ex, f, leaf(path));
    }

    private void search(HttpExchange ex) throws IOException {
        Account a = account(ex);
        Map<String, String> p = parseForm(ex.getRequestURI().getRawQuery(), null);
        String query = p.get("query");
        if (query == null) throw new Fail(400, "invalid_request");
        StringBuilder re = new StringBuilder();                // '*' matches any text, the rest literally
        String[] parts = query.split("\\*", -1);
        for (int i = 0; i < parts.length; i++) re.append(i > 0 ? ".*" : "").append(Pattern.quote(parts[i]));
        Pattern pattern = Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
        Set<String> exts = new HashSet<>();
        for (String e : p.getOrDefault("extensions", "").split("[\\s,]+"))
            if (!e.isEmpty()) exts.add(e.replaceFirst("^\\.", "").toLowerCase(Locale.ROOT));
        int page = Math.max(1, intParam(p.get("page"), 1)), limit = intParam(p.get("limit"), 20);
        if (limit < 1 || limit > 1000) limit = 20;
        List<String[]> hits = new ArrayList<>();          // {path, "d"|"f", json, mtime}
        synchronized (lock) { collect(a.root, "/", pattern, exts, hits); }
        if (hits.isEmpty()) throw new Fail(204, "no_content");
        hits.sort(Comparator.comparingDouble((String[] h) -> -Double.parseDouble(h[3]))
                .thenComparing(h -> h[0], String.CASE_INSENSITIVE_ORDER));
        int pages = (hits.size() + limit - 1) / limit;
        StringJoiner files = new StringJoiner(", ", "[", "]"), folders = new StringJoiner(", ", "[", "]");
        for (int i = (page - 1) * limit; i < Math.min(hits.size(), page * limit); i++)
            (hits.get(i)[1].equals("d") ? folders : files).add(hits.get(i)[2]);
        send(ex, 200, "application/json; charset=utf-8", "{\"files\": " + files + ", \"folders\": " + folders
                + ", \"pages\": " + pages + ", \"total\": " + hits.size() + "}");
    }

    private static void collect(Node dir, String dirPath, Pattern pattern, Set<String> exts, List<String[]> out) {
        for (Node k : dir.kids.values()) {
            String p = (dirPath.equals("/") ? "/" : dirPath + "/") + k.name;
            int dot = k.name.lastIndexOf('.');
            String ext = dot < 0 ? "" : k.name.substring(dot + 1).toLowerCase(Locale.ROOT);
            boolean extOk = exts.isEmpty() || (!k.dir && exts.contains(ext));
            if (extOk && pattern.matcher(k.name).matches()) out.add(new String[]{p, k.dir ? "d" : "f", metaJson(p, k, false), num(k.mtime)});
            if (k.dir) collect(k, p, pattern, exts, out);
        }
    }

    // ---------------------------------------------------------------- tree helpers

    private static Node find(Account a, String path) {
        Node n = a.root;
        for (String s : segments(path)) {
            n = n.dir ? n.kids.get(s) : null;
            if (n == null) return null;
        }
        return n;
    }

    /** Finds or creates the folder at path (and its parents); 400 if a file is in the way. */
    private Node mkdirs(Account a, String path) throws IOException {
        Node n = a.root;
        StringBuilder p = new StringBuilder();
        for (String s : segments(path)) {
            p.append('/').append(s);
            Node k = n.kids.get(s);
            if (k == null) {
                Files.createDirectories(file(a, p.toString()).toPath());
                n.kids.put(s, k = new Node(s, true));       // its mtime is set by the caller's touch()
            } else if (!k.dir) throw new Fail(400, "parent_is_file");
            n = k;
        }
        return n;
    }

    /** Bumps the mtime of every existing entry from the root down to path, and the account's. */
    private static void touch(Account a, String path) {
        Node n = a.root;
        n.mtime = bump(n.mtime);
        for (String s : segments(path)) {
            if ((n = n.kids.get(s)) == null) break;
            n.mtime = bump(n.mtime);
            if (n.dir) n.clientMtime = n.mtime;
        }
        a.lastModified = Math.max(now(), a.lastModified + 0.001); // compared as a full double by the app
    }

    private static double bump(double previous) { return Math.max(now(), Math.floor(previous) + 1); }

    private static double now() { return System.currentTimeMillis() / 1000.0; }

    private static File file(Account a, String path) { return path.equals("/") ? a.dir : new File(a.dir, path.substring(1)); }

    private static List<String> segments(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) out.add(s);
        return out;
    }

    private static String parent(String path) {
        int i = path.lastIndexOf('/');
        return i <= 0 ? "/" : path.substring(0, i);
    }

    private static String leaf(String path) { return path.substring(path.lastIndexOf('/') + 1); }

    /** Decodes a raw URL path as described at the top and normalizes it to "/a/b" or "/". */
    private static String path(String raw) {
        String cur = raw, prev;
        boolean wire = true;
        do { prev = cur; cur = pct(prev, false, wire, null); wire = false; } while (prev.contains("%25") && !cur.equals(prev));
        return normalize(cur);
    }

    private static String normalize(String p) {
        StringBuilder sb = new StringBuilder();
        for (String s : segments(p)) {
            if (s.equals(".") || s.equals("..") || s.indexOf('\0') >= 0) throw new Fail(400, "invalid_path");
            sb.append('/').append(s);
        }
        return sb.length() == 0 ? "/" : sb.toString();
    }

    private static void deleteTree(File f) throws IOException {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        Files.deleteIfExists(f.toPath());
    }

    // ---------------------------------------------------------------- JSON

    private static String metaJson(String path, Node n, boolean withContents) {
        StringBuilder sb = new StringBuilder("{\"path\": ").append(q(path)).append(", \"name\": ").append(q(path.equals("/") ? "" : n.name))
                .append(", \"is_dir\": ").append(n.dir).append(", \"size\": ").append(n.dir ? 0 : n.size)
                .append(", \"mtime\": ").append(num(n.mtime)).append(", \"client_mtime\": ").append(num(n.clientMtime))
                .append(", \"checksum\": ").append(q(n.checksum)).append(", \"extra_info\": \"\"");
        if (n.dir && withContents) {
            StringJoiner c = new StringJoiner(", ", "[", "]");
            for (Node k : n.kids.values()) c.add(metaJson((path.equals("/") ? "/" : path + "/") + k.name, k, false));
            sb.append(", \"contents\": ").append(c);
        }
        return sb.append('}').toString();
    }

    private static String num(double seconds) { return String.format(Locale.ROOT, "%.3f", seconds); }

    /** A JSON string literal with all required escapes. */
    static String q(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            int k = "\"\\\n\r\t\b\f".indexOf(c);
            if (k >= 0) sb.append('\\').append("\"\\nrtbf".charAt(k));
            else if (c < 0x20 || c == '\u2028' || c == '\u2029') sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    // ---------------------------------------------------------------- HTTP helpers

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        Charset cs = null;
        if (ct != null && ct.toLowerCase(Locale.ROOT).contains("charset=")) {
            try { cs = Charset.forName(ct.substring(ct.toLowerCase(Locale.ROOT).indexOf("charset=") + 8).split("[;\\s]")[0].replace("\"", "")); }
            catch (Exception ignored) { }
        }
        return parseForm(new String(body, StandardCharsets.ISO_8859_1), cs);
    }

    /** Parses a=b&c=d ('+' is a space); values in the given charset, or UTF-8 with an ISO-8859-1 fallback. */
    private static Map<String, String> parseForm(String raw, Charset cs) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            out.putIfAbsent(pct(k, true, true, cs), pct(v, true, true, cs));
        }
        return out;
    }

    /**
     * Percent-decodes s. wire: s holds raw request bytes as ISO-8859-1 chars (so chars up to 0xFF are
     * bytes); otherwise s is ordinary text and non-ASCII chars are kept as they are (via UTF-8).
     */
    static String pct(String s, boolean plusIsSpace, boolean wire, Charset cs) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); ) {
            int c = s.codePointAt(i);
            if (c == '%' && i + 2 < s.length() && hexVal(s.charAt(i + 1)) >= 0 && hexVal(s.charAt(i + 2)) >= 0) {
                b.write(hexVal(s.charAt(i + 1)) * 16 + hexVal(s.charAt(i + 2)));
                i += 3;
                continue;
            }
            if (c == '+' && plusIsSpace) b.write(' ');
            else if (c < 0x80 || (wire && c <= 0xFF)) b.write(c);
            else b.writeBytes(new String(Character.toChars(c)).getBytes(StandardCharsets.UTF_8));
            i += Character.charCount(c);
        }
        byte[] bytes = b.toByteArray();
        if (cs != null) return new String(bytes, cs);
        try {
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            return new String(bytes, StandardCharsets.ISO_8859_1);
        }
    }

    private static int hexVal(char c) { return Character.digit(c, 16); }

    private static int intParam(String v, int dflt) {
        try { return v == null ? dflt : Integer.parseInt(v.trim()); } catch (NumberFormatException e) { return dflt; }
    }

    /** An HTTP date in whole unix seconds, or null when it cannot be read. */
    private static Long httpDate(String v) {
        for (String fmt : new String[]{"EEE, dd MMM yyyy HH:mm:ss zzz", "EEE, dd MMM yyyy HH:mm:ss"}) {
            SimpleDateFormat f = new SimpleDateFormat(fmt, Locale.ENGLISH);
            f.setTimeZone(TimeZone.getTimeZone("GMT"));
            try { return f.parse(v.trim()).getTime() / 1000; } catch (Exception ignored) { }
        }
        return null;
    }

    /** The upload's Last-Modified header: unix seconds ("1700000000.5") or an HTTP date; NaN if absent. */
    private static double clientTime(String v) {
        if (v == null) return Double.NaN;
        try { return Double.parseDouble(v.trim()); } catch (NumberFormatException e) {
            Long d = httpDate(v);
            return d == null ? Double.NaN : d;
        }
    }

    private String baseUrl(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host == null || host.isBlank() ? "127.0.0.1:" + getPort() : host.trim());
    }

    private String randomToken(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b);
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body == null ? null : body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        boolean empty = body == null || body.length == 0 || status == 204 || status == 304;
        ex.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) try (OutputStream o = ex.getResponseBody()) { o.write(body); }
    }

    private static void trySend(HttpExchange ex, int status, String json) {
        try { send(ex, status, json == null ? null : "application/json; charset=utf-8", json); }
        catch (IOException ignored) { }                     // headers already sent or client gone
    }

    private static void sendFile(HttpExchange ex, File f, String name) throws IOException {
        String type = URLConnection.guessContentTypeFromName(name);
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        long len = f.length();
        ex.sendResponseHeaders(200, len == 0 ? -1 : len);
        if (len > 0) try (OutputStream o = ex.getResponseBody()) { Files.copy(f.toPath(), o); }
    }

    /** A PNG at most 96 pixels on its longer side (box-filtered), or null if the file is no readable image. */
    private static byte[] thumbnail(File f) {
        try {
            BufferedImage src = ImageIO.read(f);
            if (src == null) return null;
            int w = src.getWidth(), h = src.getHeight();
            double scale = Math.min(1.0, 96.0 / Math.max(w, h));
            int tw = Math.max(1, (int) Math.round(w * scale)), th = Math.max(1, (int) Math.round(h * scale));
            BufferedImage dst = new BufferedImage(tw, th, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < th; y++) {
                int y0 = y * h / th, y1 = Math.max(y0 + 1, (y + 1) * h / th);
                for (int x = 0; x < tw; x++) {
                    int x0 = x * w / tw, x1 = Math.max(x0 + 1, (x + 1) * w / tw);
                    long[] sum = new long[4];
                    for (int yy = y0; yy < y1; yy++)
                        for (int xx = x0; xx < x1; xx++) {
                            int argb = src.getRGB(xx, yy);
                            for (int c = 0; c < 4; c++) sum[c] += (argb >>> (24 - 8 * c)) & 0xFF;
                        }
                    int n = (y1 - y0) * (x1 - x0), argb = 0;
                    for (int c = 0; c < 4; c++) argb |= (int) (sum[c] / n) << (24 - 8 * c);
                    dst.setRGB(x, y, argb);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(dst, "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }
}
