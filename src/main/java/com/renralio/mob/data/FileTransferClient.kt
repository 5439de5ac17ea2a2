/*
 * Transfers files between the device and a server: it lists, renames and deletes remote files over
 * OkHttp, uploads through the tus resumable protocol, and downloads in ranged chunks appended to a
 * local file. Every OkHttp request goes through execute, which stores the active Call so that
 * cancel, called from another thread, can abort it. The tus path stores its HttpURLConnection in
 * the same way. Once canceled is set, it is never cleared, so every later operation on this
 * instance throws CancellationException. Uploads and downloads both finish by comparing a SHA-256
 * digest and a size against the task.
 */
package com.renralio.mob.data

import com.google.gson.Gson
import io.tus.java.client.TusClient
import io.tus.java.client.TusURLStore
import io.tus.java.client.TusUpload
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class FileTransferClient(private val api: ApiClient) {
    /**
     * Derived from the shared client so it keeps that client's setup. Redirects are off, so a 3xx
     * response comes back as-is and check rejects it as unsuccessful.
     */
    private val http = api.okHttpClient.newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .readTimeout(10, TimeUnit.MINUTES)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()
    private val gson = Gson()
    /**
     * Holds the in-flight call so cancel can abort it. Volatile so the cancelling thread sees the
     * latest value.
     */
    @Volatile
    private var call: Call? = null
    @Volatile
    private var connection: HttpURLConnection? = null
    @Volatile
    private var canceled = false

    /**
     * The flag is set before aborting, so any call registered after this point still sees it and
     * stops.
     */
    fun cancel() {
        canceled = true
        call?.cancel()
        connection?.disconnect()
    }

    private fun checkCanceled() {
        if (canceled || Thread.currentThread().isInterrupted) {
            throw CancellationException("Paused")
        }
    }

    /**
     * The flag is checked again after storing call. Cancel may have run between the first check
     * and the assignment, and then it would have aborted only the previous call.
     */
    private fun execute(request: Request): Response {
        checkCanceled()
        val current = http.newCall(request)
        call = current
        if (canceled) {
            current.cancel()
            checkCanceled()
        }
        return current.execute()
    }

    /**
     * A 401 becomes UnauthorizedException. For other failures the body is read as a JSON object
     * and its "error" string is used. If the body is not JSON or has no such field, the message
     * falls back to something like "HTTP 500".
     */
    private fun check(response: Response) {
        if (response.code == 401) throw UnauthorizedException()
        if (!response.isSuccessful) {
            val body = response.body?.string()
            val message = runCatching {
                @Suppress("UNCHECKED_CAST")
                (gson.fromJson(body.orEmpty(), Map::class.java) as Map<String, Any?>)["error"] as? String
            }.getOrNull()
            throw HttpStatusException(response.code, message ?: "HTTP ${response.code}")
        }
    }

    /**
     * An empty path leaves out the path query parameter.
     */
    fun list(path: String = ""): FileListing {
        val url = api.baseUrl.newBuilder()
            .addPathSegment("files")
            .apply { if (path.isNotEmpty()) addQueryParameter("path", path) }
            .build()
        execute(Request.Builder().url(url).build()).use {
            check(it)
            return gson.fromJson(it.body!!.charStream(), FileListing::class.java)
        }
    }

    /**
     * Each slash-separated part becomes its own encoded segment, so "docs/a b.txt" gives
     * files/docs/a%20b.txt.
     */
    private fun fileUrl(path: String): HttpUrl {
        val builder = api.baseUrl.newBuilder().addPathSegment("files")
        path.split('/').forEach(builder::addPathSegment)
        return builder.build()
    }

    /**
     * Posts {"newName": ...} as JSON to the file's rename sub-path.
     */
    fun rename(path: String, newName: String) {
        val body = gson.toJson(mapOf("newName" to newName))
            .toRequestBody("application/json".toMediaType())
        execute(Request.Builder().url(fileUrl(path).newBuilder().addPathSegment("rename").build())
            .post(body).build()).use(::check)
    }

    fun delete(path: String) {
        execute(Request.Builder().url(fileUrl(path)).delete().build()).use(::check)
    }

    // A 409 means the server does not hold the whole upload yet.
    private fun complete(url: HttpUrl): FileReceipt? = execute(
        Request.Builder().url(url.newBuilder().addPathSegment("complete").build())
            .post(ByteArray(0).toRequestBody()).build()
    ).use { response ->
        if (response.code == 409) null else {
            // Any non-2xx status other than 409 fails through check. A success body is parsed as
            // the receipt.
            check(response)
            gson.fromJson(response.body!!.charStream(), FileReceipt::class.java)
        }
    }

    /**
     * On any failure, the last tus connection's status is read. A 401 there becomes
     * UnauthorizedException, and every other error is rethrown unchanged. After cancel the status is
     * not read: cancel cut that connection before its reply, and asking a cut HttpURLConnection for
     * its status connects again and resends the request without its body, which then waits out the
     * read timeout (30 s) while the server waits for the body.
     */
    fun upload(
        task: FileTransfer,
        file: File,
        onUrl: (String) -> Unit,
        progress: (Long) -> Unit,
    ): FileReceipt {
        return try {
            uploadTus(task, file, onUrl, progress)
        } catch (error: Exception) {
            if (canceled) throw error
            val code = runCatching { connection?.responseCode }.getOrNull()
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED) throw UnauthorizedException()
            throw error
        }
    }

    private fun uploadTus(
        task: FileTransfer,
        file: File,
        onUrl: (String) -> Unit,
        progress: (Long) -> Unit,
    ): FileReceipt {
        // A stored upload URL from an earlier attempt is tried first. If complete returns a
        // receipt, the server already holds everything and the local file is not read.
        var uploadUrl = task.uploadUrl?.let { uploadLocation(api.baseUrl, it) }
        uploadUrl?.let { complete(it)?.let { receipt -> return verified(task, receipt) } }
        // Before sending bytes, the local copy must still match the size and digest recorded in
        // the task, so resumed data belongs to the same content.
        if (file.length() != task.size || fileDigest(file) != task.sha256) {
            throw java.io.IOException("Local upload copy changed. Cancel and select the file again.")
        }
        checkCanceled()
        val client = object : TusClient() {
            override fun prepareConnection(connection: HttpURLConnection) {
                // uploadLocation runs on every URL the tus client connects to, before the
                // connection is set up. Its result is discarded.
                uploadLocation(api.baseUrl, connection.url.toString(), true)
                checkCanceled()
                super.prepareConnection(connection)
                connection.instanceFollowRedirects = false
                connection.connectTimeout = 10_000
                connection.readTimeout = 30_000
                api.token?.let {
                    connection.setRequestProperty("Authorization", "Bearer $it")
                }
                // Stored so cancel can disconnect it and upload can read its response code.
                this@FileTransferClient.connection = connection
                // Same re-check as in execute, covering a cancel that ran before this connection
                // was stored.
                if (canceled) {
                    connection.disconnect()
                    checkCanceled()
                }
            }
        }
        client.setUploadCreationURL(URL(api.url("file-uploads/")))
        // get returns the known upload URL for any fingerprint. set records a new URL and passes
        // it to onUrl so the caller can keep it. remove does nothing, so the URL stays for later
        // retries.
        client.enableResuming(object : TusURLStore {
            override fun get(fingerprint: String) = uploadUrl?.toUrl()
            override fun set(fingerprint: String, url: URL) {
                uploadUrl = uploadLocation(api.baseUrl, url.toString())
                onUrl(uploadUrl.toString())
            }

            override fun remove(fingerprint: String) = Unit
        })
        val source = TusUpload(file)
        // relativePath is added only when remotePath contains a slash. "a/b.txt" adds it; "b.txt"
        // sends only filename and sha256.
        source.metadata = mapOf(
            "filename" to task.name,
            "sha256" to task.sha256
        ) + task.remotePath?.takeIf { it.contains('/') }?.let { mapOf("relativePath" to it) }.orEmpty()
        // Resumes from the known URL, otherwise creates a new upload. If either step throws, no
        // uploader exists to finish, so the stream is closed here.
        val uploader = try {
            uploadUrl?.let { client.beginOrResumeUploadFromURL(source, it.toUrl()) }
                ?: client.createUpload(source)
        } catch (error: Exception) {
            source.inputStream.close()
            throw error
        }
        try {
            uploadUrl = uploadLocation(api.baseUrl, uploader.uploadURL.toString())
            onUrl(uploadUrl.toString())
            // Each write is 256 KiB and each request carries at most 4 MiB.
            uploader.setChunkSize(256 * 1024)
            uploader.requestPayloadSize = 4 * 1024 * 1024
            // Stops at task.size or when uploadChunk reports no more data. progress receives the
            // absolute offset.
            while (uploader.offset < task.size) {
                checkCanceled()
                if (uploader.uploadChunk() < 0) break
                progress(uploader.offset)
            }
            uploader.finish()
        } catch (error: Throwable) {
            // finish is attempted but its own error is dropped, so the original error is the one
            // rethrown.
            runCatching { uploader.finish() }
            source.inputStream.close()
            throw error
        }
        runCatching { uploader.finish() }
        source.inputStream.close()
        checkCanceled()
        // A null result (409) means the server lacks bytes. The stored URL is kept, so a retry
        // resumes from it.
        val receipt = complete(uploadUrl!!) ?: throw java.io.IOException("Upload is incomplete; retry")
        return verified(task, receipt)
    }

    /**
     * The server's receipt must match the task's digest and size exactly.
     */
    private fun verified(task: FileTransfer, receipt: FileReceipt): FileReceipt {
        if (receipt.sha256 != task.sha256 || receipt.size != task.size) {
            throw java.io.IOException("Upload verification failed")
        }
        return receipt
    }

    fun download(
        task: FileTransfer,
        file: File,
        identity: (Long, String, String) -> Unit,
        progress: (Long) -> Unit,
    ) {
        // Falls back to the task name when no remote path is set.
        val url = fileUrl(task.remotePath ?: task.name)
        val (size, etag, sha256) = execute(Request.Builder().url(url).head().build()).use {
            check(it)
            val parsedSize = it.header("Content-Length")?.toLongOrNull()
                ?: throw java.io.IOException("Missing file size")
            val parsedEtag = it.header("ETag") ?: throw java.io.IOException("Missing file version")
            val parsedSha256 = it.header("X-Content-SHA256").orEmpty()
            // The digest must be exactly 64 lowercase hex characters, so an uppercase digest is
            // rejected.
            if (parsedSize < 0L || !Regex("[a-f0-9]{64}").matches(parsedSha256)) {
                throw java.io.IOException("Invalid file information")
            }
            Triple(parsedSize, parsedEtag, parsedSha256)
        }
        // Bytes already on disk set the resume point.
        var offset = file.length()
        // Fails when the stored etag differs, when the local file is longer than the remote one,
        // or when partial data exists but no etag was recorded. A fresh download (offset 0, no
        // etag) passes.
        if (task.etag != null && task.etag != etag || offset > size ||
            (offset > 0L && task.etag == null)
        ) {
            throw java.io.IOException("Remote file changed. Cancel and download the new version.")
        }
        // Reported before any bytes are written, so the caller can record the version for a later
        // resume.
        identity(size, etag, sha256)
        file.parentFile?.mkdirs()
        if (!file.exists() && !file.createNewFile()) throw java.io.IOException("Could not create download file")
        val chunkSize = 4L * 1024 * 1024
        while (offset < size) {
            checkCanceled()
            // For a 10 MiB file starting at 0, the ranges are 0-4194303, then 4194304-8388607,
            // then 8388608-10485759.
            val end = minOf(offset + chunkSize, size) - 1L
            execute(Request.Builder().url(url)
                .header("Range", "bytes=$offset-$end")
                .header("If-Match", etag)
                .build()).use { response ->
                check(response)
                checkDownloadRange(
                    response.code,
                    response.header("Content-Range"),
                    response.header("ETag"),
                    etag,
                    offset,
                    end,
                    size
                )
                val body = response.body ?: throw java.io.IOException("Missing download data")
                // The body must be exactly the requested span. Otherwise offset would drift from
                // the bytes on disk.
                if (body.contentLength() != end - offset + 1L) {
                    throw java.io.IOException("Invalid download size")
                }
                FileOutputStream(file, true).use { output ->
                    body.byteStream().use { input ->
                        val buffer = ByteArray(256 * 1024)
                        while (offset <= end) {
                            checkCanceled()
                            // Never reads past end, so offset finishes at exactly end + 1.
                            val read = input.read(buffer, 0, minOf(buffer.size.toLong(), end - offset + 1).toInt())
                            if (read < 0) {
                                throw java.io.IOException("Download interrupted; retry to continue")
                            }
                            output.write(buffer, 0, read)
                            offset += read
                            progress(offset)
                        }
                    }
                    // Forces the appended bytes to storage before the next chunk, so the file
                    // length used as a later resume point reflects written data.
                    output.fd.sync()
                }
            }
        }
        checkCanceled()
        // The whole-file digest is checked only after every chunk is written.
        if (fileDigest(file) != sha256) {
            throw java.io.IOException("Download checksum mismatch. Cancel and download again.")
        }
    }

    /**
     * 404 and 410 count as the upload already being gone, so those are not errors.
     */
    fun removeUpload(url: String) {
        val uploadUrl = uploadLocation(api.baseUrl, url)
        execute(Request.Builder().url(uploadUrl).delete()
            .header("Tus-Resumable", "1.0.0").build()).use {
            if (it.code != 404 && it.code != 410) check(it)
        }
    }
}
