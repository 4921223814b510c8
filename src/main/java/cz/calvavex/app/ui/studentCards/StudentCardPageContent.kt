/*
 * Renders one pager page by taking the card at that index from the screen state and passing it to
 * StudentCardHero, along with whether it is highlighted and whether tapping it opens the detail.
 */
package cz.calvavex.app.ui.studentCards

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import kotlinx.datetime.Instant

internal class StudentCardPageContent(
    private val state: StudentCardsScreenState,
    private val now: Instant,
    private val pagerState: PagerState,
    private val onShowCardDetail: (StudentCard) -> Unit,
) {
    @Composable
    fun PagerScope.invoke(page: Int) {
        val studentCard = state.studentCards[page]
        // The card is highlighted only while the pager is not scrolling; onClick stays null when
        // there is no detail or the card is expired at now.
        StudentCardHero(
            studentCard = studentCard,
            now = now,
            isSelected = page == state.selectedIndex && !pagerState.isScrollInProgress,
            onClick = if (!studentCard.hasCardDetail || studentCard.isExpired(now)) {
                null
            } else {
                { onShowCardDetail(studentCard) }
            },
        )
    }
}
