/*
 * Records startup failure details from a Play services availability check and a token fetch.
 */
package cz.calvavex.app.ui

import com.google.android.gms.common.ConnectionResult

data class StartupError(
    val gmsStatus: Int,
    val gmsUserResolvable: Boolean,
    val tokenError: String?
) {
    val isPlayServicesProblem: Boolean
        get() = gmsStatus != ConnectionResult.SUCCESS

    /**
     * A null tokenError prints as a dash, giving for example "GMS 2 / -".
     */
    val code: String
        get() = "GMS $gmsStatus / ${tokenError ?: "-"}"
}
