/*
 * A small working replacement of mobd for running and testing the Mob app; it is not the real
 * server. Its agent runner is a plain stand-in for the AI agents mobd runs, and its desktops are
 * plain stand-ins for the office computer's screen.
 *
 * The live view of a conversation's desktop. The desktop is a plain stand-in for the office
 * computer's screen: a small picture drawn from its own state (the conversation's title, the text
 * typed, the last key, the pointer, clicks and scrolling), which changes as control input
 * arrives. Real H.264 can't be made here, so each video frame carries that picture in a plain
 * stand-in encoding inside H.264-shaped NAL units: the SPS holds the picture size, the PPS is a
 * fixed one, and the slice (IDR for keyframes) holds the size and the deflated RGB pixels, with
 * H.264's emulation-prevention bytes so no start code shows inside a unit. stubs/codec is the
 * decoder stand-in that turns them back into pixels.
 *
 *   GET stream/ice          {iceServers: []}: no STUN or TURN server here.
 *   POST stream             {offer, maxWidth, maxHeight, quality, sessionId, audio?} → {session,
 *                           answer, width, height, audio?}; 404 no_desktop when the conversation
 *                           has no desktop. The answer SDP answers each of the offer's sections
 *                           but lists no candidates, so WebRTC never connects and the picture
 *                           goes over the WebSocket.
 *   GET stream/ws?session=  the WebSocket: text control messages in (key, text, move, button,
 *                           scroll, keyframe, resize, audio, ack), stats/cursor/audio/ended out,
 *                           and binary video messages out: byte 0 = 1, an 8-byte pts, a key flag,
 *                           then Annex-B units.
 *   DELETE stream/{id}      ends a session at once.
 * A session ends with its WebSocket, and with an `ended` message when its desktop closes.
 *
 * Locking: every field is guarded by this object's monitor. It calls into Agents (its own lock)
 * while holding this one; Agents never calls back.
 */
package mobd;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.undertow.server.HttpServerExchange;
import io.undertow.websockets.WebSocketProtocolHandshakeHandler;
import io.undertow.websockets.core.AbstractReceiveListener;
import io.undertow.websockets.core.BufferedTextMessage;
import io.undertow.websockets.core.WebSocketChannel;
import io.undertow.websockets.core.WebSockets;
import io.undertow.websockets.spi.WebSocketHttpExchange;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;
import mobd.Mobd.HttpError;
import mobd.Mobd.Req;

public final class Stream {
    /** A picture as sent: its size and its pixels, ARGB, row by row. */
    public static final class Picture {
        public final int width, height;
        public final int[] argb;

        Picture(int width, int height, int[] argb) {
            this.width = width;
            this.height = height;
            this.argb = argb;
        }
    }

    /** A conversation's stand-in screen: what it shows, changed by control input. */
    private static final class Screen {
        String title = "";
        final StringBuilder text = new StringBuilder();
        String lastKey = "";
        double x = 0.5, y = 0.5;
        final Set<String> buttons = new LinkedHashSet<>();
        int clicks;
        String clicked = "";
        long scrollX, scrollY;
        final Set<String> held = new LinkedHashSet<>();
        /** Bumped by every change, so each viewer sends a frame once per change. */
        long version;
        Picture last;
    }

    /** One live view: opened by POST stream, carried by its WebSocket. */
    private static final class Sess {
        String id, conversation, quality;
        int width, height;
        boolean audio;
        WebSocketChannel channel;
        ScheduledFuture<?> tick;
        boolean keyAsked, ended;
        long started = System.nanoTime(), sentVersion = -1, statsAt;
        int bytes, frames;
        final Map<Long, Long> sentAt = new LinkedHashMap<>();
        int rttMs;
    }

    private final Mobd m;
    private final Map<String, Sess> sessions = new LinkedHashMap<>();
    private final Map<String, Screen> screens = new LinkedHashMap<>();
    private final WebSocketProtocolHandshakeHandler handshake;
    private boolean stopped;

