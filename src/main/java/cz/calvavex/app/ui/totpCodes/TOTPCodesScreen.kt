/*
 * Shows the saved TOTP codes as a list of cards, with a button below the list that opens the QR
 * scanner route to add a code. The screen reads the list from the view model's state flow. It also
 * reads a duplicate-code flag from the current back stack entry's saved state handle and shows an
 * error dialog while that flag is true. Each card slides left on a horizontal drag to reveal a red
 * delete action. A confirmation dialog must be answered before the delete callback reaches the
 * view model. Two helpers build the card header and the delete-dialog name from the code's issuer
 * and label.
 */
package cz.calvavex.app.ui.totpCodes

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import cz.calvavex.app.App
import cz.calvavex.app.R
import cz.calvavex.app.di.totpCodesViewModel
import cz.calvavex.app.model.SavedTotpCode
import cz.calvavex.app.ui.composables.GrayHeaderText
import cz.calvavex.app.ui.composables.NoRequestCardItem
import cz.calvavex.app.ui.composables.TOTPCodeCardItem
import cz.calvavex.app.ui.theme.grayUk
import cz.calvavex.app.ui.theme.redUK
import java.util.Locale
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun TOTPCodesScreen(
    navigator: NavController,
    modifier: Modifier = Modifier,
    model: TOTPCodesViewModel = totpCodesViewModel(
        dataStoreRepository = App.appModule.dataStoreRepository
    )
) {

    // Collection is lifecycle-aware, so the screen stops collecting while not at least started,
    // and each new codes list recomposes the list below.
    val state = model.state.collectAsStateWithLifecycle()
    // The flag falls back to false when there is no current back stack entry. Closing the dialog
    // writes false to the same key, which hides it again.
    val showDuplicateDialog = navigator.currentBackStackEntry
        ?.savedStateHandle
        ?.getStateFlow(TotpDuplicateCodeDialogKey, initialValue = false)
        ?.collectAsStateWithLifecycle()
        ?.value
        ?: false

    Scaffold(
        modifier = modifier,
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text(text = stringResource(R.string.totp_codes_title)) },
                navigationIcon = {
                    IconButton(
                        onClick = {
                            navigator.navigateUp()
                        },
                        content = {
                            Icon(
                                imageVector =  Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = stringResource(R.string.common_clickable_back)
                            )
                        }
                    )
                },
                colors = TopAppBarDefaults.largeTopAppBarColors(
                    containerColor = redUK,
                    titleContentColor = Color.White
                )
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(grayUk.copy(alpha = 0.12f))
                .padding(innerPadding)
                .padding(horizontal = 16.dp, vertical = 16.dp),
        ) {
            // Weight 1 gives the list or the placeholder all the height left in the column, so the
            // add button below always keeps its 58dp.
            Box(
                modifier = Modifier
                    .weight(1f)
            ) {
                // An empty codes list shows a placeholder card instead of an empty LazyColumn.
                if (state.value.codes.isEmpty()) {
                    NoRequestCardItem(
                        text = stringResource(R.string.totp_codes_empty)
                    )
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(bottom = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Keys are the code ids, so animateItem can animate insertions and
                        // removals. Each item's remembered offset and dialog flag stay with the
                        // same code when the list reorders.
                        itemsIndexed(
                            items = state.value.codes,
                            key = { _, item -> item.code.id }
                        ) { _, item ->
                            TOTPCodesItem(
                                modifier = Modifier.animateItem(),
                                item = item,
                                itemKey = item.code.id,
                                onDeleteRequest = { model.deleteTotpCode(item.code) })
                        }
                    }
                }
            }
            // Adding a code only navigates to the scanner. The new code must come back through the
            // view model's state to appear here.
            Button(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(58.dp),
                onClick = {
                    navigator.navigate(TOTPQRCodeScannerScreenDestination.toRouteName())
                },
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = redUK
                ),
                content = {
                    Icon(
                        imageVector = Icons.Filled.QrCode,
                        contentDescription = stringResource(R.string.totp_codes_add_code)
                    )
                }
            )
        }
    }

    // Dismissing outside the dialog and pressing Close both take the same path and reset the
    // saved-state flag.
    if (showDuplicateDialog) {
        AlertDialog(
            onDismissRequest = { navigator.dismissDuplicateCodeDialog() },
            confirmButton = {
                TextButton(
                    onClick = { navigator.dismissDuplicateCodeDialog() },
                    content = { Text(text = stringResource(R.string.common_button_close)) }
                )
            },
            title = { Text(text = stringResource(R.string.qr_totp_error_title)) },
            text = { Text(text = stringResource(R.string.qr_totp_error_code_exists)) }
        )
    }
}

/**
 * Writes false under the same key the screen observes. Nothing happens when there is no current
 * back stack entry.
 */
private fun NavController.dismissDuplicateCodeDialog() {
    currentBackStackEntry?.savedStateHandle?.set(TotpDuplicateCodeDialogKey, false)
}

/**
 * Draws one code card that can be swiped open to reveal a delete action. The delete reaches the
 * caller only after the Yes button in the confirmation dialog.
 */
