/*
 * Immutable main-screen state: every field is a val with a default, so MainState() gives the
 * initial state and updates need copy().
 */
package cz.calvavex.app.ui.main

import cz.calvavex.app.model.AuthorizationRequestDto
import cz.calvavex.app.utils.ErrorType

/**
 * Only showRequest starts true; other flags start false and nullable fields null.
 */
data class MainState(
    val isLoading: Boolean = false,
    val username: String? = null,
    val email: String? = null,
    val showAuthorizationRequest: Boolean = false,
    val authorizationRequest: AuthorizationRequestDto? = null,
    val showRequest: Boolean = true,
    val totpCode: String? = null,
    val totpSecret: String? = null,
    val connectionError: ErrorType? = null,
    val showBottomSheet: Boolean = false,
    val lastSucessfullRequestChannelId: String? = null
)
