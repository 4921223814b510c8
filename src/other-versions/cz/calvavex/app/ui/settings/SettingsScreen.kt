/*
 * Builds a settings screen around a Hilt-provided SettingsViewModel, with a top app bar that has a
 * back action, and the SettingsList. Events from the list pass through a local onEvent filter. A
 * biometric toggle that the host's onBiometricCheck rejects goes back out through
 * onBiometricEnableRequest, and every other event reaches the view model. A delete request first
 * calls handleFirstDeleteClick on the view model, and onDeleteAllData runs only when that call
 * returns false. A nullable flag drives a confirmation dialog whose Yes button passes the held
 * value to onBiometricEnableConfirm.
 */
package cz.calvavex.app.ui.settings

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.hilt.navigation.compose.hiltViewModel
import cz.calvavex.app.R

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    viewModel: SettingsViewModel = hiltViewModel(),
    onDeleteAllData: () -> Unit,
    navigateBack: () -> Unit = {},
    onBiometricCheck: (Boolean) -> Boolean,
    onBiometricEnableRequest: (Boolean) -> Unit,
) {
    // Declared inside the composable, so it captures the current callbacks and view model. It is
    // handed to SettingsList by reference.
    fun onEvent(event: SettingsEvent) {
        // Biometric changes the host cannot confirm yet are handed back to it instead of the view model
        if (event is SettingsEvent.EnableBiometric && !onBiometricCheck(event.enable)) {
            onBiometricEnableRequest(event.enable)
            return
        }
        viewModel.onEvent(event)
    }
    Screen(
        modifier = Modifier.fillMaxSize(),
        topAppBar = {
            TopAppBar(
                title = { Text(text = stringResource(R.string.settings)) },
                navigationIcon = {
                    IconButton(onClick = navigateBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "zpět",
                            tint = Color.White,
                        )
                    }
                },
            )
        },
    ) {
        // null keeps the dialog hidden. A Boolean holds the enable value the dialog asks the user
        // to confirm.
        var showBiometricAlert by remember { mutableStateOf<Boolean?>(null) }
        // The change password action only calls navigateBack.
        SettingsList(
            modifier = Modifier.padding(it),
            changePassword = { navigateBack() },
            onEvent = ::onEvent,
            deleteAllData = {
                if (! viewModel.handleFirstDeleteClick()) {
                    onDeleteAllData()
                }
            },
        )
        // Yes passes the held value to the view model and then clears the flag. Cancel and
        // dismissal only clear it.
        showBiometricAlert?.let { enabled ->
            AlertDialog(
                onDismissRequest = { showBiometricAlert = null },
                confirmButton = {
                    Button(
                        onClick = {
                            viewModel.onBiometricEnableConfirm(enabled)
                            showBiometricAlert = null
                        },
                    ) {
                        Text(
                            text = stringResource(R.string.yes),
                            color = Color.White,
                        )
                    }
                },
                dismissButton = {
                    Button(onClick = { showBiometricAlert = null }) {
                        Text(
                            text = stringResource(R.string.cancel),
                            color = Color.White,
                        )
                    }
                },
                title = { Text(text = stringResource(R.string.biometric_auth_alert_title)) },
                text = { Text(text = stringResource(R.string.biometric_auth_alert_message)) },
            )
        }
    }

}
