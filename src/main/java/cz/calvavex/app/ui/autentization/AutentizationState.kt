/*
 * Immutable snapshot of the Autentization screen: loading, error, user details, pending
 * authorization request, TOTP code and secret, bottom-sheet visibility and last successful channel
 * id. Every field defaults to null or false except showRequest, which defaults to true.
 */
package cz.calvavex.app.ui.autentization

import cz.calvavex.app.model.AuthorizationRequestDto
import cz.calvavex.app.utils.ErrorType

data class AutentizationState(
    val isLoading: Boolean = false,
    val userName: String? = null,
    val email: String? = null,
    val showAuthorizationRequest: Boolean = false,
    val authorizationRequest: AuthorizationRequestDto? = null,
    val showRequest: Boolean = true,
    val totpCode: String? = null,
    val totpSecret: String? = null,
    val errorType: ErrorType? = null,
    val showBottomSheet: Boolean = false,
    val lastSucessfullRequestChannelId: String? = null
)
