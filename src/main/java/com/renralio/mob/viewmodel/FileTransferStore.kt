/*
 * Keeps the bound machine's shared folder and the file transfers as StateFlows: the listing of the
 * current path, the transfers, the last error and whether picked files are still being copied in.
 * attach binds a client; the folder calls (refresh, navigate, rename, delete) go through the
 * private launch, which records the generation at issue time and drops a reply that outlives a
 * rebind. Transfers are kept in memory only. importFiles copies each picked document into app
 * storage and queues an upload; download and openFile queue a download into files/downloads/,
 * which a FileProvider serves to viewers. One transfer runs at a time, on the IO dispatcher through
 * its own FileTransferClient, and only while the app is in the foreground and the bound client is
 * for the transfer's machine; pause, cancel and a rebind abort it through that client, and it
 * resumes from where it stopped when started again. A 401 goes to onUnauthorized; other failures
 * go to error, or to the transfer's message.
 */
package com.renralio.mob.viewmodel

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.text.format.Formatter
import androidx.core.content.FileProvider
import com.renralio.mob.data.ApiClient
import com.renralio.mob.data.FileListing
import com.renralio.mob.data.FileTransfer
import com.renralio.mob.data.FileTransferClient
import com.renralio.mob.data.fileDigest
import com.renralio.mob.data.isUnauthorized
import com.renralio.mob.data.joinRemote
import com.renralio.mob.data.readable
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/** The bound machine's shared folder, and the transfers to and from it.
 *  Called on the main thread; only the transfers' own work runs elsewhere. */
