/*
 * Renders the settings screen: a user card, toggles for notifications, language and biometrics,
 * PIN change and logout behind confirmation dialogs, and the app version. SettingsScreen collects
 * one-off events and state from the view model and hides all content behind
 * rememberAuthorizationGuard. It passes a callback into SettingsItem, which holds no data of its
 * own and turns taps into SettingsEvent values. Each dialog's visibility lives in a remembered
 * MutableState flag that YesNoDialog both reads and clears. FaceIdSettingsItem reads the device
 * lock state again on every resume, so a lock set up in system settings shows up when the user
 * comes back.
 */
package cz.calvavex.app.ui.settings

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import cz.calvavex.app.App
import cz.calvavex.app.R
import cz.calvavex.app.versionCode
import cz.calvavex.app.versionName
import cz.calvavex.app.di.settingsViewModel
import cz.calvavex.app.ui.AlertDialogScreenDestination
import cz.calvavex.app.ui.MainActivity
import cz.calvavex.app.ui.SecurityViewModel
import cz.calvavex.app.ui.activityContext
import cz.calvavex.app.ui.composables.BlueHeaderSettingText
import cz.calvavex.app.ui.composables.LanguageSettingsItem
import cz.calvavex.app.ui.composables.LodingItem
import cz.calvavex.app.ui.composables.NotificationSettingsItem
import cz.calvavex.app.ui.composables.UserCardItem
import cz.calvavex.app.ui.composables.rememberAuthorizationGuard
import cz.calvavex.app.ui.theme.grayUk
import cz.calvavex.app.ui.theme.redUK
import cz.calvavex.app.utils.BiometricPromptManager

/**
 * The default model is built from the app module's data store and auth repositories.
 * securityViewModel is used only by the authorization guard.
 */
@Composable
fun SettingsScreen(
    navigator: NavController,
    model: SettingsScreenViewModel = settingsViewModel(
        App.appModule.dataStoreRepository,
        App.appModule.authRepository
    ),
    securityViewModel: SecurityViewModel,
) {
    val context = LocalContext.current
    // The key is a constant, so collection starts once when the screen enters composition and runs
    // until it leaves. Each LogoutFailed event opens the alert dialog destination with a localized
    // title and message, read from the context when the event arrives.
    LaunchedEffect(true) {
        model.sharedFlow.collect {
            when (it) {
                is SettingsScreenViewModel.ScreenEvents.LogoutFailed -> {
                    val title = context.getString(R.string.error)
                    val text = context.getString(R.string.logout_dialog_error_text)
                    navigator.navigate(AlertDialogScreenDestination(title, text).toRoute())
                }
            }
        }
    }
    // The state collection, the start effect and the content are composed only while the guard
    // reports authorization. The loading flag is collected either way.
    val isAuthorized = rememberAuthorizationGuard(navigator, securityViewModel)
    val loading by model.loading.collectAsStateWithLifecycle()
    if (isAuthorized) {
        val state by model.settingsState.collectAsStateWithLifecycle()
        // Calls notificationGranted each time the lifecycle reaches STARTED, for example when the
        // user returns from another app. The stop callback does nothing.
        LifecycleStartEffect(Unit) { model.notificationGranted(); onStopOrDispose {}}
        SettingsItem(state, { model.onEvent(it) }, navigator)
        // The loading indicator is emitted after the settings content, and only while the model's
        // loading flag is true.
        if (loading) LodingItem()
    }
}

@Preview(showBackground = true, showSystemUi = true)
@Composable
fun SettingsItemPreview() {
    // A null navigator hides the back button and turns the PIN change navigation into a no-op, so
    // the preview needs no navigation graph.
    SettingsItem(SettingsState("tester", "tester@mail.example"), {}, null)
}

/**
 * Apart from the two dialog flags it keeps no state: every user choice goes out through callback
 * as a SettingsEvent, and navigation goes through the optional navigator.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsItem(settingsState: SettingsState, callback: (SettingsEvent)-> Unit, navigator: NavController?, modifier: Modifier = Modifier) {
    // Both flags start false. The row taps set them, and YesNoDialog resets them when the dialog
    // closes.
    val showLogoutDialog = remember { mutableStateOf(false) }
    val changePinDialog = remember { mutableStateOf(false) }
    Scaffold(topBar = {
        CenterAlignedTopAppBar(title = {}, navigationIcon = {
            navigator?.previousBackStackEntry?.let {
                // The back arrow appears only when the back stack has a previous entry to return
                // to.
                IconButton({ navigator?.navigateUp() }) {
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowBack,
                        stringResource(R.string.common_clickable_back),
                        tint = Color.White
                    )
                }
            }
        }, colors = TopAppBarDefaults.largeTopAppBarColors(containerColor = redUK, titleContentColor = Color.White)
        )
    }) { paddingVal ->
        Column(
            modifier = Modifier
                .padding(paddingVal)
                .background(grayUk.copy(0.2f))
                .padding(vertical = 16.dp)
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            UserCardItem(
                settingsState.userName,
                settingsState.email,
                Modifier.padding(horizontal = 16.dp)
            )
            Spacer(Modifier.height(16.dp))
            NotificationSettingsItem(
                settingsState.notificationGranted,
                title = stringResource(R.string.notification)
            )
            Spacer(Modifier.height(16.dp))
            // The selected language is forwarded unchanged as a LanguageChange event.
            LanguageSettingsItem(settingsState.language, onSelectedLanguage = { callback(SettingsEvent.LanguageChange(it)) })
            Spacer(Modifier.height(16.dp))
            FaceIdSettingsItem(settingsState.biometricEnabled, { callback(SettingsEvent.EnableBiometric(it)) })
            SettingsSeparatorItem()
            SimpleSettingsItem(
                ImageVector.vectorResource(R.drawable.pin_code),
                stringResource(R.string.pin_change),
                click = {changePinDialog.value = true}
            )
            // Confirming navigates by a string route whose argument is true. With a null navigator
            // nothing happens.
            YesNoDialog(
                changePinDialog,
                stringResource(R.string.pin_change),
                stringResource(R.string.change_pin_dialog_message),
                { navigator?.navigate("PinScreenDestination/true") }
            )
            Spacer(Modifier.height(100.dp))
            SimpleSettingsItem(
                ImageVector.vectorResource(R.drawable.logout),
                stringResource(R.string.logout),
                click = {showLogoutDialog.value = true}
            )
            // The scratch codes are listed in the logout message. For example, codes 111 and 222
            // give "111, 222", and a null list gives an empty string.
            val text = settingsState.scratchCodes?.joinToString(", ") ?: ""
            // Confirming logout sends DeleteAllData to the callback, which SettingsScreen forwards
            // to model.onEvent.
            YesNoDialog(
                showLogoutDialog,
                stringResource(R.string.logout_dialog_title),
                stringResource(R.string.logout_dialog_text, text),
                { callback(SettingsEvent.DeleteAllData()) }
            )
            Spacer(Modifier.height(16.dp))
            // The version line puts versionName and versionCode into the verze string resource.
            Text(stringResource(R.string.verze, versionName, versionCode), color = grayUk, fontSize = 12.sp)
        }
    }
}

/**
 * enabled is the stored preference. The switch shows it as on only while the biometric state is
 * AuthenticationSet.
 */
