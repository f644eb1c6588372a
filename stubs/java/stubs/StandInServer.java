/*
 * STAND-IN: the main server (/mob.mob) and the chat-room server (/.cc) that the phone talks to.
 * The real servers can't be had; this small replacement is written from the client's code. It
 * listens on loopback only and computes every answer from its own state: accounts, outside IM and
 * e-mail accounts and seed messages come from a data file (stubs/accounts.txt); contacts, messages,
 * invitations and chat rooms live in memory. Each batch is one writeUTF string of records; each
 * reply is one writeUTF string. A login gets a JSESSIONID cookie; a later login of the same account
 * ends the earlier session (error -4).
 *
 * Usage: StandInServer [port] [data file]
 * Settings: -Dstubs.host=localhost (the host that chat rooms are announced with),
 *           -Dstubs.inviteTimeout=60 (seconds a chat invitation waits before "didn't respond").
 */
package stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class StandInServer {

    static final int FRIEND = 0, ASKS_ME = 1, BLOCKED = 2, INVITED = 3;

    public static final class Account {
        public String username, password, first, last, mobile;
        boolean active;
        long number;
        String session;
        public long lastPoll;
        public final Map<String, Integer> contacts = new LinkedHashMap<String, Integer>();
        final Map<String, String> reported = new HashMap<String, String>();
        public final List<Message> inbox = new ArrayList<Message>();
        final List<String> events = new ArrayList<String>();
        long reportedMessage;

        String name() {
            return first + " " + last;
        }
    }

    public static final class Message {
        long id, time;
        Account from;
        public String subject, body;
        public boolean viewed;
    }

    static final class Member {
        String username, token;
        /** lapsed: the invitation timed out unanswered; the member may still join late. */
        boolean joined, lapsed;
        long invitedAt;
        final List<Map<String, String>> lines = new ArrayList<Map<String, String>>();

        /** Joined, or invited and still waited for. */
        boolean inRoom() {
            return joined || !lapsed;
        }
    }

    public final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    /** Outside IM ("M") and e-mail ("W") accounts: type, login, password, then friends' addresses. */
    final List<String[]> outside = new ArrayList<String[]>();
    final Map<String, Long> outsideUsed = new HashMap<String, Long>();
    /** Every e-mail and SMS invitation the server was asked to send. */
    public final List<String> invitations = Collections.synchronizedList(new ArrayList<String>());
    final Map<String, Map<String, Member>> rooms = new HashMap<String, Map<String, Member>>();
    final Map<String, String[]> tokens = new HashMap<String, String[]>();
    final String host = System.getProperty("stubs.host", "localhost");
    final long inviteTimeout = 1000L * Integer.getInteger("stubs.inviteTimeout", 60);
    private long lastId = System.currentTimeMillis();
    private HttpServer http;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        StandInServer server = new StandInServer(args.length > 1 ? args[1] : "stubs/accounts.txt");
        server.start(port);
        System.out.println("stand-in server on " + server.host + ":" + server.port());
    }

    public StandInServer(String dataFile) throws IOException {
        BufferedReader in = new BufferedReader(new FileReader(dataFile));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] w = line.trim().split("\\s+", 2);
            if (w[0].equals("account")) {
                String[] a = w[1].split("\\s+");
                Account account = new Account();
                account.username = a[0];
                account.password = a[1];
                account.first = a[2];
                account.last = a[3];
                account.active = a[4].equals("yes");
                account.mobile = a[5];
                account.number = 1000 + accounts.size();
                accounts.put(account.username, account);
            } else if (w[0].equals("friends")) {
                String[] f = w[1].split("\\s+");
                accounts.get(f[0]).contacts.put(f[1], FRIEND);
                accounts.get(f[1]).contacts.put(f[0], FRIEND);
            } else if (w[0].equals("outside")) {
                outside.add(w[1].split("\\s+"));
            } else if (w[0].equals("message")) {
                String[] m = w[1].split("\\s+", 3);
                String[] text = m[2].split("\\|", 2);
                deliver(accounts.get(m[0]), accounts.get(m[1]), text[0], text[1]);
            }
        }
        in.close();
    }

    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/mob.mob", exchange -> answer(exchange, false));
        http.createContext("/.cc", exchange -> answer(exchange, true));
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void answer(HttpExchange exchange, boolean chat) throws IOException {
        String request = new DataInputStream(exchange.getRequestBody()).readUTF();
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        StringBuilder reply = new StringBuilder();
        String session;
        synchronized (this) {
            try {
                session = chat ? chat(request, reply) : batch(request, cookie == null ? null : cookie.substring(cookie.indexOf('=') + 1), reply);
            } catch (RuntimeException ex) {
                ex.printStackTrace();
                session = null;
            }
        }
        // The cookie is set on every answer that made a new session, which only a successful login
        // does, and always with Path=/ for both contexts.
        if (session != null) exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
        if (System.getProperty("stubs.trace") != null) System.err.println("REQ " + request.replace('\uf000', '|') + "\nREP " + reply.toString().replace('\uf000', '|'));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeUTF(reply.toString());
        exchange.sendResponseHeaders(200, bytes.size());
        exchange.getResponseBody().write(bytes.toByteArray());
        exchange.close();
    }

    /** Answers one batch of the main server; returns a new session id after a login. */
    String batch(String request, String session, StringBuilder reply) {
        Account me = null;
        for (Account a : accounts.values()) if (a.session != null && a.session.equals(session)) me = a;
        String newSession = null;
        for (String record : Wire.split(request, Wire.RS)) {
            Map<String, Object> f = Wire.fields(record);
            String code = (String) f.get("");
            if (code.equals("2")) {
                Account a = accounts.get(f.get("username"));
                if (a == null) reply.append(error("0"));
                else if (!a.password.equals(f.get("password"))) reply.append(error("1"));
                else if (!a.active) reply.append(error("2"));
                else {
                    me = a;
                    newSession = a.session = Long.toHexString(++lastId);
                    a.reported.clear();
                    a.reported.putAll(snapshot(a));
                    a.reportedMessage = lastId;
                    List<Map<String, String>> mids = new ArrayList<Map<String, String>>();
                    for (int i = 0; i < a.inbox.size() && i < 5; i++) mids.add(Wire.tuple(String.valueOf(a.inbox.get(i).id), ""));
                    reply.append(Wire.record("1", "name", a.name(), "firstName", a.first, "lastname", a.last, "mids", mids));
                }
            } else if (me == null) {
                reply.append(error("-4"));
                return null;
            } else {
                handle(me, code, f, reply);
            }
        }
        if (me != null) {
            me.lastPoll = System.currentTimeMillis();
            report(me, reply);
        }
        return newSession;
    }

    private void handle(Account me, String code, Map<String, Object> f, StringBuilder reply) {
        String i = (String) f.get("i");
        Account other = i == null ? null : accounts.get(i);
        Integer mine = other == null ? null : me.contacts.get(other.username);
        if (code.equals("15")) {
            List<Map<String, String>> pack = new ArrayList<Map<String, String>>();
            for (Object id : list(f.get("mids"))) {
                Message m = find(me, (String) id);
                if (m != null) pack.add(subject(m));
            }
            reply.append(Wire.record("13", "TNM", me.inbox.size(), "pk_m", pack));
        } else if (code.equals("20")) {
            List<Map<String, String>> contacts = new ArrayList<Map<String, String>>();
            for (String id : me.contacts.keySet()) contacts.add(contact(me, id));
            me.reported.clear();
            me.reported.putAll(snapshot(me));
            reply.append(Wire.record("20", "contacts", contacts));
        } else if (code.equals("LMS")) {
            List<Map<String, String>> mids = new ArrayList<Map<String, String>>();
            long before = Long.parseLong((String) f.get("MID"));
            int most = Integer.parseInt((String) f.get("NML"));
            for (Message m : me.inbox) if (m.id < before && mids.size() < most) mids.add(Wire.tuple(String.valueOf(m.id), ""));
            reply.append(Wire.record("RLMS", "mids", mids));
        } else if (code.equals("GMB")) {
            Message m = find(me, (String) f.get("MID"));
            if (m != null) reply.append(Wire.record("14", "MID", m.id, "MB", m.body, "MT", m.time));
        } else if (code.equals("MV")) {
            Message m = find(me, (String) f.get("MID"));
            if (m != null) m.viewed = true;
        } else if (code.equals("12")) {
            me.inbox.remove(find(me, (String) f.get("MID")));
        } else if (code.equals("13")) {
            send(me, (String) f.get("body"), list(f.get("to")), reply);
        } else if (code.equals("4")) {
            String first = (String) f.get("firstName"), last = (String) f.get("lastname");
            if (!isName(first)) reply.append(error("101", "emsg", "letters only, at most 20"));
            else if (!isName(last)) reply.append(error("102", "emsg", "letters only, at most 20"));
            else {
                me.first = first;
                me.last = last;
                reply.append(Wire.record("4_OK"));
            }
        } else if (code.equals("22")) {
            addOrInvite(me, f, reply);
        } else if (code.equals("23") || code.equals("24") || code.equals("25") || code.equals("26")) {
            // 23 from a friend request accepts it and otherwise cancels my invitation; 24 declines
            // a request and otherwise removes the contact. 25 declines and 26 accepts.
            boolean request = mine != null && mine == ASKS_ME;
            if (request && (code.equals("23") || code.equals("26"))) {
                me.contacts.put(other.username, FRIEND);
                other.contacts.put(me.username, FRIEND);
            } else if (mine != null && !code.equals("26") && (request || !code.equals("25"))) {
                me.contacts.remove(other.username);
                if (!Integer.valueOf(BLOCKED).equals(other.contacts.get(me.username))) other.contacts.remove(me.username);
            }
        } else if (code.equals("27")) {
            if (mine != null) me.contacts.put(other.username, BLOCKED);
        } else if (code.equals("M3")) {
            Account friend = accounts.get(f.get("cuId"));
            if (friend == null || !Integer.valueOf(FRIEND).equals(me.contacts.get(friend.username))) {
                reply.append(Wire.record("R2"));
            } else {
                String roomId = "room" + (++lastId);
                rooms.put(roomId, new LinkedHashMap<String, Member>());
                Member member = member(roomId, me);
                invite(roomId, me, friend);
                // Only HTTP is served, so the same port is announced for both the HTTP and the
                // socket connection, and the server id is always "chat1".
                reply.append(Wire.record("R2", "serverId", "chat1", "serverIp", host, "serverHttpPort", port(), "serverSocketPort", port(),
                        "securityToken", member.token, "roomId", roomId));
            }
        } else if (code.equals("M9")) {
            String[] token = tokens.get(f.get("SID"));
            if (token != null && token[0].equals(f.get("RID"))) {
                for (Object id : list(f.get("cuId"))) {
                    Account friend = accounts.get(id);
                    Member was = friend == null ? null : rooms.get(token[0]).get(friend.username);
                    if (friend != null && (was == null || !was.inRoom())) invite(token[0], me, friend);
                }
            }
        }
    }

    /** Request 22: MD 1 adds by username, 2 by username or mobile, 4 imports an outside account, 5 invites by e-mail. */
    private void addOrInvite(Account me, Map<String, Object> f, StringBuilder reply) {
        String mode = (String) f.get("MD");
        if (mode.equals("1") || mode.equals("2")) {
            String mobile = (String) f.get("mbl");
            Account other = accounts.get(f.get("username"));
            if (mode.equals("2") && !mobile.matches("\\+?[0-9]{8,15}")) {
                reply.append(error("6"));
                return;
            }
            for (Account a : accounts.values()) if (other == null && mode.equals("2") && a.mobile.equals(mobile)) other = a;
            if (other == null && mode.equals("2")) {
                if (invitations.contains("sms " + mobile)) {
                    reply.append(error("12"));
                } else {
                    invitations.add("sms " + mobile);
                    // No SMS goes out: the mobile number is only recorded in invitations, and the
                    // auth code is just a fresh counter value written in base 36.
                    reply.append(Wire.record("32", "mobile", mobile, "authCode", Long.toString(++lastId, 36)));
                }
            } else if (other == null) {
                reply.append(error("0"));
            } else if (other == me) {
                reply.append(error("11"));
            } else if (me.contacts.containsKey(other.username)) {
                reply.append(error("10"));
            } else {
                me.contacts.put(other.username, INVITED);
                other.contacts.put(me.username, ASKS_ME);
                other.events.add(Wire.record("30", "name", me.name(), "username", me.username, "contactId", me.username));
                reply.append(Wire.record("22"));
            }
        } else if (mode.equals("4")) {
            String key = f.get("t") + " " + f.get("l");
            Long used = outsideUsed.get(key);
            String[] found = null;
            for (String[] o : outside) {
                if (key.startsWith(o[0]) && o[1].equals(f.get("l")) && o[2].equals(f.get("p"))) found = o;
            }
            if (found == null) {
                reply.append(error("301"));
            } else if (used != null && System.currentTimeMillis() - used < 10 * 60 * 1000L) {
                reply.append(error("302"));
            } else {
                outsideUsed.put(key, System.currentTimeMillis());
                // Nothing is mailed: each friend address listed after the type, login and password
                // in the data file is only recorded in invitations.
                for (String address : Arrays.asList(found).subList(3, found.length)) invitations.add("email " + address + " from " + me.username);
                reply.append(Wire.record("30_OK"));
            }
        } else if (mode.equals("5")) {
            invitations.add("email " + f.get("e") + " from " + me.username);
            reply.append(Wire.record("30_OK"));
        }
    }

    private void send(Account me, String body, List<?> to, StringBuilder reply) {
        List<String> ok = new ArrayList<String>(), notFound = new ArrayList<String>(), blocked = new ArrayList<String>();
        for (Object id : to) {
            Account other = accounts.get(id);
            Integer mine = other == null ? null : me.contacts.get(other.username);
            Integer theirs = other == null ? null : other.contacts.get(me.username);
            if (mine != null && (mine == BLOCKED || Integer.valueOf(BLOCKED).equals(theirs))) {
                blocked.add(other.name());
            } else if (mine == null || mine != FRIEND) {
                notFound.add(other == null ? String.valueOf(id) : other.name());
            } else {
                String subject = body.split("\n")[0];
                deliver(me, other, subject.length() > 40 ? subject.substring(0, 40) : subject, body);
                ok.add(other.name());
            }
        }
        List<Object> fields = new ArrayList<Object>();
        if (!notFound.isEmpty()) fields.addAll(Arrays.asList("notFound", join(notFound)));
        if (!ok.isEmpty()) fields.addAll(Arrays.asList("ok", join(ok)));
        if (!blocked.isEmpty()) fields.addAll(Arrays.asList("blocked", join(blocked)));
        reply.append(Wire.record("12", fields.toArray()));
    }

    private void deliver(Account from, Account to, String subject, String body) {
        Message m = new Message();
        m.id = ++lastId;
        m.time = System.currentTimeMillis();
        m.from = from;
        m.subject = subject;
        m.body = body;
        to.inbox.add(0, m);
    }

    /** Appends what changed for the account since its last reply: events, new messages, contacts. */
    private void report(Account me, StringBuilder reply) {
        for (String event : me.events) reply.append(event);
        me.events.clear();
        List<Map<String, String>> pack = new ArrayList<Map<String, String>>();
        for (Message m : me.inbox) {
            if (m.id > me.reportedMessage) pack.add(subject(m));
        }
        if (!pack.isEmpty()) {
            me.reportedMessage = me.inbox.get(0).id;
            reply.append(Wire.record("11", "TNM", me.inbox.size(), "pk_m", pack));
        }
        Map<String, String> now = snapshot(me);
        List<Map<String, String>> changed = new ArrayList<Map<String, String>>(), deleted = new ArrayList<Map<String, String>>();
        for (String id : now.keySet()) if (!now.get(id).equals(me.reported.get(id))) changed.add(contact(me, id));
        for (String id : me.reported.keySet()) if (!now.containsKey(id)) deleted.add(Wire.tuple("contactId", id));
        if (!changed.isEmpty()) reply.append(Wire.record("21", "contacts", changed));
        if (!deleted.isEmpty()) reply.append(Wire.record("25", "contacts", deleted));
        me.reported.clear();
        me.reported.putAll(now);
    }

    /** A message's subject as a tuple of the 13 and 11 records. */
    private static Map<String, String> subject(Message m) {
        // MY is always false in this server, and MIN is the inverse of the viewed flag that an MV
        // request sets.
        return Wire.tuple("MID", m.id, "MSI", m.from.number, "MSN", m.from.name(), "MS", m.subject, "MIN", !m.viewed, "MY", false, "MT", m.time);
    }

    private Map<String, String> snapshot(Account me) {
        Map<String, String> view = new HashMap<String, String>();
        for (String id : me.contacts.keySet()) view.put(id, contact(me, id).toString());
        return view;
    }

    private Map<String, String> contact(Account me, String id) {
        Account other = accounts.get(id);
        int status = me.contacts.get(id);
        // Presence comes only from polling. A friend counts as online while it has a session and
        // its last batch came less than 30 seconds ago. No shown code clears a session, so a
        // session ends only when a later login of the same account replaces it.
        boolean online = status == FRIEND && other.session != null && System.currentTimeMillis() - other.lastPoll < 30000;
        return Wire.tuple("i", id, "n", other.name(), "u", other.number, "d", other.name(), "s", status, "o", online);
    }

    private static Message find(Account me, String id) {
        for (Message m : me.inbox) if (String.valueOf(m.id).equals(id)) return m;
        return null;
    }

    private static List<?> list(Object value) {
        return value instanceof List ? (List<?>) value : Collections.emptyList();
    }

    private static boolean isName(String name) {
        return name != null && name.matches("[A-Za-z]{1,20}");
    }

    private static String join(List<String> names) {
        StringBuilder sb = new StringBuilder();
        for (String name : names) sb.append(sb.length() > 0 ? ", " : "").append(name);
        return sb.toString();
    }

    private static String error(String code, Object... more) {
        List<Object> fields = new ArrayList<Object>(Arrays.asList("code", code));
        fields.addAll(Arrays.asList(more));
        return Wire.record("0", fields.toArray());
    }

    // ---------------------------------------------------------------- chat rooms

    private Member member(String roomId, Account account) {
        Member member = new Member();
        member.username = account.username;
        member.token = Long.toHexString(++lastId) + "t";
        member.invitedAt = System.currentTimeMillis();
        rooms.get(roomId).put(account.username, member);
        tokens.put(member.token, new String[]{roomId, account.username});
        return member;
    }

    /** The friend gets an invitation on its next poll; the room hears of it at once. */
    private void invite(String roomId, Account inviter, Account friend) {
        Member member = member(roomId, friend);
        tell(roomId, friend.username, "c", "inv");
        friend.events.add(Wire.record("R1", "INS", Collections.singletonList(Wire.tuple("serverId", "chat1", "serverIp", host,
                "serverHttpPort", port(), "serverSocketPort", port(), "securityToken", member.token, "roomId", roomId,
                "inviterName", inviter.name())), "contactId", inviter.username));
    }

    /** Queues a line for every joined member but its sender. */
    private void tell(String roomId, String from, String type, String content) {
        for (Member m : rooms.get(roomId).values()) {
            if (m.joined && !m.username.equals(from)) m.lines.add(Wire.tuple("msu", from, "mt", type, "mc", content));
        }
    }

    /** Answers one chat request: the member's token, then its records. */
    String chat(String request, StringBuilder reply) {
        int sk = request.indexOf(Wire.SK);
        String[] token = sk < 0 ? null : tokens.get(request.substring(0, sk));
        if (token == null || !rooms.get(token[0]).containsKey(token[1])) {
            reply.append(Wire.record("0", "code", "-1"));
            return null;
        }
        Map<String, Member> room = rooms.get(token[0]);
        Member me = room.get(token[1]);
        for (Member m : room.values()) {
            // Invitations lapse only when some member of the room sends a chat request, not on a
            // timer, so the "di" line for an unanswered invitation appears at the first request
            // after the timeout has passed.
            if (!m.joined && !m.lapsed && System.currentTimeMillis() - m.invitedAt > inviteTimeout) {
                m.lapsed = true;
                tell(token[0], m.username, "c", "di");
            }
        }
        for (String record : Wire.split(request.substring(sk + Wire.SK.length()), Wire.RS)) {
            Map<String, Object> f = Wire.fields(record);
            String code = (String) f.get("");
            if (code.equals("C2")) {
                me.joined = true;
                tell(token[0], me.username, "c", "js");
                List<Map<String, String>> members = new ArrayList<Map<String, String>>();
                for (Member m : room.values()) if (m.inRoom()) members.add(Wire.tuple("cpu", m.username, "cpd", accounts.get(m.username).name(), "cpi", m.joined ? "1" : "0"));
                reply.append(Wire.record("R4")).append(Wire.record("R7", "pk_cp", members));
            } else if (code.equals("C3")) {
                tell(token[0], me.username, "m", (String) f.get("message"));
            } else if (code.equals("C5")) {
                room.remove(me.username);
                tell(token[0], me.username, "c", "cs");
                reply.append(Wire.record("R5"));
                return null;
            }
        }
        if (me.joined && !me.lines.isEmpty()) {
            reply.append(Wire.record("R3", "pk_m", new ArrayList<Map<String, String>>(me.lines)));
            me.lines.clear();
        }
        return null;
    }
}
