package fr.quadavel.heimdall.app.health

import android.content.Context

/**
 * Health sync settings and state, kept in SharedPreferences so that the bridge and
 * HealthSyncWorker share them.
 */
class HealthSyncPrefs(context: Context) {

    private val prefs = context.getSharedPreferences("heimdall_health_sync", Context.MODE_PRIVATE)

    var apiKey: String
        get() = prefs.getString("api_key", "") ?: ""
        set(value) = prefs.edit().putString("api_key", value).apply()

    var serverUrl: String
        get() = prefs.getString("server_url", "") ?: ""
        set(value) = prefs.edit().putString("server_url", value).apply()

    var enabled: Boolean
        get() = prefs.getBoolean("enabled", false)
        set(value) = prefs.edit().putBoolean("enabled", value).apply()

    /** Background sync period; WorkManager accepts 15 minutes at the least. */
    var syncIntervalMinutes: Int
        get() = prefs.getInt("sync_interval_minutes", 60)
        set(value) = prefs.edit().putInt("sync_interval_minutes", value).apply()

    /** JWT of the signed-in user, stored by the bridge's storeJwt for background sync */
    var jwt: String
        get() = prefs.getString("jwt", "") ?: ""
        set(value) = prefs.edit().putString("jwt", value).apply()

    /** Epoch milliseconds */
    var lastSyncTimestamp: Long
        get() = prefs.getLong("last_sync_timestamp", 0)
        set(value) = prefs.edit().putLong("last_sync_timestamp", value).apply()

    /** Epoch milliseconds */
    var lastFullResyncTimestamp: Long
        get() = prefs.getLong("last_full_resync_timestamp", 0)
        set(value) = prefs.edit().putLong("last_full_resync_timestamp", value).apply()

    /** JSON of the last sync report, shown by the UI */
    var lastSyncStatus: String
        get() = prefs.getString("last_sync_status", "") ?: ""
        set(value) = prefs.edit().putString("last_sync_status", value).apply()
}
