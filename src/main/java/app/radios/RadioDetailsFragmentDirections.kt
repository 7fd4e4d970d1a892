/*
 * Supplies the navigation action, which carries no arguments, from the radio details screen to
 * settings; only the companion is usable.
 */
package app.radios

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.seldefen.haitiradios.R

abstract class RadioDetailsFragmentDirections private constructor() {
  companion object {
    fun toSettingsFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_radioDetailsFragment_to_settingsFragment)
  }
}
