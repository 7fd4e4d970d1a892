/*
 * Supplies the two navigation actions, which carry no arguments, that leave the base radios screen
 * for the details or settings screen; the private constructor leaves only the companion usable.
 */
package app.radios

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.seldefen.haitiradios.R

abstract class RadiosBaseFragmentDirections private constructor() {
  companion object {
    fun toRadioDetailsFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_radiosBaseFragment_to_radioDetailsFragment)

    fun toSettingsFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_radiosBaseFragment_to_settingsFragment)
  }
}
