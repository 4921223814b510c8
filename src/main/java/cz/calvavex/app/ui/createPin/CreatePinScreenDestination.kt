/*
 * Draws the two-step PIN creation screen and its on-screen keypad, and turns view-model events
 * into a shake or into navigation. CreatePinScreen collects pinState from CreatePinViewModel and
 * passes it to CreatePinContent. Each key press goes back to the model's onEvent as a PinKeyEvent.
 * CreatePinScreen also collects the model's sharedFlow through CreatePinScreenEventCollector. A
 * single Animatable offset is created here and shared by the PIN dots and animateText, so a shake
 * moves whichever row of dots is showing. The keypad's enter key only works once the current entry
 * has four digits.
 */
package cz.calvavex.app.ui.createPin

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.keyframes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import cz.calvavex.app.App
import cz.calvavex.app.R
import cz.calvavex.app.di.createPinViewModel
import cz.calvavex.app.ui.SecurityViewModel
import cz.calvavex.app.ui.composables.BlueHeaderText
import cz.calvavex.app.ui.composables.SeparatorItem
import cz.calvavex.app.ui.pin.PinKeyEvent
import cz.calvavex.app.ui.theme.blueUK
import cz.calvavex.app.ui.theme.grayUk
import cz.calvavex.app.utils.Destination
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable

/**
 * Navigation argument for this screen; changePin tells the event collector whether to go back up
 * or on to the tutorial.
 */
@Serializable
data class CreatePinScreenDestination(val changePin: Boolean? = false) {

    companion object : Destination {
        /**
         * Route template whose {changePin} placeholder is filled by toRoute.
         */
        override fun toRouteName() = "CreatePinScreenDestination/{changePin}"
    }

    /**
     * Puts the flag into the route, so false gives "CreatePinScreenDestination/false"; a null flag
     * becomes the text "null".
     */
    fun toRoute(): String {
        return "CreatePinScreenDestination/$changePin"
    }
}

@Composable
fun CreatePinScreen(
    navigator: NavController,
    args: CreatePinScreenDestination,
    model: CreatePinViewModel = createPinViewModel(App.appModule.dataStoreRepository),
    securityViewModel: SecurityViewModel,
) {
    // Drives which prompt, dot count and keypad state are shown.
    val pinState by model.pinState.collectAsStateWithLifecycle()
    // Starts as null until the saved-PIN flow emits.
    val savedPin by model.savedPin.collectAsStateWithLifecycle(initialValue = null)
    val coroutineScope = rememberCoroutineScope()
    val view = LocalView.current
    // Horizontal shake offset in dp, resting at 0; kept across recompositions so animateText and
    // the PIN dots share one value.
    val offset = remember { Animatable(0f) }


    println("XXXX PIN ${savedPin?.let { "****" }}")

    // The constant key makes this start once when the screen enters composition and keep
    // collecting the model's events until it leaves.
    LaunchedEffect(key1 = true) {
        model.sharedFlow.collect(
            CreatePinScreenEventCollector(offset, coroutineScope, view, model, securityViewModel, args, navigator)
        )
    }

    CreatePinContent(pinState, { model.onEvent(it) }, offset)
}

/**
 * Shows the prompt and dots for pin1 while isFirstScreen is true and for pin2 after that, with the
 * keypad below.
 */
@Composable
fun CreatePinContent(pinState: CreatePinState, callback: (PinKeyEvent) -> Unit, offset: Animatable<Float, AnimationVector1D>) {
    Column(
        modifier = Modifier.background(Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // weight(1f) lets the prompt area take all height not used by the separator and keypad.
        Box(
            Modifier
                .fillMaxWidth()
                .weight(1f), contentAlignment = Alignment.Center
        ) {
            Column {
                if (pinState.isFirstScreen) {
                    BlueHeaderText(
                        stringResource(id = R.string.create_pin_text),
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp),
                        TextAlign.Center
                    )

                    // Fills one dot per digit typed so far; the x offset is where the shake shows.
                    PointBox(
                        pinState.pin1.length, modifier = Modifier
                            .align(Alignment.CenterHorizontally)
                            .padding(top = 50.dp)
                            .offset(offset.value.dp, 0.dp)
                    )
                } else {
                    BlueHeaderText(
                        stringResource(id = R.string.create_pin_again_text),
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp),
                        TextAlign.Center
                    )

                    PointBox(
                        pinState.pin2.length, modifier = Modifier
                            .align(Alignment.CenterHorizontally)
                            .padding(top = 50.dp)
                            .offset(offset.value.dp, 0.dp)
                    )
                }
            }

        }

        SeparatorItem()

        Box(
            Modifier
                .fillMaxWidth()
                .wrapContentHeight(), contentAlignment = Alignment.BottomEnd
        ) {
            // The enter key turns on only at exactly four digits, e.g. pin1 "123" leaves it grey
            // and not clickable, while "1234" enables it.
            if (pinState.isFirstScreen) {
                val showNext = pinState.pin1.length == 4
                PinKeyboard(callback, showNext)
            } else {
                val showDone = pinState.pin2.length == 4
                PinKeyboard(callback, showDone)
            }
        }
    }
}

@Preview
@Composable
fun PointBoxPreview() {
    PointBox(4)
}

/**
 * Draws patternSize + 1 slots because the range 0..patternSize includes its end, so the default 3
 * gives four slots.
 */
