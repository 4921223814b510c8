// Stand-in for firebase-analytics-ktx's ParametersBuilder (com.google.firebase:firebase-analytics):
// part of the analytics stand-in (events need Google's servers); builds an event's parameter Bundle.
package com.google.firebase.analytics

import android.os.Bundle

class ParametersBuilder {
    val bundle = Bundle()

    /**
     * Only String values are taken here, while the real builder also has overloads for Long,
     * Double and Bundle.
     */
    fun param(key: String, value: String) {
        bundle.putString(key, value)
    }
}
