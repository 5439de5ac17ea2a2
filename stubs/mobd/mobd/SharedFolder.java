/*
 * A small working replacement of mobd for running and testing the Mob app; it is not the real
 * server. Its agent runner is a plain stand-in for the AI agents mobd runs, and its desktops are
 * plain stand-ins for the office computer's screen.
 *
 * The shared folder (<dir>/files) as data/FileTransferClient.kt uses it:
 *   GET files?path=a/b             the folder's files and folders
 *   HEAD files/a/b.txt             Content-Length, ETag, X-Content-SHA256
 *   GET files/a/b.txt              the bytes; Range: bytes=x-y gives 206 with Content-Range, and
 *                                  If-Match with another ETag gives 412
 *   POST files/a/b.txt/rename      {"newName": "c.txt"}
 *   DELETE files/a/b.txt           a file, or a folder with everything in it
 * and tus 1.0.0 resumable uploads (creation and termination, as tus-java-client 0.5.1 sends them):
 *   POST file-uploads/             Upload-Length, Upload-Metadata filename, sha256[, relativePath]
 *                                  -> 201 Location: <base>/file-uploads/<id>
 *   HEAD file-uploads/<id>         Upload-Offset, Upload-Length
 *   PATCH file-uploads/<id>        (or POST with X-HTTP-Method-Override: PATCH) appends at
 *                                  Upload-Offset; a wrong offset is 409
 *   DELETE file-uploads/<id>       drops the upload
 *   OPTIONS file-uploads/          Tus-Version, Tus-Extension, Tus-Max-Size
 *   POST file-uploads/<id>/complete  checks the SHA-256 and moves the file into place:
 *                                  FileReceipt {name, size, sha256}; 409 while bytes are missing,
 *                                  422 when the bytes don't match the sha256
 * No path ever leaves the shared folder: "", ".", "..", slashes and backslashes in a name are
 * refused, and so is anything that resolves (through links) outside it.
 */
package mobd;

import io.undertow.util.HttpString;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import mobd.Mobd.HttpError;
import mobd.Mobd.Req;

final class SharedFolder {
    /** One tus upload in progress; its bytes are in <dir>/file-uploads/<id>.part. */
    private static final class Tus {
        String id, filename, sha256, relativePath, createdAt;
        long length;
        transient long offset;
    }

    private final Mobd m;
    private final Path root, rootReal, tusDir;
    private final Map<String, Tus> uploads = new HashMap<>();
    private final Map<String, Model.FileReceipt> completed = new HashMap<>();
    private final Map<String, String> digests = new HashMap<>();