class FileTransferStore(
    private val context: Context,
    private val scope: CoroutineScope,
    private val onUnauthorized: (machineId: String, token: String?) -> Unit,
) {
    /**
     * Null while detached: the folder calls do nothing, and no transfer runs.
     */
    private var api: ApiClient? = null
    /**
     * Stamped on every new transfer, and passed to onUnauthorized.
     */
    private var machineId = ""

    /** Bumped by [attach] when the client or machine changes; a folder reply issued
     *  under an older value is dropped. */
    private var generation = 0

    /** The current folder's files and folders, or null until the first reply. */
    private val _listing = MutableStateFlow<FileListing?>(null)
    val listing: StateFlow<FileListing?> = _listing

    /** The current folder, relative to the shared folder; "" is its top. */
    private val _path = MutableStateFlow("")
    val path: StateFlow<String> = _path

    /** Every transfer of this run of the app, oldest first, whichever machine it is for. */
    private val _tasks = MutableStateFlow<List<FileTransfer>>(emptyList())
    val tasks: StateFlow<List<FileTransfer>> = _tasks

    /** The last failure of a folder call or an import, or null; a good listing clears it. */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    /** True while picked files are being copied into app storage. */
    private val _preparing = MutableStateFlow(false)
    val preparing: StateFlow<Boolean> = _preparing
    /**
     * Imports in progress; preparing is true while it is above zero.
     */
    private var importing = 0

    /** True while the app is in the foreground. Transfers start only then: in the
     *  background a new one waits paused, and a queued one waits for the return. */
    var foreground = false
        set(value) {
            field = value
            if (value) schedule()
        }

    /**
     * One transfer at work. after is the state it takes if it was aborted (aborted set): "paused",
     * "queued" when it is to go on with another client, or "canceled" once it is gone from the list.
     */
    private class Run(val api: ApiClient, val client: FileTransferClient) {
        var job: Job? = null
        @Volatile var aborted = false
        var after = "paused"
        /** The latest tus upload address, kept here as well so cancel finds it after the
         *  transfer has left the list. */
        @Volatile var uploadUrl: String? = null
    }

    /** Transfer id → its run, until that run has stopped. At most one is at work;
     *  one still stopping keeps the next from starting. */
    private val runs = mutableMapOf<String, Run>()

    /** Ids of downloads that [openFile] asked for: they open in a viewer when done. */
    private val openWhenDone = mutableSetOf<String>()

    private val uploads get() = File(context.filesDir, "uploads")
    private val downloads get() = File(context.filesDir, "downloads")

    /** Files left by an earlier run of the app belong to transfers it no longer has,
     *  so they are removed once; imports and transfers wait for it. */
    private val swept: Job = scope.launch(Dispatchers.IO) {
        uploads.deleteRecursively()
        downloads.deleteRecursively()
    }

    /** Bind to [client] for [machine]; null detaches. Transfers of other machines, or
     *  those running with a different token, stop and wait paused (or go on with the
     *  new client when it is for their machine). */
    fun attach(client: ApiClient?, machine: String) {
        if (client === api && machine == machineId) return
        generation++
        // Another machine's folder must not show under this one; the same machine keeps its place.
        if (machine != machineId) {
            _listing.value = null
            _path.value = ""
            _error.value = null
        }
        api = client
        machineId = machine
        for ((id, run) in runs.toList()) {
            val task = find(id) ?: continue
            // One already stopping keeps the user's pause; a continue pressed meanwhile holds
            // only for its own machine.
            if (run.aborted) {
                if (run.after == "queued" && !belongs(task)) stop(id, run, "paused")
                continue
            }
            // Same server and token: the old client still speaks for this machine, so it carries on.
            if (client != null && belongs(task) && run.api.token == client.token) continue
            stop(id, run, if (belongs(task)) "queued" else "paused")
        }
        _tasks.update { list -> list.map { if (it.state == "queued" && !belongs(it)) it.copy(state = "paused") else it } }
        schedule()
    }

    /** Reload the current folder. */
    fun refresh() {
        val path = _path.value
        launch { client, stale ->
            val listing = withContext(Dispatchers.IO) { client.list(path) }
            // Dropped when the user moved on while it loaded.
            if (stale() || path != _path.value) return@launch
            _listing.value = listing
            _error.value = null
        }
    }

    /** Show the folder [path] ("" is the top); empty segments are dropped. */
    fun navigate(path: String) {
        val clean = path.split('/').filter { it.isNotEmpty() }.joinToString("/")
        // The old folder's entries are not shown under the new path while it loads.
        if (clean != _path.value) {
            _path.value = clean
            _listing.value = null
        }
        refresh()
    }

    /** Rename [name] in the current folder to [newName], then reload. */
    fun rename(name: String, newName: String) {
        val path = _path.value
        launch { client, _ ->
            withContext(Dispatchers.IO) { client.rename(joinRemote(path, name), newName) }
            refresh()
        }
    }

    /** Delete [name] (a file, or a folder with everything in it) from the current folder,
     *  then reload. */
    fun delete(name: String) {
        val path = _path.value
        launch { client, _ ->
            withContext(Dispatchers.IO) { client.delete(joinRemote(path, name)) }
            refresh()
        }
    }

    /** Show [error] to the user; a 401 asks for pairing instead. */
    fun report(error: Throwable) {
        Log.error("files: ${error.readable()}")
        if (error.isUnauthorized()) onUnauthorized(machineId, api?.token)
        else _error.value = error.readable()
    }

    /** Upload the picked documents into the current folder: each is copied into app
     *  storage and its digest taken (preparing meanwhile), then queued. */
    fun importFiles(uris: List<Uri>) {
        val api = api ?: return
        if (uris.isEmpty()) return
        // Captured at the pick, so the files go where the user was when picking them.
        val folder = _path.value
        val machine = machineId
        val base = api.baseUrl.toString()
        val max = _listing.value?.maxUploadSize?.takeIf { it > 0L }
        setImporting(+1)
        scope.launch {
            try {
                swept.join()
                for (uri in uris) {
                    try {
                        val task = withContext(Dispatchers.IO) { stage(uri, folder, machine, base, max) }
                        add(task)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // One unreadable document does not stop the others.
                        report(e)
                    }
                }
            } finally {
                setImporting(-1)
            }
        }
    }

    /** Download the remote file [path] (named [name]) into app storage. */
    fun download(path: String, name: String) {
        queueDownload(path, name)
    }

    /** Download the remote file [path] (named [name]) unless that is already under way,
     *  then open it in a viewer. */
    fun openFile(path: String, name: String) {
        queueDownload(path, name)?.let { openWhenDone += it }
    }

    /** Pause a running or queued transfer; it keeps what it has transferred. */
    fun pause(id: String) {
        runs[id]?.let { run -> stop(id, run, "paused"); return }
        change(id) { if (it.state == "queued") it.copy(state = "paused") else it }
    }

    /** Continue a paused transfer, or retry a failed one, from where it stopped. */
    fun start(id: String) {
        val task = find(id) ?: return
        // Still stopping after a pause: it goes on once it has stopped.
        runs[id]?.let { run ->
            if (run.aborted) {
                run.after = "queued"
                change(id) { it.copy(state = "queued") }
            }
            return
        }
        if (task.state != "paused" && task.state != "failed") return
        // Another machine's transfer waits paused until its machine is bound again.
        if (!belongs(task)) return
        change(id) { it.copy(state = "queued", message = null) }
        schedule()
    }

    /** Pause every running or queued transfer; the app is going to the background. */
    fun pauseAll() {
        val ids = runs.keys + _tasks.value.filter { it.state == "running" || it.state == "queued" }.map { it.id }
        ids.forEach(::pause)
    }

    /** Stop [transfer] for good: it leaves the list, its local copy or partial file is
     *  deleted, and an unfinished upload is removed from the server. */
    fun cancel(transfer: FileTransfer) {
        val id = transfer.id
        val run = runs[id]
        run?.let { stop(id, it, "canceled") }
        openWhenDone.remove(id)
        val task = find(id) ?: transfer
        _tasks.update { list -> list.filterNot { it.id == id } }
        // A finished transfer has nothing left to undo.
        if (task.state == "done") return
        val api = api?.takeIf { belongs(task) }
        scope.launch {
            // The run must have stopped writing before its files go.
            run?.job?.join()
            val url = run?.uploadUrl ?: task.uploadUrl
            withContext(Dispatchers.IO) {
                if (task.upload) uploadFile(task).delete() else downloadFile(task).parentFile?.deleteRecursively()
            }
            if (url == null) return@launch
            if (api == null) {
                Log.error("files: ${task.name}: upload left on the server of another machine")
                return@launch
            }
            try {
                withContext(Dispatchers.IO) { FileTransferClient(api).removeUpload(url) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.error("files: ${task.name}: ${e.readable()}")
                if (e.isUnauthorized()) onUnauthorized(task.machine, api.token) else _error.value = e.readable()
            }
        }
    }

    /** Forget a finished transfer (its downloaded file stays for the viewer); an
     *  unfinished one is canceled. */
    fun dismiss(id: String) {
        val task = find(id) ?: return
        if (task.state == "done") _tasks.update { list -> list.filterNot { it.id == id } }
        else cancel(task)
    }

    private fun find(id: String) = _tasks.value.firstOrNull { it.id == id }

    /**
     * Atomic, so the IO threads' progress reports and the main thread's state changes do not
     * overwrite each other.
     */
    private fun change(id: String, update: (FileTransfer) -> FileTransfer) {
        _tasks.update { list -> list.map { if (it.id == id) update(it) else it } }
    }

    /** Whether [task] is for the bound machine and server. */
    private fun belongs(task: FileTransfer): Boolean {
        val api = api ?: return false
        return task.machine == machineId && task.base == api.baseUrl.toString()
    }

    private fun add(task: FileTransfer) {
        val ready = if (foreground && belongs(task)) task.copy(state = "queued") else task.copy(state = "paused")
        _tasks.update { it + ready }
        schedule()
    }

    private fun setImporting(delta: Int) {
        importing += delta
        _preparing.value = importing > 0
    }

    /** The upload's copy in app storage. */
    private fun uploadFile(task: FileTransfer) = File(uploads, task.id)

    /** The download's file, in a folder of its own so two files of one name do not meet,
     *  under its remote name so a viewer shows that name. */
    private fun downloadFile(task: FileTransfer) = File(File(downloads, task.id), safeName(task.name))

    private fun authority() = "${context.packageName}.files"

    /**
     * Queues a download of [path] for the bound machine and returns its id, or null when detached.
     * An unfinished download of the same file is continued instead of doubled.
     */
    private fun queueDownload(path: String, name: String): String? {
        val api = api ?: return null
        val base = api.baseUrl.toString()
        _tasks.value.firstOrNull {
            !it.upload && it.machine == machineId && it.base == base && it.remotePath == path &&
                it.state != "done" && it.state != "failed"
        }?.let {
            start(it.id)
            return it.id
        }
        // The listing's size shows until the server's own arrives with the first request.
        val size = _listing.value?.files?.firstOrNull { joinRemote(_path.value, it.name) == path }?.size ?: 0L
        val task = FileTransfer(UUID.randomUUID().toString(), machineId, base, upload = false, name = name,
            size = size, sha256 = "", remotePath = path)
        add(task)
        return task.id
    }

    /**
     * Copies the document at [uri] into app storage and returns its upload, unqueued. Runs on the
     * IO dispatcher; on failure the copy is deleted.
     */
    private fun stage(uri: Uri, folder: String, machine: String, base: String, max: Long?): FileTransfer {
        val name = safeName(displayName(uri))
        val id = UUID.randomUUID().toString()
        val file = File(uploads, id)
        try {
            uploads.mkdirs()
            val input = context.contentResolver.openInputStream(uri) ?: throw IOException("Could not read $name")
            input.use { from -> file.outputStream().use { from.copyTo(it, 256 * 1024) } }
            // Checked here as well as by the server, so a too-big file fails before any upload.
            if (max != null && file.length() > max) {
                throw IOException("$name is larger than the ${Formatter.formatFileSize(context, max)} upload limit")
            }
            return FileTransfer(id, machine, base, upload = true, name = name, size = file.length(),
                sha256 = fileDigest(file), remotePath = joinRemote(folder, name))
        } catch (e: Exception) {
            file.delete()
            throw e
        }
    }

    /** The document's display name, else the last part of its address. */
    private fun displayName(uri: Uri): String {
        val shown = runCatching {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        }.getOrNull()
        return shown?.takeIf { it.isNotBlank() } ?: uri.lastPathSegment?.substringAfterLast('/') ?: "file"
    }

    /** A single path segment: "/" cannot be one, and "." and ".." mean something else. */
    private fun safeName(name: String): String {
        val clean = name.replace('/', '_').replace('\u0000', '_').trim()
        return if (clean.isEmpty() || clean == "." || clean == "..") "file" else clean
    }

    /** Start the next queued transfer of the bound machine, if none is at work. */
    private fun schedule() {
        val api = api ?: return
        if (!foreground || runs.isNotEmpty()) return
        val next = _tasks.value.firstOrNull { it.state == "queued" && belongs(it) } ?: return
        run(next.id, api)
    }

    /** Abort [run] through its client; the transfer shows [after] at once and keeps it
     *  once the run has stopped. */
    private fun stop(id: String, run: Run, after: String) {
        run.aborted = true
        run.after = after
        if (after != "canceled") change(id) { it.copy(state = after) }
        run.client.cancel()
    }

    private fun run(id: String, api: ApiClient) {
        val run = Run(api, FileTransferClient(api))
        runs[id] = run
        change(id) { it.copy(state = "running", message = null) }
        run.job = scope.launch {
            try {
                swept.join()
                // Interruptible, so the scope ending stops the blocking work between chunks too.
                val outcome = runInterruptible(Dispatchers.IO) { transfer(id, run) }
                change(id) {
                    outcome(it).copy(state = "done", bytes = it.size, message = null,
                        finishedAt = System.currentTimeMillis())
                }
                finished(id)
            } catch (e: Throwable) {
                // An abort may surface as the client's CancellationException("Paused") or as the
                // IOException of the connection it cut; either way the transfer takes run.after.
                if (run.aborted) {
                    if (run.after != "canceled") change(id) { it.copy(state = run.after) }
                } else if (e is CancellationException || e !is Exception) {
                    change(id) { it.copy(state = "paused") }
                } else {
                    val name = find(id)?.name.orEmpty()
                    Log.error("files: $name: ${e.readable()}")
                    if (e.isUnauthorized()) onUnauthorized(find(id)?.machine ?: machineId, api.token)
                    change(id) { it.copy(state = "failed", message = e.readable()) }
                }
                if (!isActive || e !is Exception) throw e
            } finally {
                if (runs[id] === run) runs.remove(id)
                schedule()
            }
        }
    }

    /**
     * Runs one attempt of the transfer on the IO dispatcher and returns what its end adds to it: an
     * upload takes the name the server stored it under (it may have picked a free one, such as
     * "a (2).txt"), a download the content:// address of its file. The latest copy of the task
     * goes to the client, so a resumed attempt carries the upload address or the download's ETag
     * stored by the last one.
     */
    private fun transfer(id: String, run: Run): (FileTransfer) -> FileTransfer {
        val task = find(id) ?: throw CancellationException("Canceled")
        val progress = progress(id)
        if (task.upload) {
            val file = uploadFile(task)
            val onUrl = { url: String ->
                run.uploadUrl = url
                change(id) { it.copy(uploadUrl = url) }
            }
            val receipt = run.client.upload(task, file, onUrl, progress)
            // The client has checked the receipt against the digest and size; the copy is no
            // longer needed.
            Log.add("files: uploaded ${receipt.name} (${receipt.size} bytes, ${receipt.sha256})")
            file.delete()
            val folder = task.remotePath.orEmpty().substringBeforeLast('/', "")
            val stored = receipt.name.substringAfterLast('/')
            return { it.copy(name = stored, remotePath = joinRemote(folder, stored)) }
        }
        val file = downloadFile(task)
        run.client.download(task, file, identity = { size, etag, sha256 ->
            change(id) { it.copy(size = size, etag = etag, sha256 = sha256) }
        }, progress = progress)
        val uri = FileProvider.getUriForFile(context, authority(), file).toString()
        return { it.copy(localUri = uri) }
    }

    /**
     * Progress reports for [id] in steps of at least 256 KiB, so a large transfer does not rebuild
     * the list on every read; the done state shows the full size.
     */
    private fun progress(id: String): (Long) -> Unit {
        var shown = -1L
        return { bytes ->
            if (shown < 0L || bytes - shown >= 256 * 1024) {
                shown = bytes
                change(id) { it.copy(bytes = bytes) }
            }
        }
    }

    /** After a transfer is done: an upload into the folder on screen reloads it, and a
     *  download that [openFile] asked for opens. */
    private fun finished(id: String) {
        val task = find(id) ?: return
        if (task.upload) {
            val folder = task.remotePath.orEmpty().substringBeforeLast('/', "")
            if (belongs(task) && folder == _path.value) refresh()
        } else if (openWhenDone.remove(id)) {
            task.localUri?.let { view(it, task.name) }
        }
    }

    /** Open a downloaded file in whichever app views its type. */
    private fun view(address: String, name: String) {
        val uri = Uri.parse(address)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, context.contentResolver.getType(uri))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            report(IllegalStateException("No app can open $name"))
        }
    }

    /**
     * Runs [block] with a client for the bound machine, unless detached. stale tells whether a
     * rebind has happened since; a failure after one is dropped. A 401 goes to onUnauthorized, any
     * other failure to error.
     */
    private fun launch(block: suspend (client: FileTransferClient, stale: () -> Boolean) -> Unit) {
        val api = api ?: return
        val gen = generation
        val machine = machineId
        scope.launch {
            try {
                if (gen != generation) return@launch
                block(FileTransferClient(api)) { gen != generation }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (gen != generation) return@launch
                Log.error("files: ${e.readable()}")
                // The token passed is the one the failed call used.
                if (e.isUnauthorized()) onUnauthorized(machine, api.token)
                else _error.value = e.readable()
            }
        }
    }
}
