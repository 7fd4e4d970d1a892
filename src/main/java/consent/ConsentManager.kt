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
 * form, and stores whether ads may be requested (AppSettings.gdprConsentGiven and shared pref).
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
        scope.launch {
            withContext(Dispatchers.IO) {
                context.getSharedPreferences(context.getString(R.string.sharedpref_filename_backupped), Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean(context.getString(R.string.sharedpref_key_gdpr_consent_given), given)
                    .apply()
            }
            AppSettings.getInstance().gdprConsentGiven.value = given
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
