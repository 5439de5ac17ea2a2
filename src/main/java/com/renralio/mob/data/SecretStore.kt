/*
 * Fronts the encrypted prefs with an in-memory cache. get, set and delete all lock this instance,
 * so the cache and prefs change together.
 */
package com.renralio.mob.data

import android.content.Context
import android.content.SharedPreferences
import java.util.Base64

/**
 * Secrets sealed through a [SecretCipher] and kept in the "mob.secrets"
 * prefs file as "iv:ciphertext" in Base64. [get] returns null for absent,
 * corrupt, or undecryptable values.
 */
class SecretStore internal constructor(private val prefs: SharedPreferences, private val cipher: SecretCipher) {

    constructor(context: Context) : this(context.getSharedPreferences("mob.secrets", Context.MODE_PRIVATE), KeystoreCipher("mob.secrets"))

    /**
     * getOrPut treats a stored null as absent, so misses are re-read from prefs on every call.
     */
    private val cache = mutableMapOf<String, String?>()

    @Synchronized
    fun get(key: String): String? = cache.getOrPut(key) {
        val stored = prefs.getString(key, null) ?: return@getOrPut null
        runCatching {
            // With limit 2, "a:b:c" splits into "a" and "b:c". A value with no colon makes
            // parts[1] throw, and runCatching turns that into null.
            val parts = stored.split(':', limit = 2).map { Base64.getDecoder().decode(it) }
            String(cipher.decrypt(parts[0], parts[1]))
        }.getOrNull()
    }

    /** Returns true only when the secret was encrypted and stored. */
    fun set(key: String, value: String): Boolean = synchronized(this) {
        // If encryption fails, set returns false and leaves both prefs and cache untouched.
        val encoded = runCatching {
            val (iv, sealed) = cipher.encrypt(value.toByteArray())
            Base64.getEncoder().encodeToString(iv) + ":" + Base64.getEncoder().encodeToString(sealed)
        }.getOrNull() ?: return false
        prefs.edit().putString(key, encoded).apply()
        cache[key] = value
        return true
    }

    @Synchronized
    fun delete(key: String) {
        prefs.edit().remove(key).apply()
        cache.remove(key)
    }

    /**
     * For example, token("m1") gives "m1.token".
     */
    companion object {
        /** Key under which a machine's token is stored. */
        fun token(machineId: String) = "$machineId.token"
    }
}
