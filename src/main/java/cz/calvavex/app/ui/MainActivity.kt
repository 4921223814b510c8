/*
 * Hosts the whole Compose interface in one portrait-locked activity that owns the view models
 * screens share. onCreate asks for notification permission on first launch, keeps the splash
 * screen up while loading is true, then builds the content around one navigation controller.
 * Intents arriving later go through handleIntent, which may return to the main screen and raises
 * an authorization event. Each pause marks the security state as not authorized.
 */
package cz.calvavex.app.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.util.Consumer
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import cz.calvavex.app.ui.main.MainScreenDestination
import cz.calvavex.app.ui.theme.UKKeyTheme
import cz.calvavex.app.utils.BiometricPromptManager

class MainActivity : AppCompatActivity() {

    companion object {

        /**
         * Assigned only in onCreate, so reading it before then throws.
         */
        @SuppressLint("StaticFieldLeak")
        lateinit var instance: MainActivity
    }

    val mainActivityViewModel by viewModels<MainActivityViewModel>()
    val securityViewModel by viewModels<SecurityViewModel>()

    /**
     * The notification permission exists only from Android 13, so older versions launch an empty
     * array.
     */
    private val permissionsToRequest = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        arrayOf(Manifest.permission.POST_NOTIFICATIONS)
    else
        arrayOf<String>()

    /** Hands each permission's answer to the view model, which queues the denied ones. */
    private val permissionsLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
            results.forEach { (permission, isGranted) ->
                mainActivityViewModel.onPermissionResult(permission, isGranted)
            }
        }

    val promptManager by lazy {
        BiometricPromptManager(activityContext as MainActivity)
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // Forces portrait mode
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // Set before super.onCreate, so the reference already points here while the base class
        // runs its setup.
        instance = this
        super.onCreate(savedInstanceState)


        // A non-null saved state means the activity is being recreated, so the prompt is not shown
        // again.
        if (savedInstanceState == null) permissionsLauncher.launch(permissionsToRequest)

        // Hiding splash screen till loading is done
        installSplashScreen().setKeepOnScreenCondition {
            // The splash screen stays while this returns true.
            mainActivityViewModel.loading.value
        }

        // App interface
        setContent {
            val loading by mainActivityViewModel.loading.collectAsStateWithLifecycle()
            val navController = rememberNavController()

            // Keyed on Unit, so the listener is added once and removed when the content leaves
            // composition, and duplicates that would navigate twice never pile up.
            DisposableEffect(Unit) {
                val newIntentListener =
                    Consumer<Intent> { intent ->
                        handleIntent(
                            intent,
                            navController
                        )
                    }

                addOnNewIntentListener(newIntentListener)

                onDispose {
                    removeOnNewIntentListener(newIntentListener)
                }
            }


            ComposableLifecycle { _, event ->
                when (event) {
                    Lifecycle.Event.ON_PAUSE ->
                        securityViewModel.onEvent(SecurityEvent.Authorize(isAuthorized = false))

                    else -> {}
                }
            }

            UKKeyTheme {
                MainActivityContent(activity = this@MainActivity, loading, navController)
            }
        }

    }


    override fun onResume() {
        super.onResume()
    }


    /**Handles the new-request intents delivered to the activity*/
    fun handleIntent(
        intent: Intent,
        navController: NavController
    ) {
        // Only these two actions are handled; any other action is ignored.
        if (intent.action == "new_request") {
            val currentRoute = navController.currentDestination?.route
            val mainDestination = MainScreenDestination.toRouteName()
            // Pops up to and including any existing main entry, so at most one main screen stays
            // on the back stack.
            if (currentRoute != mainDestination) {
                navController.navigate(mainDestination) {
                    popUpTo(mainDestination) {
                        inclusive = true
                    }
                }
            }
            // A new request passes true, while an update uses the event's default argument.
            mainActivityViewModel.onEvent(MainActivityEvent.NewAuthorizationEvent(true))
        } else if (intent.action == "new_request_update") {
            mainActivityViewModel.onEvent(MainActivityEvent.NewAuthorizationEvent())
        }
    }
}
