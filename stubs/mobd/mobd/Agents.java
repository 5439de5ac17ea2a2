/*
 * A small working replacement of mobd for running and testing the Mob app; it is not the real
 * server. Its agent runner is a plain stand-in for the AI agents mobd runs, and its desktops are
 * plain stand-ins for the office computer's screen.
 *
 * Conversations (sessions), their turns (tasks), the queue, the stand-in agent runner,
 * agent-to-agent collaboration, the per-conversation stand-in desktops and image uploads.
 *
 * The stand-in agent. A prompt starts a turn that runs for opts.turnMillis (3 s by default),
 * reporting activities and status changes, and ends with an assistant message built from the
 * prompt, the notes steered in while it ran, its attachments and any answer it got. What a prompt
 * can ask of it (each command runs to the end of its line):
 *   ask: <question>       the agent asks the user <question> (a question event; the task waits,
 *                         Task.waiting and Session.waiting true) until POST .../answer, and its
 *                         reply quotes the answer.
 *   approve: <action>     the same, as an approval (Question.kind "approval"); answer with
 *                         {"approved": true|false}.
 *   fail: <reason>        the turn fails with <reason> (an error event, then status failed).
 *   ask @<handle>: <text> with agentCollaboration on: the agent asks the conversation whose
 *                         handle is <handle> (set by PATCH sessions/{id} {"handle": ...}; a 6+
 *                         character id prefix works too). That opens a collaboration request
 *                         (GET collab lists it, POST collab/requests/{id}/cancel ends it), starts
 *                         a turn in the other conversation, and this turn waits for its reply.
 *
 * Locking: every field is guarded by this object's monitor; runner threads sleep and wait on it
 * too. Agents calls into Hub (its own lock) and reads Mobd's settings (its `cfg` lock) while
 * holding this one; neither calls back into Agents.
 */
package mobd;

import com.google.gson.JsonObject;
import io.undertow.server.handlers.form.FormData;
import io.undertow.server.handlers.form.FormDataParser;
import io.undertow.server.handlers.form.FormParserFactory;
import io.undertow.server.handlers.sse.ServerSentEventConnection;
import io.undertow.util.HttpString;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import mobd.Mobd.HttpError;
import mobd.Mobd.Req;

final class Agents {
    /** One stand-in agent runner: its id, label, models and efforts. */
    record RunnerDef(String name, String label, List<String> models, List<String> efforts) {}

    static final Map<String, RunnerDef> CATALOG = new LinkedHashMap<>();
    static {
        List<String> efforts = List.of("low", "medium", "high");
        CATALOG.put("codex", new RunnerDef("codex", "Codex (stand-in)", List.of("stand-in-fast", "stand-in-thorough"), efforts));
        CATALOG.put("claude", new RunnerDef("claude", "Claude Code (stand-in)", List.of("stand-in-sonnet", "stand-in-opus"), efforts));
    }

    /** The options each stand-in runner shows in settings (config paths agents.<name>.<key>). */
    static List<Model.AgentOption> options(String runner) {
        List<Model.AgentOption> out = new ArrayList<>();
        out.add(opt("timeoutMinutes", "Turn time limit (minutes)", "number", 30.0, false, "A turn running longer is stopped.", null));
        out.add(opt("sandbox", "Sandbox", "choice", "workspace", true, "What the agent may touch.",
            List.of(new Model.Choice("workspace", "Workspace only"), new Model.Choice("full", "Full access"))));
        out.add(opt("webSearch", "Web search", "bool", true, false, null, null));
        out.add(opt("extraArgs", "Extra arguments", "string", "", true, "Passed to the agent as they are.", null));
        return out;
    }

    static Model.AgentOption option(String runner, String key) {
        for (Model.AgentOption o : options(runner)) if (o.key.equals(key)) return o;
        return null;
    }

    private static Model.AgentOption opt(String key, String label, String type, Object value, boolean restart, String help, List<Model.Choice> choices) {
        Model.AgentOption o = new Model.AgentOption();
        o.key = key;
        o.label = label;
        o.type = type;
        o.value = value;
        o.restart = restart;
        o.help = help;
        o.choices = choices;
        o.overridden = false;
        return o;
    }

    /** A conversation. */
    static final class Sess {
        String id, title, runner, model, effort, handle, resumeId, createdAt, updatedAt;
        boolean pinned, archived;
        long rev;
        final List<String> turnIds = new ArrayList<>();
    }

    /** One turn: its task and everything it produced. */
    static final class Turn {
        Model.Task task;
        final List<Model.Message> messages = new ArrayList<>();
        final List<Model.Activity> activities = new ArrayList<>();
        final List<Model.Question> questions = new ArrayList<>();
        final List<Model.TaskEvent> events = new ArrayList<>();
        final List<String> notes = new ArrayList<>();
        /** The collaboration request this turn works on, when another agent asked for it. */
        String handles;
        /** The request this turn opened and waits on. */
        String asked;
        /** Why asking another agent didn't happen, for the reply. */
        String peerNote;
    }

    /** An image uploaded as a task attachment. */
    static final class Upload {
        String id, name, contentType, createdAt;
        long size;
    }

    /** A stand-in desktop: only its reported state. */
    private static final class Desk {
        Model.DesktopInfo info;
        long idleSince;
    }

    /** What agents.json holds. */
    private static final class Snapshot {
        long rev;
        List<Sess> sessions;
        List<Turn> turns;
        List<Model.CollabRequest> requests;
        List<Upload> uploads;
        String seedFrom;
    }

    private static final class Cancelled extends RuntimeException {
        private static final long serialVersionUID = 1L;
        Cancelled() { super(null, null, false, false); }
    }

    private final Mobd m;
    private final Hub hub;
    private final Path uploadsDir;
    private final ExecutorService pool;
    private final Map<String, Sess> sessions = new LinkedHashMap<>();
    private final Map<String, Turn> turns = new LinkedHashMap<>();
    private final Map<String, Model.CollabRequest> requests = new LinkedHashMap<>();
    private final Map<String, Upload> uploads = new LinkedHashMap<>();
    private final Map<String, Desk> desktops = new LinkedHashMap<>();
    private final Map<String, String> published = new HashMap<>();
    private String publishedQueue = "";
    private String memoryLevel = "", diskLevel = "";
    private String seedFrom;
    private long rev;
    private int displays;
    private boolean dirty, stopping;

    Agents(Mobd m) throws IOException {
        this.m = m;
        this.hub = m.hub;
        this.uploadsDir = m.dir.resolve("uploads");
        Files.createDirectories(uploadsDir);
        AtomicInteger n = new AtomicInteger();
        this.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "mobd-agent-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        load();
        m.timer.scheduleWithFixedDelay(this::save, 1, 1, TimeUnit.SECONDS);
        m.timer.scheduleWithFixedDelay(this::watchResources, 10, 10, TimeUnit.SECONDS);
    }

    // ---------------------------------------------------------------- lifecycle and persistence

