package cz.calvavex.app.ui.totpCodes

import cz.calvavex.app.model.SavedTotpCode

/**
 * The stored TOTP accounts in their stored order, each with its current code.
 */
data class TOTPCodesState(
    val codes: List<TOTPCodesItemState> = emptyList(),
)

/**
 * One account's current code; progress runs 0..1 through the code's period and remainingSecond
 * counts the whole seconds left of it.
 */
data class TOTPCodesItemState(
    val code: SavedTotpCode,
    val generatedCode: String,
    val progress: Float,
    val remainingSecond: Int,
)
