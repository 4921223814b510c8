/*
 * Composable helpers that each obtain one screen's ViewModel and hand it the repositories it
 * needs. Each helper passes a factory built with viewModelFactory to Compose's viewModel().
 * viewModel() returns the instance the current ViewModelStoreOwner already holds for that class,
 * and only calls the factory when there is none. So these must run inside a composition, and the
 * owner, not the caller, decides how long an instance lives.
 */
package cz.calvavex.app.di

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import cz.calvavex.app.data.AuthRepository
import cz.calvavex.app.data.DataStoreRepository
import cz.calvavex.app.data.MainRepository
import cz.calvavex.app.data.StudentCardsRepository
import cz.calvavex.app.ui.autentization.AutentizationScreenViewModel
import cz.calvavex.app.ui.biometric.BiometricViewModel
import cz.calvavex.app.ui.createPin.CreatePinViewModel
import cz.calvavex.app.ui.login.LoginScreenViewModel
import cz.calvavex.app.ui.pin.PinViewModel
import cz.calvavex.app.ui.scratchCodes.ScratchCodesViewModel
import cz.calvavex.app.ui.settings.SettingsScreenViewModel
import cz.calvavex.app.ui.studentCards.StudentCardsScreenViewModel
import cz.calvavex.app.ui.totpCodes.TOTPCodesViewModel
import cz.calvavex.app.utils.viewModelFactory

@Composable
fun createPinViewModel(dataStoreRepository: DataStoreRepository): CreatePinViewModel {
    // No key is given, so the default key depends on the class and each owner keeps one
    // CreatePinViewModel. After recomposition or a configuration change the lambda below is not
    // run again, and a different repository passed in later is ignored.
    return viewModel(
        factory =
            viewModelFactory {
                CreatePinViewModel(dataStoreRepository = dataStoreRepository)
            },
    )
}

@Composable
fun pinViewModel(dataStoreRepository: DataStoreRepository): PinViewModel {
    return viewModel(
        factory =
            viewModelFactory {
                PinViewModel(dataStoreRepository = dataStoreRepository)
            },
    )
}

@Composable
fun autentizationScreenViewModel(
    dataStoreRepository: DataStoreRepository,
    authRepository: AuthRepository,
    mainRepository: MainRepository,
): AutentizationScreenViewModel {
    return viewModel(
        factory =
            viewModelFactory {
                // These arguments are positional, so they must stay in the constructor's parameter
                // order; reordering that constructor means changing this call too.
                AutentizationScreenViewModel(
                    dataStoreRepository,
                    authRepository,
                    mainRepository
                )
            },
    )
}

/**
 * This is the one helper here that takes no DataStoreRepository; its ViewModel gets only the
 * student cards repository.
 */
@Composable
fun studentCardsScreenViewModel(
    studentCardsRepository: StudentCardsRepository,
): StudentCardsScreenViewModel {
    return viewModel(
        factory =
            viewModelFactory {
                StudentCardsScreenViewModel(studentCardsRepository)
            },
    )
}

@Composable
fun loginViewModel(
    authRepository: AuthRepository,
    dataStoreRepository: DataStoreRepository,
): LoginScreenViewModel {
    return viewModel(
        factory =
            viewModelFactory {
                // Positional again, matching this function's own parameter order.
                LoginScreenViewModel(authRepository, dataStoreRepository)
            },
    )
}

@Composable
fun biometricViewModel(dataStoreRepository: DataStoreRepository): BiometricViewModel {
    return viewModel(
        factory =
            viewModelFactory {
                BiometricViewModel(dataStoreRepository)
            },
    )
}

@Composable
fun scratchCodesViewModel(dataStoreRepository: DataStoreRepository): ScratchCodesViewModel {
    return viewModel(
        factory =
            viewModelFactory {
                ScratchCodesViewModel(dataStoreRepository)
            },
    )
}

@Composable
fun settingsViewModel(
    dataStoreRepository: DataStoreRepository,
    authRepository: AuthRepository,
): SettingsScreenViewModel {
    return viewModel(
        factory =
            viewModelFactory {
                SettingsScreenViewModel(dataStoreRepository, authRepository)
            },
    )
}

@Composable
fun totpCodesViewModel(dataStoreRepository: DataStoreRepository): TOTPCodesViewModel {
    return viewModel(
        factory =
            viewModelFactory {
                // As with the others, this lambda runs only while the owner holds no
                // TOTPCodesViewModel yet.
                TOTPCodesViewModel(dataStoreRepository)
            },
    )
}
