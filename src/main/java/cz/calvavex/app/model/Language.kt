/*
 * Maps language codes to enum constants.
 */
package cz.calvavex.app.model

enum class Language(val key: String) {
    CZECH("cs"),
    ENGLISH("en");

    companion object {
        fun getTypeByKey(key: String): Language {
            // Any key other than "cs" falls back to ENGLISH.
            return if (key == "cs") CZECH else ENGLISH
        }
    }

}
