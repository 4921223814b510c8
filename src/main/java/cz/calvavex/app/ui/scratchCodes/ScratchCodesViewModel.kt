/*
 * Loads the saved scratch codes once, when the view model is created, and shares them with the
 * screen as a read-only state flow.
 */
package cz.calvavex.app.ui.scratchCodes

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cz.calvavex.app.data.DataStoreRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class ScratchCodesViewModel(
    val dataStoreRepository: DataStoreRepository
) : ViewModel() {
    val _scrarchCodesState = MutableStateFlow(ScratchCodesState())
    val scratchCodesState = _scrarchCodesState.asStateFlow()

    init {
        // Only the first value of totpInfo is read, so later changes in storage do not reach the
        // screen; a null totpInfo leaves the list empty.
        viewModelScope.launch {
            _scrarchCodesState.value = _scrarchCodesState.value.copy(
                scratchCodes = dataStoreRepository.totpInfo.first()?.scratchCodes ?: emptyList()
            )
        }
    }
}