    void stop() {
        synchronized (this) {
            stopping = true;
            notifyAll();
        }
        pool.shutdownNow();
        try { pool.awaitTermination(5, TimeUnit.SECONDS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    private void load() {
        Path p = m.dir.resolve("agents.json");
        if (!Files.exists(p)) return;
        Snapshot s;
        try {
            s = Mobd.GSON.fromJson(Files.readString(p), Snapshot.class);
        } catch (IOException | RuntimeException e) {
            System.err.println("mobd stub: ignoring unreadable " + p + ": " + e.getMessage());
            return;
        }
        if (s == null) return;
        rev = s.rev;
        seedFrom = s.seedFrom;
        if (s.sessions != null) for (Sess x : s.sessions) sessions.put(x.id, x);
        if (s.uploads != null) for (Upload u : s.uploads) uploads.put(u.id, u);
        if (s.requests != null) for (Model.CollabRequest r : s.requests) {
            if (!ended(r)) { r.status = "interrupted"; r.updatedAt = Mobd.now(); }
            requests.put(r.id, r);
        }
        if (s.turns != null) for (Turn t : s.turns) {
            turns.put(t.task.id, t);
            // Turns cut short by a stop don't resume: they end as failed.
            if (busy(t)) {
                for (Model.Question q : t.questions) if ("pending".equals(q.status)) q.status = "cancelled";
                t.task.waiting = false;
                t.task.queuePosition = null;
                t.task.queueReason = null;
                t.task.status = "failed";
                t.task.error = "mobd stopped before this turn finished";
                t.task.finishedAt = Mobd.now();
                t.task.rev = ++rev;
                Sess x = sessions.get(t.task.sessionId);
                if (x != null) x.rev = rev;
            }
        }
    }

    /** Writes agents.json when something changed. */
    void save() {
        String json;
        synchronized (this) {
            if (!dirty) return;
            dirty = false;
            Snapshot s = new Snapshot();
            s.rev = rev;
            s.seedFrom = seedFrom;
            s.sessions = new ArrayList<>(sessions.values());
            s.turns = new ArrayList<>(turns.values());
            s.requests = new ArrayList<>(requests.values());
            s.uploads = new ArrayList<>(uploads.values());
            json = Mobd.GSON.toJson(s);
        }
        Mobd.writeAtomically(m.dir.resolve("agents.json"), json);
    }

    // ---------------------------------------------------------------- routes

    void route(Req r) throws Exception {
        String head = r.seg.get(0);
        switch (head) {
            case "queue" -> { r.only("GET", 1); send(r, 200, queueView()); }
            case "sessions" -> sessionsRoute(r);
            case "tasks" -> tasksRoute(r);
            case "collab" -> collabRoute(r);
            case "desktops" -> desktopsRoute(r);
            case "uploads" -> { r.only("POST", 1); upload(r); }
            case "artifacts" -> { r.only("GET", 2); artifact(r, r.seg.get(1)); }
            default -> throw Mobd.notFound("no such route");
        }
    }

    /** Renders under the lock (the objects are live), then sends outside it. */
    private void send(Req r, int status, Object body) {
        String json;
        synchronized (this) { json = Mobd.GSON.toJson(body); }
        Mobd.sendJsonText(r.ex, status, json);
    }

    private void sessionsRoute(Req r) throws IOException {
        if (r.is("GET", "sessions")) {
            String archived = r.query("archived");
            if (archived == null) archived = "false";
            if (!List.of("false", "true", "all").contains(archived)) throw Mobd.bad("archived must be false, true or all");
            send(r, 200, Map.of("sessions", listSessions(archived)));
        } else if (r.is("GET", "sessions", "*")) {
            Long since = r.queryLong("since");
            send(r, 200, detail(r.seg.get(1), since));
        } else if (r.is("GET", "sessions", "*", "history")) {
            Long since = r.queryLong("since");
            String before = r.query("before");
            int limit = r.queryInt("limit", 20, 1, 200);
            send(r, 200, history(r.seg.get(1), since, before, limit));
        } else if (r.is("PATCH", "sessions", "*")) {
            send(r, 200, patchSession(r.seg.get(1), r.json()));
        } else if (r.is("DELETE", "sessions", "*")) {
            deleteSession(r.seg.get(1));
            send(r, 200, Mobd.ok());
        } else if (r.seg.size() <= 4) {
            throw r.methodNotAllowed();
        } else {
            throw Mobd.notFound("no such route");
        }
    }

    private void tasksRoute(Req r) throws IOException {
        if (r.is("GET", "tasks")) {
            int limit = r.queryInt("limit", 100, 1, 1000);
            send(r, 200, Map.of("tasks", listTasks(limit, r.query("sessionId"))));
        } else if (r.is("POST", "tasks")) {
            send(r, 201, createTask(r.json()));
        } else if (r.is("GET", "tasks", "*")) {
            send(r, 200, task(r.seg.get(1)));
        } else if (r.is("POST", "tasks", "*", "cancel")) {
            cancelTask(r.seg.get(1));
            send(r, 200, Mobd.ok());
        } else if (r.is("POST", "tasks", "*", "steer")) {
            JsonObject o = r.json();
            steer(r.seg.get(1), Mobd.str(o, "prompt"));
            send(r, 200, Mobd.ok());
        } else if (r.is("POST", "tasks", "*", "questions", "*", "answer")) {
            JsonObject o = r.json();
            answer(r.seg.get(1), r.seg.get(3), Mobd.str(o, "answer"), Mobd.bool(o, "approved"));
            send(r, 200, Mobd.ok());
        } else if (r.seg.size() <= 6) {
            throw r.methodNotAllowed();
        } else {
            throw Mobd.notFound("no such route");
        }
    }

    // ---------------------------------------------------------------- sessions

    private synchronized List<Model.Session> listSessions(String archived) {
        List<Model.Session> out = new ArrayList<>();
        for (Sess s : sessions.values()) {
            if (archived.equals("false") && s.archived) continue;
            if (archived.equals("true") && !s.archived) continue;
            out.add(view(s, null));
        }
        out.sort(Comparator.comparing((Model.Session s) -> s.updatedAt).reversed().thenComparing(s -> s.id, Comparator.reverseOrder()));
        return out;
    }

    private Sess session(String id) {
        Sess s = sessions.get(id);
        if (s == null) throw Mobd.notFound("no such session");
        return s;
    }

    private Turn turn(String id) {
        Turn t = turns.get(id);
        if (t == null) throw Mobd.notFound("no such task");
        return t;
    }

    synchronized boolean hasTask(String id) { return turns.containsKey(id); }

    private synchronized Model.Task task(String id) { return turn(id).task; }

    private List<Turn> turnsOf(Sess s) {
        List<Turn> out = new ArrayList<>();
        for (String id : s.turnIds) out.add(turns.get(id));
        return out;
    }

    /** The wire form of a session; with [shown] its messages are those of the shown turns. */
    private Model.Session view(Sess s, List<Turn> shown) {
        Model.Session v = new Model.Session();
        v.id = s.id;
        v.title = s.title;
        v.runner = s.runner;
        v.resumeId = s.resumeId;
        v.pinned = s.pinned;
        v.archived = s.archived;
        v.createdAt = s.createdAt;
        v.updatedAt = s.updatedAt;
        v.model = s.model;
        v.effort = s.effort;
        v.handle = s.handle;
        boolean waiting = false;
        Turn running = null, queued = null, last = null;
        for (Turn t : turnsOf(s)) {
            last = t;
            if (Boolean.TRUE.equals(t.task.waiting)) waiting = true;
            if ("running".equals(t.task.status) && running == null) running = t;
            if ("queued".equals(t.task.status) && queued == null) queued = t;
        }
        v.status = last == null ? null : last.task.status;
        v.activeTaskId = running != null ? running.task.id : queued != null ? queued.task.id : null;
        v.waiting = waiting;
        if (shown != null) {
            v.messages = new ArrayList<>();
            for (Turn t : shown) v.messages.addAll(t.messages);
        }
        return v;
    }

    private Model.SessionDetail detailOf(Sess s, List<Turn> shown) {
        Model.SessionDetail d = new Model.SessionDetail();
        d.session = view(s, shown);
        d.tasks = new ArrayList<>();
        d.activities = new ArrayList<>();
        d.questions = new ArrayList<>();
        for (Turn t : shown) {
            d.tasks.add(t.task);
            d.activities.addAll(t.activities);
            d.questions.addAll(t.questions);
        }
        d.rev = s.rev;
        return d;
    }

    /** GET sessions/{id}: everything (full), or with ?since only the turns changed after it. */
    private synchronized Model.SessionDetail detail(String id, Long since) {
        Sess s = session(id);
        List<Turn> all = turnsOf(s);
        if (since == null || since > s.rev || since < 0) {
            Model.SessionDetail d = detailOf(s, all);
            d.full = true;
            d.hasMore = false;
            return d;
        }
        List<Turn> changed = new ArrayList<>();
        for (Turn t : all) if (t.task.rev != null && t.task.rev > since) changed.add(t);
        Model.SessionDetail d = detailOf(s, changed);
        d.full = false;
        d.hasMore = false;
        return d;
    }

    /**
     * GET sessions/{id}/history. Three forms:
     * - ?since=rev: the turns changed after rev (full false), or reset true (with the newest page)
     *   when rev is unknown here or more than [limit] turns changed;
     * - ?before=cursor: the [limit] turns older than the cursor, with the cursor of the next page;
     * - neither: the newest [limit] turns.
     * `before` is the cursor of the turns older than those returned (null when there are none),
     * hasMore says whether there are any, full whether the payload holds the whole conversation.
     */
    private synchronized Model.SessionDetail history(String id, Long since, String before, int limit) {
        Sess s = session(id);
        List<Turn> all = turnsOf(s);
        if (since != null) {
            List<Turn> changed = new ArrayList<>();
            for (Turn t : all) if (t.task.rev != null && t.task.rev > since) changed.add(t);
            if (since >= 0 && since <= s.rev && changed.size() <= limit) {
                Model.SessionDetail d = detailOf(s, changed);
                d.full = false;
                d.hasMore = false;
                return d;
            }
            Model.SessionDetail d = page(s, all, all.size(), limit);
            d.reset = true;
            return d;
        }
        int end = all.size();
        if (before != null) {
            Matcher c = Pattern.compile("seq:(\\d{1,9})").matcher(before);
            if (!c.matches()) throw Mobd.bad("before is not a history cursor");
            end = (int) Math.min(all.size(), Long.parseLong(c.group(1)) - 1);
        }
        return page(s, all, end, limit);
    }

    /** The [limit] turns before index [end] (seq end+1). */
    private Model.SessionDetail page(Sess s, List<Turn> all, int end, int limit) {
        int start = Math.max(0, end - limit);
        Model.SessionDetail d = detailOf(s, new ArrayList<>(all.subList(start, Math.max(start, end))));
        d.hasMore = start > 0;
        d.before = start > 0 ? "seq:" + (start + 1) : null;
        d.full = start == 0 && end == all.size();
        return d;
    }

    private synchronized Model.Session patchSession(String id, JsonObject o) {
        Sess s = session(id);
        if (o.has("title")) {
            String title = Mobd.str(o, "title");
            title = title == null ? null : title.trim();
            if (title != null && title.length() > 200) throw Mobd.bad("the title is too long");
            s.title = title == null || title.isEmpty() ? null : title;
        }
        Boolean pinned = Mobd.bool(o, "pinned");
        if (pinned != null) s.pinned = pinned;
        Boolean archived = Mobd.bool(o, "archived");
        if (archived != null) s.archived = archived;
        RunnerDef def = CATALOG.getOrDefault(s.runner != null ? s.runner : m.defaultAgent(), CATALOG.get("codex"));
        if (o.has("model")) {
            String model = Mobd.str(o, "model");
            if (model != null && !model.isEmpty() && !def.models().contains(model)) throw Mobd.bad("unknown model " + model + " for " + def.name());
            s.model = model == null || model.isEmpty() ? null : model;
        }
        if (o.has("effort")) {
            String effort = Mobd.str(o, "effort");
            if (effort != null && !effort.isEmpty() && !def.efforts().contains(effort)) throw Mobd.bad("unknown effort " + effort);
            s.effort = effort == null || effort.isEmpty() ? null : effort;
        }
        if (o.has("handle")) {
            String handle = Mobd.str(o, "handle");
            boolean take = Boolean.TRUE.equals(Mobd.bool(o, "takeHandle"));
            if (handle == null || handle.isEmpty()) {
                s.handle = null;
            } else {
                handle = handle.startsWith("@") ? handle.substring(1) : handle;
                String problem = handleProblem(handle);
                if (problem != null) throw Mobd.bad(problem).with("field", "handle");
                for (Sess other : sessions.values()) {
                    if (other != s && handle.equals(other.handle)) {
                        if (!take) {
                            throw Mobd.conflict("@" + handle + " belongs to another conversation", "handle_taken")
                                .with("takenBy", other.id);
                        }
                        other.handle = null;
                        changed(other);
                    }
                }
                s.handle = handle;
            }
        }
        changed(s);
        return view(s, null);
    }

    /** The stub's own handle rules: 2-32 of a-z, 0-9 and -, a letter first, not all hex, not reserved. */
    static String handleProblem(String h) {
        if (h.length() < 2) return "At least 2 characters.";
        if (h.length() > 32) return "At most 32 characters.";
        if (h.charAt(0) < 'a' || h.charAt(0) > 'z') return "Start with a letter.";
        if (!h.matches("[a-z0-9-]+")) return "Use lowercase letters, digits and -.";
        if (h.matches("[0-9a-f]+")) return "Only 0-9 and a-f reads as a conversation ID; add another letter.";
        if (List.of("all", "everyone", "here", "user", "mobd", "system", "agent", "me").contains(h)) return "@" + h + " is reserved.";
        return null;
    }

    private synchronized void deleteSession(String id) {
        Sess s = session(id);
        for (Turn t : turnsOf(s)) if (busy(t)) finish(t, "cancelled", null);
        closeDesktop(id, false);
        for (String tid : s.turnIds) turns.remove(tid);
        sessions.remove(id);
        published.remove(id);
        rev++;
        dirty = true;
        Map<String, Object> gone = new LinkedHashMap<>();
        gone.put("id", id);
        hub.publish("session.deleted", gone);
        publishQueue();
        notifyAll();
    }

    // ---------------------------------------------------------------- tasks

    private synchronized List<Model.Task> listTasks(int limit, String sessionId) {
        List<Model.Task> out = new ArrayList<>();
        List<Turn> all = new ArrayList<>(turns.values());
        for (int i = all.size() - 1; i >= 0 && out.size() < limit; i--) {
            Turn t = all.get(i);
            if (sessionId == null || sessionId.equals(t.task.sessionId)) out.add(t.task);
        }
        return out;
    }

    private synchronized Model.Task createTask(JsonObject o) {
        String prompt = Mobd.str(o, "prompt");
        if (prompt == null || prompt.isBlank()) throw Mobd.bad("prompt is required");
        if (prompt.length() > 200_000) throw Mobd.bad("the prompt is too long");
        String sessionId = Mobd.str(o, "sessionId");
        String runner = Mobd.str(o, "runner"), model = Mobd.str(o, "model"), effort = Mobd.str(o, "effort");
        List<String> attachments = Mobd.strings(o, "attachments");
        List<String> mentions = Mobd.strings(o, "mentions");
        Sess s = sessionId == null ? null : session(sessionId);
        // Without a runner the conversation keeps its own, unless that one has been turned off.
        String useRunner = runner != null ? runner
            : s != null && s.runner != null && m.runnerEnabled(s.runner) ? s.runner : m.defaultAgent();
        RunnerDef def = CATALOG.get(useRunner);
        if (def == null) throw Mobd.bad("unknown runner " + useRunner);
        if (!m.runnerEnabled(useRunner)) throw Mobd.bad("the runner " + useRunner + " is not enabled");
        String useModel = model != null ? model : s != null && s.model != null && useRunner.equals(s.runner) ? s.model : m.defaultModel(useRunner);
        if (useModel == null) useModel = def.models().get(0);
        if (!def.models().contains(useModel)) throw Mobd.bad("unknown model " + useModel + " for " + useRunner);
        String useEffort = effort != null ? effort : s != null && s.effort != null ? s.effort : m.defaultEffort(useRunner);
        if (useEffort != null && !def.efforts().contains(useEffort)) throw Mobd.bad("unknown effort " + useEffort);
        if (attachments != null) for (String a : attachments) if (!uploads.containsKey(a)) throw Mobd.bad("unknown attachment " + a);
        if (mentions != null) for (String x : mentions) if (!sessions.containsKey(x)) throw Mobd.bad("unknown mentioned conversation " + x);
        if (s == null) s = newSession(prompt);
        if (s.archived) s.archived = false;
        s.runner = useRunner;
        if (model != null) s.model = model;
        if (effort != null) s.effort = effort;
        Turn t = newTurn(s, prompt, useRunner, useModel, useEffort, attachments == null || attachments.isEmpty() ? null : attachments);
        schedule();
        return t.task;
    }

    private Sess newSession(String prompt) {
        Sess s = new Sess();
        s.id = Mobd.hex(8);
        String first = prompt.strip().lines().findFirst().orElse("").strip();
        s.title = first.length() > 60 ? first.substring(0, 59).strip() + "…" : first;
        s.createdAt = s.updatedAt = Mobd.now();
        s.rev = ++rev;
        sessions.put(s.id, s);
        return s;
    }

    private Turn newTurn(Sess s, String prompt, String runner, String model, String effort, List<String> attachments) {
        Turn t = new Turn();
        Model.Task k = new Model.Task();
        k.id = "t" + Mobd.hex(8);
        k.sessionId = s.id;
        k.runner = runner;
        k.prompt = prompt;
        k.model = model;
        k.effort = effort;
        k.status = "queued";
        k.attachments = attachments;
        k.createdAt = k.updatedAt = Mobd.now();
        k.waiting = false;
        k.seq = (long) s.turnIds.size() + 1;
        k.eventId = 0L;
        t.task = k;
        turns.put(k.id, t);
        s.turnIds.add(k.id);
        Model.Message prompted = new Model.Message(k.id + ":u0", k.id, "user", prompt, k.createdAt);
        t.messages.add(prompted);
        emit(t, "message", e -> { e.message = prompt; e.messageId = prompted.id; e.role = "user"; e.timestamp = prompted.createdAt; });
        emit(t, "status", e -> e.status = "queued");
        return t;
    }

    private synchronized void cancelTask(String id) {
        Turn t = turn(id);
        if (!busy(t)) throw Mobd.conflict("the task has already ended (" + t.task.status + ")", "not_running");
        finish(t, "cancelled", null);
    }

    private synchronized void steer(String id, String prompt) {
        Turn t = turn(id);
        if (prompt == null || prompt.isBlank()) throw Mobd.bad("prompt is required");
        if (!busy(t)) throw Mobd.conflict("the task is not running (" + t.task.status + ")", "not_running");
        t.notes.add(prompt.strip());
        Model.Message note = new Model.Message(t.task.id + ":u" + t.notes.size(), t.task.id, "user", prompt, Mobd.now());
        t.messages.add(note);
        emit(t, "message", e -> { e.message = prompt; e.messageId = note.id; e.role = "user"; e.timestamp = note.createdAt; });
        notifyAll();
    }

    private synchronized void answer(String taskId, String questionId, String answer, Boolean approved) {
        Turn t = turn(taskId);
        Model.Question q = null;
        for (Model.Question x : t.questions) if (x.id.equals(questionId)) q = x;
        if (q == null) throw Mobd.notFound("no such question");
        if (!"pending".equals(q.status)) throw Mobd.conflict("the question is no longer pending (" + q.status + ")", "not_pending");
        if (answer != null && answer.isBlank()) answer = null;
        if (answer == null && approved == null) throw Mobd.bad("send an answer or approved");
        q.status = "answered";
        q.answer = answer;
        q.approved = approved;
        Model.Question answered = q;
        t.task.waiting = false;
        emit(t, "question", e -> e.question = answered);
        notifyAll();
    }

    /** A task stream subscriber: the events after [after] (else Last-Event-ID), then live ones. */
    synchronized void followTask(ServerSentEventConnection c, String taskId, String after, String lastEventId) {
        Turn t = turns.get(taskId);
        if (t == null) {
            try { c.close(); } catch (IOException ignored) { }
            return;
        }
        String from = after != null ? after : lastEventId;
        long a;
        try { a = from == null ? 0 : Long.parseLong(from.trim()); } catch (NumberFormatException e) { a = 0; }
        List<Model.TaskEvent> backlog = new ArrayList<>();
        for (Model.TaskEvent e : t.events) if (e.id > a) backlog.add(e);
        hub.subscribeTask(c, taskId, backlog, !busy(t));
    }

    static boolean busy(Turn t) { return "queued".equals(t.task.status) || "running".equals(t.task.status); }

    static boolean terminal(String status) {
        return "succeeded".equals(status) || "failed".equals(status) || "cancelled".equals(status);
    }

    synchronized int busyCount() {
        int n = 0;
        for (Turn t : turns.values()) if (busy(t)) n++;
        return n;
    }

    /** Adds one event to the turn's stream and tells everyone who follows the turn or its session. */
    private Model.TaskEvent emit(Turn t, String type, Consumer<Model.TaskEvent> fill) {
        Model.TaskEvent e = new Model.TaskEvent();
        e.id = t.events.size() + 1;
        e.type = type;
        e.timestamp = Mobd.now();
        fill.accept(e);
        // Events keep the state of that moment, not the live objects that change later.
        if (e.activity != null) e.activity = copy(e.activity, Model.Activity.class);
        if (e.question != null) e.question = copy(e.question, Model.Question.class);
        if (e.usage != null) e.usage = copy(e.usage, Model.Usage.class);
        t.events.add(e);
        t.task.eventId = e.id;
        t.task.updatedAt = e.timestamp;
        t.task.rev = ++rev;
        Sess s = sessions.get(t.task.sessionId);
        if (s != null) {
            s.rev = rev;
            s.updatedAt = e.timestamp;
            publishSession(s);
        }
        dirty = true;
        hub.taskEvent(t.task.id, e, "status".equals(type) && terminal(e.status));
        return e;
    }

    private static <T> T copy(T o, Class<T> type) { return Mobd.GSON.fromJson(Mobd.GSON.toJson(o), type); }

    /** A change to the session itself (not its turns). */
    private void changed(Sess s) {
        s.rev = ++rev;
        s.updatedAt = Mobd.now();
        dirty = true;
        publishSession(s);
    }

    /** Publishes a `session` event when what the list shows of it changed. */
    private void publishSession(Sess s) {
        Model.Session v = view(s, null);
        String at = v.updatedAt;
        v.updatedAt = null;
        String sig = Mobd.GSON.toJson(v);
        if (sig.equals(published.get(s.id))) return;
        published.put(s.id, sig);
        v.updatedAt = at;
        hub.publish("session", v);
    }

    /** Publishes a `queue` event when the running or queued tasks changed. */
    private void publishQueue() {
        Map<String, List<Model.Task>> q = queueView();
        StringBuilder sig = new StringBuilder();
        for (Model.Task k : q.get("running")) sig.append(k.id).append(',');
        sig.append('|');
        for (Model.Task k : q.get("queued")) sig.append(k.id).append(',');
        if (sig.toString().equals(publishedQueue)) return;
        publishedQueue = sig.toString();
        hub.publish("queue", q);
    }

    private synchronized Map<String, List<Model.Task>> queueView() {
        List<Model.Task> running = new ArrayList<>(), queued = new ArrayList<>();
        for (Turn t : turns.values()) {
            if ("running".equals(t.task.status)) running.add(t.task);
            else if ("queued".equals(t.task.status)) queued.add(t.task);
        }
        Map<String, List<Model.Task>> out = new LinkedHashMap<>();
        out.put("running", running);
        out.put("queued", queued);
        return out;
    }

    /** Starts queued turns while slots are free, one turn per conversation at a time. */
    private void schedule() {
        if (stopping) return;
        int running = 0;
        for (Turn t : turns.values()) if ("running".equals(t.task.status)) running++;
        int position = 0;
        for (Turn t : turns.values()) {
            if (!"queued".equals(t.task.status)) continue;
            boolean sessionBusy = false;
            for (Turn o : turnsOf(sessions.get(t.task.sessionId))) if ("running".equals(o.task.status)) sessionBusy = true;
            if (running < Math.max(1, m.opts.slots) && !sessionBusy) {
                running++;
                start(t);
            } else {
                position++;
                if (!Integer.valueOf(position).equals(t.task.queuePosition)) {
                    t.task.queuePosition = position;
                    t.task.queueReason = "slots";
                    t.task.rev = ++rev;
                    dirty = true;
                }
            }
        }
        publishQueue();
    }

    private void start(Turn t) {
        t.task.queuePosition = null;
        t.task.queueReason = null;
        t.task.status = "running";
        t.task.startedAt = Mobd.now();
        emit(t, "status", e -> e.status = "running");
        useDesktop(t);
        if (t.handles != null) {
            Model.CollabRequest r = requests.get(t.handles);
            if (r != null && "open".equals(r.status)) { r.status = "in_progress"; touch(r); }
        }
        long turnMillis = m.opts.turnMillis;
        try {
            pool.execute(() -> run(t, turnMillis));
        } catch (RejectedExecutionException e) {
            finish(t, "failed", "mobd is stopping");
        }
    }

    /**
     * Ends a busy turn with [status]; later calls for the same turn do nothing. The runner thread,
     * if any, sees the ended turn at its next step and stops.
     */
    private void finish(Turn t, String status, String error) {
        if (!busy(t)) return;
        boolean wasRunning = "running".equals(t.task.status);
        for (Model.Question q : t.questions) {
            if ("pending".equals(q.status)) {
                q.status = "cancelled";
                emit(t, "question", e -> e.question = q);
            }
        }
        for (Model.Activity a : t.activities) {
            if ("running".equals(a.status)) {
                a.status = "cancelled".equals(status) ? "cancelled" : "failed";
                a.updatedAt = Mobd.now();
                emit(t, "activity", e -> e.activity = a);
            }
        }
        t.task.waiting = false;
        t.task.queuePosition = null;
        t.task.queueReason = null;
        t.task.status = status;
        t.task.error = error;
        t.task.finishedAt = Mobd.now();
        if ("succeeded".equals(status)) {
            Sess s = sessions.get(t.task.sessionId);
            if (s != null && s.resumeId == null) s.resumeId = "stand-in-" + s.id;
        }
        if (error != null && "failed".equals(status)) emit(t, "error", e -> e.message = error);
        emit(t, "status", e -> { e.status = status; e.message = error; });
        if (t.asked != null) {
            Model.CollabRequest r = requests.get(t.asked);
            if (r != null && !ended(r)) {
                r.status = "cancelled";
                r.thread.add(new Model.CollabNote(r.from, "notice", "The asking turn ended", Mobd.now()));
                touch(r);
            }
        }
        if (t.handles != null) {
            Model.CollabRequest r = requests.get(t.handles);
            if (r != null && !ended(r)) {
                if ("succeeded".equals(status)) {
                    r.status = "answered";
                    r.result = lastReply(t);
                    r.thread.add(new Model.CollabNote(r.to, "result", r.result, Mobd.now()));
                } else {
                    r.status = "interrupted";
                    r.thread.add(new Model.CollabNote(r.to, "notice", "The turn working on it " + status, Mobd.now()));
                }
                touch(r);
            }
        }
        if (wasRunning) releaseDesktop(t);
        notifyAll();
        schedule();
    }

    private static String lastReply(Turn t) {
        for (int i = t.messages.size() - 1; i >= 0; i--) if ("assistant".equals(t.messages.get(i).role)) return t.messages.get(i).content;
        return "";
    }

    // ---------------------------------------------------------------- the stand-in agent

    private static final Pattern ASK = Pattern.compile("(?i)\\bask:[ \\t]*([^\\n]*)");
    private static final Pattern APPROVE = Pattern.compile("(?i)\\bapprove:[ \\t]*([^\\n]*)");
    private static final Pattern FAIL = Pattern.compile("(?i)\\bfail:[ \\t]*([^\\n]*)");
    private static final Pattern PEER = Pattern.compile("(?i)\\bask[ \\t]+@([a-z0-9][a-z0-9-]*):[ \\t]*([^\\n]*)");

    /** One turn of the stand-in agent, on its own thread. */
    private void run(Turn t, long turnMillis) {
        long quarter = Math.max(0, turnMillis) / 4;
        String prompt = t.task.prompt;
        try {
            int words = prompt.isBlank() ? 0 : prompt.strip().split("\\s+").length;
            Model.Activity read = begin(t, "reasoning", "Reading the request", a -> a.text = "Thinking about a prompt of " + words + " words.");
            pause(t, quarter);
            end(t, read, "completed", a -> a.text = "The prompt has " + words + " words.");
            Matcher fail = FAIL.matcher(prompt);
            if (fail.find() && t.handles == null) {
                String why = fail.group(1).strip();
                synchronized (this) { finish(t, "failed", why.isEmpty() ? "The stand-in agent was told to fail" : why); }
                return;
            }
            Matcher ask = ASK.matcher(prompt);
            if (ask.find() && t.handles == null) awaitAnswer(t, ask(t, "question", ask.group(1).strip()));
            Matcher approve = APPROVE.matcher(prompt);
            if (approve.find() && t.handles == null) awaitAnswer(t, ask(t, "approval", approve.group(1).strip()));
            Matcher peer = PEER.matcher(prompt);
            if (m.opts.collaboration && t.handles == null && peer.find()) askPeer(t, peer.group(1).toLowerCase(), peer.group(2).strip());
            Model.Activity cmd = begin(t, "command", "Running a stand-in command", a -> a.command = "wc -w prompt.txt");
            pause(t, quarter);
            end(t, cmd, "completed", a -> { a.exitCode = 0; a.text = words + " prompt.txt\n"; });
            Model.Activity plan = begin(t, "plan", "Writing the reply", a -> a.items = List.of(
                new Model.PlanItem("Read the request", true), new Model.PlanItem("Write the reply", false)));
            pause(t, quarter);
            end(t, plan, "completed", a -> a.items = List.of(
                new Model.PlanItem("Read the request", true), new Model.PlanItem("Write the reply", true)));
            pause(t, quarter);
            synchronized (this) {
                check(t);
                String reply = reply(t);
                long in = Math.max(1, prompt.length() / 4), out = Math.max(1, reply.length() / 4);
                t.task.usage = new Model.Usage(in, out);
                emit(t, "usage", e -> e.usage = t.task.usage);
                Model.Message msg = new Model.Message(t.task.id + ":a1", t.task.id, "assistant", reply, Mobd.now());
                t.messages.add(msg);
                emit(t, "message", e -> { e.message = reply; e.messageId = "a1"; e.role = "assistant"; e.timestamp = msg.createdAt; });
                finish(t, "succeeded", null);
            }
        } catch (Cancelled c) {
            // Ended by cancel, a closed desktop, a deleted conversation or stop.
        } catch (RuntimeException e) {
            synchronized (this) { finish(t, "failed", "the stand-in agent crashed: " + e); }
        }
    }

    /** The reply: what was asked, the notes steered in, the attachments and any answers. */
    private String reply(Turn t) {
        StringBuilder b = new StringBuilder();
        if (t.handles != null && requests.containsKey(t.handles)) {
            Model.CollabRequest r = requests.get(t.handles);
            b.append("Answer to ").append(r.fromName != null ? r.fromName : r.from).append(": you asked \"").append(r.text).append("\".");
        } else {
            String p = t.task.prompt.strip();
            b.append("You asked: ").append(p).append(p.matches("(?s).*[.?!]") ? "" : ".");
        }
        if (!t.notes.isEmpty()) b.append(" Notes: ").append(String.join("; ", t.notes)).append('.');
        if (t.task.attachments != null && !t.task.attachments.isEmpty()) {
            List<String> names = new ArrayList<>();
            for (String id : t.task.attachments) {
                Upload u = uploads.get(id);
                names.add(u != null ? u.name : id);
            }
            b.append(" Attachments: ").append(String.join(", ", names)).append('.');
        }
        for (Model.Question q : t.questions) {
            if (!"answered".equals(q.status)) continue;
            if (q.answer != null) b.append(" You answered \"").append(q.answer).append("\"");
            else b.append(Boolean.TRUE.equals(q.approved) ? " You approved" : " You declined");
            if (q.answer != null && q.approved != null) b.append(Boolean.TRUE.equals(q.approved) ? " and approved" : " and declined");
            b.append(" (").append(q.text).append(").");
        }
        if (t.asked != null && requests.containsKey(t.asked)) {
            Model.CollabRequest r = requests.get(t.asked);
            String to = r.toName != null ? r.toName : r.to;
            if ("answered".equals(r.status)) b.append(" ").append(to).append(" replied: ").append(r.result);
            else b.append(" The request to ").append(to).append(" ended as ").append(r.status).append('.');
        }
        if (t.peerNote != null) b.append(" ").append(t.peerNote).append('.');
        b.append(" (stand-in ").append(t.task.runner).append(", ").append(t.task.model);
        if (t.task.effort != null) b.append(", ").append(t.task.effort);
        b.append(')');
        return b.toString();
    }

    /** Throws Cancelled once the turn has ended or the stub stops. Called with the lock held. */
    private void check(Turn t) {
        if (stopping || !"running".equals(t.task.status)) throw new Cancelled();
    }

    private void pause(Turn t, long ms) {
        long until = System.currentTimeMillis() + ms;
        synchronized (this) {
            while (true) {
                check(t);
                long left = until - System.currentTimeMillis();
                if (left <= 0) return;
                try { wait(left); } catch (InterruptedException e) { throw new Cancelled(); }
            }
        }
    }

    private synchronized Model.Activity begin(Turn t, String kind, String title, Consumer<Model.Activity> fill) {
        check(t);
        Model.Activity a = new Model.Activity();
        a.id = t.task.id + ":act" + (t.activities.size() + 1);
        a.taskId = t.task.id;
        a.kind = kind;
        a.status = "running";
        a.title = title;
        a.startedAt = a.updatedAt = Mobd.now();
        if (fill != null) fill.accept(a);
        t.activities.add(a);
        emit(t, "activity", e -> e.activity = a);
        return a;
    }

    private synchronized void end(Turn t, Model.Activity a, String status, Consumer<Model.Activity> fill) {
        check(t);
        a.status = status;
        a.updatedAt = Mobd.now();
        if (fill != null) fill.accept(a);
        emit(t, "activity", e -> e.activity = a);
    }

    private synchronized Model.Question ask(Turn t, String kind, String text) {
        check(t);
        Model.Question q = new Model.Question();
        q.id = "q" + Mobd.hex(6);
        q.taskId = t.task.id;
        q.kind = kind;
        if (kind.equals("approval")) {
            q.text = "May I " + (text.isEmpty() ? "go on" : text) + "?";
            q.details = "The stand-in agent asks because the prompt said approve:.";
            q.allowText = false;
        } else {
            q.text = text.isEmpty() ? "Should I go on?" : text;
            q.details = "The stand-in agent asks because the prompt said ask:.";
            q.allowText = true;
        }
        q.status = "pending";
        q.createdAt = Mobd.now();
        t.questions.add(q);
        t.task.waiting = true;
        emit(t, "question", e -> e.question = q);
        return q;
    }

    private synchronized void awaitAnswer(Turn t, Model.Question q) {
        while ("pending".equals(q.status)) {
            check(t);
            try { wait(); } catch (InterruptedException e) { throw new Cancelled(); }
        }
        check(t);
    }

    // ---------------------------------------------------------------- collaboration

    private void collabRoute(Req r) {
        if (!m.opts.collaboration) throw new HttpError(404, "agent collaboration is off on this mobd", "collab_off");
        if (r.is("GET", "collab")) {
            String sid = r.query("session");
            if (sid == null || sid.isEmpty()) throw Mobd.bad("session is required");
            send(r, 200, collabState(sid));
        } else if (r.is("POST", "collab", "requests", "*", "cancel")) {
            cancelRequest(r.seg.get(2), "true".equals(r.query("stopTurn")));
            send(r, 200, Mobd.ok());
        } else {
            throw Mobd.notFound("no such route");
        }
    }

    /** The requests to or from [sid], oldest first; waiting counts those it sent that are still open. */
    private synchronized Map<String, Object> collabState(String sid) {
        List<Model.CollabRequest> list = new ArrayList<>();
        int waiting = 0;
        for (Model.CollabRequest x : requests.values()) {
            if (!sid.equals(x.from) && !sid.equals(x.to)) continue;
            list.add(x);
            if (sid.equals(x.from) && !ended(x)) waiting++;
        }
        list.sort(Comparator.comparing((Model.CollabRequest x) -> x.updatedAt));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("requests", list);
        out.put("waiting", waiting);
        return out;
    }

    private synchronized void cancelRequest(String id, boolean stopTurn) {
        Model.CollabRequest r = requests.get(id);
        if (r == null) throw Mobd.notFound("no such request");
        if (ended(r)) throw Mobd.conflict("the request has already ended (" + r.status + ")", "ended");
        r.status = "cancelled";
        r.thread.add(new Model.CollabNote(null, "notice", "Cancelled by the user", Mobd.now()));
        touch(r);
        if (stopTurn) {
            for (Turn t : turns.values()) if (id.equals(t.handles) && busy(t)) finish(t, "cancelled", null);
        }
        notifyAll();
    }

    static boolean ended(Model.CollabRequest r) {
        return !List.of("open", "in_progress", "needs_clarification").contains(r.status);
    }

    private void touch(Model.CollabRequest r) {
        r.updatedAt = Mobd.now();
        dirty = true;
        hub.publish("collab", r);
    }

    private String label(Sess s) {
        if (s.handle != null) return "@" + s.handle;
        String title = s.title == null || s.title.isBlank() ? "New chat" : s.title;
        return title + " (" + s.id.substring(0, 6) + ")";
    }

    /** Asks another conversation's agent and waits for its reply (or the request's end). */
    private void askPeer(Turn t, String name, String text) {
        Model.CollabRequest r;
        Model.Activity step;
        synchronized (this) {
            check(t);
            Sess me = sessions.get(t.task.sessionId);
            Sess peer = null;
            for (Sess s : sessions.values()) if (name.equals(s.handle)) peer = s;
            if (peer == null && name.length() >= 6) {
                List<Sess> hits = new ArrayList<>();
                for (Sess s : sessions.values()) if (s.id.startsWith(name)) hits.add(s);
                if (hits.size() == 1) peer = hits.get(0);
            }
            Map<String, Object> args = new LinkedHashMap<>();
            args.put("to", "@" + name);
            args.put("request", text);
            if (peer == null || peer == me || peer.archived) {
                String why = peer == null ? "No conversation is called @" + name : peer == me ? "@" + name + " is this conversation" : "@" + name + " is archived";
                Model.Activity a = begin(t, "tool", "Asked @" + name + ": " + text, x -> { x.tool = "send_request"; x.arguments = args; });
                end(t, a, "failed", x -> x.error = why);
                t.peerNote = why;
                return;
            }
            r = new Model.CollabRequest();
            r.id = "r" + Mobd.hex(6);
            r.exchangeId = "x" + Mobd.hex(6);
            r.from = me.id;
            r.to = peer.id;
            r.fromName = label(me);
            r.toName = label(peer);
            r.text = text.isEmpty() ? "Can you help?" : text;
            r.status = "open";
            r.createdAt = Mobd.now();
            r.expiresAt = Mobd.time(System.currentTimeMillis() + 10 * 60_000);
            r.thread.add(new Model.CollabNote(me.id, "request", r.text, r.createdAt));
            requests.put(r.id, r);
            t.asked = r.id;
            touch(r);
            Model.CollabRequest req = r;
            step = begin(t, "tool", "Asked " + r.toName + ": " + r.text, x -> { x.tool = "send_request"; x.arguments = args; x.text = "request " + req.id; });
            String envelope = "[Mob collaboration · from " + r.fromName + " · request " + r.id + " · exchange " + r.exchangeId + "]\n"
                + "Request: " + r.text + "\n\nWhen done, call complete_request(\"" + r.id + "\", result).";
            String runner = peer.runner != null && m.runnerEnabled(peer.runner) ? peer.runner : m.defaultAgent();
            RunnerDef def = CATALOG.get(runner);
            String model = peer.model != null && def.models().contains(peer.model) ? peer.model : m.defaultModel(runner);
            if (model == null) model = def.models().get(0);
            Turn other = newTurn(peer, envelope, runner, model, peer.effort != null ? peer.effort : m.defaultEffort(runner), null);
            other.handles = r.id;
            Model.TaskOrigin origin = new Model.TaskOrigin();
            origin.kind = "collab";
            origin.exchangeId = r.exchangeId;
            origin.requests = List.of(r.id);
            Model.Delivery d = new Model.Delivery();
            d.id = "d" + Mobd.hex(6);
            d.to = peer.id;
            d.requestId = r.id;
            d.kind = "request";
            d.text = r.text;
            origin.deliveries = List.of(d);
            other.task.origin = origin;
            schedule();
        }
        long deadline = System.currentTimeMillis() + 10 * 60_000;
        synchronized (this) {
            while (!ended(r)) {
                check(t);
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    r.status = "expired";
                    r.thread.add(new Model.CollabNote(null, "notice", "No reply in time", Mobd.now()));
                    touch(r);
                    break;
                }
                try { wait(left); } catch (InterruptedException e) { throw new Cancelled(); }
            }
            end(t, step, "answered".equals(r.status) ? "completed" : "failed", x -> {
                if ("answered".equals(r.status)) x.text = r.result; else x.error = "The request " + r.status;
            });
        }
    }

    // ---------------------------------------------------------------- desktops

    private void desktopsRoute(Req r) {
        if (r.is("GET", "desktops")) {
            Map<String, Object> out = new LinkedHashMap<>();
            synchronized (this) {
                List<Model.DesktopInfo> list = new ArrayList<>();
                for (Desk d : desktops.values()) list.add(d.info);
                out.put("desktops", list);
            }
            out.put("memory", memory());
            out.put("disk", disk());
            send(r, 200, out);
        } else if (r.is("DELETE", "desktops", "*")) {
            synchronized (this) {
                if (!desktops.containsKey(r.seg.get(1))) throw new HttpError(404, "this conversation has no desktop", "no_desktop");
                closeDesktop(r.seg.get(1), true);
            }
            send(r, 200, Mobd.ok());
        } else if (r.is("POST", "desktops", "*", "seed")) {
            synchronized (this) {
                if (!desktops.containsKey(r.seg.get(1))) throw new HttpError(404, "this conversation has no desktop", "no_desktop");
                seedFrom = r.seg.get(1);
                dirty = true;
            }
            Map<String, Object> body = Mobd.ok();
            body.put("seedFrom", r.seg.get(1));
            send(r, 200, body);
        } else {
            throw Mobd.notFound("no such route");
        }
    }

    /** A copy of the conversation's desktop as it stands, or null when it has none (for Stream). */
    synchronized Model.DesktopInfo desktop(String sessionId) {
        Desk d = desktops.get(sessionId);
        return d == null ? null : Mobd.GSON.fromJson(Mobd.GSON.toJson(d.info), Model.DesktopInfo.class);
    }

    /** A turn starts: its conversation's desktop starts, wakes or is marked in use. */
    private void useDesktop(Turn t) {
        Desk d = desktops.get(t.task.sessionId);
        Sess s = sessions.get(t.task.sessionId);
        String now = Mobd.now();
        boolean fresh = d == null;
        if (fresh) {
            d = new Desk();
            Model.DesktopInfo i = new Model.DesktopInfo();
            i.sessionId = t.task.sessionId;
            i.display = ":" + (10 + displays++);
            i.width = 1280;
            i.height = 800;
            i.scale = 1.0;
            i.memoryBytes = (256L + (Math.abs(t.task.sessionId.hashCode()) % 256)) << 20;
            i.diskBytes = 48L << 20;
            i.startedAt = now;
            i.viewers = 0;
            i.state = "starting";
            d.info = i;
            desktops.put(t.task.sessionId, d);
        } else {
            d.info.state = "asleep".equals(d.info.state) ? "waking" : "running";
        }
        d.info.title = s != null ? s.title : null;
        d.info.activeTaskId = t.task.id;
        d.info.lastUsedAt = now;
        hub.publish("desktop", d.info);
        if (!"running".equals(d.info.state)) {
            Desk desk = d;
            later(300, () -> {
                if (desktops.get(desk.info.sessionId) == desk && !"running".equals(desk.info.state)) {
                    desk.info.state = "running";
                    hub.publish("desktop", desk.info);
                }
            });
        }
        if (fresh) publishResources(true);
    }

    /** A turn ended: its desktop stays up, idle, and falls asleep after desktopSleepMillis. */
    private void releaseDesktop(Turn t) {
        Desk d = desktops.get(t.task.sessionId);
        if (d == null || !t.task.id.equals(d.info.activeTaskId)) return;
        d.info.activeTaskId = null;
        d.info.lastUsedAt = Mobd.now();
        long idle = System.currentTimeMillis();
        d.idleSince = idle;
        hub.publish("desktop", d.info);
        later(m.opts.desktopSleepMillis, () -> {
            if (desktops.get(d.info.sessionId) == d && d.idleSince == idle && d.info.activeTaskId == null) {
                d.info.state = "asleep";
                hub.publish("desktop", d.info);
            }
        });
    }

    /** Closes a conversation's desktop; [stopTurn] first stops its running turn. */
    private void closeDesktop(String sessionId, boolean stopTurn) {
        Desk d = desktops.get(sessionId);
        if (d == null) return;
        if (stopTurn) {
            Sess s = sessions.get(sessionId);
            if (s != null) for (Turn t : turnsOf(s)) if ("running".equals(t.task.status)) finish(t, "cancelled", null);
        }
        desktops.remove(sessionId);
        d.info.state = "closing";
        hub.publish("desktop", d.info);
        d.info.state = "closed";
        d.info.activeTaskId = null;
        hub.publish("desktop", d.info);
        if (sessionId.equals(seedFrom)) { seedFrom = null; dirty = true; }
        publishResources(true);
    }

    /** Runs [task] under this lock after [ms], unless the stub has stopped. */
    private void later(long ms, Runnable task) {
        try {
            m.timer.schedule(() -> { synchronized (this) { if (!stopping) task.run(); } }, ms, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException ignored) { }
    }

    private void watchResources() {
        synchronized (this) { if (!stopping) publishResources(false); }
    }

    /** Publishes memory and disk readings when [always] or when their level changed. */
    private void publishResources(boolean always) {
        Model.MemoryInfo mem = memory();
        Model.DiskInfo disk = disk();
        if (always || !mem.level.equals(memoryLevel)) hub.publish("memory", mem);
        if (always || !disk.level.equals(diskLevel)) hub.publish("disk", disk);
        memoryLevel = mem.level;
        diskLevel = disk.level;
    }

    /** This machine's memory, from /proc/meminfo (or the JVM's view elsewhere). */
    static Model.MemoryInfo memory() {
        long total = 0, available = 0;
        try {
            for (String line : Files.readAllLines(Path.of("/proc/meminfo"))) {
                String[] p = line.trim().split("\\s+");
                if (p.length < 2) continue;
                if (p[0].equals("MemTotal:")) total = Long.parseLong(p[1]) * 1024;
                if (p[0].equals("MemAvailable:")) available = Long.parseLong(p[1]) * 1024;
            }
        } catch (IOException | RuntimeException ignored) { }
        if (total <= 0) {
            total = Runtime.getRuntime().maxMemory();
            available = total - (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
        }
        Model.MemoryInfo m = new Model.MemoryInfo();
        m.totalBytes = total;
        m.availableBytes = available;
        m.warnPercent = 15.0;
        m.floorPercent = 5.0;
        double freePct = total > 0 ? 100.0 * available / total : 100;
        m.pressure = Math.round((100 - freePct) * 10) / 10.0;
        m.level = freePct < m.floorPercent ? "critical" : freePct < m.warnPercent ? "warning" : "ok";
        return m;
    }

    /** The disk holding the stub's folder. */
    Model.DiskInfo disk() {
        java.io.File f = m.dir.toFile();
        Model.DiskInfo d = new Model.DiskInfo();
        d.totalBytes = f.getTotalSpace();
        d.freeBytes = f.getUsableSpace();
        d.path = m.dir.toString();
        double freePct = d.totalBytes > 0 ? 100.0 * d.freeBytes / d.totalBytes : 100;
        d.level = freePct < 5 ? "critical" : freePct < 10 ? "warning" : "ok";
        return d;
    }

    // ---------------------------------------------------------------- image uploads

    private static final long MAX_IMAGE = 25L << 20;

    /** POST uploads: one image in the multipart part "file" (as data/Uploads.kt sends it). */
    private void upload(Req r) throws IOException {
        FormParserFactory factory = FormParserFactory.builder().withDefaultCharset("UTF-8").build();
        FormDataParser parser = factory.createParser(r.ex);
        if (parser == null) throw Mobd.bad("send the image as multipart/form-data");
        try {
            FormData data;
            try {
                data = parser.parseBlocking();
            } catch (IOException | RuntimeException e) {
                throw Mobd.bad("the multipart body could not be read: " + e.getMessage());
            }
            FormData.FormValue v = data.getFirst("file");
            if (v == null || !v.isFileItem()) throw Mobd.bad("the image must be in a file part named \"file\"");
            String type = v.getHeaders() == null ? null : v.getHeaders().getFirst("Content-Type");
            if (type != null && !type.toLowerCase().startsWith("image/") && !type.toLowerCase().startsWith("application/octet-stream")) {
                throw new HttpError(415, "only images can be attached", "not_an_image");
            }
            long size = v.getFileItem().getFileSize();
            if (size > MAX_IMAGE) throw new HttpError(413, "the image is larger than " + (MAX_IMAGE >> 20) + " MB", "too_large");
            Upload u = new Upload();
            u.id = "u" + Mobd.hex(8);
            String name = v.getFileName();
            u.name = name == null || name.isBlank() ? "image" : Path.of(name.replace('\\', '/')).getFileName().toString();
            u.contentType = type != null ? type : "image/*";
            u.createdAt = Mobd.now();
            try (InputStream in = v.getFileItem().getInputStream()) {
                u.size = Files.copy(in, uploadsDir.resolve(u.id), StandardCopyOption.REPLACE_EXISTING);
            }
            synchronized (this) {
                uploads.put(u.id, u);
                dirty = true;
            }
            send(r, 201, u);
        } finally {
            parser.close();
        }
    }

    /** GET artifacts/{id}: an uploaded image. */
    private void artifact(Req r, String id) throws IOException {
        Upload u;
        synchronized (this) { u = uploads.get(id); }
        if (u == null || !id.matches("u[0-9a-f]+")) throw Mobd.notFound("no such artifact");
        Path p = uploadsDir.resolve(id);
        r.ex.getResponseHeaders().put(new HttpString("Content-Type"), u.contentType.contains("*") ? "application/octet-stream" : u.contentType);
        r.ex.getResponseHeaders().put(new HttpString("Content-Length"), Long.toString(Files.size(p)));
        Files.copy(p, r.ex.getOutputStream());
    }

    // ---------------------------------------------------------------- for tests

    /** The number of conversations, for tests. */
    synchronized int sessionCount() { return sessions.size(); }

    /** All turns' statuses, for tests. */
    synchronized Map<String, String> statuses() {
        Map<String, String> out = new LinkedHashMap<>();
        for (Turn t : turns.values()) out.put(t.task.id, t.task.status);
        return out;
    }
}
