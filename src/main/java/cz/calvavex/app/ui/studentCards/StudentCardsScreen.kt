/*
 * Shows the student cards tab from the view model's state. A clock held in state ticks every
 * second, so expiry checks in the pager, the actions and the details all move on while the screen
 * is open. The pager reports its settled page back to the view model as the selected card. The
 * view model's selected card then drives the action buttons and the detail list below the pager.
 * Navigation to the QR code dialog and to the card detail goes through the NavController.
 */
package cz.calvavex.app.ui.studentCards

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import cz.calvavex.app.App
import cz.calvavex.app.R
import cz.calvavex.app.di.studentCardsScreenViewModel
import cz.calvavex.app.ui.composables.LodingItem
import cz.calvavex.app.ui.composables.NoRequestCardItem
import cz.calvavex.app.ui.qr.QrCodeDialogScreenDestination
import cz.calvavex.app.ui.theme.blueUK
import cz.calvavex.app.ui.theme.grayUk
import cz.calvavex.app.ui.theme.redUK
import cz.calvavex.app.utils.ErrorType
import kotlinx.coroutines.delay
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * The student cards tab: the cards in a pager, then the selected card's actions and details.
 */
@Composable
fun StudentCardsScreen(
    navigator: NavController,
    modifier: Modifier = Modifier,
    model: StudentCardsScreenViewModel = studentCardsScreenViewModel(App.appModule.studentCardsRepository),
) {
    // The state is collected only while the lifecycle is at least started, so a screen in the
    // background stops reading it.
    val state by model.state.collectAsStateWithLifecycle()
    // The clock is held as epoch milliseconds in a long state; every write to it recomposes the
    // parts that read now.
    val nowEpochMillis = remember { mutableLongStateOf(Clock.System.now().toEpochMilliseconds()) }
    // The Instant is keyed on the milliseconds, so it is rebuilt only when the tick changes the
    // value, not on every recomposition.
    val now = remember(nowEpochMillis.longValue) { Instant.fromEpochMilliseconds(nowEpochMillis.longValue) }

    // Ticks once a second so a card turns expired while shown.
    LaunchedEffect(Unit) {
        // The loop ends only when the effect is cancelled, which happens when the screen leaves
        // composition and cancels the pending delay.
        while (true) {
            nowEpochMillis.longValue = Clock.System.now().toEpochMilliseconds()
            delay(1000L)
        }
    }

    // The same navigation is used by a tap on a card in the pager and by the card detail button.
    val showCardDetail: (StudentCard) -> Unit = {
        navigator.navigate(StudentCardDetailScreenDestination(it).toRoute())
    }

    Box(modifier = modifier.background(grayUk.copy(alpha = 0.12f))) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(vertical = 16.dp),
        ) {
            if (state.studentCards.isEmpty()) {
                // A 403 has cleared the cards; otherwise there are none (yet).
                if (!state.isLoading) {
                    // Nothing is shown while loading, so the empty or error text does not flash
                    // before the first result arrives.
                    NoRequestCardItem(
                        text = stringResource(
                            if (state.error == ErrorType.NotAllowed) R.string.error_not_allowed else R.string.student_cards_empty
                        ),
                        modifier = Modifier.padding(horizontal = 16.dp),
                    )
                }
            } else {
                // The initialPage is used only when the pager state is first created. The page
                // count is a lambda, so it is read again when the list grows or shrinks.
                val pagerState = rememberPagerState(initialPage = state.selectedIndex) { state.studentCards.size }
                // The settled page is the selected card, so actions and details follow the swipe.
                LaunchedEffect(pagerState) {
                    // snapshotFlow also emits the current settled page when collection starts.
                    // This tells the view model the initial page, not just later swipes.
                    snapshotFlow { pagerState.settledPage }.collect { model.selectStudentCard(it) }
                }
                // The 32dp side padding leaves the neighbouring cards partly visible at both
                // edges.
                HorizontalPager(
                    state = pagerState,
                    contentPadding = PaddingValues(horizontal = 32.dp),
                    pageSpacing = 8.dp,
                ) { page ->
                    with(StudentCardPageContent(state, now, pagerState, showCardDetail)) {
                        // The page content object is rebuilt for each page with the current state,
                        // clock, pager state and detail callback, and then invoked for that page
                        // index.
                        invoke(page)
                    }
                }
                // With no selected card, only the pager is shown and both the actions and the
                // details are left out.
                state.selectedStudentCard?.let { studentCard ->
                    Spacer(Modifier.height(16.dp))
                    // StudentCardActions offers the QR button only for a non-blank scheme, so
                    // orEmpty just meets the non-null parameter. The refresh action reloads the
                    // whole card list.
                    StudentCardActions(
                        studentCard = studentCard,
                        now = now,
                        onShowQrCode = {
                            navigator.navigate(
                                QrCodeDialogScreenDestination(
                                    qrCodeScheme = studentCard.qrCodeScheme.orEmpty(),
                                    totpSecret = studentCard.totpSecret,
                                ).toRoute()
                            )
                        },
                        onRefresh = { model.loadStudentCards() },
                        onShowCardDetail = { showCardDetail(studentCard) },
                        modifier = Modifier.padding(horizontal = 16.dp),
                    )
                    Spacer(Modifier.height(16.dp))
                    StudentCardDetails(
                        studentCard = studentCard,
                        now = now,
                        modifier = Modifier.padding(horizontal = 16.dp),
                    )
                }
            }
        }
        // The loading item comes after the Column in the Box, so it is drawn on top of the cards.
        if (state.isLoading) LodingItem()
    }
}

