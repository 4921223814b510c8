/*
 * Keeps a StateFlow of TOTP rows rebuilt from stored URIs. A collector caches the repository's
 * latest URI list in savedCodeUris, and a ticker recomputes the state every 100 ms so codes and
 * countdowns advance without storage changes. Both paths go through updateState. Saves and deletes
 * only write to the repository, whose flow emission then triggers the rebuild.
 */
package cz.calvavex.app.ui.totpCodes

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cz.calvavex.app.data.DataStoreRepository
import cz.calvavex.app.model.SavedTotpCode
import cz.calvavex.app.model.parseSavedTotpCodeOrNull
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class TOTPCodesViewModel(private val dataStoreRepository: DataStoreRepository) : ViewModel() {
    private val _state = MutableStateFlow(TOTPCodesState())
    val state: StateFlow<TOTPCodesState> = _state.asStateFlow()

    /**
     * Snapshot that the ticker re-reads on every tick, so a new list takes effect on the next
     * update.
     */
    private var savedCodeUris: List<String> = emptyList()
    private var tickerJob: Job? = null

    init {
        viewModelScope.launch {
            dataStoreRepository.totpCodeUris.collect { uris ->
                savedCodeUris = uris
                updateState()
            }
        }
        startTicker()
    }

    fun saveTotpCodeUri(uri: String, onResult: (TotpCodeSaveResult) -> Unit = {}) {
        viewModelScope.launch {
            val code = parseSavedTotpCodeOrNull(uri) ?: run {
                onResult(TotpCodeSaveResult.Invalid)
                return@launch
            }
            // Reads the repository's current value instead of the cache, so the duplicate check
            // does not depend on the collector having run.
            val existingCodes = dataStoreRepository.totpCodeUris.first()
                .mapNotNull(::parseSavedTotpCodeOrNull)
            // Duplicates are judged by parsed id, not raw URI text, so differently written URIs
            // for one code are rejected.
            if (existingCodes.any { it.id == code.id }) {
                onResult(TotpCodeSaveResult.AlreadyExists)
                return@launch
            }

            dataStoreRepository.addTotpCodeUri(uri)
            onResult(TotpCodeSaveResult.Saved)
        }
    }

    fun deleteTotpCode(code: SavedTotpCode) {
        viewModelScope.launch {
            dataStoreRepository.removeTotpCodeUri(code.rawUri)
        }
    }

    private fun startTicker() {
        // Cancelling first keeps a single ticker loop running.
        tickerJob?.cancel()
        tickerJob = viewModelScope.launch {
            while (true) {
                updateState()
                delay(100)
            }
        }
    }

    private fun updateState() {
        val nowMillis = System.currentTimeMillis()
        val nowSeconds = nowMillis / 1000

        val items = savedCodeUris
            .mapNotNull(::parseSavedTotpCodeOrNull)
            .map { code ->
                val periodMillis = code.period * 1000L
                // Phase is taken from wall-clock millis, e.g. period 30 with nowMillis % 30000 =
                // 12345 gives progress 0.41 and remainingSecond (17655 + 999) / 1000 = 18.
                val elapsedInPeriodMillis = nowMillis % periodMillis

                TOTPCodesItemState(
                    code = code,
                    generatedCode = generateTotp(code, nowSeconds).orEmpty(),
                    progress = (elapsedInPeriodMillis.toFloat() / periodMillis.toFloat()).coerceIn(0f, 1f),
                    remainingSecond = (((periodMillis - elapsedInPeriodMillis) + 999L) / 1000L).toInt()
                )
            }
        _state.value = TOTPCodesState(codes = items)
    }


}