    Stream(Mobd m) {
        this.m = m;
        this.handshake = new WebSocketProtocolHandshakeHandler(this::attach,
            ex -> Mobd.sendJson(ex, 400, Mobd.error("a WebSocket is expected here", "bad_request")));
    }

    // ---------------------------------------------------------------- what tests read

    /** The text typed on the conversation's stand-in desktop ("" when nothing was). */
    public synchronized String typed(String conversation) {
        Screen s = screens.get(conversation);
        return s == null ? "" : s.text.toString();
    }

    /** How many clicks the conversation's stand-in desktop has had. */
    public synchronized int clicks(String conversation) {
        Screen s = screens.get(conversation);
        return s == null ? 0 : s.clicks;
    }

    /** The button of the stand-in desktop's last click ("" before the first). */
    public synchronized String clicked(String conversation) {
        Screen s = screens.get(conversation);
        return s == null ? "" : s.clicked;
    }

    /** How far the stand-in desktop has scrolled down. */
    public synchronized long scrolled(String conversation) {
        Screen s = screens.get(conversation);
        return s == null ? 0 : s.scrollY;
    }

    /** The stand-in desktop's pointer, {x, y} in 0..1 of the picture. */
    public synchronized double[] pointer(String conversation) {
        Screen s = screens.get(conversation);
        return s == null ? new double[] {0.5, 0.5} : new double[] {s.x, s.y};
    }

    /** The picture last sent from the conversation's desktop, or null before the first. */
    public synchronized Picture picture(String conversation) {
        Screen s = screens.get(conversation);
        return s == null ? null : s.last;
    }

    /** Open WebSockets on the conversation's desktop. */
    public synchronized int viewers(String conversation) {
        int n = 0;
        for (Sess s : sessions.values()) if (s.conversation.equals(conversation) && s.channel != null) n++;
        return n;
    }

    /** Live views opened and not yet ended. */
    public synchronized int sessions() { return sessions.size(); }

    // ---------------------------------------------------------------- routes

    /** Whether the request is for the WebSocket, which is taken on the I/O thread. */
    static boolean isSocket(List<String> seg, HttpServerExchange ex) {
        return seg.size() == 2 && seg.get(0).equals("stream") && seg.get(1).equals("ws")
            && ex.getRequestMethod().equalToString("GET");
    }

    /** Upgrades an authorized stream/ws request for a known session. */
    void upgrade(HttpServerExchange ex) throws Exception {
        Deque<String> q = ex.getQueryParameters().get("session");
        String id = q == null ? null : q.peekFirst();
        synchronized (this) {
            Sess s = id == null ? null : sessions.get(id);
            if (s == null || s.channel != null) {
                Mobd.sendJson(ex, 404, Mobd.error("no such stream session", "not_found"));
                return;
            }
        }
        handshake.handleRequest(ex);
    }

    void route(Req r) throws IOException {
        if (r.is("GET", "stream", "ice")) {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("iceServers", List.of());
            Mobd.sendJson(r.ex, 200, body);
        } else if (r.is("POST", "stream")) {
            Mobd.sendJson(r.ex, 200, open(r.json()));
        } else if (r.is("DELETE", "stream", "*")) {
            synchronized (this) {
                Sess s = sessions.get(r.seg.get(1));
                if (s == null) throw Mobd.notFound("no such stream session");
                end(s, null);
            }
            Mobd.sendJson(r.ex, 200, Mobd.ok());
        } else {
            throw Mobd.notFound("no such route: /" + String.join("/", r.seg));
        }
    }

