/*
 * Lists the main screen tabs, each pairing a title string resource with an icon drawable.
 */
package cz.calvavex.app.ui.main

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import cz.calvavex.app.R

enum class MainTab(@StringRes val titleRes: Int, @DrawableRes val iconRes: Int) {
    Autentization(R.string.authentication_tab, R.drawable.ic_fingerprint),
    StudentCards(R.string.student_cards_tab, R.drawable.ic_cards),
}
