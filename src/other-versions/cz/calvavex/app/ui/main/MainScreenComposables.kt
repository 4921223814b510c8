/*
 * Wraps MainScreenLambda1 in a composable lambda kept as a value.
 */
package cz.calvavex.app.ui.main

import androidx.compose.runtime.Composable

@Suppress("unused")
internal val lambda1: @Composable () -> Unit =
    {
        MainScreenLambda1()
    }
