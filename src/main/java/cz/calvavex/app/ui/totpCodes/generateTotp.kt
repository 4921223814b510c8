/*
 * Computes a time-based one-time code. The counter for the current time step is HMAC-signed with
 * the Base32-decoded secret, then truncated to the stored digit count. Any exception yields null,
 * which the view model shows as an empty string.
 */
package cz.calvavex.app.ui.totpCodes

import cz.calvavex.app.model.SavedTotpCode
import java.nio.ByteBuffer
import java.util.Locale
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.pow
import org.apache.commons.codec.binary.Base32

const val TotpDuplicateCodeDialogKey = "totp_duplicate_code_dialog"

internal fun generateTotp(code: SavedTotpCode, nowSeconds: Long): String? = runCatching {
    val counter = nowSeconds / code.period
    val key = Base32().decode(code.secret.uppercase(Locale.US))
    // Any other algorithm name falls back to SHA1.
    val algorithm = when (code.algorithm.uppercase(Locale.US)) {
        "SHA256" -> "HmacSHA256"
        "SHA512" -> "HmacSHA512"
        else -> "HmacSHA1"
    }
    val hmac = Mac.getInstance(algorithm)
    hmac.init(SecretKeySpec(key, algorithm))
    val message = ByteBuffer.allocate(Long.SIZE_BYTES).putLong(counter).array()
    val hash = hmac.doFinal(message)
    // The low nibble of the last byte picks an offset from 0 to 15, and four bytes are read from
    // there.
    val offset = hash.last().toInt() and 0x0F
    // Masking the top bit keeps the 31-bit value non-negative.
    val binary = ((hash[offset].toInt() and 0x7F) shl 24) or
            ((hash[offset + 1].toInt() and 0xFF) shl 16) or
            ((hash[offset + 2].toInt() and 0xFF) shl 8) or
            (hash[offset + 3].toInt() and 0xFF)
    val divisor = 10.0.pow(code.digits.toDouble()).toInt()
    val otp = binary % divisor
    // Short results are zero-padded, e.g. 6 digits with otp 4321 gives "004321".
    otp.toString().padStart(code.digits, '0')
}.getOrNull()
