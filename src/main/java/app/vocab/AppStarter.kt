/*
 * Decides, on each call from a screen, whether to show a rating dialog. It keeps a start count,
 * the time of the first counted start and an "asked" flag in a private preferences file. Once
 * "asked" is set, nothing is counted or shown again. The dialog only comes up after both the count
 * and the elapsed time pass their limits.
 */
package app.vocab

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog

/**
 * Counts the starts of the app's screens that call it (the start screen, a finished course). After
 * 7 starts spread over at least 3 days it asks once to rate the app in the store; "Later" starts
 * the count again.
 */
object AppStarter {
    private const val PREFS = "app_starter"
    private const val STARTS_BEFORE_ASKING = 7
    private const val DAYS_BEFORE_ASKING = 3
    private const val DAY_MS = 24L * 60 * 60 * 1000

    fun start(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // "Rate" and "No, thanks" both set this flag, so after either answer every later call
        // returns here.
        if (prefs.getBoolean("asked", false)) return
        val now = System.currentTimeMillis()
        val starts = prefs.getInt("starts", 0) + 1
        // The first counted start stores now. Later starts keep that stored time, so elapsed time
        // is measured from it.
        val firstStart = prefs.getLong("first_start", now)
        prefs.edit().putInt("starts", starts).putLong("first_start", firstStart).apply()
        // Both limits must be met. For example, a 7th start 2 days after the first shows nothing,
        // but an 8th start a day later does, because the count keeps growing past 7.
        if (starts < STARTS_BEFORE_ASKING || now - firstStart < DAYS_BEFORE_ASKING * DAY_MS) return

        AlertDialog.Builder(context)
            .setTitle("Rate the app")
            .setMessage("Do you like learning Spanish with us? Please rate the app, it helps a lot!")
            .setPositiveButton("Rate") { _, _ ->
                prefs.edit().putBoolean("asked", true).apply()
                val market = Uri.parse("market://details?id=" + context.packageName)
                // Opens the store app through its market URI. When no activity handles that
                // scheme, the same listing opens in a browser instead.
                try {
                    context.startActivity(Intent(Intent.ACTION_VIEW, market))
                } catch (e: ActivityNotFoundException) {
                    context.startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + context.packageName)))
                }
            }
            .setNeutralButton("Later") { _, _ ->
                prefs.edit().putInt("starts", 0).putLong("first_start", System.currentTimeMillis()).apply()
            }
            .setNegativeButton("No, thanks") { _, _ -> prefs.edit().putBoolean("asked", true).apply() }
            .show()
    }
}
