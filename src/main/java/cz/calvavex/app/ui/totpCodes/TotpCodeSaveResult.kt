/*
 * Outcome passed to saveTotpCodeUri's callback: stored, duplicate id, or unparseable URI.
 */
package cz.calvavex.app.ui.totpCodes

enum class TotpCodeSaveResult {
    Saved,
    AlreadyExists,
    Invalid,
}
