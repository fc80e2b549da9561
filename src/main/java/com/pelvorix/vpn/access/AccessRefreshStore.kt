/*
 * Keeps the policy's last attempt time in a private SharedPreferences file. The singleton shares
 * one AccessRefreshPolicy across the app, so every caller sees the same schedule.
 */
package com.pelvorix.vpn.access

import android.content.Context
import android.content.SharedPreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AccessRefreshStore @Inject constructor(@ApplicationContext context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences(
        "access_refresh_schedule",
        Context.MODE_PRIVATE
    )

    val policy = AccessRefreshPolicy(
        readLastAttempt = {
            when {
                // Until a save writes version 1, the policy reads 0. Because the interval then
                // counts from epoch, it has elapsed, and the first automatic check with usable
                // profiles gives BACKGROUND.
                preferences.getInt("protocol_catalogue_version", 0) < 1 -> 0L
                // An absent value returns null, which makes the policy save now and skip.
                preferences.contains("last_attempt_millis") -> preferences.getLong("last_attempt_millis", 0L)
                else -> null
            }
        },
        saveLastAttempt = {
            preferences.edit()
                .putLong("last_attempt_millis", it)
                .putInt("protocol_catalogue_version", 1)
                .apply()
        }
    )
}
