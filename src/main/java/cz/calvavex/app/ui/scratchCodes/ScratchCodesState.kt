/*
 * Holds the scratch codes for the screen; the list is empty by default.
 */
package cz.calvavex.app.ui.scratchCodes

data class ScratchCodesState(
    val scratchCodes: List<Int> = emptyList()
)
