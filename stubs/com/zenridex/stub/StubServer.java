/*
 * Serves a small imitation of the app's web service over plain HTTP on loopback. A path starting
 * with cmd/ or mcmd/ goes to command, and any other path is sent as a file from the data folder,
 * or answered 404 if it is missing or lies outside that folder. Every command but start must carry
 * the session key and client id that start gave, or it gets errorcode 99. Commands that change
 * state append JSON events to session queues and call notifyAll under the server's lock, which
 * wakes an events long poll waiting for more than rev events. reset reads accounts.json again,
 * ends every session and clears the chat log and request record.
 */
package com.zenridex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stand-in for the Zenridex web service (../shared/SERVER.md), written from what the app asks
 * of it: sessions with long-polled event queues, sign-on checked against stubs/data/accounts.json,
 * presence between the accounts signed on in any session, IMs with a chat log, buddy adds and
 * removals, authorization requests, buddy icons and the version files. Plain HTTP on loopback.
 * Runs on its own with: mvn test-compile exec:java (see README).
 */
public class StubServer {
    /** An account of the data file, or one a buddy name stands for. */
    static class Acct {
        String network, protocol, username, password, alias, icon;
        final Map<String, List<String>> groups = new LinkedHashMap<String, List<String>>();
        final List<Acct> children = new ArrayList<Acct>();
    }

    /** An account as it is signed on in one session, with the names the app used. */
    static class SignOn {
        Acct acct;
        String user, protocol, state = "available", message = "";
    }

    static class Session {
        final String key, clientId;
        final List<JSONObject> events = new ArrayList<JSONObject>();
        final Map<Acct, SignOn> signOns = new LinkedHashMap<Acct, SignOn>();
        boolean open = true;

        Session(String key, String clientId) {
            this.key = key;
            this.clientId = clientId;
        }
    }

    private final File mData;
    private final long mPollMillis;
    private HttpServer mServer;
    private final Map<String, Acct> mAccounts = new LinkedHashMap<String, Acct>();
    private final Map<String, Session> mSessions = new HashMap<String, Session>();
    /** Each line: the two account keys and the HTML line, for cl_proxy. */
    private final List<String[]> mLog = new ArrayList<String[]>();
    private final List<String> mRequests = new ArrayList<String>();
    private int mNextId = 1;

    public StubServer(File data, long pollMillis) {
        mData = data;
        mPollMillis = pollMillis;
        reset();
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = new StubServer(new File("stubs/data"), 20000);
        int port = stub.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Zenridex stub on http://127.0.0.1:" + port + "/");
    }

    /** Listens on 127.0.0.1 (0 picks a free port) and gives the port. */
    public int start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext("/", this::handle);
        mServer.start();
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Every request as "PATH body", oldest first. */
    public synchronized List<String> requests() {
        return new ArrayList<String>(mRequests);
    }

    /** Ends every session and forgets what clients did; the data file is read again. */
    public synchronized void reset() {
        for (Session s : mSessions.values()) s.open = false;
        mSessions.clear();
        mLog.clear();
        mRequests.clear();
        mAccounts.clear();
        try {
            JSONArray list = new JSONObject(new String(Files.readAllBytes(new File(mData, "accounts.json").toPath()),
                    StandardCharsets.UTF_8)).getJSONArray("accounts");
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                Acct a = account(o.getString("network"), o.getString("username"));
                a.password = o.optString("password", null);
                a.alias = o.optString("alias", "");
                a.icon = o.optString("icon", null);
                JSONObject groups = o.optJSONObject("groups");
                for (String g : groups == null ? new ArrayList<String>() : iterable(groups.keys())) {
                    List<String> buddies = new ArrayList<String>();
                    for (int j = 0; j < groups.getJSONArray(g).length(); j++) buddies.add(groups.getJSONArray(g).getString(j));
                    a.groups.put(g, buddies);
                }
                JSONArray children = o.optJSONArray("children");
                for (int j = 0; children != null && j < children.length(); j++) {
                    JSONObject c = children.getJSONObject(j);
                    a.children.add(account(c.getString("network"), c.getString("username")));
                }
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Could not read " + mData + "/accounts.json", e);
        }
        notifyAll();
    }

    private static <T> List<T> iterable(java.util.Iterator<T> it) {
        List<T> l = new ArrayList<T>();
        while (it.hasNext()) l.add(it.next());
        return l;
    }

