/*
 * Records a channel id under its preference key; each call overwrites the previous id.
 */
package cz.calvavex.app.data

import androidx.datastore.preferences.core.MutablePreferences
import cz.calvavex.app.data.DataStoreRepositoryImpl.Companion.LAST_SUCESSFULL_REQUEST_CHANNEL_ID

suspend fun MutablePreferences.saveLastSucessfullRequestChannelId(channelId: String) {
    this[LAST_SUCESSFULL_REQUEST_CHANNEL_ID] = channelId
}
