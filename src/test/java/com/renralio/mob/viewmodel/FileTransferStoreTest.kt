/*
 * Tests FileTransferStore's uploads, downloads, listing, rename, delete and 401 handling against a
 * mobd stub server that uses its own temporary folder. setUp registers the app's FileProvider with
 * Robolectric, pairs through the stub's pairing link to get a token, and attaches the store to an
 * ApiClient for machine "m1". Each 401 the store reports is recorded in unauthorized as a
 * (machine, token) pair. The store's coroutines run on Dispatchers.Main, which is Robolectric's
 * paused main looper, so await idles that looper between checks. Tests change files in the stub's
 * shared folder directly on disk, both to set up files and to alter one during a download.
 */
package com.renralio.mob.viewmodel

import android.content.Context
import android.content.Intent
import android.content.pm.ProviderInfo
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import androidx.core.content.FileProvider
import com.renralio.mob.R
import com.renralio.mob.data.ApiClient
import com.renralio.mob.data.FileTransfer
import com.renralio.mob.data.PairLink
import com.renralio.mob.data.fileDigest
import com.renralio.mob.data.pair
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** FileTransferStore against stubs/mobd, with the store's coroutines on Robolectric's main looper. */
@RunWith(RobolectricTestRunner::class)
class FileTransferStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val dir: File = Files.createTempDirectory("mobd").toFile()
    private val server = mobd.Mobd.start(0, dir.toPath(), false)
    /** The stub's shared folder, changed behind its back by some tests. */
    private val shared: File = server.filesDir().toFile()
    /**
     * SupervisorJob keeps one failing coroutine from cancelling the others. tearDown cancels the
     * scope before it stops the server.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Each (machine, token) pair the store passes to its unauthorized callback, in the order the
     * calls came.
     */
    private val unauthorized = mutableListOf<Pair<String, String?>>()
    private lateinit var api: ApiClient
    private lateinit var store: FileTransferStore

    @Before fun setUp() {
        // FileProvider as the manifest entry declares it.
        val provider = ProviderInfo().apply {
            // Registered by hand so the authority resolves to FileProvider and FileProvider can
            // read its paths from this meta-data key.
            authority = "${context.packageName}.files"
            name = FileProvider::class.java.name
            packageName = context.packageName
            grantUriPermissions = true
            metaData = Bundle().apply { putInt("android.support.FILE_PROVIDER_PATHS", R.xml.file_paths) }
        }
        shadowOf(context.packageManager).addOrUpdateProvider(provider)
        // Creates the provider instance, so the content URIs it hands out can be read through
        // contentResolver, as the download test does.
        Robolectric.buildContentProvider(FileProvider::class.java).create(provider)

        // Pairs through the app's own pairing call, so the store works with a token this server
        // really issued.
        val token = runBlocking { pair(PairLink.parse(server.newPairingLink()), "test", OkHttpClient()) }.token
        api = ApiClient(server.baseUrl(), token)
        store = FileTransferStore(context, scope) { machine, token -> unauthorized += machine to token }
        store.foreground = true
        // The callback gets "m1" back with the token on a 401, as a401GoesToOnUnauthorized checks.
        store.attach(api, "m1")
    }

    @After fun tearDown() {
        scope.cancel()
        server.stop()
        dir.deleteRecursively()
    }

    /** Runs the main looper until [done], for at most 30 s. */
    private fun await(what: String, done: () -> Boolean) {
        val end = System.nanoTime() + 30_000_000_000L
        while (true) {
            // Idles before testing the condition, so a condition that already-posted work
            // satisfies is seen on the first pass.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.nanoTime() > end) fail("timed out on $what: ${store.tasks.value} ${store.error.value}")
            Thread.sleep(1)
        }
    }

    /**
     * single() throws unless exactly one transfer is listed, so each test runs one transfer at a
     * time.
     */
    private fun task(): FileTransfer = store.tasks.value.single()

    /**
     * Null while no task exists yet, so waiting for "done" keeps polling instead of throwing.
     */
    private fun state(): String? = store.tasks.value.firstOrNull()?.state

    private fun local(name: String, size: Int): File =
        File(context.cacheDir, name).apply { writeBytes(Random(size).nextBytes(size)) }

    private fun upload(file: File) {
        store.importFiles(listOf(Uri.fromFile(file)))
    }

    @Test fun uploadsIntoTheCurrentFolder() {
        File(shared, "docs").mkdirs()
        // Navigates first so the upload goes into docs and its remote path becomes
        // docs/report.bin.
        store.navigate("docs")
        val file = local("report.bin", 300_000)
        upload(file)
        await("upload") { state() == "done" }
        assertEquals(fileDigest(file), task().sha256)
        assertEquals("docs/report.bin", task().remotePath)
        // The folder on screen reloads with it; the server's copy has the same digest.
        await("listing") { store.listing.value?.files.orEmpty().any { it.name == "report.bin" && it.size == 300_000L } }
        assertEquals(task().sha256, fileDigest(File(shared, "docs/report.bin")))
        assertFalse(store.preparing.value)
    }

    @Test fun opensADownloadByteForByte() {
        // 5 MiB plus 17 bytes is not a whole number of power-of-two chunks, so a dropped or
        // repeated tail would show in the comparison.
        val bytes = Random(1).nextBytes(5 * 1024 * 1024 + 17)
        File(shared, "photo.jpg").writeBytes(bytes)
        store.openFile("photo.jpg", "photo.jpg")
        await("download") { state() == "done" }
        // The stored URI must be a content: URI from the provider, as the next assertion checks,
        // not a file path.
        val uri = Uri.parse(task().localUri)
        assertEquals("content", uri.scheme)
        // Read through the provider, as a viewer would. Left open: closing a ParcelFileDescriptor
        // under Robolectric on Java 17 needs java.io opened to it.
        assertArrayEquals(bytes, context.contentResolver.openInputStream(uri)!!.readBytes())
        val view = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(uri, view.data)
        // These two flags exactly. NEW_TASK is needed because the activity is started from the
        // application context, and the read grant lets the viewer open the content URI.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION, view.flags)
    }

    @Test fun pausesAndContinuesAnUpload() {
        // At 48 MiB the upload is still under way when the pause arrives.
        val file = local("big.bin", 48 * 1024 * 1024)
        upload(file)
        // Pausing only after some bytes have gone out means an upload URL already exists to
        // compare later.
        await("first bytes") { store.tasks.value.firstOrNull()?.let { it.bytes > 0L } == true }
        store.pause(task().id)
        await("pause") { task().state == "paused" }
        // The tus upload URL. After start it must be unchanged, which shows the upload went on
        // instead of starting over.
        val url = task().uploadUrl
        assertNotNull(url)
        // It stays paused until started again.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("paused", task().state)
        assertTrue(task().bytes < task().size)
        store.start(task().id)
        await("upload") { state() == "done" }
        // The same tus upload went on.
        assertEquals(url, task().uploadUrl)
        assertEquals(fileDigest(file), fileDigest(File(shared, "big.bin")))
    }

    @Test fun cancelRemovesTheUploadAndTheLocalCopy() {
        upload(local("big.bin", 48 * 1024 * 1024))
        await("first bytes") { store.tasks.value.firstOrNull()?.let { it.bytes > 0L } == true }
        store.pause(task().id)
        await("pause") { task().state == "paused" }
        val url = task().uploadUrl!!
        store.cancel(task())
        assertTrue(store.tasks.value.isEmpty())
        // A tus HEAD on the upload URL, resolved against the server's base URL. The tus protocol
        // requires the Tus-Resumable header.
        val head = Request.Builder().url(api.baseUrl.resolve(url)!!).head().header("Tus-Resumable", "1.0.0").build()
        // Either 404 or 410 means the upload is gone. The task list empties at once, but the
        // server-side removal is polled for.
        await("removal") { api.okHttpClient.newCall(head).execute().use { it.code == 404 || it.code == 410 } }
        // The local copy kept under filesDir/uploads goes too; a missing folder counts as empty,
        // since listFiles then gives null.
        await("local copy") { File(context.filesDir, "uploads").listFiles().isNullOrEmpty() }
        assertFalse(File(shared, "big.bin").exists())
    }

    @Test fun renamesAndDeletes() {
        File(shared, "a.txt").writeText("a")
        // The file was written behind the store's back, so it shows in the listing only after an
        // explicit refresh.
        store.refresh()
        await("listing") { store.listing.value?.files.orEmpty().any { it.name == "a.txt" } }
        store.rename("a.txt", "b.txt")
        // Waits until b.txt is the only name, so the old name must be gone as well.
        await("rename") { store.listing.value?.files.orEmpty().map { it.name } == listOf("b.txt") }
        assertEquals("a", File(shared, "b.txt").readText())
        store.delete("b.txt")
        await("delete") { store.listing.value?.files?.isEmpty() == true }
        assertFalse(File(shared, "b.txt").exists())
    }

    @Test fun aFileChangedMidDownloadFails() {
        val remote = File(shared, "log.bin").apply { writeBytes(Random(2).nextBytes(40 * 1024 * 1024)) }
        store.download("log.bin", "log.bin")
        await("first bytes") { store.tasks.value.firstOrNull()?.let { it.bytes > 0L } == true }
        // Changes the last byte and moves the modified time 5 s ahead, so both the content and the
        // date differ from when the download started.
        RandomAccessFile(remote, "rw").use { it.seek(it.length() - 1); it.write(0x55) }
        remote.setLastModified(System.currentTimeMillis() + 5_000)
        await("failure") { task().state == "failed" }
        assertNotNull(task().message)
        // Fewer bytes than the size arrived, so the failure came partway through the download.
        assertTrue(task().bytes < task().size)
    }

    @Test fun a401GoesToOnUnauthorized() {
        File(shared, "a.txt").writeText("a")
        // A token the server never issued, so every call with it gets a 401.
        val stale = ApiClient(server.baseUrl(), "not-a-token")
        store.attach(stale, "m1")
        store.refresh()
        await("listing 401") { unauthorized.isNotEmpty() }
        assertEquals("m1" to "not-a-token", unauthorized.first())
        store.download("a.txt", "a.txt")
        await("download 401") { state() == "failed" }
        // One report for the refresh and one for the download.
        assertEquals(2, unauthorized.size)
    }
}
