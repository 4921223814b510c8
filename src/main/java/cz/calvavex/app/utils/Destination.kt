package cz.calvavex.app.utils

/**
 * A navigation route; its name is the destination's simple class name unless it takes arguments.
 */
interface Destination {
    fun toRouteName(): String = this::class.simpleName!!
}
