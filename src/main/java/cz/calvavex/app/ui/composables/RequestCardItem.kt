/*
 * Shows one login confirmation request as a white card and, on demand, as a red modal bottom sheet
 * listing the request's details with confirm and cancel buttons; an empty-state card and a
 * title/value row used inside the sheet sit alongside. The caller owns visibility: the card reads
 * `showBottomSheet` from `AutentizationState` and reports every change through
 * `showSheetCallBack`, keeping no flag of its own. Confirm and cancel first hide the sheet in a
 * coroutine, then report `false`, then run the yes or no callback. Dates are converted in the
 * system default time zone before formatting.
 */
package cz.calvavex.app.ui.composables

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cz.calvavex.app.R
import cz.calvavex.app.ui.autentization.AutentizationState
import cz.calvavex.app.ui.theme.blueUK
import cz.calvavex.app.ui.theme.grayUk
import cz.calvavex.app.ui.theme.redUK
import cz.calvavex.app.utils.dateFormat
import cz.calvavex.app.utils.dateTimeFormat
import cz.calvavex.app.utils.timeFormat

import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toJavaLocalDateTime
import kotlinx.datetime.toLocalDateTime

/**
 * Preview of the empty-state card with its default text.
 */
@Preview
@Composable
fun NoRequestCardItemPreview(){
    NoRequestCardItem()
}

/**
 * The text gets a fixed 100dp height, and `wrapContentHeight` centres it vertically inside that
 * box, so the card keeps the same height for short messages; the default text is read from
 * resources when composed.
 */
@Composable
fun NoRequestCardItem(
    text:String = stringResource(id = R.string.no_verification),
    modifier: Modifier = Modifier
) {
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        shape = RoundedCornerShape(10.dp))
    {
        Text(
            modifier = Modifier
                .padding(16.dp)
                .height(100.dp)
                .wrapContentHeight(Alignment.CenterVertically)
                .align(Alignment.CenterHorizontally)
            ,
            text = text,
            textAlign = TextAlign.Center,
            color = grayUk
        )
    }
}
/**
 * With a null state, no detail rows are drawn and the card shows "-" for both date and
 * application.
 */