    private Map<String, Object> open(JsonObject o) {
        String offer = Mobd.str(o, "offer");
        if (offer == null || !offer.contains("m=")) throw Mobd.bad("offer must be an SDP offer");
        String conversation = Mobd.str(o, "sessionId");
        if (conversation == null) throw Mobd.bad("sessionId is required: desktops are per conversation");
        String quality = Mobd.str(o, "quality");
        Boolean audio = Mobd.bool(o, "audio");
        Model.DesktopInfo d = m.agents.desktop(conversation);
        if (d == null) throw new HttpError(404, "this conversation has no desktop yet", "no_desktop");
        Sess s = new Sess();
        s.id = Mobd.hex(12);
        s.conversation = conversation;
        s.quality = quality == null ? "auto" : quality;
        s.audio = Boolean.TRUE.equals(audio);
        int[] size = fit(d, num(o, "maxWidth"), num(o, "maxHeight"), s.quality);
        s.width = size[0];
        s.height = size[1];
        synchronized (this) {
            if (stopped) throw new HttpError(503, "mobd is stopping", "stopping");
            sessions.put(s.id, s);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("session", s.id);
        body.put("answer", answer(offer, s.audio));
        body.put("width", s.width);
        body.put("height", s.height);
        if (s.audio) body.put("audio", Map.of("status", "ready"));
        return body;
    }

    private static int num(JsonObject o, String k) {
        JsonElement e = o.get(k);
        if (e == null || e.isJsonNull()) return 0;
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) throw Mobd.bad(k + " must be a number");
        return e.getAsInt();
    }

    /** The desktop's size fitted inside the viewer's and the quality's largest, never enlarged. */
    private static int[] fit(Model.DesktopInfo d, int maxWidth, int maxHeight, String quality) {
        int w = d.width != null && d.width > 0 ? d.width : 1280;
        int h = d.height != null && d.height > 0 ? d.height : 800;
        boolean low = "low".equals(quality);
        double scale = Math.min(1.0, Math.min((low ? 1280.0 : 1920.0) / w, (low ? 720.0 : 1080.0) / h));
        if (maxWidth > 0) scale = Math.min(scale, (double) maxWidth / w);
        if (maxHeight > 0) scale = Math.min(scale, (double) maxHeight / h);
        return new int[] {Math.max(2, (int) Math.round(w * scale) & ~1), Math.max(2, (int) Math.round(h * scale) & ~1)};
    }

    /** An answer to each section of the offer, sending what it asks to receive. */
    private static String answer(String offer, boolean audio) {
        String ufrag = Mobd.token(3), pwd = Mobd.token(18);
        StringBuilder fp = new StringBuilder();
        for (byte b : Mobd.bytes(32)) fp.append(fp.length() > 0 ? ":" : "").append(String.format("%02X", b & 0xFF));
        List<List<String>> sections = new ArrayList<>();
        for (String line : offer.split("\r?\n")) {
            if (line.startsWith("m=")) sections.add(new ArrayList<>());
            if (!sections.isEmpty() && !line.isBlank()) sections.get(sections.size() - 1).add(line.trim());
        }
        List<String> mids = new ArrayList<>();
        StringBuilder body = new StringBuilder();
        for (List<String> sec : sections) {
            String[] mline = sec.get(0).substring(2).split(" ");
            String kind = mline[0];
            String mid = attr(sec, "mid:");
            if (mid != null) mids.add(mid);
            if (kind.equals("application")) {
                line(body, "m=application 9 UDP/DTLS/SCTP webrtc-datachannel");
            } else {
                // The codec taken: H.264 for video, Opus for audio, else the first offered.
                String want = kind.equals("video") ? "H264/90000" : "opus/48000/2";
                String pt = mline.length > 3 ? mline[3] : "0";
                for (String l : sec) if (l.startsWith("a=rtpmap:") && l.endsWith(" " + want)) pt = l.substring(9, l.indexOf(' '));
                line(body, "m=" + kind + " 9 " + mline[2] + " " + pt);
                String p = pt;
                sec.stream().filter(l -> l.startsWith("a=rtpmap:" + p + " ") || l.startsWith("a=fmtp:" + p + " ")).forEach(l -> line(body, l));
            }
            line(body, "c=IN IP4 0.0.0.0");
            line(body, "a=ice-ufrag:" + ufrag);
            line(body, "a=ice-pwd:" + pwd);
            line(body, "a=fingerprint:sha-256 " + fp);
            line(body, "a=setup:active");
            if (mid != null) line(body, "a=mid:" + mid);
            if (kind.equals("application")) {
                line(body, "a=sctp-port:5000");
                line(body, "a=max-message-size:262144");
            } else {
                boolean sends = sec.contains("a=recvonly") || sec.contains("a=sendrecv");
                if (kind.equals("audio") && !audio) sends = false;
                line(body, sends ? "a=sendonly" : "a=inactive");
                line(body, "a=rtcp-mux");
            }
        }
        StringBuilder s = new StringBuilder();
        line(s, "v=0");
        line(s, "o=mobd-stub " + (System.currentTimeMillis() / 1000) + " 1 IN IP4 127.0.0.1");
        line(s, "s=-");
        line(s, "t=0 0");
        if (!mids.isEmpty()) line(s, "a=group:BUNDLE " + String.join(" ", mids));
        return s.append(body).toString();
    }

