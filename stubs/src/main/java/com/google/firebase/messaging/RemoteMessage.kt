// Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase:firebase-messaging):
// push messages come from Google's servers, which can't be reached here. Like the real one it wraps
// the message's Bundle: "gcm.notification.title"/"gcm.notification.body" make the notification
// block, other keys not reserved by FCM ("google.*", "gcm.*", "from", "collapse_key") the data.
package com.google.firebase.messaging

import android.content.Intent
import android.os.Bundle

class RemoteMessage(private val bundle: Bundle) {

    /** Builds a message as the push servers would deliver it, e.g. for a test. */
    constructor(title: String?, body: String?, data: Map<String, String> = emptyMap()) : this(Bundle().apply {
        // This constructor exists only in the stub. The real class builds messages with
        // RemoteMessage.Builder.
        title?.let { putString(KEY_TITLE, it) }
        body?.let { putString(KEY_BODY, it) }
        data.forEach { (key, value) -> putString(key, value) }
    })

    val notification: Notification?
        get() = if (bundle.containsKey(KEY_TITLE) || bundle.containsKey(KEY_BODY)) {
            Notification(bundle.getString(KEY_TITLE), bundle.getString(KEY_BODY))
        } else {
            null
        }

    val data: Map<String, String>
        get() = bundle.keySet()
            .filterNot { it.startsWith("google.") || it.startsWith("gcm.") || it == "from" || it == "collapse_key" }
            .mapNotNull { key -> bundle.getString(key)?.let { key to it } }
            .toMap()

    /** The intent FCM delivers the message with: action MESSAGING_EVENT, the bundle as extras. */
    fun toIntent(): Intent = Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtras(bundle)

    class Notification(val title: String?, val body: String?)

    private companion object {
        const val KEY_TITLE = "gcm.notification.title"
        const val KEY_BODY = "gcm.notification.body"
    }
}
