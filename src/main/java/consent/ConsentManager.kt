package consent

import android.app.Activity
import android.content.Context
import app.settings.AppSettings
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.seldefen.haitiradios.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * The GDPR consent through the User Messaging Platform: updates the consent information, shows the
 * form, and stores whether ads may be requested and whether they may be personalised
 * (AppSettings.gdprConsentGiven, AppSettings.personalizedAds and shared pref).
 */
class ConsentManager private constructor(private val scope: CoroutineScope) {

    private var formShowing = false

    fun initialize(activity: Activity) {
        val info = UserMessagingPlatform.getConsentInformation(activity)
        info.requestConsentInfoUpdate(activity, ConsentRequestParameters.Builder().build(),
            { Timber.d("Timber: consent: status is %s", info.consentStatus) },
            { error -> Timber.e("Timber: consent: update failed: %s", error.message) })
    }

    fun showConsentForm(activity: Activity?) {
        activity ?: return
        // One form at a time, however often it is asked for.
        if (formShowing) return
        formShowing = true
        UserMessagingPlatform.loadConsentForm(activity, { form ->
            form.show(activity) { saveConsent(activity.applicationContext) }
        }, { error ->
            formShowing = false
            Timber.d("Timber: consent: no form: %s", error.message)
        })
    }

    private fun saveConsent(context: Context) {
        formShowing = false
        val given = UserMessagingPlatform.getConsentInformation(context).canRequestAds()
        // The platform records the purpose consents in the IAB TCF key of the default preferences;
        // personalised ads need purposes 1, 3 and 4.
        val purposes = context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
            .getString("IABTCF_PurposeConsents", "") ?: ""
        val personalized = given && listOf(0, 2, 3).all { purposes.getOrNull(it) == '1' }
        scope.launch {
            withContext(Dispatchers.IO) {
                context.getSharedPreferences(context.getString(R.string.sharedpref_filename_backupped), Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean(context.getString(R.string.sharedpref_key_gdpr_consent_given), given)
                    .putBoolean(context.getString(R.string.sharedpref_key_personalized_ads), personalized)
                    .apply()
            }
            AppSettings.getInstance().gdprConsentGiven.value = given
            AppSettings.getInstance().personalizedAds.value = personalized
        }
    }

    fun release() {
        instance = null
    }

    companion object {
        @Volatile
        private var instance: ConsentManager? = null

        fun getInstance(scope: CoroutineScope): ConsentManager =
            instance ?: synchronized(this) {
                instance ?: ConsentManager(scope).also { instance = it }
            }
    }
}