    /** The key the app's names come down to: gtalk is jabber, no case, spaces or resource. */
    static String key(String protocol, String name) {
        if (protocol.equals("gtalk")) protocol = "jabber";
        name = name.toLowerCase().replace(" ", "");
        if ((protocol.equals("jabber") || protocol.equals("meebome")) && name.indexOf('/') >= 0) {
            name = name.substring(0, name.indexOf('/'));
        } else if (protocol.equals("msn") && name.indexOf('@') < 0) {
            name += "@hotmail.com";
        } else if (protocol.equals("yahoo") && name.endsWith("@yahoo.com")) {
            name = name.substring(0, name.indexOf('@'));
        }
        return protocol + "\n" + name;
    }

    /** The account of the data file, made on first mention. */
    private Acct account(String network, String username) {
        String protocol = network.equals("gtalk") ? "jabber" : network;
        Acct a = mAccounts.get(key(protocol, username));
        if (a == null) {
            a = new Acct();
            a.network = network;
            a.protocol = protocol;
            a.username = username;
            a.alias = "";
            mAccounts.put(key(protocol, username), a);
        }
        return a;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath().substring(1);
        Map<String, String> p = new HashMap<String, String>();
        parse(ex.getRequestURI().getRawQuery(), p);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        parse(body, p);
        synchronized (this) {
            String query = ex.getRequestURI().getRawQuery();
            mRequests.add(path + (query == null ? "" : "?" + query) + " " + body);
        }
        try {
            if (path.startsWith("mcmd/") || path.startsWith("cmd/")) {
                String answer = command(path.substring(path.indexOf('/') + 1), p);
                send(ex, "application/json; charset=UTF-8", answer.getBytes(StandardCharsets.UTF_8));
            } else {
                File f = new File(mData, path).getCanonicalFile();
                if (!f.getPath().startsWith(mData.getCanonicalPath()) || !f.isFile()) {
                    ex.sendResponseHeaders(404, -1);
                } else {
                    send(ex, path.endsWith(".png") ? "image/png" : "application/json", Files.readAllBytes(f.toPath()));
                }
            }
        } catch (JSONException | InterruptedException e) {
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private static void parse(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-type", type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String command(String name, Map<String, String> p) throws JSONException, InterruptedException {
        if (name.equals("start")) {
            Session s = new Session("sk" + mNextId, "c" + mNextId++);
            mSessions.put(s.key, s);
            return new JSONObject().put("sessionKey", s.key).put("clientId", s.clientId).toString();
        }
        Session s = mSessions.get(p.get("sessionKey"));
        if (s == null || !s.clientId.equals(p.get("clientId"))) {
            return "{\"errorcode\":99}";
        }
        if (name.equals("events")) {
            long rev = Long.parseLong(p.containsKey("rev") ? p.get("rev") : "0");
            long end = System.currentTimeMillis() + mPollMillis;
            while (s.open && s.events.size() <= rev && System.currentTimeMillis() < end) {
                wait(Math.max(1, end - System.currentTimeMillis()));
            }
            if (!s.open) return "{\"errorcode\":99}";
            JSONArray events = new JSONArray();
            for (int i = (int) Math.min(rev, s.events.size()); i < s.events.size(); i++) events.put(s.events.get(i));
            return new JSONObject().put("rev", s.events.size()).put("events", events).toString();
        } else if (name.equals("test")) {
            return "{}";
        } else if (name.equals("quit")) {
            for (SignOn o : new ArrayList<SignOn>(s.signOns.values())) signOff(s, o);
            s.open = false;
            mSessions.remove(s.key);
        } else if (name.equals("login")) {
            String muser = "";
            for (int i = 0; p.containsKey("username" + i); i++) {
                SignOn o = new SignOn();
                o.user = p.get("username" + i);
                o.protocol = p.get("protocol" + i);
                o.acct = mAccounts.get(key(o.protocol, o.user));
                if (o.acct == null || o.acct.password == null || !o.acct.password.equals(p.get("password" + i))) {
                    event(s, "user::offline", userData(o).put("data",
                            new JSONObject().put("description", "Wrong username or password")));
                    continue;
                }
                if (p.get("state" + i) != null) o.state = p.get("state" + i);
                if (p.get("message" + i) != null) o.message = p.get("message" + i);
                signOn(s, o);
                if (o.acct.protocol.equals("zenridex")) {
                    muser = o.acct.username;
                    for (Acct c : o.acct.children) {
                        event(s, "account::add", new JSONObject().put("user", c.username).put("protocol", c.protocol)
                                .put("network", c.network).put("alias", c.alias).put("meebochild", true));
                        SignOn child = new SignOn();
                        child.acct = c;
                        child.user = c.username;
                        child.protocol = c.protocol;
                        child.state = o.state;
                        child.message = o.message;
                        signOn(s, child);
                    }
                }
            }
            return new JSONObject().put("muser", muser).toString();
        } else if (name.equals("logout")) {
            for (int i = 1; i <= Integer.parseInt(p.get("numLogouts")); i++) {
                SignOn o = signOn(s, p.get(i + "user"), p.get(i + "protocol"));
                if (o != null) signOff(s, o);
            }
        } else if (name.equals("setstatus")) {
            for (int i = 1; i <= Integer.parseInt(p.get("num")); i++) {
                SignOn o = signOn(s, p.get(i + "user"), p.get(i + "protocol"));
                if (o == null) continue;
                String old = o.state;
                o.state = p.get(i + "state");
                o.message = p.get(i + "message");
                for (Watcher w : watchers(o.acct)) {
                    if (o.state.equals("invisible")) {
                        if (!old.equals("invisible")) event(w.session, "buddy::offline", buddyData(w, o.acct, w.group));
                    } else if (old.equals("invisible")) {
                        presence(w.session, w.signOn, w.group, o.acct);
                    } else if (o.state.equals("away")) {
                        event(w.session, "buddy::away", buddyData(w, o.acct, o.message));
                    } else {
                        event(w.session, "buddy::backa", buddyData(w, o.acct, w.group).put("data2", o.message));
                    }
                }
            }
        } else if (name.equals("send")) {
            SignOn from = signOn(s, p.get("sender"), p.get("protocol"));
            Acct to = mAccounts.get(key(p.get("protocol"), p.get("receiver")));
            String sender = from == null ? p.get("sender") : from.acct.username;
            String time = new SimpleDateFormat("HH:mm").format(new Date());
            mLog.add(new String[] { key(p.get("protocol"), p.get("sender")), key(p.get("protocol"), p.get("receiver")),
                    "[" + time + "] " + sender + ": " + p.get("msg") });
            for (Session other : mSessions.values()) {
                SignOn o = to == null ? null : other.signOns.get(to);
                if (o != null) {
                    event(other, "im::received", new JSONObject().put("sender", sender).put("receiver", o.user)
                            .put("protocol", o.protocol).put("message", p.get("msg")));
                }
            }
        } else if (name.equals("add")) {
            SignOn o = signOn(s, p.get("user"), p.get("protocol"));
            if (o != null) {
                List<String> group = o.acct.groups.get(p.get("group"));
                if (group == null) o.acct.groups.put(p.get("group"), group = new ArrayList<String>());
                if (!group.contains(p.get("buddy"))) group.add(p.get("buddy"));
                Acct buddy = mAccounts.get(key(o.protocol, p.get("buddy")));
                for (Session other : mSessions.values()) {
                    SignOn mine = other.signOns.get(o.acct);
                    if (mine != null) presence(other, mine, p.get("group"), buddy != null ? buddy : name(o.acct, p.get("buddy")));
                    SignOn theirs = buddy == null ? null : other.signOns.get(buddy);
                    if (theirs != null) event(other, "user::request", userData(theirs).put("data", o.acct.username));
                }
            }
        } else if (name.equals("auth")) {
            // A declined request takes the asker's buddy entry for this account away.
            Acct me = mAccounts.get(key(p.get("protocol"), p.get("user")));
            Acct asker = mAccounts.get(key(p.get("protocol"), p.get("buddy")));
            if (me != null && asker != null && "false".equals(p.get("authorized"))) {
                for (Map.Entry<String, List<String>> g : asker.groups.entrySet()) {
                    if (removeBuddy(g.getValue(), me)) {
                        for (Session other : mSessions.values()) {
                            SignOn o = other.signOns.get(asker);
                            if (o != null) event(other, "buddy::logout", buddyData(o, me, g.getKey()));
                        }
                    }
                }
            }
        } else if (name.equals("rbs")) {
            for (int i = 1; i <= Integer.parseInt(p.get("n")); i++) {
                SignOn o = signOn(s, p.get(i + "u"), p.get(i + "p"));
                List<String> group = o == null ? null : o.acct.groups.get(p.get(i + "g"));
                Acct buddy = o == null ? null : name(o.acct, p.get(i + "b"));
                if (group != null && removeBuddy(group, buddy)) {
                    for (Session other : mSessions.values()) {
                        SignOn mine = other.signOns.get(o.acct);
                        if (mine != null) event(other, "buddy::logout", buddyData(mine, buddy, p.get(i + "g")));
                    }
                }
            }
        } else if (name.equals("cl_proxy")) {
            String me = key(p.get("p"), p.get("u")), buddy = key(p.get("p"), p.get("bu"));
            List<String> lines = new ArrayList<String>();
            for (String[] line : mLog) {
                if ((line[0].equals(me) && line[1].equals(buddy)) || (line[0].equals(buddy) && line[1].equals(me))) {
                    lines.add(line[2]);
                }
            }
            StringBuilder html = new StringBuilder();
            for (String line : lines.subList(Math.max(0, lines.size() - Integer.parseInt(p.get("l"))), lines.size())) {
                html.append("<hr size=1><span>").append(line).append("</span>");
            }
            return JSONObject.quote(html.toString());
        }
        return "{}";
    }

    /** The account a buddy name stands for; one the data file lacks is made, without a password. */
    private Acct name(Acct of, String buddy) {
        return account(of.network, buddy);
    }

    private boolean removeBuddy(List<String> group, Acct buddy) {
        for (String b : group) {
            if (mAccounts.get(key(buddy.protocol, b)) == buddy) return group.remove(b);
        }
        return false;
    }

    private SignOn signOn(Session s, String user, String protocol) {
        Acct a = user == null || protocol == null ? null : mAccounts.get(key(protocol, user));
        return a == null ? null : s.signOns.get(a);
    }

    private void signOn(Session s, SignOn o) throws JSONException {
        s.signOns.put(o.acct, o);
        event(s, "user::online", userData(o).put("data", o.acct.alias));
        for (Map.Entry<String, List<String>> g : o.acct.groups.entrySet()) {
            for (String b : g.getValue()) presence(s, o, g.getKey(), name(o.acct, b));
        }
        if (!o.state.equals("invisible")) {
            for (Watcher w : watchers(o.acct)) presence(w.session, w.signOn, w.group, o.acct);
        }
    }

    private void signOff(Session s, SignOn o) throws JSONException {
        s.signOns.remove(o.acct);
        for (Watcher w : watchers(o.acct)) event(w.session, "buddy::offline", buddyData(w, o.acct, w.group));
    }

    /** What the watcher's account sees of the buddy now: online (away), with its icon, or offline. */
    private void presence(Session s, SignOn watcher, String group, Acct buddy) throws JSONException {
        SignOn on = null;
        for (Session other : mSessions.values()) {
            SignOn o = other.signOns.get(buddy);
            if (o != null && !o.state.equals("invisible")) on = o;
        }
        if (on == null) {
            event(s, "buddy::offline", buddyData(watcher, buddy, group));
            return;
        }
        event(s, "buddy::online", buddyData(watcher, buddy, group).put("data2", on.message));
        if (on.state.equals("away")) event(s, "buddy::away", buddyData(watcher, buddy, on.message));
        if (buddy.icon != null) event(s, "buddy::icon", buddyData(watcher, buddy, buddy.icon));
    }

    static class Watcher {
        Session session;
        SignOn signOn;
        String group;
    }

    /** Every signed-on account, in any session, that has the account as a buddy, with the group. */
    private List<Watcher> watchers(Acct acct) {
        List<Watcher> list = new ArrayList<Watcher>();
        for (Session s : mSessions.values()) {
            for (SignOn o : s.signOns.values()) {
                for (Map.Entry<String, List<String>> g : o.acct.groups.entrySet()) {
                    for (String b : g.getValue()) {
                        if (mAccounts.get(key(o.acct.protocol, b)) == acct) {
                            Watcher w = new Watcher();
                            w.session = s;
                            w.signOn = o;
                            w.group = g.getKey();
                            list.add(w);
                        }
                    }
                }
            }
        }
        return list;
    }

    private static JSONObject userData(SignOn o) throws JSONException {
        return new JSONObject().put("user", o.user).put("protocol", o.protocol);
    }

    private static JSONObject buddyData(Watcher w, Acct buddy, String data) throws JSONException {
        return buddyData(w.signOn, buddy, data);
    }

    private static JSONObject buddyData(SignOn watcher, Acct buddy, String data) throws JSONException {
        return userData(watcher).put("buddy", buddy.username).put("buddyalias", buddy.alias).put("data", data);
    }

    private void event(Session s, String type, JSONObject data) throws JSONException {
        s.events.add(new JSONObject().put("type", type).put("data", data));
        notifyAll();
    }
}