    SharedFolder(Mobd m) throws IOException {
        this.m = m;
        this.root = m.dir.resolve("files");
        this.tusDir = m.dir.resolve("file-uploads");
        Files.createDirectories(root);
        Files.createDirectories(tusDir);
        this.rootReal = root.toRealPath();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(tusDir, "*.done")) {
            for (Path p : ds) {
                try {
                    String id = p.getFileName().toString().replace(".done", "");
                    completed.put(id, Mobd.GSON.fromJson(Files.readString(p), Model.FileReceipt.class));
                } catch (IOException | RuntimeException e) {
                    System.err.println("mobd stub: ignoring " + p + ": " + e.getMessage());
                }
            }
        }
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(tusDir, "*.json")) {
            for (Path p : ds) {
                try {
                    Tus u = Mobd.GSON.fromJson(Files.readString(p), Tus.class);
                    Path data = tusDir.resolve(u.id + ".part");
                    if (!Files.exists(data)) continue;
                    u.offset = Files.size(data);
                    uploads.put(u.id, u);
                } catch (IOException | RuntimeException e) {
                    System.err.println("mobd stub: ignoring " + p + ": " + e.getMessage());
                }
            }
        }
    }

    Path root() { return root; }

    void route(Req r) throws IOException {
        if (r.seg.get(0).equals("files")) filesRoute(r); else tusRoute(r);
    }

    // ---------------------------------------------------------------- files

    private void filesRoute(Req r) throws IOException {
        List<String> rest = r.seg.subList(1, r.seg.size());
        if (rest.isEmpty() || (rest.size() == 1 && rest.get(0).isEmpty())) {
            if (!r.method.equals("GET")) throw r.methodNotAllowed();
            list(r);
            return;
        }
        switch (r.method) {
            case "GET" -> download(r, resolve(rest), false);
            case "HEAD" -> download(r, resolve(rest), true);
            case "DELETE" -> delete(r, rest);
            case "POST" -> {
                if (rest.size() < 2 || !rest.get(rest.size() - 1).equals("rename")) throw Mobd.notFound("no such route");
                rename(r, rest.subList(0, rest.size() - 1));
            }
            default -> throw r.methodNotAllowed();
        }
    }

    /** A name within a folder: not empty, not . or .., no slashes, backslashes or control characters. */
    static String nameProblem(String name) {
        if (name == null || name.isEmpty()) return "empty name";
        if (name.equals(".") || name.equals("..")) return "the name " + name + " is not allowed";
        if (name.length() > 255 || name.getBytes(StandardCharsets.UTF_8).length > 255) return "the name is too long";
        for (char c : name.toCharArray()) {
            if (c == '/' || c == '\\') return "a name can't contain / or \\";
            if (Character.isISOControl(c)) return "a name can't contain control characters";
        }
        return null;
    }

    /** The path of [parts] under the shared folder; 400 for anything that would leave it. */
    private Path resolve(List<String> parts) throws IOException {
        Path p = root;
        for (String part : parts) {
            String why = nameProblem(part);
            if (why != null) throw Mobd.bad("invalid path: " + why);
            p = p.resolve(part);
        }
        p = p.normalize();
        if (!p.startsWith(root)) throw Mobd.bad("invalid path: outside the shared folder");
        // Links must not lead out either: check the deepest part that exists.
        Path existing = p;
        while (existing != null && !Files.exists(existing, LinkOption.NOFOLLOW_LINKS)) existing = existing.getParent();
        if (existing != null && Files.exists(existing) && !existing.toRealPath().startsWith(rootReal)) {
            throw Mobd.bad("invalid path: outside the shared folder");
        }
        if (existing != null && Files.isSymbolicLink(existing) && !Files.exists(existing)) {
            throw Mobd.bad("invalid path: a broken link");
        }
        return p;
    }

    /** A query path such as "a/b": relative, split on '/', empty pieces ignored. */
    private Path resolveQuery(String path) throws IOException {
        if (path == null || path.isEmpty()) return root;
        if (path.startsWith("/") || path.contains("\\")) throw Mobd.bad("invalid path: it must be relative to the shared folder");
        List<String> parts = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) parts.add(s);
        return resolve(parts);
    }

    private String rel(Path p) {
        return root.relativize(p).toString().replace('\\', '/');
    }

    private void list(Req r) throws IOException {
        Path dir = resolveQuery(r.query("path"));
        if (!Files.exists(dir)) throw Mobd.notFound("no such folder");
        if (!Files.isDirectory(dir)) throw Mobd.bad("not a folder");
        List<Map<String, Object>> files = new ArrayList<>(), folders = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
            for (Path p : ds) {
                BasicFileAttributes a;
                try { a = Files.readAttributes(p, BasicFileAttributes.class); } catch (IOException e) { continue; }
                Map<String, Object> e = new LinkedHashMap<>();
                e.put("name", p.getFileName().toString());
                if (a.isDirectory()) {
                    e.put("modified", Mobd.time(a.lastModifiedTime().toMillis()));
                    folders.add(e);
                } else if (a.isRegularFile()) {
                    e.put("size", a.size());
                    e.put("modified", Mobd.time(a.lastModifiedTime().toMillis()));
                    files.add(e);
                }
            }
        }
        Comparator<Map<String, Object>> byName = Comparator.comparing(e -> ((String) e.get("name")).toLowerCase());
        files.sort(byName);
        folders.sort(byName);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("directory", root.toString());
        out.put("maxUploadSize", m.opts.maxUploadSize);
        out.put("files", files);
        out.put("folders", folders);
        out.put("path", rel(dir));
        Mobd.sendJson(r.ex, 200, out);
    }

    /** The file's SHA-256, cached by path, size and modification time. */
    private String digest(Path p) throws IOException {
        BasicFileAttributes a = Files.readAttributes(p, BasicFileAttributes.class);
        String key = p + "|" + a.size() + "|" + a.lastModifiedTime().toMillis();
        synchronized (digests) {
            String d = digests.get(key);
            if (d != null) return d;
        }
        String d = sha256(p);
        synchronized (digests) {
            if (digests.size() > 10_000) digests.clear();
            digests.put(key, d);
        }
        return d;
    }

    static String sha256(Path p) throws IOException {
        MessageDigest md;
        try { md = MessageDigest.getInstance("SHA-256"); } catch (NoSuchAlgorithmException e) { throw new IOException(e); }
        try (InputStream in = Files.newInputStream(p)) {
            byte[] buf = new byte[256 * 1024];
            for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
        }
        return HexFormat.of().formatHex(md.digest());
    }

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private void download(Req r, Path p, boolean head) throws IOException {
        if (!Files.exists(p)) throw Mobd.notFound("no such file");
        if (!Files.isRegularFile(p)) throw Mobd.bad("not a file");
        long size = Files.size(p);
        String sha = digest(p);
        String etag = "\"" + sha.substring(0, 32) + "\"";
        var h = r.ex.getResponseHeaders();
        h.put(new HttpString("ETag"), etag);
        h.put(new HttpString("X-Content-SHA256"), sha);
        h.put(new HttpString("Accept-Ranges"), "bytes");
        h.put(new HttpString("Last-Modified"), Mobd.time(Files.getLastModifiedTime(p).toMillis()));
        String ifMatch = r.header("If-Match");
        if (ifMatch != null && !ifMatch.trim().equals("*") && !List.of(ifMatch.split("\\s*,\\s*")).contains(etag)) {
            throw new HttpError(412, "the file changed", "changed");
        }
        long start = 0, end = size - 1;
        int status = 200;
        String range = r.header("Range");
        if (range != null && !head) {
            Matcher mt = RANGE.matcher(range.trim());
            if (mt.matches() && !(mt.group(1).isEmpty() && mt.group(2).isEmpty())) {
                if (mt.group(1).isEmpty()) {
                    long n = Long.parseLong(mt.group(2));
                    start = Math.max(0, size - n);
                } else {
                    start = Long.parseLong(mt.group(1));
                    if (!mt.group(2).isEmpty()) end = Math.min(end, Long.parseLong(mt.group(2)));
                }
                if (start >= size || start > end) {
                    throw new HttpError(416, "the range is outside the file", "bad_range").header("Content-Range", "bytes */" + size);
                }
                status = 206;
                h.put(new HttpString("Content-Range"), "bytes " + start + "-" + end + "/" + size);
            }
        }
        long length = size == 0 ? 0 : end - start + 1;
        r.ex.setStatusCode(status);
        h.put(new HttpString("Content-Type"), "application/octet-stream");
        h.put(new HttpString("Content-Length"), Long.toString(length));
        if (head) {
            r.ex.endExchange();
            return;
        }
        try (FileChannel ch = FileChannel.open(p, StandardOpenOption.READ)) {
            OutputStream out = r.ex.getOutputStream();
            ch.position(start);
            InputStream in = Channels.newInputStream(ch);
            byte[] buf = new byte[256 * 1024];
            long left = length;
            while (left > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) break;
                out.write(buf, 0, n);
                left -= n;
            }
            out.flush();
        }
    }

    private void rename(Req r, List<String> parts) throws IOException {
        Path p = resolve(parts);
        if (p.equals(root)) throw Mobd.bad("the shared folder itself can't be renamed");
        String newName = Mobd.str(r.json(), "newName");
        if (newName == null) throw Mobd.bad("newName is required");
        String why = nameProblem(newName);
        if (why != null) throw Mobd.bad(why);
        if (!Files.exists(p, LinkOption.NOFOLLOW_LINKS)) throw Mobd.notFound("no such file or folder");
        Path target = p.resolveSibling(newName);
        if (!target.equals(p) && Files.exists(target, LinkOption.NOFOLLOW_LINKS)
            && !p.getFileName().toString().equalsIgnoreCase(newName)) {
            throw Mobd.conflict(newName + " already exists", "exists");
        }
        Files.move(p, target);
        Map<String, Object> body = Mobd.ok();
        body.put("name", newName);
        body.put("path", rel(target));
        Mobd.sendJson(r.ex, 200, body);
    }

    private void delete(Req r, List<String> parts) throws IOException {
        Path p = resolve(parts);
        if (p.equals(root)) throw Mobd.bad("the shared folder itself can't be deleted");
        if (!Files.exists(p, LinkOption.NOFOLLOW_LINKS)) throw Mobd.notFound("no such file or folder");
        if (Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) {
            Files.walkFileTree(p, new SimpleFileVisitor<>() {
                @Override public FileVisitResult visitFile(Path f, BasicFileAttributes a) throws IOException {
                    Files.delete(f);
                    return FileVisitResult.CONTINUE;
                }
                @Override public FileVisitResult postVisitDirectory(Path d, IOException e) throws IOException {
                    if (e != null) throw e;
                    Files.delete(d);
                    return FileVisitResult.CONTINUE;
                }
            });
        } else {
            Files.delete(p);
        }
        Mobd.sendJson(r.ex, 200, Mobd.ok());
    }

    // ---------------------------------------------------------------- tus uploads

    private void tusHeaders(Req r) {
        r.ex.getResponseHeaders().put(new HttpString("Tus-Resumable"), "1.0.0");
        r.ex.getResponseHeaders().put(new HttpString("Cache-Control"), "no-store");
    }

    private void tusRoute(Req r) throws IOException {
        List<String> rest = new ArrayList<>(r.seg.subList(1, r.seg.size()));
        if (!rest.isEmpty() && rest.get(rest.size() - 1).isEmpty()) rest.remove(rest.size() - 1);
        if (rest.size() == 2 && rest.get(1).equals("complete") && r.method.equals("POST")) {
            complete(r, rest.get(0));
            return;
        }
        if (rest.size() > 1) throw Mobd.notFound("no such upload");
        tusHeaders(r);
        if (r.method.equals("OPTIONS")) {
            var h = r.ex.getResponseHeaders();
            h.put(new HttpString("Tus-Version"), "1.0.0");
            h.put(new HttpString("Tus-Extension"), "creation,termination");
            h.put(new HttpString("Tus-Max-Size"), Long.toString(m.opts.maxUploadSize));
            r.ex.setStatusCode(204);
            r.ex.endExchange();
            return;
        }
        String version = r.header("Tus-Resumable");
        if (!"1.0.0".equals(version)) {
            throw new HttpError(412, "Tus-Resumable 1.0.0 is required", "tus_version").header("Tus-Version", "1.0.0");
        }
        if (rest.isEmpty()) {
            if (!r.method.equals("POST")) throw r.methodNotAllowed();
            create(r);
            return;
        }
        String id = rest.get(0);
        switch (r.method) {
            case "HEAD" -> head(r, id);
            case "PATCH" -> patch(r, id);
            case "DELETE" -> terminate(r, id);
            default -> throw r.methodNotAllowed();
        }
    }

    /** Upload-Metadata: comma-separated "key base64value" pairs. */
    private static Map<String, String> metadata(String header) {
        Map<String, String> out = new LinkedHashMap<>();
        if (header == null || header.isBlank()) return out;
        for (String pair : header.split(",")) {
            String[] kv = pair.trim().split(" ", 2);
            if (kv[0].isEmpty()) continue;
            try {
                out.put(kv[0], kv.length < 2 ? "" : new String(Base64.getDecoder().decode(kv[1].trim()), StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                throw Mobd.bad("Upload-Metadata " + kv[0] + " is not base64");
            }
        }
        return out;
    }

    /** The destination of an upload, relative to the shared folder, checked like any path. */
    private List<String> destination(String filename, String relativePath) throws IOException {
        List<String> parts = new ArrayList<>();
        if (relativePath != null && !relativePath.isEmpty()) {
            if (relativePath.startsWith("/") || relativePath.contains("\\")) throw Mobd.bad("invalid relativePath");
            for (String s : relativePath.split("/")) if (!s.isEmpty()) parts.add(s);
        } else {
            parts.add(filename);
        }
        if (parts.isEmpty()) throw Mobd.bad("invalid relativePath");
        resolve(parts);
        return parts;
    }

    private void create(Req r) throws IOException {
        String len = r.header("Upload-Length");
        if (r.header("Upload-Defer-Length") != null) throw Mobd.bad("Upload-Defer-Length is not supported");
        if (len == null || !len.trim().matches("\\d{1,18}")) throw Mobd.bad("Upload-Length is required");
        long length = Long.parseLong(len.trim());
        if (length > m.opts.maxUploadSize) {
            throw new HttpError(413, "the file is larger than " + m.opts.maxUploadSize + " bytes", "too_large");
        }
        Map<String, String> meta = metadata(r.header("Upload-Metadata"));
        String filename = meta.get("filename");
        String sha = meta.get("sha256");
        String why = nameProblem(filename);
        if (why != null) throw Mobd.bad("filename: " + why);
        if (sha == null || !sha.toLowerCase().matches("[0-9a-f]{64}")) throw Mobd.bad("sha256 metadata (64 hex digits) is required");
        destination(filename, meta.get("relativePath"));
        Tus u = new Tus();
        u.id = Mobd.hex(12);
        u.filename = filename;
        u.sha256 = sha.toLowerCase();
        u.relativePath = meta.get("relativePath");
        u.length = length;
        u.createdAt = Mobd.now();
        Files.createFile(tusDir.resolve(u.id + ".part"));
        Files.writeString(tusDir.resolve(u.id + ".json"), Mobd.GSON.toJson(u));
        synchronized (this) { uploads.put(u.id, u); }
        String host = r.header("Host");
        if (host == null || host.isBlank()) host = "127.0.0.1:" + m.port();
        var h = r.ex.getResponseHeaders();
        h.put(new HttpString("Location"), "http://" + host + "/file-uploads/" + u.id);
        h.put(new HttpString("Upload-Offset"), "0");
        r.ex.setStatusCode(201);
        r.ex.endExchange();
    }

    private synchronized Tus upload(String id) { return uploads.get(id); }

    private void head(Req r, String id) {
        Tus u = upload(id);
        long offset, length;
        if (u != null) {
            synchronized (u) { offset = u.offset; length = u.length; }
        } else {
            Model.FileReceipt done;
            synchronized (this) { done = completed.get(id); }
            if (done == null) { r.ex.setStatusCode(404); r.ex.endExchange(); return; }
            offset = length = done.size;
        }
        var h = r.ex.getResponseHeaders();
        h.put(new HttpString("Upload-Offset"), Long.toString(offset));
        h.put(new HttpString("Upload-Length"), Long.toString(length));
        r.ex.setStatusCode(200);
        r.ex.endExchange();
    }

    private void patch(Req r, String id) throws IOException {
        Tus u = upload(id);
        if (u == null) {
            boolean done;
            synchronized (this) { done = completed.containsKey(id); }
            throw done ? new HttpError(410, "the upload is already complete", "gone") : Mobd.notFound("no such upload");
        }
        String type = r.header("Content-Type");
        if (type == null || !type.trim().toLowerCase().startsWith("application/offset+octet-stream")) {
            throw new HttpError(415, "Content-Type must be application/offset+octet-stream", "bad_content_type");
        }
        String off = r.header("Upload-Offset");
        if (off == null || !off.trim().matches("\\d{1,18}")) throw Mobd.bad("Upload-Offset is required");
        long at = Long.parseLong(off.trim());
        synchronized (u) {
            if (upload(id) != u) throw Mobd.notFound("no such upload");
            if (at != u.offset) {
                throw Mobd.conflict("Upload-Offset " + at + " does not match the upload's offset " + u.offset, "offset_mismatch")
                    .header("Upload-Offset", Long.toString(u.offset));
            }
            boolean tooMuch = false;
            try (FileChannel ch = FileChannel.open(tusDir.resolve(u.id + ".part"), StandardOpenOption.WRITE)) {
                ch.position(u.offset);
                InputStream in = r.ex.getInputStream();
                byte[] buf = new byte[256 * 1024];
                try {
                    for (int n; (n = in.read(buf)) > 0; ) {
                        long room = u.length - u.offset;
                        int take = (int) Math.min(n, room);
                        if (take > 0) {
                            ByteBuffer b = ByteBuffer.wrap(buf, 0, take);
                            while (b.hasRemaining()) ch.write(b);
                            u.offset += take;
                        }
                        if (take < n) { tooMuch = true; break; }
                    }
                } catch (IOException e) {
                    // The client went away mid-chunk: keep what arrived; it resumes from HEAD.
                    ch.force(false);
                    throw e;
                }
                ch.force(false);
            }
            if (tooMuch) throw Mobd.bad("more bytes than Upload-Length").header("Upload-Offset", Long.toString(u.offset));
            r.ex.getResponseHeaders().put(new HttpString("Upload-Offset"), Long.toString(u.offset));
            r.ex.setStatusCode(204);
            r.ex.endExchange();
        }
    }

    private void terminate(Req r, String id) throws IOException {
        Tus u;
        synchronized (this) {
            u = uploads.remove(id);
            if (u == null && completed.remove(id) != null) {
                Files.deleteIfExists(tusDir.resolve(id + ".done"));
                r.ex.setStatusCode(204);
                r.ex.endExchange();
                return;
            }
        }
        if (u == null) throw Mobd.notFound("no such upload");
        synchronized (u) {
            Files.deleteIfExists(tusDir.resolve(id + ".part"));
            Files.deleteIfExists(tusDir.resolve(id + ".json"));
        }
        r.ex.setStatusCode(204);
        r.ex.endExchange();
    }

    /**
     * POST file-uploads/<id>/complete: once every byte is in and the SHA-256 matches, the file
     * moves to its place (a free "name (2).ext" when the name is taken) and the receipt comes back.
     * Asking again returns the same receipt (kept in <id>.done). 409 while bytes are missing, 404
     * for an upload this mobd doesn't know.
     */
    private void complete(Req r, String id) throws IOException {
        Model.FileReceipt done;
        synchronized (this) { done = completed.get(id); }
        if (done != null) { Mobd.sendJson(r.ex, 200, done); return; }
        Tus u = upload(id);
        if (u == null) throw Mobd.notFound("no such upload");
        Model.FileReceipt receipt;
        synchronized (u) {
            if (upload(id) != u) throw Mobd.notFound("no such upload");
            if (u.offset < u.length) {
                throw Mobd.conflict("the upload is incomplete: " + u.offset + " of " + u.length + " bytes", "incomplete")
                    .with("offset", u.offset).with("length", u.length);
            }
            Path data = tusDir.resolve(u.id + ".part");
            String sha = sha256(data);
            if (!sha.equals(u.sha256)) {
                synchronized (this) { uploads.remove(id); }
                Files.deleteIfExists(data);
                Files.deleteIfExists(tusDir.resolve(u.id + ".json"));
                throw new HttpError(422, "the uploaded bytes do not match the file's SHA-256", "checksum_mismatch");
            }
            List<String> parts = destination(u.filename, u.relativePath);
            Path target;
            synchronized (this) {
                Path parent = resolve(parts.subList(0, parts.size() - 1));
                if (Files.exists(parent) && !Files.isDirectory(parent)) throw Mobd.conflict("a file is in the way of the folder", "exists");
                Files.createDirectories(parent);
                target = free(parent, parts.get(parts.size() - 1));
                Files.move(data, target);
                Files.deleteIfExists(tusDir.resolve(u.id + ".json"));
                uploads.remove(id);
                receipt = new Model.FileReceipt();
                receipt.name = target.getFileName().toString();
                receipt.size = u.length;
                receipt.sha256 = sha;
                receipt.path = rel(target);
                completed.put(id, receipt);
                Mobd.writeAtomically(tusDir.resolve(id + ".done"), Mobd.GSON.toJson(receipt));
            }
        }
        Mobd.sendJson(r.ex, 200, receipt);
    }

    /** [name] in [dir], or the first free "name (n).ext". */
    private static Path free(Path dir, String name) {
        Path p = dir.resolve(name);
        if (!Files.exists(p, LinkOption.NOFOLLOW_LINKS)) return p;
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 2; ; i++) {
            p = dir.resolve(base + " (" + i + ")" + ext);
            if (!Files.exists(p, LinkOption.NOFOLLOW_LINKS)) return p;
        }
    }
}