/**
 * A valid card offers its QR code, an expired one (or one without a QR scheme) a refresh instead;
 * the card detail is offered where the card has one and is valid.
 */
@Composable
private fun StudentCardActions(
    studentCard: StudentCard,
    now: Instant,
    onShowQrCode: () -> Unit,
    onRefresh: () -> Unit,
    onShowCardDetail: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val isExpired = studentCard.isExpired(now)
    // All three conditions must hold for the QR button. An unexpired card whose scheme is "" still
    // gets the refresh button.
    val showQrCode = studentCard.action == StudentCardAction.ShowQrCode && !isExpired && !studentCard.qrCodeScheme.isNullOrBlank()
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Exactly one of the QR and refresh buttons is always present, so the row holds one or two
        // buttons. weight(1f) splits the width equally between them.
        if (showQrCode) {
            StudentCardActionButton(R.drawable.ic_qr_code, stringResource(R.string.student_cards_action_show_qr), onShowQrCode, Modifier.weight(1f))
        } else {
            StudentCardActionButton(R.drawable.refresh, stringResource(R.string.student_cards_action_refresh), onRefresh, Modifier.weight(1f))
        }
        // Only STUD and ZAME cards have a detail, and only while the card has not expired.
        if (studentCard.hasCardDetail && !isExpired) {
            StudentCardActionButton(R.drawable.card_detail, stringResource(R.string.student_cards_action_card_detail), onShowCardDetail, Modifier.weight(1f))
        }
    }
}

/**
 * One full-width-share action button: red, 52dp high, an icon and a one-line white label.
 */
@Composable
private fun StudentCardActionButton(
    icon: Int,
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Button(
        modifier = modifier.height(52.dp),
        onClick = onClick,
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(containerColor = redUK),
    ) {
        Icon(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color.White,
        )
        Spacer(Modifier.width(8.dp))
        Text(text = text, color = Color.White, maxLines = 1)
    }
}

@Composable
private fun StudentCardDetails(
    studentCard: StudentCard,
    now: Instant,
    modifier: Modifier = Modifier,
) {
    // listOfNotNull drops every row whose field is null; only the holder row is always present.
    // The order of the list is the order on screen. When cardTypeName is null, passTypeName
    // appears twice: as the type and as the licence type.
    val rows = listOfNotNull(
        DetailsRowData(stringResource(R.string.student_card_holder_name_label), studentCard.holderName()),
        (studentCard.cardTypeName ?: studentCard.passTypeName)?.let {
            DetailsRowData(stringResource(R.string.student_card_type_label), it)
        },
        studentCard.licenceNumber?.let { DetailsRowData(stringResource(R.string.student_card_id_label), it) },
        studentCard.personNumber?.let {
            DetailsRowData(stringResource(R.string.student_card_person_number_label), it.toString())
        },
        studentCard.organizationName?.let {
            DetailsRowData(stringResource(R.string.student_card_organization_label), it)
        },
        studentCard.escEsi?.let { DetailsRowData(stringResource(R.string.student_card_esi_number_label), it) },
        studentCard.passTypeName?.let {
            DetailsRowData(stringResource(R.string.student_card_licence_type_label), it)
        },
        studentCard.licenceValidTo?.let {
            DetailsRowData(stringResource(R.string.student_card_licence_validity_label), it.toDisplayDate())
        },
        studentCard.validFrom?.let {
            DetailsRowData(stringResource(R.string.student_card_valid_from_label), it.toDisplayDate())
        },
        studentCard.validTo?.let {
            DetailsRowData(stringResource(R.string.student_card_validity_label), it.toDisplayDate())
        },
        // The offline validity decides expiry, so an expired card shows it in red.
        studentCard.offlineValidTo?.let {
            // Only this row passes its own value colour. It turns red as soon as the ticking clock
            // passes the expiry.
            DetailsRowData(
                stringResource(R.string.student_card_offline_validity_label),
                it.toDisplayDate(),
                if (studentCard.isExpired(now)) redUK else Color.Black,
            )
        },
    )

    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        shape = RoundedCornerShape(10.dp),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = stringResource(R.string.student_cards_details_title),
                color = blueUK,
                fontWeight = FontWeight.Bold,
            )
            // Label and value each take half of the row. The value is right-aligned and in
            // semibold.
            rows.forEach { row ->
                Row(modifier = Modifier.fillMaxWidth()) {
                    Text(text = row.label, color = grayUk, modifier = Modifier.weight(1f))
                    Text(
                        text = row.value,
                        color = row.valueColor,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.End,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}
