/*
 * A small working replacement of mobd for running and testing the Mob app; it is not the real
 * server. Its agent runner is a plain stand-in for the AI agents mobd runs, and its desktops are
 * plain stand-ins for the office computer's screen.
 *
 * Server-sent events. GET events is the machine stream (session, session.deleted, queue, settings,
 * collab, memory, disk, desktop), kept in a ring so a client that reconnects with Last-Event-ID
 * gets what it missed, or one `reset` event when that id can't be resumed. GET tasks/{id}/events
 * streams one task's events after ?after=N and is closed by the server once the task has ended.
 */
package mobd;

import io.undertow.server.handlers.sse.ServerSentEventConnection;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class Hub {
    private static final int RING = 2000;
    private static final long KEEP_ALIVE_MS = 15_000;
    private static final long RETRY_MS = 2_000;

    private record Ev(long id, String type, String data) {}

    /**
     * Ids start at this boot's clock in microseconds, so an id from an earlier run of the stub is
     * below every id of this one and is answered with `reset`.
     */
    private long seq = System.currentTimeMillis() * 1000;
    private final ArrayDeque<Ev> ring = new ArrayDeque<>();
    // Concurrent sets, so a connection's close task removes it without taking this lock.
    private final Set<ServerSentEventConnection> machine = ConcurrentHashMap.newKeySet();
    private final Map<String, Set<ServerSentEventConnection>> tasks = new ConcurrentHashMap<>();
    private boolean closed;

    /** Publishes one machine event to every /events subscriber. */
    synchronized void publish(String type, Object payload) {
        if (closed) return;
        Ev ev = new Ev(++seq, type, Mobd.GSON.toJson(payload));
        ring.addLast(ev);
        while (ring.size() > RING) ring.removeFirst();
        for (ServerSentEventConnection c : new ArrayList<>(machine)) send(c, ev.type, ev.data, ev.id);
    }

    /** A new /events subscriber, resuming after lastEventId when it gave one. */
    synchronized void subscribeMachine(ServerSentEventConnection c, String lastEventId) {
        if (closed) { close(c); return; }
        c.setKeepAliveTime(KEEP_ALIVE_MS);
        // Something goes out at once, so the client sees the response (its "open") right away.
        c.sendRetry(RETRY_MS);
        if (lastEventId != null && !lastEventId.isBlank()) {
            long last;
            try { last = Long.parseLong(lastEventId.trim()); } catch (NumberFormatException e) { last = -1; }
            long oldest = ring.isEmpty() ? seq + 1 : ring.peekFirst().id;
            if (last < 0 || last > seq || last < oldest - 1) {
                // Not resumable: from another run, too old for the ring, or made up.
                send(c, "reset", "{}", seq);
            } else {
                for (Ev ev : ring) if (ev.id > last) send(c, ev.type, ev.data, ev.id);
            }
        }
        machine.add(c);
        c.addCloseTask(machine::remove);
    }

    /**
     * A new task stream: replays [backlog] (the task's events after ?after=), then follows it
     * live; when the task has already ended the stream closes after the backlog.
     */
    synchronized void subscribeTask(ServerSentEventConnection c, String taskId, List<Model.TaskEvent> backlog, boolean ended) {
        if (closed) { close(c); return; }
        c.setKeepAliveTime(KEEP_ALIVE_MS);
        c.sendRetry(RETRY_MS);
        for (Model.TaskEvent e : backlog) send(c, e.type, Mobd.GSON.toJson(e), e.id);
        if (ended) { c.shutdown(); return; }
        Set<ServerSentEventConnection> set = tasks.computeIfAbsent(taskId, k -> ConcurrentHashMap.newKeySet());
        set.add(c);
        c.addCloseTask(set::remove);
    }

    /** One event of a task; [last] ends its streams once sent. */
    synchronized void taskEvent(String taskId, Model.TaskEvent e, boolean last) {
        Set<ServerSentEventConnection> set = tasks.get(taskId);
        if (set == null) return;
        String data = Mobd.GSON.toJson(e);
        for (ServerSentEventConnection c : new ArrayList<>(set)) {
            send(c, e.type, data, e.id);
            if (last) c.shutdown();
        }
        if (last) tasks.remove(taskId);
    }

    /** Drops every /events subscriber, as a restarting mobd would; they reconnect and resume. */
    synchronized void dropMachineStreams() {
        for (ServerSentEventConnection c : new ArrayList<>(machine)) close(c);
        machine.clear();
    }

    /** Ends every stream; nothing is accepted afterwards. */
    synchronized void closeAll() {
        closed = true;
        Set<ServerSentEventConnection> all = new HashSet<>(machine);
        for (Set<ServerSentEventConnection> s : tasks.values()) all.addAll(s);
        machine.clear();
        tasks.clear();
        for (ServerSentEventConnection c : all) close(c);
    }

    private static void send(ServerSentEventConnection c, String type, String data, long id) {
        if (c.isOpen()) c.send(data, type, Long.toString(id), null);
    }

    private static void close(ServerSentEventConnection c) {
        try { c.close(); } catch (IOException | RuntimeException ignored) { }
    }
}
