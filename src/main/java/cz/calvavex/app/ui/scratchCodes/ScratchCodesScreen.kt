/*
 * Shows the user's scratch codes as bordered white cards under a header and a description. A
 * button at the bottom moves on to the biometric screen. The codes come from the view model's
 * state flow. The flow is collected only while the screen's lifecycle is at least started.
 */
package cz.calvavex.app.ui.scratchCodes

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController

import cz.calvavex.app.App
import cz.calvavex.app.R
import cz.calvavex.app.di.scratchCodesViewModel
import cz.calvavex.app.ui.composables.BlueBaseText
import cz.calvavex.app.ui.composables.BlueButton
import cz.calvavex.app.ui.composables.BlueHeaderText

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ScratchCodesScreen(
    navigator: NavController,
    model: ScratchCodesViewModel =
        scratchCodesViewModel(App.appModule.dataStoreRepository),
) {
    val state = model.scratchCodesState.collectAsStateWithLifecycle().value
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
    ) {
        Spacer(Modifier.height(50.dp))
        BlueHeaderText(
            stringResource(R.string.scratch_codes),
            Modifier.fillMaxWidth(),
            TextAlign.Left,
        )
        Spacer(Modifier.height(16.dp))
        BlueBaseText(stringResource(R.string.scratch_codes_description))
        // weight(1f) makes the row fill the column's leftover height, which keeps the Next button
        // at the bottom. Rows have no item-count limit, so cards wrap only when the width runs
        // out.
        FlowRow(
            modifier = Modifier.fillMaxWidth().padding(8.dp).weight(1f),
            horizontalArrangement = Arrangement.Center,
            verticalArrangement = Arrangement.Center,
            maxItemsInEachRow = Int.MAX_VALUE,
        ) {
            // A null state, or a null scratchCodes list, draws no cards at all.
            state?.scratchCodes?.forEach {
                Card(
                    modifier = Modifier.padding(8.dp),
                    border = BorderStroke(2.dp, Color.Black),
                    colors = CardDefaults.cardColors(containerColor = Color.White),
                ) {
                    // Each code is shown through toString, whatever its type.
                    Text(it.toString(), modifier = Modifier.padding(8.dp), color = Color.Black)
                }
            }
        }

        // Navigates by a plain route string instead of a destination object.
        BlueButton({ navigator.navigate("BiometricScreenDestination") }, stringResource(R.string.next))
        Spacer(Modifier.height(16.dp))
    }
}
