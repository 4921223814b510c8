/*
 * Closed set of PIN keypad events, where only add carries the typed key.
 */
package cz.calvavex.app.ui.pin

sealed class PinKeyEvent {
    data class add(val key: String) : PinKeyEvent()
    class next : PinKeyEvent()
    class remove : PinKeyEvent()
    class removeAll : PinKeyEvent()
    class addAll : PinKeyEvent()
}
