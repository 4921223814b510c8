package cz.calvavex.app.model

import android.net.Uri

/**
 * One TOTP account parsed from an otpauth://totp URI; rawUri is the text it was parsed from.
 */
data class SavedTotpCode(
    val id: String,
    val label: String,
    val issuer: String?,
    val secret: String,
    val algorithm: String,
    val digits: Int,
    val period: Int,
    val rawUri: String
)

fun parseSavedTotpCodeOrNull(rawUri: String): SavedTotpCode? {
    // 1. Být úplně liberální při parsování URI
    val uri = runCatching { Uri.parse(rawUri) }.getOrNull() ?: return null

    // 2. Tvrdě zahodit cokoliv, co není "otpauth" nebo nemá správný host
    if (uri.scheme != "otpauth" || uri.host != "totp") return null

    // 3. Pokud Secret chybí nebo není platný Base32, je TOTP k ničemu. Zahodit.
    val rawSecret = uri.getQueryParameter("secret")
    val secret = rawSecret?.takeIf { it.isValidBase32Secret() } ?: return null

    // 4. Povolené jsou jen známé algoritmy, jinak se použije výchozí SHA1
    val algorithm = uri.getQueryParameter("algorithm")
        ?.uppercase()
        ?.takeIf { it in setOf("SHA1", "SHA256", "SHA512") }
        ?: "SHA1" // Výchozí SHA1, pokud parametr chybí nebo je nepovolený

    // Nevalidní nebo chybějící Digits a Period nahradí výchozí hodnoty
    val digits = uri.getQueryParameter("digits")?.toIntOrNull()?.takeIf { it == 6 || it == 8 } ?: 6
    val period = uri.getQueryParameter("period")?.toIntOrNull()?.takeIf { it > 0 } ?: 30

    // The label is the whole decoded path; a URI with no path gets "-" rather than an empty label.
    val label = uri.pathSegments.joinToString("/")
        .takeIf { it.isNotBlank() }
        ?: "-"

    val issuer = uri.getQueryParameter("issuer")?.takeIf { it.isNotBlank() }
    // A missing issuer leaves a leading colon, e.g. ":alice:JBSWY3DP", so the same label and
    // secret under another issuer gives another id.
    val id = listOf(issuer.orEmpty(), label, secret).joinToString(":")

    return SavedTotpCode(
        id = id,
        label = label,
        issuer = issuer,
        secret = secret,
        algorithm = algorithm,
        digits = digits,
        period = period,
        rawUri = rawUri
    )
}

/**
 * Neprázdný řetězec složený jen ze znaků Base32 (A–Z bez ohledu na velikost, 2–7) a výplně '='.
 */
private fun String.isValidBase32Secret(): Boolean {
    if (isBlank()) return false
    return all { char ->
        val upper = char.uppercaseChar()
        // Only letters are case-folded for the check; the secret is stored as written, not
        // uppercased.
        upper in 'A'..'Z' || char in '2'..'7' || char == '='
    }
}
