/*
 * Offers a rating request. show returns at once once the rate flag in AppSettings is set, and the
 * positive button sets that flag before opening the store listing for the id in
 * R.string.packageName.
 */
package app.rating

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import app.settings.AppSettings
import com.seldefen.haitiradios.R

/** Asks the user to rate the app, unless they already have, and opens its store page on yes. */
class RatingPrompt {

    fun show(activity: Activity) {
        if (AppSettings.getInstance().isRateClicked) return
        AlertDialog.Builder(activity)
            .setMessage(R.string.rating_prompt)
            .setPositiveButton(R.string.settings_rate) { _, _ ->
                AppSettings.getInstance().setRateClicked(true)
                // The flag is set before anything is opened, so a later show returns early even if
                // opening the store then fails.
                val id = activity.getString(R.string.packageName)
                try {
                    // The market scheme needs an app that handles it; when none does,
                    // startActivity throws ActivityNotFoundException and the web listing opens
                    // instead.
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$id")))
                } catch (e: ActivityNotFoundException) {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$id")))
                }
            }
            .setNegativeButton(R.string.later, null)
            .show()
    }
}
