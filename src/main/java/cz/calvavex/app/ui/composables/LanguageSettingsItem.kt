/*
 * Shows a settings row with the current language key and opens a dialog for choosing another
 * language when tapped. The row owns the showLanguageDialog flag. The dialog keeps its own pending
 * choice and passes it to onSelectedLanguage only when Save is pressed, then calls onDismiss,
 * which clears the flag. Cancel or a dismiss request only clears the flag, so the caller sees no
 * change.
 */
package cz.calvavex.app.ui.composables

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp
import cz.calvavex.app.R
import cz.calvavex.app.model.Language
import cz.calvavex.app.ui.theme.grayUk

@Suppress("kotlin:S3776")
@Composable
fun LanguageSettingsItem(
    language: Language,
    modifier: Modifier = Modifier,
    onSelectedLanguage: (Language) -> Unit,
) {

    val context = LocalContext.current
    // Held in remember, so the flag survives recomposition, and it alone decides whether the
    // dialog is composed.
    var showLanguageDialog by remember { mutableStateOf(false) }

    // The dialog is composed only while the flag is true, so closing it drops its pending
    // selection. The next opening starts again from the current language.
    if (showLanguageDialog) {
        LanguageDialog(
            onDismiss = { showLanguageDialog = false },
            selectedLanguage = language,
            onSelectedLanguage = onSelectedLanguage
        )
    }

    // The clickable modifier comes after the padding, so the tap area is the padded inner region,
    // while the white background spans the whole row.
    Row(
        modifier = modifier
            .background(Color.White)
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .clickable {
                // This only opens the dialog; the language changes solely through the dialog's
                // Save button.
                showLanguageDialog = true
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = ImageVector.vectorResource(R.drawable.notification),
            contentDescription = stringResource(R.string.language),
            modifier = Modifier.size(24.dp),
            tint = grayUk
        )
        // weight(1f) gives this column the width left over after the icon, the key text and the
        // arrow, which pushes those to the row's end.
        Column(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .weight(1f)
        ) {
            BlueHeaderSettingText(stringResource(R.string.language))
            Text(
                text = stringResource(R.string.language_info_text),
                color = grayUk
            )
        }
        // Shows the raw key, for example cs, rather than a translated name.
        Text(text = language.key)
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = stringResource(R.string.next)
        )
    }
}

@Composable
fun LanguageDialog(
    onDismiss: () -> Unit,
    selectedLanguage: Language,
    onSelectedLanguage: (Language) -> Unit
) {
    // remember has no key, so the pending choice is seeded once when the dialog enters
    // composition. A new selectedLanguage passed while the dialog stays open does not reset it.
    val selectedLanguageState = remember { mutableStateOf(selectedLanguage) }

    // Save reports the pending choice and then closes. Cancel and an outside dismiss only close.
    AlertDialog(
        onDismissRequest = { onDismiss() },
        confirmButton = {
            Button(
                onClick = {
                    onSelectedLanguage(selectedLanguageState.value)
                    onDismiss()
                }
            ) {
                Text(text = stringResource(R.string.save))
            }
        },
        dismissButton = {
            Button(
                onClick = { onDismiss() }
            ) {
                Text(text = stringResource(R.string.cancel))
            }
        },
        title = { Text(text = stringResource(R.string.change_language)) },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
            ) {
                Text(text = stringResource(R.string.language_info_text))
                Spacer(Modifier.height(8.dp))
                // One row per enum entry in declaration order. A row counts as selected when its
                // key equals the pending choice's key, so entries are compared by key.
                Language.entries.forEach { lang ->
                    val languageNameResId =
                        if (lang.key == "cs")
                            // Only the key cs gets the Czech label; every other key gets the
                            // English label.
                            R.string.czech
                        else
                            R.string.english
                    val languageName = stringResource(languageNameResId)
                    // The row's selectable modifier and the radio button write the same state, so
                    // tapping either one selects this language and recomposes every row's selected
                    // mark.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .selectable(
                                selected = (lang.key == selectedLanguageState.value.key),
                                onClick = {
                                    selectedLanguageState.value = lang
                                },
                            ),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The label joins the localized name with the key, so a cs entry shows the
                        // Czech string followed by (cs).
                        Text(
                            text = "$languageName (${lang.key})",
                            modifier = Modifier
                                .padding(start = 16.dp)
                                .align(Alignment.CenterVertically)
                                .weight(1f)
                        )
                        RadioButton(
                            selected = (lang.key == selectedLanguageState.value.key),
                            onClick = {
                                selectedLanguageState.value = lang
                            }
                        )
                    }
                }
            }
        }
    )
}
