/*
 * Holds API credentials, language and the ID token's expiry time in milliseconds.
 */
package app.evnolin.fitlog.wear

data class WearAuthConfig(
    val apiBaseUrl: String,
    val firebaseApiKey: String,
    val idToken: String,
    val idTokenExpiresAtMs: Long,
    val refreshToken: String,
    val language: String
)
