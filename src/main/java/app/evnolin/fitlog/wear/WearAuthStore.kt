/*
 * Persists the watch's API base URL, Firebase API key, ID token with its expiry, refresh token and
 * language in private shared preferences, and hands out a usable ID token. save stores every value
 * with an assumed expiry, and load turns them back into a WearAuthConfig. getValidIdToken returns
 * the stored token while enough lifetime remains. Otherwise it trades the refresh token at
 * Google's secure token service and stores the new token and expiry. Preference reads and writes
 * lock on the instance, but the network exchange runs outside that lock.
 */
package app.evnolin.fitlog.wear

import android.content.Context
import android.content.SharedPreferences
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONObject

class WearAuthStore(context: Context) {
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    @Synchronized
    fun save(apiBaseUrl: String, firebaseApiKey: String, idToken: String, refreshToken: String, language: String) {
        // Any language starting with "en" in any case, such as "en-GB", becomes "en". Everything
        // else, including "sv", becomes "fi".
        val lang = if (language.lowercase(Locale.ROOT).startsWith("en")) "en" else "fi"
        // The real token lifetime is not known here, so expiry is set 50 minutes from now.
        val expiresAt = System.currentTimeMillis() + DEFAULT_TOKEN_TTL_MS
        prefs.edit()
            .putString(KEY_API_BASE_URL, apiBaseUrl.trim().trimEnd('/'))
            .putString(KEY_FIREBASE_API_KEY, firebaseApiKey.trim())
            .putString(KEY_ID_TOKEN, idToken.trim())
            .putLong(KEY_ID_TOKEN_EXPIRES_AT, expiresAt)
            .putString(KEY_REFRESH_TOKEN, refreshToken.trim())
            .putString(KEY_LANGUAGE, lang)
            .apply()
    }

    @Synchronized
    fun clear() {
        prefs.edit().clear().apply()
    }

    @Synchronized
    fun load(): WearAuthConfig? {
        // A blank or missing base URL or ID token yields null, meaning no usable session. The
        // other fields fall back to empty, 0 or "fi".
        val apiBaseUrl = prefs.getString(KEY_API_BASE_URL, null)?.takeIf { it.isNotBlank() } ?: return null
        val idToken = prefs.getString(KEY_ID_TOKEN, null)?.takeIf { it.isNotBlank() } ?: return null
        return WearAuthConfig(
            apiBaseUrl = apiBaseUrl,
            firebaseApiKey = prefs.getString(KEY_FIREBASE_API_KEY, null).orEmpty(),
            idToken = idToken,
            idTokenExpiresAtMs = prefs.getLong(KEY_ID_TOKEN_EXPIRES_AT, 0L),
            refreshToken = prefs.getString(KEY_REFRESH_TOKEN, null).orEmpty(),
            language = prefs.getString(KEY_LANGUAGE, "fi") ?: "fi"
        )
    }

    @Throws(IOException::class)
    fun getValidIdToken(forceRefresh: Boolean = false): String? {
        val config = load() ?: return null
        val nowMs = System.currentTimeMillis()
        // With the 2-minute buffer, a token 180 000 ms from expiry is reused, and one 90 000 ms
        // away is refreshed. A missing expiry reads as 0, so it always takes the refresh path.
        if (!forceRefresh && config.idToken.isNotBlank() && config.idTokenExpiresAtMs - nowMs > REFRESH_BUFFER_MS) {
            return config.idToken
        }
        if (config.refreshToken.isNotBlank() && config.firebaseApiKey.isNotBlank()) {
            return refreshIdToken(config)
        }
        // When it can't refresh, it returns the stored token even if expired, or null on a forced
        // refresh.
        return config.idToken.takeIf { it.isNotBlank() && !forceRefresh }
    }

    // Returns null when the token exchange fails for any ordinary exception.
    @Throws(IOException::class)
    private fun refreshIdToken(config: WearAuthConfig): String? {
        val url = URL("https://securetoken.googleapis.com/v1/token?key=${URLEncoder.encode(config.firebaseApiKey, "UTF-8")}")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = 10_000
        conn.readTimeout = 15_000
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        try {
            val form = "grant_type=refresh_token&refresh_token=" +
                URLEncoder.encode(config.refreshToken, "UTF-8")
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(form) }
            val code = conn.responseCode
            // On a non-2xx code the error body is read instead, and a null stream gives empty
            // text. Either way the method returns null just below.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val raw = stream?.let { BufferedReader(InputStreamReader(it, Charsets.UTF_8)).use { r -> r.readText() } }.orEmpty()
            if (code !in 200..299) return null
            val obj = JSONObject(raw)
            val newToken = obj.optString("id_token").takeIf { it.isNotBlank() } ?: return null
            // If the response carries no new refresh token, the current one is kept.
            val newRefresh = obj.optString("refresh_token").takeIf { it.isNotBlank() } ?: config.refreshToken
            // A missing or unparsable expires_in counts as 3600 s, so "3600" gives now + 3 600 000
            // ms.
            val expiresInSec = obj.optString("expires_in").toLongOrNull() ?: 3600L
            val expiresAt = System.currentTimeMillis() + expiresInSec * 1000L
            // Only the write is locked, so concurrent refreshes can both hit the network, and
            // whichever writes last wins.
            synchronized(this) {
                prefs.edit()
                    .putString(KEY_ID_TOKEN, newToken)
                    .putString(KEY_REFRESH_TOKEN, newRefresh)
                    .putLong(KEY_ID_TOKEN_EXPIRES_AT, expiresAt)
                    .apply()
            }
            return newToken
        } catch (e: Exception) {
            return null
        } finally {
            // Runs on success, on early null returns and on exceptions alike.
            conn.disconnect()
        }
    }

    companion object {
        private const val PREFS_NAME = "fitlog_wear_auth"
        private const val KEY_API_BASE_URL = "api_base_url"
        private const val KEY_FIREBASE_API_KEY = "firebase_api_key"
        private const val KEY_ID_TOKEN = "id_token"
        private const val KEY_ID_TOKEN_EXPIRES_AT = "id_token_expires_at"
        private const val KEY_REFRESH_TOKEN = "refresh_token"
        private const val KEY_LANGUAGE = "language"
        private const val DEFAULT_TOKEN_TTL_MS = 50L * 60L * 1000L
        private const val REFRESH_BUFFER_MS = 2L * 60L * 1000L
    }
}