@Composable
fun PointBox(
    length: Int = 0,
    patternSize: Int = 3,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        val shape = RoundedCornerShape(10.dp)
        val boxModifier = Modifier
            .padding(8.dp)
            .height(40.dp)
            .width(40.dp)

        (0..patternSize).forEach { index ->
            Box(modifier = boxModifier, contentAlignment = Alignment.Center) {

                // A slot gets a black dot when its index is below length, e.g. length 2 fills
                // slots 0 and 1 and leaves 2 and 3 empty.
                if (length > index) {
                    Box(
                        modifier = Modifier
                            .size(15.dp)
                            .clip(CircleShape)
                            .background(color = Color.Black)
                    )
                }

                // Blue underline drawn in every slot, filled or not.
                Box(
                    modifier = Modifier
                        .height(3.dp)
                        .fillMaxWidth()
                        .align(Alignment.BottomCenter)
                        .background(blueUK)
                )
            }

        }
    }
}

@Preview
@Composable
fun PinKeyboardPreview() {
    PinKeyboard({})
}

/**
 * Lays out a 3×4 keypad: digits 1–9 in rows, then delete, 0 and enter. Digit keys send add, delete
 * sends remove, and enter sends next.
 */
@Composable
fun PinKeyboard(
    callback: (PinKeyEvent) -> Unit,
    showDone: Boolean = false,
    doneKey: String? = "enter",
    doneKeyResource: ImageVector? = ImageVector.vectorResource(id = R.drawable.enter)
) {

    Box {
        Column {
            // One shared modifier, so every key has the same weight, a 1.5 width-to-height ratio
            // and a white background.
            val modifier = Modifier
                .weight(1f)
                .aspectRatio(1.5f)
                .background(Color.White)
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                KeyboardKey(key = "1",
                    modifier = modifier.clickable {
                        callback(PinKeyEvent.add("1"))
                    })
                KeyboardKey(key = "2",
                    modifier = modifier.clickable {
                        callback(PinKeyEvent.add("2"))
                    })
                KeyboardKey(key = "3",
                    modifier = modifier.clickable {
                        callback(PinKeyEvent.add("3"))
                    })
            }
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                KeyboardKey(key = "4",
                    modifier = modifier.clickable {
                        callback(PinKeyEvent.add("4"))
                    })
                KeyboardKey(key = "5",
                    modifier = modifier.clickable {
                        callback(PinKeyEvent.add("5"))
                    })
                KeyboardKey(key = "6",
                    modifier = modifier.clickable {
                        callback(PinKeyEvent.add("6"))
                    })
            }
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                KeyboardKey(key = "7",
                    modifier = modifier.clickable {
                        callback(PinKeyEvent.add("7"))
                    })
                KeyboardKey(key = "8",
                    modifier = modifier.clickable {
                        callback(PinKeyEvent.add("8"))
                    })
                KeyboardKey(key = "9",
                    modifier = modifier.clickable {
                        callback(PinKeyEvent.add("9"))
                    })
            }
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                KeyboardKey(key = "back",
                    modifier = modifier.clickable {
                        callback(PinKeyEvent.remove())
                    }, keyVector = ImageVector.vectorResource(id = R.drawable.delete))
                KeyboardKey(key = "0",
                    modifier = modifier.clickable {
                        callback(PinKeyEvent.add("0"))
                    })
                // Without showDone the enter key gets no click handler and is drawn as disabled,
                // so next can only be sent with a full entry.
                KeyboardKey(
                    key = "enter",
                    modifier = if (showDone) modifier.clickable {
                        callback(PinKeyEvent.next())
                    } else modifier,
                    enabled = showDone, keyVector = doneKeyResource
                )
            }

        }
    }
}

/**
 * Shows the icon when keyVector is given and the key text otherwise, blue when enabled and grey
 * when not.
 */
@Composable
fun KeyboardKey(
    key: String?,
    modifier: Modifier,
    enabled: Boolean = true,
    keyVector: ImageVector? = null
) {
    Box(
        modifier = modifier
            .fillMaxHeight()
            .fillMaxWidth(),
        contentAlignment = Alignment.Center
    ) {
        if (keyVector != null) {
            val tint = if (enabled) blueUK else grayUk

            Icon(
                keyVector,
                "keyboardKey",
                modifier = Modifier.padding(24.dp), tint = tint
            )

        } else {
            // A null key shows as empty text.
            Text(
                text = key ?: "",
                color = if (enabled) blueUK else grayUk,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Starts the shake in the given scope and returns at once, without waiting for it to finish, then
 * gives haptic feedback if a view was passed.
 */
fun animateText(
    offset: Animatable<Float, AnimationVector1D>,
    coroutineScope: CoroutineScope,
    view: View? = null
) {
    coroutineScope.launch {
        offset.animateTo(
            targetValue = 0f,
            animationSpec = shakeKeyframes
        )
    }

    if (view != null) {

        // REJECT feedback needs API 30 (R) or newer; older devices get LONG_PRESS instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            view.performHapticFeedback(HapticFeedbackConstants.REJECT)
        } else view.performHapticFeedback(
            HapticFeedbackConstants.LONG_PRESS
        )
    }
}

// Shake: the offset steps through 4, -4 and 0 at every tenth of the duration.
private val shakeKeyframes: AnimationSpec<Float> = keyframes {
    // The event collector waits the same 800 ms before clearing the digits, so the two values go
    // together.
    durationMillis = 800
    // i runs 1 to 8, so keyframes fall every 80 ms from 80 to 640 ms with values −4, 0, 4, −4, 0,
    // 4, −4, 0; the animation then settles on the 0 target at 800 ms.
    for (i in 1 until 9) {
        (when (i % 3) {
            0 -> 4f
            1 -> -4f
            else -> 0f
        }) at durationMillis / 10 * i with FastOutLinearInEasing
    }
}
