/*
 * A small working replacement of mobd for running and testing the Mob app; it is not the real
 * server. Its agent runner is a plain stand-in for the AI agents mobd runs, and its desktops are
 * plain stand-ins for the office computer's screen.
 *
 * The JSON shapes mobd sends and reads. Field names are the app's Kotlin property names (the app
 * reads them with a plain Gson), so each class here mirrors one model of com.renralio.mob.data.
 * Null fields are left out of the JSON, which the app reads as null.
 */
package mobd;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Model {
    private Model() {}

    /** data/Session.kt */
    static final class Session {
        String id, title, runner, resumeId, activeTaskId, status;
        Boolean pinned, waiting, archived;
        String createdAt, updatedAt;
        List<Message> messages;
        String model, effort, handle;
    }

    /** data/SessionDetail.kt */
    static final class SessionDetail {
        Session session;
        List<Task> tasks;
        List<Activity> activities;
        List<Question> questions;
        Long rev;
        Boolean full, hasMore;
        String before;
        Boolean reset;
    }

    /** data/Task.kt */
    static final class Task {
        String id, sessionId, runner, prompt, model, effort, status;
        Long eventId;
        List<String> attachments;
        String createdAt, updatedAt, startedAt, finishedAt;
        Usage usage;
        String error;
        Integer queuePosition;
        String queueReason;
        Boolean waiting;
        Long rev;
        TaskOrigin origin;
        Long seq;
    }

    /** data/Usage.kt */
    static final class Usage {
        Long inputTokens, outputTokens;
        Usage(long in, long out) { inputTokens = in; outputTokens = out; }
    }

    /** data/TaskOrigin.kt */
    static final class TaskOrigin {
        String kind, exchangeId;
        List<String> requests;
        List<Delivery> deliveries;
    }

    /** data/Delivery.kt */
    static final class Delivery {
        String id, to, requestId, kind, text;
    }

    /** data/TaskEvent.kt: one event of a task's stream. */
    static final class TaskEvent {
        long id;
        String type, message, messageId, role, status;
        Activity activity;
        Question question;
        Usage usage;
        String timestamp;
    }

    /** data/Activity.kt */
    static final class Activity {
        String id, taskId, kind, status, title, server, tool;
        Map<String, Object> arguments;
        String command;
        Integer exitCode;
        String text;
        Boolean truncated;
        String error;
        List<String> images;
        List<PlanItem> items;
        List<FileChange> changes;
        String startedAt, updatedAt;
    }

    /** data/PlanItem.kt */
    static final class PlanItem {
        String text;
        Boolean completed;
        PlanItem(String text, boolean completed) { this.text = text; this.completed = completed; }
    }

    /** data/FileChange.kt */
    static final class FileChange {
        String path, kind;
    }

    /** data/Message.kt */
    static final class Message {
        String id, taskId, role, content, createdAt;
        Message(String id, String taskId, String role, String content, String createdAt) {
            this.id = id; this.taskId = taskId; this.role = role; this.content = content; this.createdAt = createdAt;
        }
    }

    /** data/Question.kt */
    static final class Question {
        String id, taskId, kind, text, details;
        List<String> options;
        Boolean allowText;
        String status, answer;
        Boolean approved;
        String createdAt;
    }

    /** data/CollabRequest.kt */
    static final class CollabRequest {
        String id, exchangeId, from, to, fromName, toName, text, status, result;
        List<CollabNote> thread = new ArrayList<>();
        String createdAt, updatedAt, expiresAt;
    }

    /** data/CollabNote.kt */
    static final class CollabNote {
        String from, kind, text, at;
        CollabNote(String from, String kind, String text, String at) {
            this.from = from; this.kind = kind; this.text = text; this.at = at;
        }
    }

    /** data/DesktopInfo.kt */
    static final class DesktopInfo {
        String sessionId, title, display;
        Integer width, height;
        Double scale;
        String state, reason;
        Long memoryBytes, diskBytes;
        String startedAt, lastUsedAt, activeTaskId;
        Integer viewers;
    }

    /** data/MemoryInfo.kt */
    static final class MemoryInfo {
        String level;
        Long availableBytes, totalBytes;
        Double pressure, warnPercent, floorPercent;
    }

    /** data/DiskInfo.kt */
    static final class DiskInfo {
        String level;
        Long freeBytes, totalBytes;
        String path;
    }

    /** data/Runner.kt, as health lists it. */
    static final class Runner {
        String name, label;
        List<String> models, efforts;
        Boolean images, resume, cost, steer, available;
        String detail;
        @com.google.gson.annotations.SerializedName("default") Boolean isDefault;
        String defaultModel, defaultEffort, permissions;
    }

    /** data/AgentSettings.kt */
    static final class AgentSettings {
        List<String> models = new ArrayList<>();
        String defaultModel = "", defaultEffort = "", permissions = "bypass";
    }

    /** data/MachineSettings.kt */
    static final class MachineSettings {
        Long rev;
        String defaultAgent;
        Map<String, AgentSettings> agents;
    }

    /** data/AgentOption.kt */
    static final class AgentOption {
        String key, label, help, type;
        List<Choice> choices;
        Object value;
        Boolean restart, overridden;
    }

    /** AgentOption.Choice */
    static final class Choice {
        String value, label;
        Choice(String value, String label) { this.value = value; this.label = label; }
    }

    /** data/MaintenanceOp.kt */
    static final class MaintenanceOp {
        String id, action, state, step, version, error;
    }

    /** data/FileReceipt.kt */
    static final class FileReceipt {
        String name;
        long size;
        String sha256;
        /** Not read by the app: where the file landed, relative to the shared folder. */
        String path;
    }
}