@Preview
@Composable
fun RequestCardItemPreview(){
    RequestCardItem(null,{},{})
}
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RequestCardItem(
    mainState: AutentizationState?,
    yesCallBack:()->Unit,
    noCallBack: () -> Unit,
    showSheetCallBack: (Boolean) -> Unit = {}
) {
    // The sheet follows the state's showBottomSheet; without a state (preview) it is shown.
    val showSheet = mainState?.showBottomSheet ?: true
    // `skipPartiallyExpanded` makes the sheet go straight to fully expanded, with no half-open
    // stop.
    val modalBottomSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()

    // `hide()` suspends until the slide-out animation ends, and only then is visibility reported
    // `false`; reversing the order would drop the sheet from composition at once, with no exit
    // animation. `noCallBack` runs last, after visibility is reset.
    val cancelModalBottomSheet: () -> Unit = {
        scope.launch {
            modalBottomSheetState.hide()
            showSheetCallBack(false)
            noCallBack()
        }
    }
    // Same sequence as cancel, ending with `yesCallBack` instead.
    val confirmModalBottomSheet: () -> Unit = {
        scope.launch {
            modalBottomSheetState.hide()
            showSheetCallBack(false)
            yesCallBack()
        }
    }
    // The sheet opens when the state asks for it; tapping the card toggles it.
    if (showSheet) {
        // A scrim tap or back press only reports `false`; neither `yesCallBack` nor `noCallBack`
        // runs. The empty `dragHandle` removes the handle, and the content area is at least 500dp
        // tall.
        ModalBottomSheet(
            onDismissRequest = { showSheetCallBack(false) },
            modifier = Modifier.defaultMinSize(minHeight = 500.dp),
            dragHandle = {},
            sheetState = modalBottomSheetState,
            containerColor = redUK){
            // Vertical scrolling keeps the buttons reachable when the icon and detail rows exceed
            // the screen height.
            Column(modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally) {

                Icon(
                    modifier = Modifier.padding(0.dp).size(240.dp),
                    imageVector =  ImageVector.vectorResource(id = R.drawable.app_icon),
                    contentDescription = "logo",
                    tint = Color.White)
                // The background comes before the padding, so the 16dp side padding is also
                // painted white and each row forms a white strip across the red sheet.
                val columnMOdifier = Modifier
                    .background(Color.White)
                    .padding(horizontal = 16.dp)
                // Each detail row is drawn only when its field is non-null; a missing field leaves
                // no placeholder row.
                mainState?.authorizationRequest?.name?.let { ColumnItem(title = stringResource(id = R.string.user), text = it, modifier = columnMOdifier) }
                mainState?.authorizationRequest?.email?.let { ColumnItem(title = stringResource(id = R.string.email), text = it, modifier = columnMOdifier) }
                mainState?.authorizationRequest?.username?.let { ColumnItem(title = stringResource(id = R.string.user_name), text = it, modifier = columnMOdifier) }
                mainState?.authorizationRequest?.application?.let { ColumnItem(title = stringResource(id = R.string.application), text = it, modifier = columnMOdifier) }
                // `requestedAt` is turned into a local date-time in the system default zone, then
                // into a Java `LocalDateTime` for the `dateFormat` and `timeFormat` formatters,
                // giving two separate rows.
                mainState?.authorizationRequest?.requestedAt?.let {
                    val ldt = it.toLocalDateTime(TimeZone.currentSystemDefault()).toJavaLocalDateTime()
                    val date = dateFormat.format(ldt)
                    val time = timeFormat.format(ldt)
                    ColumnItem(title = stringResource(id = R.string.date), text = date, modifier = columnMOdifier)
                    ColumnItem(title = stringResource(id = R.string.time), text = time, modifier = columnMOdifier)
                }
                mainState?.authorizationRequest?.ipAddress?.let { ColumnItem(title = stringResource(id = R.string.ip_address), text = it, modifier = columnMOdifier) }
                // Modifier order matters: a white full-width background, then 16dp padding, then a
                // blue rounded background drawn only inside that padding, giving a blue button on
                // a white strip.
                TextButton(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White)
                        .padding(16.dp)
                        .background(blueUK, RoundedCornerShape(8.dp))
                    ,
                    onClick = { confirmModalBottomSheet.invoke() },
                ){
                    Text(stringResource(id = R.string.confirmation), color = Color.White, fontWeight = FontWeight.Bold)
                }
                // Unpadded, so the cancel button is a plain blue label on white directly under the
                // confirm strip.
                TextButton(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White)
                    ,
                    onClick = { cancelModalBottomSheet.invoke() },
                ){
                    Text(stringResource(id = R.string.cancel), color = blueUK, fontWeight = FontWeight.Bold)
                }
                // The 50dp white spacer keeps the bottom of the sheet white below the buttons
                // rather than red.
                Spacer(modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp)
                    .background(Color.White)
                )
            }
        }
    }
    // The card is drawn whatever the sheet state, and tapping it asks the caller for the opposite
    // of the current visibility.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        shape = RoundedCornerShape(10.dp),
        onClick = {showSheetCallBack(!showSheet)},
        ){
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start)
        {
            // The padding, background, padding chain insets a red circle 8dp inside the 100dp box
            // and the icon a further 8dp: the circle is 84dp wide (100 − 16) and the icon 68dp (84
            // − 16).
            Box(modifier = Modifier.size(100.dp), contentAlignment = Alignment.TopStart){
                Icon(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(8.dp)
                        .background(redUK, CircleShape)
                        .padding(8.dp),
                    imageVector =  ImageVector.vectorResource(id = R.drawable.app_icon),
                    contentDescription = stringResource(id = R.string.logo),
                    tint = Color.White)
            }
            Spacer(modifier = Modifier.width(16.dp))
            Column (verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start){
                Text(text = stringResource(id = R.string.login_confirmation), fontSize = 22.sp, color = blueUK)
                Spacer(modifier = Modifier.height(4.dp))
                // Any null in the chain leaves `date` null, so `!!` throws and the catch yields
                // "-"; formatting failures fall back the same way. For example, a null state shows
                // "-".
                val authDate = try{
                    val date = mainState?.authorizationRequest?.requestedAt?.toLocalDateTime(TimeZone.currentSystemDefault())?.toJavaLocalDateTime()
                    dateTimeFormat.format(date!!)
                }catch (e:Exception){
                    "-"
                }
                Text(text = authDate, fontSize = 12.sp, color = blueUK)
                Spacer(modifier = Modifier.height(8.dp))
                // Falls back to "-" when there is no state, no request, or no application name.
                Text(text = mainState?.authorizationRequest?.application?:"-", fontSize = 12.sp, color = blueUK)
            }
        }
    }
}

@Preview
@Composable
fun ColumnItemPreview(){
    ColumnItem(title = "test", text = "test test")
}
/**
 * Stacks a gray title over a bold blue value, with 8dp spacing above and below and a 1dp gray
 * divider at 40% alpha. The caller's modifier wraps the whole column, so its background and
 * padding also cover the divider.
 */
@Composable
fun ColumnItem(
    title:String,
    text:String,
    modifier: Modifier = Modifier
){
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = modifier){
        Spacer(modifier = Modifier.height(8.dp))
        Text(text = title,color = grayUk)
        Text(text = text, fontSize = 18.sp, fontWeight = FontWeight.Bold, color = blueUK)
        Spacer(modifier = Modifier.height(8.dp))
        Box(modifier = Modifier
            .height(1.dp)
            .fillMaxWidth()
            .background(grayUk.copy(alpha = 0.4f)))
    }
}
