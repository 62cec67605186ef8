package me.getscreen.agent;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * STAND-IN for the agent's native engine. The real engine is a C++ library (loaded through JNI)
 * that talks to the vendor's server; neither the library nor the server can be had, so this plain
 * Java class takes its place. It keeps the engine's state, computes the device id, code and link
 * from what it was given (server, hardware id), queues a {@link GetscreenEvent} for every change
 * with the type numbers the app reads (TaskRunnable case 3), and never touches the network.
 * The "server side" (a peer connecting, which asks for confirmation when that is on, or a peer
 * asking for the clipboard) is played by tests or a try through the peer* methods; a session ends
 * from the app (the timer screen's disconnect button calls disconnect).
 *
 * Event types: 1 url, 2 code, 3 pending request (max << 16 | progress), 4 name, 7 status,
 * 8 sessions, 10/11 control off/on, 12/13 one-time on/off, 18/19 file download on/off,
 * 29 login accepted, 30 login refused, 33 domain, 45 device id, 46 contact link, 52 lock,
 * 57 active session.
 * Status: 0 stopped, 1 connecting, 2 reconnecting, 3 failure, 4 registered, 5 in session.
 */
public final class GetscreenJNI {
    /** The host a device registers with when no server is set. */
    public static final String DEFAULT_HOST = "agentapp.example";

    /** Calls from the engine to the service (the real engine calls into Java the same way). */
    public interface Listener {
        void onStatus(int status);
        void onConfirmRequest(GetscreenSession peer);
        void onClipboardRequest();
    }

    private static final Pattern ACCOUNT = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Pattern HOST = Pattern.compile("(https?://)?[A-Za-z0-9.-]+(:\\d{1,5})?/?");
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final ArrayDeque<GetscreenEvent> events = new ArrayDeque<>();
    private static final ArrayList<GetscreenSession> sessions = new ArrayList<>();
    private static final Map<String, Boolean> permissions = new HashMap<>();
    private static Listener listener;
    private static String baseServer = "", server = "";
    private static boolean customServer;
    private static String login = "", name = "", model = "", hardwareId = "";
    private static boolean onlyView, oneTime = true, fileDownload = true, confirmation, lockSettings;
    private static String deviceId = "", contactLink = "", domain = "", url = "", code = "";
    private static String loggerPath, clipboard = "";
    private static int status;
    private static GetscreenSession activeSession, pendingPeer;

    private GetscreenJNI() {}

    // ---- engine life --------------------------------------------------------------------

    /** Starts the engine: it connects (status 1) and registers (status 4). */
    public static synchronized void start(String logPath, String hwId, String deviceModel, Listener callback) {
        listener = callback;
        loggerPath = logPath;
        if (logPath != null) new File(logPath).mkdirs();
        hardwareId = hwId != null ? hwId : "";
        model = deviceModel != null ? deviceModel : "";
        logger(1, "Engine", "start, server '" + host() + "'");
        setStatus(1);
        register();
    }

    /** Stops the engine: a running session ends, status 0. */
    public static synchronized void stop() {
        if (activeSession != null) endSession();
        url = code = "";
        queue(1, 0);
        queue(2, 0);
        setStatus(0);
        listener = null;
    }

    /** Forgets all state (a fresh install), for tests. */
    public static synchronized void reset() {
        listener = null;
        events.clear();
        sessions.clear();
        permissions.clear();
        baseServer = server = login = name = model = hardwareId = "";
        deviceId = contactLink = domain = url = code = clipboard = "";
        customServer = onlyView = confirmation = lockSettings = false;
        oneTime = fileDownload = true;
        loggerPath = null;
        status = 0;
        activeSession = pendingPeer = null;
    }

    public static synchronized GetscreenEvent getEvent() {
        return events.poll();
    }

    public static synchronized int getStatus() { return status; }
    public static synchronized String getUrl() { return url; }
    public static synchronized String getCode() { return code; }
    public static synchronized String getDomain() { return domain; }
    public static synchronized String getDeviceId() { return deviceId; }
    public static synchronized String getContactLink() { return contactLink; }
    public static synchronized String getLoggerPath() { return loggerPath; }
    public static synchronized boolean isLockSettings() { return lockSettings; }

    // ---- server -------------------------------------------------------------------------

    public static synchronized String getServer() { return server; }
    public static synchronized boolean isCustomServer() { return customServer; }

    /** The server the build or managed config names; a custom server still wins. */
    public static synchronized void initServer(String value) {
        baseServer = value != null ? value.trim() : "";
        if (!customServer) changeTo(baseServer);
    }

    /** The user's server; "" goes back to the default one. */
    public static synchronized void changeServer(String value) {
        String s = value != null ? value.trim() : "";
        customServer = !s.isEmpty();
        changeTo(customServer ? s : baseServer);
    }

    private static void changeTo(String s) {
        if (s.equals(server)) return;
        server = s;
        logger(1, "Engine", "server '" + host() + "'");
        if (status > 0) {
            if (activeSession != null) endSession();
            setStatus(1);
            register();
        }
    }

    private static String host() {
        return server.isEmpty() ? DEFAULT_HOST : server.replaceFirst("^https?://", "").replaceAll("/+$", "");
    }

    /** Registration: device id, domain, code and link follow from the hardware id and server. */
    private static void register() {
        if (!HOST.matcher(server).matches() && !server.isEmpty()) {
            logger(0, "Engine", "cannot register at '" + server + "'");
            clearLink();
            setStatus(3);
            return;
        }
        String id = String.format(Locale.US, "%09d", Math.floorMod((hardwareId + "@" + host()).hashCode(), 1000000000));
        if (!id.equals(deviceId)) { deviceId = id; queue(45, 0); }
        if (!host().equals(domain)) { domain = host(); queue(33, 0); }
        if (name.isEmpty()) generateName();
        if (oneTime) newLink(); else clearLink();
        setStatus(4);
    }

    // ---- one-time link ------------------------------------------------------------------

    public static synchronized boolean isOneTime() { return oneTime; }

    public static synchronized void setOneTime(boolean value) {
        if (oneTime == value) return;
        oneTime = value;
        queue(value ? 12 : 13, 0);
        if (status >= 4) {
            if (value && url.isEmpty()) newLink();
            else if (!value) clearLink();
        }
    }

    /** A new one-time link (new code) for this device. */
    public static synchronized void generateOneTime() {
        if (status >= 4) newLink();
    }

    /** The one-time link stops working; no link is left. */
    public static synchronized void stopOneTime() {
        clearLink();
    }

    private static void newLink() {
        String seed = deviceId + "/" + System.nanoTime() + "/" + RANDOM.nextLong();
        long n = Math.floorMod(seed.hashCode() * 31L + RANDOM.nextInt(), 2176782336L); // 36^6
        code = String.format(Locale.US, "%6s", Long.toString(n, 36)).replace(' ', '0');
        url = (server.matches("^https?://.*") ? server.replaceAll("/+$", "") : "https://" + host()) + "/" + code;
        logger(1, "Engine", "one-time link " + url);
        queue(2, 0);
        queue(1, 0);
    }

    private static void clearLink() {
        if (url.isEmpty() && code.isEmpty()) return;
        url = code = "";
        queue(2, 0);
        queue(1, 0);
    }

    // ---- account ------------------------------------------------------------------------

    public static synchronized String getLogin() { return login; }

    /** An e-mail address is taken as an account (29); anything else is refused (30). */
    public static synchronized void login(String account) {
        String a = account != null ? account.trim() : "";
        if (!ACCOUNT.matcher(a).matches()) {
            logger(0, "Engine", "login '" + a + "' refused");
            queue(30, 0);
            return;
        }
        login = a;
        logger(1, "Engine", "logged in as '" + a + "'");
        queue(29, 0);
    }

    public static synchronized void logout() {
        login = "";
        queue(29, 0);
    }

    // ---- settings -----------------------------------------------------------------------

    public static synchronized String getName() { return name; }

    public static synchronized void setName(String value) {
        String n = value != null ? value.trim() : "";
        if (n.isEmpty()) { generateName(); return; }
        if (n.equals(name)) return;
        name = n;
        queue(4, 0);
    }

    /** A name made from the device model and the end of the device id. */
    public static synchronized void generateName() {
        String base = model.isEmpty() ? "Device" : model;
        String tail = deviceId.length() > 4 ? deviceId.substring(deviceId.length() - 4) : deviceId;
        String n = tail.isEmpty() ? base : base + "-" + tail;
        if (n.equals(name)) return;
        name = n;
        queue(4, 0);
    }

    public static synchronized boolean isOnlyView() { return onlyView; }

    public static synchronized void setOnlyView(boolean value) {
        if (onlyView == value) return;
        onlyView = value;
        queue(value ? 10 : 11, 0);
    }

    public static synchronized boolean isFileDownload() { return fileDownload; }

    public static synchronized void setFileDownload(boolean value) {
        if (fileDownload == value) return;
        fileDownload = value;
        queue(value ? 18 : 19, 0);
    }

    public static synchronized boolean isConfirmation() { return confirmation; }

    public static synchronized void setConfirmation(boolean value) {
        confirmation = value;
    }

    /**
     * An engine config: "key=value" pairs split by ';', ',' or new lines. Keys (any case): Name,
     * OnlyView, OneTime, FileDownload, Confirmation, LockSettings, ContactLink. Returns false when
     * a pair cannot be read.
     */
    public static synchronized boolean parseConfig(String config) {
        if (config == null) return false;
        boolean ok = true;
        for (String pair : config.split("[;,\\n]")) {
            if (pair.trim().isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq > 0 ? pair.substring(0, eq).trim().toLowerCase(Locale.US) : "";
            String value = eq > 0 ? pair.substring(eq + 1).trim() : "";
            boolean flag = value.equalsIgnoreCase("true") || value.equals("1");
            switch (key) {
                case "name": setName(value); break;
                case "onlyview": setOnlyView(flag); break;
                case "onetime": setOneTime(flag); break;
                case "filedownload": setFileDownload(flag); break;
                case "confirmation": setConfirmation(flag); break;
                case "locksettings":
                    if (lockSettings != flag) { lockSettings = flag; queue(52, 0); }
                    break;
                case "contactlink":
                    if (!contactLink.equals(value)) { contactLink = value; queue(46, 0); }
                    break;
                default:
                    logger(0, "Engine", "config: cannot read '" + pair.trim() + "'");
                    ok = false;
            }
        }
        return ok;
    }

    // ---- sessions -----------------------------------------------------------------------

    public static synchronized GetscreenSession getActiveSession() { return activeSession; }
    public static synchronized GetscreenSession getPendingPeer() { return pendingPeer; }

    /** The sessions that have ended, oldest first. */
    public static synchronized GetscreenSession[] getSessions() {
        return sessions.toArray(new GetscreenSession[0]);
    }

    /** Server side: a peer connects. With confirmation on it waits for confirmResult. */
    public static void peerConnect(String ip, String browser, String city, String peerLogin, String link) {
        Listener l;
        GetscreenSession peer;
        synchronized (GetscreenJNI.class) {
            if (status != 4 || pendingPeer != null) {
                logger(0, "Engine", "connection from " + ip + " refused, status " + status);
                return;
            }
            peer = new GetscreenSession(ip, browser, city, peerLogin, link);
            logger(1, "Engine", "connection from " + ip);
            if (!confirmation) {
                startSession(peer);
                return;
            }
            pendingPeer = peer;
            queue(3, 2 << 16 | 1);
            l = listener;
        }
        if (l != null) l.onConfirmRequest(peer);
    }

    /** The user's answer to a pending connection: 2 accept, 3 reject, 4 timed out. */
    public static synchronized void confirmResult(int result) {
        GetscreenSession peer = pendingPeer;
        if (peer == null) return;
        pendingPeer = null;
        logger(1, "Engine", "confirmation " + (result == 2 ? "accepted" : result == 3 ? "rejected" : "timed out"));
        if (result == 2 && status == 4) startSession(peer);
        else queue(3, 0);
    }

    private static void startSession(GetscreenSession peer) {
        peer.start = System.currentTimeMillis();
        activeSession = peer;
        setStatus(5);
        queue(57, 0);
        queue(3, 0);
    }

    /** The app ends the running session. */
    public static synchronized void disconnect() {
        if (activeSession != null) {
            endSession();
            setStatus(4);
        }
    }

    private static void endSession() {
        activeSession.stop = System.currentTimeMillis();
        sessions.add(activeSession);
        logger(1, "Engine", "session with " + activeSession.ip + " ended");
        activeSession = null;
        queue(8, 0);
        queue(57, 0);
    }

    // ---- clipboard and permissions ------------------------------------------------------

    /** Server side: the peer asks for the device clipboard; the app answers with setClipboard. */
    public static void peerRequestClipboard() {
        Listener l;
        synchronized (GetscreenJNI.class) { l = listener; }
        if (l != null) l.onClipboardRequest();
    }

    public static synchronized void setClipboard(String text) { clipboard = text != null ? text : ""; }
    public static synchronized String getClipboard() { return clipboard; }

    /** What a request screen reported ("input", "overlay", "storage", "battery", "capture"). */
    public static synchronized void permissionResult(String permission, boolean granted) {
        permissions.put(permission, granted);
        logger(1, "Engine", "permission " + permission + (granted ? " granted" : " denied"));
        if (permission.equals("input") && !onlyView) queue(granted ? 11 : 10, 0);
    }

    /** null when the screen never reported. */
    public static synchronized Boolean getPermissionResult(String permission) { return permissions.get(permission); }

    // ---- log ----------------------------------------------------------------------------

    /** level 0 error, 1 info, 2 debug; to stdout and to engine.log in the logger path. */
    public static void logger(int level, String tag, String message) {
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                + " " + (level <= 0 ? "E" : level == 1 ? "I" : "D") + " " + tag + ": " + message;
        System.out.println(line);
        String path;
        synchronized (GetscreenJNI.class) { path = loggerPath; }
        if (path == null || path.isEmpty()) return;
        try (FileWriter out = new FileWriter(new File(path, "engine.log"), true)) {
            out.write(line + "\n");
        } catch (IOException ignored) {
        }
    }

    // ---- internals ----------------------------------------------------------------------

    private static void setStatus(int value) {
        if (status == value) return;
        status = value;
        queue(7, value);
        if (listener != null) listener.onStatus(value);
    }

    private static void queue(int type, int value) {
        if (events.size() >= 1000) events.poll();
        events.add(new GetscreenEvent(type, value));
    }
}