@Composable
private fun TOTPCodesItem(
    item: TOTPCodesItemState,
    itemKey: String,
    modifier: Modifier = Modifier,
    onDeleteRequest: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val deleteActionWidth = 96.dp
    val deleteActionGap = 20.dp
    val cardShape = RoundedCornerShape(10.dp)
    // Card offset at which the delete action is fully revealed
    val openedOffsetPx = with(density) { -(deleteActionWidth.toPx() + deleteActionGap.toPx()) }
    // The offset starts at 0, meaning closed, and is kept between openedOffsetPx and 0. With 96dp
    // plus 20dp at density 2.0, openedOffsetPx is -232px. Remembering per itemKey resets the
    // offset, dialog flag and height when the item shows a different code.
    val offsetX = remember(itemKey) { Animatable(0f) }
    var showDeleteDialog by remember(itemKey) { mutableStateOf(false) }
    // The height starts at 0 until the card is first measured, so the red action has no height for
    // that first frame.
    var cardHeightPx by remember(itemKey) { mutableStateOf(0) }

    // Closing runs in the item's composition scope, so the animation is cancelled if the item
    // leaves composition.
    fun closeDeleteAction() {
        scope.launch { offsetX.animateTo(0f) }
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        GrayHeaderText(
            text = getDisplayName(item.code).uppercase(Locale.ROOT),
        )
        // Clipping keeps the card from drawing outside the row while it is shifted left.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clipToBounds()
        ) {
            // Declared before the card, so the card paints over it and it shows only in the space
            // the card uncovers. Its height copies the card's measured height.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .width(deleteActionWidth)
                    .height(with(density) { cardHeightPx.toDp() })
                    .background(
                        color = redUK,
                        shape = cardShape
                    ),
                contentAlignment = Alignment.CenterEnd
            ) {
                // Tapping the action only opens the confirmation dialog. It does not delete
                // anything by itself.
                IconButton(
                    onClick = { showDeleteDialog = true },
                    modifier = Modifier
                        .width(deleteActionWidth)
                        .fillMaxHeight()
                ) {
                    Icon(
                        imageVector = Icons.Default.Delete,
                        contentDescription = stringResource(R.string.totp_codes_delete_confirm),
                        tint = Color.White
                    )
                }
            }
            // The size is measured before the offset is applied, so sliding the card never changes
            // the height passed to the red action.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .onSizeChanged { cardHeightPx = it.height }
                    .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                    .pointerInput(itemKey) {
                        // Consuming each horizontal change keeps the drag from reaching other
                        // gesture handlers. A cancelled drag always animates the card back to
                        // closed.
                        detectHorizontalDragGestures(
                            onDragCancel = { closeDeleteAction() },
                            onDragEnd = {
                                scope.launch {
                                    // The card settles open when it was dragged past half the
                                    // opened distance. With -232px, releasing at -150px (below
                                    // -116) opens it fully, while releasing at -80px closes it.
                                    val target = if (offsetX.value < openedOffsetPx / 2) {
                                        openedOffsetPx
                                    } else {
                                        0f
                                    }
                                    offsetX.animateTo(target)
                                }
                            },
                            onHorizontalDrag = { change, dragAmount ->
                                change.consume()
                                scope.launch {
                                    // Each drag delta launches a snap, clamped so the card can't
                                    // move right of its rest position or further left than fully
                                    // open.
                                    offsetX.snapTo(
                                        (offsetX.value + dragAmount).coerceIn(openedOffsetPx, 0f)
                                    )
                                }
                            }
                        )
                    },
                contentAlignment = Alignment.TopStart
            ) {
                // The card shows the generated code and its progress from the item state.
                TOTPCodeCardItem(
                    code = item.generatedCode,
                    progress = item.progress,
                )
            }
        }
        // Yes only clears the flag and calls onDeleteRequest, leaving the card open. No and
        // outside dismissal also slide the card back to closed.
        if (showDeleteDialog) {
            AlertDialog(
                onDismissRequest = {
                    showDeleteDialog = false
                    closeDeleteAction()
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            showDeleteDialog = false
                            onDeleteRequest()
                        },
                        content = { Text(text = stringResource(R.string.common_button_yes)) }
                    )
                },
                dismissButton = {
                    TextButton(
                        onClick = {
                            showDeleteDialog = false
                            closeDeleteAction()
                        },
                        content = { Text(text = stringResource(R.string.common_button_no)) }
                    )
                },
                title = { Text(text = stringResource(R.string.totp_codes_delete_title)) },
                text = {
                    Text(
                        text = stringResource(
                            R.string.totp_codes_delete_message,
                            getDeleteDialogDisplayName(item.code)
                        )
                    )
                }
            )
        }
    }
}

/**
 * A blank issuer counts as absent, and a blank label or "-" counts as absent. An "issuer:" prefix
 * is stripped from the label, then the rest is trimmed. For example, issuer "Bank" with label
 * "Bank: user1" gives "Bank: user1". Label "user1" with no issuer gives "user1". Neither gives
 * "-".
 */
private fun getDisplayName(totpCode: SavedTotpCode): String {
    val issuer = totpCode.issuer?.takeIf { it.isNotBlank() }
    val label = totpCode.label
        .takeIf { it.isNotBlank() && it != "-" }
        ?.removePrefix("${issuer}:")
        ?.trim()

    return when {
        issuer != null && label != null -> "$issuer: $label"
        issuer != null -> issuer
        label != null -> label
        else -> "-"
    }
}

/**
 * Uses the same issuer and label rules as getDisplayName but joins them without a space after the
 * colon. For example, issuer "Bank" with label "Bank: user1" trims to "user1" and returns
 * "Bank:user1" for the dialog message.
 */
private fun getDeleteDialogDisplayName(totpCode: SavedTotpCode): String {
    val issuer = totpCode.issuer?.takeIf { it.isNotBlank() }
    val label = totpCode.label
        .takeIf { it.isNotBlank() && it != "-" }
        ?.removePrefix("${issuer}:")
        ?.trim()

    return when {
        issuer != null && label != null -> "$issuer:$label"
        issuer != null -> issuer
        label != null -> label
        else -> "-"
    }
}
