/*
 * The rules file transfers rest on: where an upload may live, a file's digest, which ranged reply
 * a download accepts, and how remote paths join.
 */
package com.renralio.mob.data

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import okhttp3.HttpUrl

/**
 * [url] resolved against [base], accepted only on base's origin under file-uploads/, since the
 * token rides on it: an upload (file-uploads/ID), or with [collection] also file-uploads/ itself,
 * where new uploads are created.
 */
fun uploadLocation(base: HttpUrl, url: String, collection: Boolean = false): HttpUrl {
    val resolved = base.resolve(url) ?: throw IOException("Invalid upload address")
    val root = base.encodedPath + "file-uploads/"
    val rest = resolved.encodedPath.removePrefix(root)
    val inside = resolved.encodedPath.startsWith(root) &&
        (if (rest.isEmpty()) collection else '/' !in rest)
    if (resolved.scheme != base.scheme || resolved.host != base.host || resolved.port != base.port || !inside) {
        throw IOException("The upload address is not on this mobd")
    }
    return resolved
}

/** SHA-256 of the file's bytes, in lowercase hex. */
fun fileDigest(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
        val buffer = ByteArray(256 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
}

/**
 * A ranged reply counts only as 206 with exactly bytes [start]-[end] of [size] and the [expected]
 * ETag; anything else throws.
 */
fun checkDownloadRange(
    code: Int,
    contentRange: String?,
    etag: String?,
    expected: String,
    start: Long,
    end: Long,
    size: Long,
) {
    if (etag != expected) throw IOException("Remote file changed. Cancel and download the new version.")
    if (code != 206 || contentRange != "bytes $start-$end/$size") throw IOException("Invalid download range")
}

/** The remote path of [name] inside the folder [path]; "" is the top folder. */
fun joinRemote(path: String, name: String): String = if (path.isEmpty()) name else "${path.trimEnd('/')}/$name"
