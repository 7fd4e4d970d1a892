/*
 * Gates and switches the dark mode flag. requestDarkMode flips the flag at once when dark mode is
 * unlocked or the user is premium; otherwise it shows a reward video dialog. toggleDarkMode and
 * unlockDarkMode each write a boolean to the backed-up shared preferences on the IO dispatcher.
 * They then update the AppSettings singleton's values on the main dispatcher.
 */
package app.darkmode

import android.content.Context
import android.content.SharedPreferences
import androidx.fragment.app.FragmentManager
import app.ads.RewardVideoDialog
import com.seldefen.haitiradios.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber
import app.settings.AppSettings

class DarkModeManager {
    private var rewardDialog: RewardVideoDialog? = null

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(
            context.getString(R.string.sharedpref_filename_backupped), Context.MODE_PRIVATE
        )
    }

    private fun toggleDarkMode(context: Context, scope: CoroutineScope) {
        // Inverts the current value, with null treated as off: null or false gives true, and true
        // gives false. It is read before the coroutine launches, so it reflects the state at call
        // time.
        val enableDarkMode = AppSettings.getInstance().darkModeEnabled.value != true

        scope.launch {
            withContext(Dispatchers.IO) {
                Timber.d("Timber: DarkMode: toggling dark mode to %s", enableDarkMode)
                getPrefs(context).edit()
                    .putBoolean(context.getString(R.string.sharedpref_key_dark_enabled), enableDarkMode)
                    .apply()
            }
            withContext(Dispatchers.Main) {
                AppSettings.getInstance().setDarkModeToggled(true)
                // Assigns only when the value differs, so an equal value is not set again.
                if (AppSettings.getInstance().darkModeEnabled.value != enableDarkMode) {
                    AppSettings.getInstance().darkModeEnabled.value = enableDarkMode
                }
            }
        }
    }

    fun requestDarkMode(context: Context, scope: CoroutineScope, fm: FragmentManager) {
        // Either already unlocked or no reward video needed
        val isDarkModeUnlocked = AppSettings.getInstance().darkModeUnlocked.value == true ||
            AppSettings.getInstance().premiumUser.value == true

        if (isDarkModeUnlocked) {
            // A premium user can reach this point with the unlock flag still unset. Setting it
            // lets later checks pass on the unlock flag alone.
            if (AppSettings.getInstance().darkModeUnlocked.value != true) {
                AppSettings.getInstance().darkModeUnlocked.value = true
            }
            toggleDarkMode(context, scope)
        } else {
            Timber.d("Timber: DarkMode: Showing reward video dialog")
            // Each locked request builds a new dialog and replaces the reference held in
            // rewardDialog.
            rewardDialog = RewardVideoDialog()
            RewardVideoDialog.setDarkMode(true)
            rewardDialog?.show(fm, "RewardVideoDialog")
        }
    }

    fun unlockDarkMode(context: Context, scope: CoroutineScope) {
        // When already unlocked, nothing is written and no toggle happens.
        if (AppSettings.getInstance().darkModeUnlocked.value == true) {
            return
        }
        scope.launch {
            withContext(Dispatchers.IO) {
                Timber.d("Timber: DarkMode: unlocking dark mode")
                getPrefs(context).edit()
                    .putBoolean(context.getString(R.string.sharedpref_key_dark_unlocked), true)
                    .apply()
            }
            withContext(Dispatchers.Main) {
                if (AppSettings.getInstance().darkModeUnlocked.value != true) {
                    AppSettings.getInstance().darkModeUnlocked.value = true
                    // On first unlock, dark mode is reset to off.
                    AppSettings.getInstance().darkModeEnabled.value = false
                }
            }
        }
        // Runs without waiting for the launched block, so toggleDarkMode reads darkModeEnabled
        // before the main-dispatcher step above sets it to false.
        toggleDarkMode(context, scope)
    }
}
