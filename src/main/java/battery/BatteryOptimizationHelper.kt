package battery

import android.content.Context
import android.os.PowerManager
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * This class is a helper when checking if battery optimization is not
 * active for this app
 */
class BatteryOptimizationHelper {


  /**
   * Checks if the app is excluded from battery settings
   */
  fun isIgnoringBatteryOptimizations(context: Context, powerManager: PowerManager?): Boolean {
    // Without a power manager, the app counts as not exempt and no analytics event is logged.
    val powerManager = powerManager ?: return false
    val packageName = context.packageName
    val isIgnoring = powerManager.isIgnoringBatteryOptimizations(packageName)
    // Each check logs exactly one event for the state it found.
    with(FirebaseAnalytics.getInstance(context)) {
      if (isIgnoring) {
        logEvent("settings_battery_optimized", null)
        return true
      } else {
        logEvent("settings_battery_not_optmized", null)
      }
    }
    return false
  }

}