@Composable
fun FaceIdSettingsItem(enabled: Boolean, callback: (Boolean)-> Unit, modifier: Modifier = Modifier) {
    // The initial state is read once from a new BiometricPromptManager built on the current
    // activity. This requires activityContext to be a MainActivity, or the cast throws.
    val biometricResult = remember { mutableStateOf(BiometricPromptManager(activityContext as MainActivity).biometricState) }

    val lifecycleOwner = LocalLifecycleOwner.current
    // The observer is tied to the current lifecycle owner. It is removed on dispose, or when the
    // owner changes, so no old observer keeps writing to this state.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // The state is read again on every resume. After the user sets a lock in system
                // security settings and comes back, the row updates without any outside trigger.
                Lifecycle.Event.ON_RESUME -> {
                    biometricResult.value = BiometricPromptManager(activityContext as MainActivity).biometricState
                }
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    // Only an AuthenticationSet result counts as usable. Any other result disables the switch and
    // turns a row tap into a jump to the system security settings.
    val isAuth = biometricResult.value is BiometricPromptManager.BiometricResult.AuthenticationSet
    Row(
        modifier = modifier
            .background(Color.White)
            .clickable {
                if(isAuth) {
                    // A row tap flips the stored value. For example, enabled true sends false.
                    callback(!enabled)
                }
                else {
                    // No device lock is set up, so send the user to the system security settings
                    activityContext?.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
                }
            }
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(ImageVector.vectorResource(R.drawable.face_id), "Face ID", Modifier.size(24.dp), grayUk)
        Column(modifier = Modifier.padding(horizontal = 16.dp).weight(1f)) {
            BlueHeaderSettingText("Face ID")
            Text(stringResource(if(!isAuth) R.string.no_lock_or_face_id else R.string.biometric_authentication), color = grayUk)
        }
        // The switch shows as checked only when both the stored preference and a usable lock are
        // present, so a stored true still shows as off when no lock is set.
        Switch(enabled && isAuth  , { callback(it) }, enabled = isAuth)
    }
}

/**
 * The modifier order draws a 1 dp line. White fills the full width, then the 16 dp horizontal
 * padding insets the faint gray background, which leaves white margins at both ends.
 */
@Composable
fun SettingsSeparatorItem() {
    Spacer(
        Modifier
            .height(1.dp)
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = 16.dp)
            .background(grayUk.copy(alpha = 0.2f))
    )
}

/**
 * The whole row is clickable. text serves as both the icon's content description and the header,
 * and a trailing arrow follows the label.
 */
@Composable
fun SimpleSettingsItem(icon: ImageVector, text: String, modifier: Modifier = Modifier, click: () -> Unit) {
    Row(
        modifier = modifier
            .background(Color.White)
            .clickable { click() }
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, text, Modifier.size(24.dp), grayUk)
        Column(modifier = Modifier.padding(horizontal = 16.dp).weight(1f)) {
           BlueHeaderSettingText(text)
        }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "Další")
    }
}

/**
 * The caller's MutableState controls visibility: the dialog renders only while the flag is true,
 * and every way of closing it sets the flag to false.
 */
@Composable
fun YesNoDialog(
    shouldShowDialog: MutableState<Boolean>,
    title: String,
    text: String,
    okClick: () -> Unit
) {
    if (shouldShowDialog.value) {
        AlertDialog(
            onDismissRequest = { shouldShowDialog.value = false },
            confirmButton = {
                Button({
                    // The flag is cleared before okClick runs, so the dialog is already closing
                    // even if okClick navigates away.
                    shouldShowDialog.value = false
                    okClick()
                }) {
                    Text(stringResource(R.string.common_button_yes))
                }
            },
            dismissButton = {
                Button({
                    // The No button only hides the dialog and never calls okClick.
                    shouldShowDialog.value = false
                }) {
                    Text(stringResource(R.string.common_button_no))
                }
            },
            title = {
                Text(title)
            },
            text = {
                Text(text)
            }
        )
    }
}