    private static String attr(List<String> sec, String name) {
        for (String l : sec) if (l.startsWith("a=" + name)) return l.substring(2 + name.length()).trim();
        return null;
    }

    private static void line(StringBuilder s, String text) { s.append(text).append("\r\n"); }

    // ---------------------------------------------------------------- the WebSocket

    private void attach(WebSocketHttpExchange ex, WebSocketChannel channel) {
        List<String> q = ex.getRequestParameters().get("session");
        Sess s;
        synchronized (this) {
            s = q == null || q.isEmpty() ? null : sessions.get(q.get(0));
            if (s == null || s.channel != null || stopped) {
                WebSockets.sendClose(1008, "no such stream session", channel, null);
                return;
            }
            s.channel = channel;
            s.keyAsked = true;
            s.statsAt = System.currentTimeMillis();
        }
        channel.getReceiveSetter().set(new AbstractReceiveListener() {
            @Override
            protected void onFullTextMessage(WebSocketChannel ch, BufferedTextMessage message) {
                input(s, message.getData());
            }
        });
        channel.addCloseTask(ch -> { synchronized (this) { end(s, null); } });
        channel.resumeReceives();
        try {
            ScheduledFuture<?> t = m.timer.scheduleAtFixedRate(() -> tick(s), 0, 100, TimeUnit.MILLISECONDS);
            synchronized (this) { if (s.ended) t.cancel(false); else s.tick = t; }
        } catch (RuntimeException e) {
            synchronized (this) { end(s, null); }
        }
    }

