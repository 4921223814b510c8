/*
 * Builds the root UI: a navigation host whose start follows the showScreen flow, with a snackbar
 * host layered over it in one Box. Login with PIN creation, and scratch codes with biometrics,
 * form two nested graphs; every other screen and both dialogs sit at top level. Most destinations
 * call a factory that returns content, which is then invoked with the AnimatedContentScope and
 * back stack entry. Snacks are collected into local state from the first composition, while the
 * graph and the intent handling wait until loading ends.
 */
package cz.calvavex.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.dialog
import androidx.navigation.compose.navigation
import androidx.navigation.navArgument
import cz.calvavex.app.ui.biometric.BiometricScreenDestination
import cz.calvavex.app.ui.createPin.CreatePinScreenDestination
import cz.calvavex.app.ui.login.LoginsScreenDestination
import cz.calvavex.app.ui.main.MainScreenDestination
import cz.calvavex.app.ui.pin.PinScreenDestination
import cz.calvavex.app.ui.qr.QrCodeDialogScreenDestination
import cz.calvavex.app.ui.scratchCodes.ScratchCodesScreenDestination
import cz.calvavex.app.ui.settings.SettingsScreenDestination
import cz.calvavex.app.ui.studentCards.StudentCardDetailScreenDestination
import cz.calvavex.app.ui.totpCodes.TOTPCodesScreenDestination
import cz.calvavex.app.ui.totpCodes.TOTPQRCodeScannerScreenDestination

/**
 * The app's navigation graph. It starts where MainActivityViewModel.showScreen points (login graph,
 * tutorial graph or main screen); a change of showScreen (login, logout, finished tutorial) resets
 * the back stack to the new start. Nothing is composed while the splash screen is still up.
 */
@Composable
fun MainActivityContent(
    activity: MainActivity,
    loading: Boolean,
    navController: NavHostController
) {
    // Captured here because the LaunchedEffect body below is not composable and cannot read
    // LocalContext itself.
    val context = LocalContext.current
    // Collected only while the lifecycle is at least STARTED; each new value recomposes the
    // NavHost with another start route.
    val showScreen by activity.mainActivityViewModel.showScreen.collectAsStateWithLifecycle()
    // The same state object goes to collectSnacks, which fills it, and to SnackHost, which shows
    // it; null means no snack.
    val snackState = remember { mutableStateOf<AppSnack?>(null) }

    // Keyed on Unit, so it starts once and a recomposition caused by loading or showScreen does
    // not restart the collection.
    LaunchedEffect(Unit) {
        collectSnacks(activity, snackState, context)
    }

    // The Box stacks SnackHost on top of the navigation host.
    Box(modifier = Modifier.fillMaxSize()) {
        if (!loading) {
            // showScreen must equal one of the route names registered in this graph, or the start
            // destination cannot be resolved.
            NavHost(navController = navController, startDestination = showScreen) {
                // Navigating to the login graph route enters at the login screen.
                navigation(
                    startDestination = LoginsScreenDestination.toRouteName(),
                    route = LoginGraphDestination.toRouteName()
                ) {
                    composable(LoginsScreenDestination.toRouteName()) {
                        LoginComposable(navController)(this, it)
                    }
                    // The changePin argument is typed as Boolean, so the placeholder in the route
                    // must receive true or false.
                    composable(
                        CreatePinScreenDestination.toRouteName(),
                        arguments = listOf(navArgument("changePin") { type = NavType.BoolType })
                    ) {
                        CreatePinComposable(navController, activity)(this, it)
                    }
                }
                // BiometricScreen pops this whole graph, inclusive, when it moves on to the main
                // screen.
                navigation(
                    startDestination = ScratchCodesScreenDestination.toRouteName(),
                    route = TutorialGraphDestination.toRouteName()
                ) {
                    composable(ScratchCodesScreenDestination.toRouteName()) {
                        ScratchCodesComposable(navController)(this, it)
                    }
                    composable(BiometricScreenDestination.toRouteName()) {
                        BiometricComposable(navController)(this, it)
                    }
                }
                // Unlike most destinations, this one passes the back stack entry straight to an
                // entry function.
                composable(MainScreenDestination.toRouteName()) {
                    MainScreenEntry(it, navController, activity)
                }
                composable(SettingsScreenDestination.toRouteName()) {
                    SettingsComposable(navController, activity)(this, it)
                }
                // rememberAuthorizationGuard sends unauthorized users here as a single-top
                // navigation.
                composable(
                    PinScreenDestination.toRouteName(),
                    arguments = listOf(navArgument("changePin") { type = NavType.BoolType })
                ) {
                    PinComposable(navController, activity)(this, it)
                }
                // PIN change from the settings, outside the login graph.
                composable(
                    CreatePinScreenDestination.toRouteName(),
                    arguments = listOf(navArgument("changePin") { type = NavType.BoolType })
                ) {
                    CreatePinEntry(it, navController, activity)
                }
                // Opened as a dialog window over the current screen, so the screen underneath
                // stays on the back stack.
                dialog(
                    QrCodeDialogScreenDestination.toRouteName(),
                    arguments = listOf(
                        navArgument("qrCodeScheme") {
                            type = NavType.StringType
                            // The empty default lets a route without this query key still match.
                            defaultValue = ""
                        },
                        navArgument("totpSecret") {
                            type = NavType.StringType
                            // A null default is accepted only for a nullable argument.
                            nullable = true
                            defaultValue = null
                        }
                    ),
                    // The QR screen draws its own full-screen backdrop.
                    dialogProperties = DialogProperties(usePlatformDefaultWidth = false)
                ) {
                    QrCodeDialogEntry(it, navController, activity)
                }
                // Both keys match the placeholders of AlertDialogScreenDestination.toRouteName(),
                // and a missing key shows as an empty string.
                dialog(
                    AlertDialogScreenDestination.toRouteName(),
                    arguments = listOf(
                        navArgument("title") {
                            type = NavType.StringType
                            defaultValue = ""
                        },
                        navArgument("description") {
                            type = NavType.StringType
                            defaultValue = ""
                        }
                    )
                ) {
                    AlertDialogEntry(it, navController)
                }
                // The same ArgumentStudentCard constant names both the route placeholder and the
                // argument; an absent value arrives as null.
                composable(
                    StudentCardDetailScreenDestination.toRouteName(),
                    arguments = listOf(
                        navArgument(StudentCardDetailScreenDestination.ArgumentStudentCard) {
                            type = NavType.StringType
                            nullable = true
                            defaultValue = null
                        }
                    )
                ) {
                    StudentCardDetailComposable(navController, activity)(this, it)
                }
                // The TOTP codes list; the authentication tab's bottom button navigates here.
                composable(TOTPCodesScreenDestination.toRouteName()) {
                    TotpCodesComposable(navController)(this, it)
                }
                // Neither TOTP destination declares any arguments.
                composable(TOTPQRCodeScannerScreenDestination.toRouteName()) {
                    TotpQrCodeScannerComposable(navController)(this, it)
                }
            }

            // Runs once the graph exists, so an intent that opened the app can navigate.
            LaunchedEffect(Unit) {
                // HandleIntentEffect returns a function, which is invoked here within the effect.
                HandleIntentEffect(activity, navController)()
            }
        }

        // Outside the loading check, so snacks appear while the splash is still up.
        SnackHost(snackState)
    }
}
