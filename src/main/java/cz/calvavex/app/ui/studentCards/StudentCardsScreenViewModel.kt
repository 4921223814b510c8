/*
 * Keeps the student-card screen in one StateFlow, loading once from init and again on each
 * loadStudentCards call. Every Resource emitted by the repository flow is merged into a copy of
 * the current state, so each update keeps the fields it does not set. The selected index is
 * clamped to each newly received list, and a NotAllowed error empties the list and resets the
 * selection.
 */
package cz.calvavex.app.ui.studentCards

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cz.calvavex.app.data.StudentCardsRepository
import cz.calvavex.app.utils.ErrorType
import cz.calvavex.app.utils.Resource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class StudentCardsScreenViewModel(
    private val studentCardsRepository: StudentCardsRepository,
) : ViewModel() {
    private val _state = MutableStateFlow(StudentCardsScreenState())
    val state: StateFlow<StudentCardsScreenState> = _state.asStateFlow()

    init {
        loadStudentCards()
    }

    fun loadStudentCards() {
        // Skips a new collection while an earlier one has reported Loading and has not yet reached
        // Success or Error.
        if (_state.value.isLoading) return

        viewModelScope.launch {
            studentCardsRepository.getStudentCards().collect { result ->
                when (result) {
                    is Resource.Loading -> {
                        _state.value = _state.value.copy(isLoading = true)
                    }

                    is Resource.Success -> {
                        val studentCards = result.data.orEmpty()
                        // Clamp example: selectedIndex 4 with 3 cards gives min(4, 2) = 2, and
                        // with no cards the upper bound is raised to 0, so the index becomes 0.
                        _state.value = _state.value.copy(
                            isLoading = false,
                            studentCards = studentCards,
                            selectedIndex = _state.value.selectedIndex.coerceAtMost((studentCards.size - 1).coerceAtLeast(0)),
                            error = null,
                        )
                    }

                    is Resource.Error -> {
                        // NotAllowed clears the cards; otherwise keep the previous ones when no data came back
                        val studentCards = when {
                            result.errorType == ErrorType.NotAllowed -> emptyList()
                            result.data != null -> result.data
                            else -> _state.value.studentCards
                        }
                        // The selection follows the list chosen above: 0 for NotAllowed, clamped
                        // when error data arrived, and unchanged when the old cards are kept.
                        _state.value = _state.value.copy(
                            isLoading = false,
                            studentCards = studentCards,
                            selectedIndex = when {
                                result.errorType == ErrorType.NotAllowed -> 0
                                result.data != null -> _state.value.selectedIndex.coerceAtMost((result.data.size - 1).coerceAtLeast(0))
                                else -> _state.value.selectedIndex
                            },
                            error = result.errorType,
                        )
                    }
                }
            }
        }
    }

    /**
     * The index is stored unchecked, and selectedStudentCard returns null if it is out of range.
     */
    fun selectStudentCard(index: Int) {
        _state.value = _state.value.copy(selectedIndex = index)
    }
}