    /** One control message from the viewer. */
    private void input(Sess s, String text) {
        JsonObject o;
        try {
            o = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        String t = field(o, "t");
        synchronized (this) {
            if (s.ended) return;
            Screen sc = screen(s.conversation);
            switch (t) {
                case "key" -> key(sc, field(o, "code"), o.has("down") && o.get("down").getAsBoolean());
                case "text" -> sc.text.append(field(o, "text"));
                case "move" -> { point(sc, o); cursor(s, sc); }
                case "button" -> {
                    point(sc, o);
                    String b = field(o, "button");
                    if (o.has("down") && o.get("down").getAsBoolean()) {
                        if (sc.buttons.add(b)) { sc.clicks++; sc.clicked = b; }
                    } else {
                        sc.buttons.remove(b);
                    }
                    cursor(s, sc);
                }
                case "scroll" -> {
                    point(sc, o);
                    sc.scrollX += Math.round(dbl(o, "dx"));
                    sc.scrollY += Math.round(dbl(o, "dy"));
                }
                case "keyframe" -> { s.keyAsked = true; return; }
                case "resize" -> {
                    Model.DesktopInfo d = m.agents.desktop(s.conversation);
                    if (d == null) return;
                    int[] size = fit(d, (int) dbl(o, "maxWidth"), (int) dbl(o, "maxHeight"), s.quality);
                    if (size[0] != s.width || size[1] != s.height) {
                        s.width = size[0];
                        s.height = size[1];
                        s.keyAsked = true;
                    }
                    return;
                }
                case "audio" -> {
                    // The stand-in desktop's sound is silence; it is turned on and off as asked.
                    boolean on = o.has("on") && o.get("on").getAsBoolean();
                    send(s, "{\"t\":\"audio\",\"state\":\"" + (on ? "on" : "off") + "\"}");
                    return;
                }
                case "ack" -> {
                    Long at = s.sentAt.remove((long) dbl(o, "pts"));
                    if (at != null) s.rttMs = (int) ((System.nanoTime() - at) / 1_000_000);
                    return;
                }
                default -> { return; }
            }
            sc.version++;
        }
    }

    private static String field(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    private static double dbl(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsDouble() : 0;
    }

    private static void point(Screen sc, JsonObject o) {
        sc.x = Math.max(0, Math.min(1, dbl(o, "x")));
        sc.y = Math.max(0, Math.min(1, dbl(o, "y")));
    }

    private static final Map<String, String> MODIFIERS = Map.of(
        "ShiftLeft", "Shift", "ControlLeft", "Ctrl", "AltLeft", "Alt", "MetaLeft", "Meta");

    /** A key: modifiers are held, Enter, Backspace and Tab edit the text, every key is shown. */
    private static void key(Screen sc, String code, boolean down) {
        String mod = MODIFIERS.get(code);
        if (mod != null) {
            if (down) sc.held.add(mod); else sc.held.remove(mod);
            return;
        }
        if (!down) return;
        List<String> chord = new ArrayList<>(sc.held);
        chord.add(code);
        sc.lastKey = String.join("+", chord);
        if (!sc.held.isEmpty()) return;
        switch (code) {
            case "Enter" -> sc.text.append('\n');
            case "Tab" -> sc.text.append(' ');
            case "Backspace" -> { if (sc.text.length() > 0) sc.text.setLength(sc.text.length() - 1); }
            default -> { }
        }
    }

    private Screen screen(String conversation) {
        return screens.computeIfAbsent(conversation, c -> new Screen());
    }

    /** Every 100 ms: a frame when the screen changed or a keyframe was asked for, stats each second. */
    private void tick(Sess s) {
        synchronized (this) {
            if (s.ended || s.channel == null) return;
            Model.DesktopInfo d = m.agents.desktop(s.conversation);
            if (d == null) {
                end(s, "The conversation's desktop closed.");
                return;
            }
            Screen sc = screen(s.conversation);
            String title = d.title == null ? "" : d.title;
            if (!title.equals(sc.title)) {
                sc.title = title;
                sc.version++;
            }
            if (s.keyAsked || sc.version != s.sentVersion) {
                boolean key = s.keyAsked || s.sentVersion < 0;
                s.keyAsked = false;
                s.sentVersion = sc.version;
                Picture p = draw(sc, s.width, s.height);
                sc.last = p;
                long pts = (System.nanoTime() - s.started) / 1000;
                byte[] frame = frame(pts, key, p);
                s.sentAt.put(pts, System.nanoTime());
                while (s.sentAt.size() > 64) s.sentAt.remove(s.sentAt.keySet().iterator().next());
                s.bytes += frame.length;
                s.frames++;
                WebSockets.sendBinary(ByteBuffer.wrap(frame), s.channel, null);
            }
            long now = System.currentTimeMillis();
            if (now - s.statsAt >= 1000) {
                double secs = (now - s.statsAt) / 1000.0;
                send(s, "{\"t\":\"stats\",\"kbps\":" + Math.round(s.bytes * 8 / 1000.0 / secs) + ",\"width\":" + s.width
                    + ",\"height\":" + s.height + ",\"fps\":" + Math.round(s.frames / secs) + ",\"loss\":0,\"rttMs\":" + s.rttMs + "}");
                s.statsAt = now;
                s.bytes = 0;
                s.frames = 0;
            }
        }
    }

    private void cursor(Sess s, Screen sc) {
        send(s, "{\"t\":\"cursor\",\"x\":" + sc.x + ",\"y\":" + sc.y + "}");
    }

    private void send(Sess s, String json) {
        if (s.channel != null && !s.ended) WebSockets.sendText(json, s.channel, null);
    }

    /** Ends a session: says why when [message] is given, and closes its WebSocket. Under the lock. */
    private void end(Sess s, String message) {
        if (s.ended) return;
        s.ended = true;
        sessions.remove(s.id);
        if (s.tick != null) s.tick.cancel(false);
        WebSocketChannel c = s.channel;
        s.channel = null;
        if (c == null || !c.isOpen()) return;
        if (message != null) WebSockets.sendText("{\"t\":\"ended\",\"message\":" + Mobd.GSON.toJson(message) + "}", c, null);
        WebSockets.sendClose(1000, null, c, null);
    }

    /** Ends every session; mobd is stopping. */
    synchronized void stop() {
        stopped = true;
        for (Sess s : new ArrayList<>(sessions.values())) end(s, "mobd is stopping");
    }

    // ---------------------------------------------------------------- the stand-in encoding

    /** A binary video message: 1, the pts, the key flag, then SPS, PPS and IDR (or one slice). */
    static byte[] frame(long pts, boolean key, Picture p) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(1);
        for (int i = 7; i >= 0; i--) o.write((int) (pts >>> (8 * i)));
        o.write(key ? 1 : 0);
        byte[] size = {(byte) (p.width >> 8), (byte) p.width, (byte) (p.height >> 8), (byte) p.height};
        if (key) {
            // SPS: a baseline profile, level 3.1, then the picture size.
            unit(o, 0x67, concat(new byte[] {0x42, 0x00, 0x1F}, size));
            unit(o, 0x68, new byte[] {(byte) 0xCE, 0x3C});
        }
        byte[] rgb = new byte[p.argb.length * 3];
        for (int i = 0; i < p.argb.length; i++) {
            rgb[3 * i] = (byte) (p.argb[i] >> 16);
            rgb[3 * i + 1] = (byte) (p.argb[i] >> 8);
            rgb[3 * i + 2] = (byte) p.argb[i];
        }
        Deflater z = new Deflater(Deflater.BEST_SPEED);
        z.setInput(rgb);
        z.finish();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        byte[] buf = new byte[1 << 16];
        while (!z.finished()) packed.write(buf, 0, z.deflate(buf));
        z.end();
        unit(o, key ? 0x65 : 0x41, concat(size, packed.toByteArray()));
        return o.toByteArray();
    }

    /** A start code, the NAL header, the body with emulation prevention, and a stop bit. */
    private static void unit(ByteArrayOutputStream o, int header, byte[] body) {
        o.writeBytes(new byte[] {0, 0, 0, 1, (byte) header});
        int zeros = 0;
        for (byte b : body) {
            if (zeros >= 2 && (b & 0xFF) <= 3) {
                o.write(3);
                zeros = 0;
            }
            o.write(b);
            zeros = b == 0 ? zeros + 1 : 0;
        }
        o.write(0x80);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    // ---------------------------------------------------------------- the stand-in screen

    private static final int[] BACKGROUNDS = {0xFF2E5E8C, 0xFF3C7A5A, 0xFF7A4E8C, 0xFF8C5A2E, 0xFF2E7A7A, 0xFF6A6A2E};

    /** The screen drawn at [w]×[h]: a title bar, a window with the typed text, a status bar and the pointer. */
    private static Picture draw(Screen sc, int w, int h) {
        int[] px = new int[w * h];
        java.util.Arrays.fill(px, BACKGROUNDS[Math.floorMod(sc.title.hashCode(), BACKGROUNDS.length)]);
        int s = Math.max(1, h / 120);
        int bar = 8 * s;
        rect(px, w, h, 0, 0, w, bar, 0xFF202020);
        text(px, w, h, 2 * s, s + s / 2, s, sc.title, 0xFFFFFFFF, w - 4 * s);
        // The window with what was typed, the last lines that fit.
        int left = w / 10, top = bar + h / 12, right = w - w / 10, bottom = h - bar - h / 12;
        rect(px, w, h, left, top, right, bottom, 0xFFFFFFFF);
        int cols = Math.max(1, (right - left - 4 * s) / (4 * s)), rows = Math.max(1, (bottom - top - 4 * s) / (6 * s));
        List<String> lines = new ArrayList<>();
        for (String l : sc.text.toString().split("\n", -1)) {
            do {
                lines.add(l.substring(0, Math.min(cols, l.length())));
                l = l.length() > cols ? l.substring(cols) : "";
            } while (!l.isEmpty());
        }
        List<String> shown = lines.subList(Math.max(0, lines.size() - rows), lines.size());
        for (int i = 0; i < shown.size(); i++) text(px, w, h, left + 2 * s, top + 2 * s + i * 6 * s, s, shown.get(i), 0xFF000000, right - left - 4 * s);
        rect(px, w, h, 0, h - bar, w, h, 0xFF202020);
        String status = "CLICKS " + sc.clicks + "  SCROLL " + sc.scrollY + (sc.lastKey.isEmpty() ? "" : "  KEY " + sc.lastKey);
        text(px, w, h, 2 * s, h - bar + s + s / 2, s, status, 0xFFFFFFFF, w - 4 * s);
        // The pointer: a square, red while a button is held.
        int cx = (int) Math.round(sc.x * (w - 1)), cy = (int) Math.round(sc.y * (h - 1)), r = 2 * s;
        rect(px, w, h, cx - r - s, cy - r - s, cx + r + s + 1, cy + r + s + 1, 0xFFFFFFFF);
        rect(px, w, h, cx - r, cy - r, cx + r + 1, cy + r + 1, sc.buttons.isEmpty() ? 0xFF000000 : 0xFFE02020);
        return new Picture(w, h, px);
    }

    private static void rect(int[] px, int w, int h, int x0, int y0, int x1, int y1, int color) {
        for (int y = Math.max(0, y0); y < Math.min(h, y1); y++) {
            for (int x = Math.max(0, x0); x < Math.min(w, x1); x++) px[y * w + x] = color;
        }
    }

    /** A 3×5 pixel font, scaled by [s]: letters (shown as capitals), digits and some signs; others are a box. */
    private static final Map<Character, String> FONT = new LinkedHashMap<>();
    static {
        String[] glyphs = {
            "A010101111101101", "B110101110101110", "C011100100100011", "D110101101101110", "E111100110100111",
            "F111100110100100", "G011100101101011", "H101101111101101", "I111010010010111", "J001001001101010",
            "K101101110101101", "L100100100100111", "M101111111101101", "N110101101101101", "O010101101101010",
            "P110101110100100", "Q010101101110011", "R110101110101101", "S011100010001110", "T111010010010010",
            "U101101101101111", "V101101101101010", "W101101111111101", "X101101010101101", "Y101101010010010",
            "Z111001010100111", "0111101101101111", "1010110010010111", "2110001010100111", "3110001010001110",
            "4101101111001001", "5111100110001110", "6011100111101111", "7111001010010010", "8111101111101111",
            "9111101111001110", " 000000000000000", ".000000000000010", ",000000000010100", ":000010000010000",
            "!010010010000010", "?110001010000010", "-000000111000000", "+000010111010000", "/001001010100100",
            "'010010000000000", "_000000000000111", "=000111000111000",
        };
        for (String g : glyphs) FONT.put(g.charAt(0), g.substring(1));
    }

    private static void text(int[] px, int w, int h, int x, int y, int s, String text, int color, int maxWidth) {
        for (int i = 0; i < text.length() && (i + 1) * 4 * s <= maxWidth; i++) {
            String g = FONT.getOrDefault(Character.toUpperCase(text.charAt(i)), "111101101101111");
            for (int r = 0; r < 5; r++) {
                for (int c = 0; c < 3; c++) {
                    if (g.charAt(r * 3 + c) == '1') rect(px, w, h, x + i * 4 * s + c * s, y + r * s, x + i * 4 * s + (c + 1) * s, y + (r + 1) * s, color);
                }
            }
        }
    }
}
