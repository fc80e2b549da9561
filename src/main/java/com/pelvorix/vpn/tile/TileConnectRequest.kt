/*
 * Issues a one-time token for opening the main activity from the tile, keeping the token and its
 * creation time in private preferences. consume accepts an intent only if it carries the matching
 * token within two minutes, and it clears the token either way once the token matches.
 */
package com.pelvorix.vpn.tile

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.pelvorix.vpn.ui.MainActivity
import java.util.UUID

/**
 * Capability scoped to one unique tile activation.
 */
internal object TileConnectRequest {
    private const val PREFERENCES = "qs_tile_pending_request"
    private const val ACTION = "com.pelvorix.vpn.TILE_CONNECT"
    private const val EXTRA_TOKEN = "melissa_tile_request"
    private const val MAX_AGE_MS = 120_000L

    /**
     * Synchronized on the object, so a create and a consume never interleave their preference
     * reads and writes.
     */
    @Synchronized
    fun create(context: Context): Intent {
        val token = UUID.randomUUID().toString()
        // Each call overwrites the previous token, so only the newest intent can pass consume.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
            .putString("token", token)
            .putLong("created", SystemClock.elapsedRealtime())
            .apply()
        return openApplication(context)
            .setAction(ACTION)
            .putExtra(EXTRA_TOKEN, token)
    }

    fun openApplication(context: Context): Intent = Intent(context, MainActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)

    @Synchronized
    fun consume(context: Context, intent: Intent?): Boolean {
        if (intent?.action != ACTION) return false
        // A missing extra, or an exception while reading it, rejects the intent.
        val token = runCatching { intent.getStringExtra(EXTRA_TOKEN) }.getOrNull() ?: return false
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        if (token != preferences.getString("token", null)) return false
        // If no timestamp is stored, the default makes the age exceed the window. The elapsed
        // clock restarts at boot, so a token from before a reboot gives a negative age and is
        // rejected.
        val age = SystemClock.elapsedRealtime() - preferences.getLong("created", -MAX_AGE_MS)
        // The token is cleared once matched, even when it has expired, so each token can succeed
        // at most once.
        preferences.edit().remove("token").remove("created").apply()
        intent.removeExtra(EXTRA_TOKEN)
        intent.action = null
        // For example, a token created at 10,000 is accepted at 130,000 (age 120,000) but rejected
        // at 130,001.
        return age in 0..MAX_AGE_MS
    }
}
