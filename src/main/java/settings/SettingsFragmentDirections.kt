package settings

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.seldefen.haitiradios.R

/**
 * The private constructor leaves only the companion factory, the argument-free action to the
 * radio details.
 */
abstract class SettingsFragmentDirections private constructor() {
  companion object {
    fun toRadioDetailsFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_settingsFragment_to_radioDetailsFragment)
  }
}
