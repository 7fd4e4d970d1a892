/*
 * Backs the main screen with app-wide state: it exposes the radio list as LiveData, runs one-time
 * startup work, and copies flags kept in shared preferences into AppSettings LiveData fields. The
 * host calls initialize once, which starts remote config, database setup and a delayed launch
 * count. When remote config fetching is enabled, the fetch gets this view model as its listener,
 * and onComplete then starts the radio updater. Most methods read or write preferences on the IO
 * dispatcher, then assign LiveData values on the main thread only when a value changed. onCleared
 * enqueues alarm rescheduling for premium users and releases notification, purchase and handler
 * state.
 */
package app.ui.main

import android.app.AlarmManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import app.alarm.AlarmScheduler
import app.alarm2.Alarm
import app.backend.RemoteConfig
import app.db.RadioRepository2
import app.db.RadioUpdater
import app.playback.notification.NotificationHelper
import app.purchase.PurchaseManager
import app.radios.SearchRadio
import com.seldefen.haitiradios.R
import com.seldefen.haitiradios.alarm.RescheduleAlarmsWorker
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber
import app.settings.AppSettings
import setup.DatabaseSetup

/**
 * The radio list, alarm deletion and radio order depend on repository; when it is null the list is
 * an empty set, alarm deletion and reordering are skipped, and the radio updater receives null.
 */
class MainViewModel(
    private val repository : RadioRepository2?
    ) : ViewModel(), RemoteConfig.OnUpdateListener {

    // backing field
    private var radiosLiveData : LiveData<Set<SearchRadio>>? = null

    // publicly accessible
    val radios : LiveData<Set<SearchRadio>>
        get() {
            // Built lazily on first access and cached, so every caller observes the same LiveData
            // instance and the flow is converted only once.
            if (radiosLiveData == null) {
                // Falls back to a LiveData holding an empty set when there is no repository, so
                // observers still receive a value.
                radiosLiveData = repository?.searchAllRadios()?.asLiveData() ?: MutableLiveData(setOf())
            }
            return radiosLiveData!!
        }

    /**
     * Held weakly so the view model does not keep the context alive; a non-null referent also
     * marks initialize as already done.
     */
    private var appContextRef : WeakReference<Context?> = WeakReference(null)
    /**
     * Bound to the main looper; its pending launch-tracking callback is removed in onCleared.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    fun initialize(context: Context) {

        // If the referenced context has been collected, get returns null and a later call runs the
        // whole setup again.
        if (appContextRef.get() != null) {
            // only once
            return
        }
        appContextRef = WeakReference(context)

        // init remote config
        viewModelScope.launch { initRemoteConfig(context) }

        Timber.d("Timber: MainVM: initializing main view model")

        // housekeeping
        viewModelScope.launch { DatabaseSetup.setup(context) }

        // The launch counter is updated three seconds after initialization; if the view model is
        // cleared first, onCleared removes this callback and that launch is not counted.
        mainHandler.postDelayed(
            { trackLaunch(context) },
            3000
        )
    }

    /**
     * Tracks the app launch counter.
     * This reads the current launch count, increase the counter by 1, and saves it.
     */
    private fun trackLaunch(context: Context) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                val key = context.getString(R.string.sharedpref_key_launch_counter_key)
                val prefs = getSharedPrefs(context, R.string.sharedpref_filename)
                // A missing key reads as 0, so the first counted launch stores 1.
                val launchCount = prefs.getInt(key, 0)
                Timber.d("Timber: MainVM: launchCounter is %s", launchCount)
                prefs.edit().putInt(key, launchCount+1).apply()

                // Publishes the count read before the increment: with 4 stored, the preference
                // becomes 5 while launchCounter is set to 4.
                viewModelScope.launch {
                    withContext(Dispatchers.Main) {
                        AppSettings.getInstance().launchCounter.value = launchCount
                    }
                }
            }
        }
    }

    /**
     * Opens the private preference file whose name is the string resource idRes; the launch
     * counter uses sharedpref_filename, and every other flag here uses
     * sharedpref_filename_backupped.
     */
    private fun getSharedPrefs(context: Context, idRes: Int): SharedPreferences {
        return context.getSharedPreferences(
            context.getString(idRes),
            Context.MODE_PRIVATE
        )
    }

    // GDPR
    private fun readGdprConsent(context: Context) {
        // read consent info
        Timber.d("Timber: MainVM: reading GDPR consent given from shared pref")
        // A missing key reads as false, and the LiveData is written only when the stored value
        // differs from the current one.
        val key = context.getString(R.string.sharedpref_key_gdpr_consent_given)
        val newConsent = getSharedPrefs(context, R.string.sharedpref_filename_backupped)
            .getBoolean(key, false)

        if (AppSettings.getInstance().gdprConsentGiven.value != newConsent) {
            viewModelScope.launch {
                withContext(Dispatchers.Main) {
                    AppSettings.getInstance().gdprConsentGiven.value = newConsent
                }
            }
        }
    }

    // personalized ads
    private fun readPersonalizedAds(context: Context) {
        Timber.d("Timber: MainVM: reading personalized ads value from shared pref")
        val key = context.getString(R.string.sharedpref_key_personalized_ads)
        // Same pattern as the consent read: absent means false, and unchanged values are not
        // reassigned.
        val newPersonalizedAds = getSharedPrefs(context, R.string.sharedpref_filename_backupped)
            .getBoolean(key, false)
        if (AppSettings.getInstance().personalizedAds.value != newPersonalizedAds) {
            viewModelScope.launch {
                withContext(Dispatchers.Main) {
                    AppSettings.getInstance().personalizedAds.value = newPersonalizedAds
                }
            }
        }
    }

    /**
     * Initializes the remote config and fetches fresh values if enabled
     */
    private suspend fun initRemoteConfig(context: Context) {
        // Runs on the Default dispatcher; the instance is initialized before any fetch, and the
        // fetch passes this view model as the listener whose onComplete starts the radio updater.
        withContext(Dispatchers.Default) {

            // initial init
            RemoteConfig.getOrCreateInstance().initialize(context, viewModelScope)

            // fresh web only values
            if (AppSettings.getInstance().remoteConfigFetchEnabled.value == true) {
                // Fetched only when remoteConfigFetchEnabled is exactly true; a false or null
                // value skips the fetch and onComplete is not triggered by this call.
                RemoteConfig.getOrCreateInstance().fetchRemoteConfig(context = context,
                    listener = this@MainViewModel,
                    scope = viewModelScope)
            }
        }
    }

    /**
     * Returns without work when the context reference is empty, whether initialize never ran or
     * the context was collected.
     */
    override fun onComplete() {

        // context
        val context = appContextRef.get() ?: return

        // check db
        viewModelScope.launch {
            withContext(Dispatchers.IO) {

                // Stops here if viewModelScope was cancelled before the IO switch, so the updater
                // is not started for a cleared view model.
                ensureActive()

                Timber.d("Timber: RadiosViewModel: checking DB radio version")
                RadioUpdater.getInstance().start(
                    context = context,
                    repository = repository,
                    scope = viewModelScope
                )
            }
        }

    }

    /**
     * Clears the startup radio preference, then cancels and deletes each alarm in the first list
     * emitted by the repository's alarm flow.
     */
    fun cancelAllAlarms(context: Context, alarmManager : AlarmManager?) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {

                // clear the radio played on startup
                getSharedPrefs(context, R.string.sharedpref_filename_backupped)
                    .edit().putString(
                        context.getString(R.string.sharedpref_key_play_radio_startup),
                        null
                    ).apply()

                // Checks for cancellation between clearing the preference and touching the alarms.
                ensureActive()
                Timber.d("Timber: MainVM: clearing perks")

                // Without a repository the block ends here, after the startup radio has already
                // been cleared.
                val alarms : List<Alarm>  = repository?.getAlarmsFlow()?.first() ?: return@withContext

                for (alarm in alarms) {
                    Timber.d("Timber: MainVM: cancelling alarm: %s", alarm.name)
                    cancelAlarm(context, alarmManager, alarm)

                    // and delete
                    Timber.d("Timber: MainVM: deleting alarm: %s", alarm.name)
                    // repository is smart-cast to non-null because the null case returned above;
                    // each alarm is deleted right after its scheduled intent is cancelled.
                    repository.removeAlarm(alarm)
                }

            }
        }
    }

    /**
     * Builds the alarm's pending intent through AlarmScheduler and passes it to cancelAlarm; if no
     * intent is produced, nothing is cancelled for that alarm.
     */
    private fun cancelAlarm(context: Context, alarmManager : AlarmManager?, alarm : Alarm) {
        Timber.d("Timber: MainVM: cancelling alarm intent: %s", alarm.name)
        val alarmScheduler = AlarmScheduler()
        val pendingIntent = alarmScheduler.createPendingIntent(context, alarm, null, true) ?: return
        AlarmScheduler().cancelAlarm(context, alarmManager, pendingIntent, alarm)
    }

    // dark mode and premium user func
    /**
     * Reads the premium user flag from shared prefs and updates the premium state if necessary.
     */
    fun loadPremiumStatus(context: Context) {

        viewModelScope.launch {
            withContext(Dispatchers.IO) {

                // read stored value
                val key = context.getString(R.string.sharedpref_key_premium_user)
                // A missing key reads as false, so a device with no stored flag reports a
                // non-premium user.
                val newPremium = getSharedPrefs(context, R.string.sharedpref_filename_backupped)
                    .getBoolean(key, false)
                Timber.d("Timber: MainVM: premium user: read value from shared pref: %s", newPremium)

                // update state if necessary
                if (AppSettings.getInstance().premiumUser.value != newPremium) {
                    Timber.d("Timber: MainVM: premium user: updating state to: %s", newPremium)
                    withContext(Dispatchers.Main) {
                        AppSettings.getInstance().premiumUser.value = newPremium
                    }
                }
            }
        }
    }

    /**
     * Assigns the LiveData directly on the caller's thread, so this must run on the main thread,
     * then persists on IO; when the value already matches, neither step happens.
     */
    fun setPremiumUser(context: Context, isPremium : Boolean) {

        // update state if necessary
        if (AppSettings.getInstance().premiumUser.value != isPremium) {

            Timber.d("Timber: MainVM: premium user: updating state and sharedpref to %s", isPremium)

            // update state
            AppSettings.getInstance().premiumUser.value = isPremium

            viewModelScope.launch {
                withContext(Dispatchers.IO) {

                    // store in setting backup
                    getSharedPrefs(context, R.string.sharedpref_filename_backupped)
                        .edit().putBoolean(
                            context.getString(R.string.sharedpref_key_premium_user),
                            isPremium
                        ).apply()
                    Timber.d("Timber: MainVM: premium user: shared pref updated to: %s", isPremium)

                }
            }

        }

    }

    /**
     * Updates the live data dark mode setting value and enabled state depending on
     * the unlocked and enabled shared prefs
     */
    fun updateDarkMode(context: Context) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {

                // read unlocked value
                Timber.d("Timber: MainVM: reading dark mode settings")
                val keyUnlocked = context.getString(R.string.sharedpref_key_dark_unlocked)
                var unlocked = getSharedPrefs(context, R.string.sharedpref_filename_backupped)
                    .getBoolean(keyUnlocked, false)
                val keyEnabled = context.getString(R.string.sharedpref_key_dark_enabled)
                var enabled = false

                // toggle on premium
                if (AppSettings.getInstance().premiumUser.value == true) {
                    // Premium overrides the stored unlock flag: stored false with premiumUser true
                    // yields unlocked true, and the enabled flag is then read.
                    unlocked = true
                }

                // read enabled value
                if (unlocked)
                    // While locked, enabled stays false whatever is stored, so dark mode is never
                    // reported as enabled without being unlocked.
                    enabled = getSharedPrefs(context, R.string.sharedpref_filename_backupped)
                        .getBoolean(keyEnabled, false)

                // update live data
                withContext(Dispatchers.Main) {
                    Timber.d("Timber: MainVM: dark mode unlocked: %s", unlocked)
                    // Each LiveData is written only when its value differs, so observers are not
                    // notified of unchanged values.
                    if (AppSettings.getInstance().darkModeUnlocked.value != unlocked)
                        AppSettings.getInstance().darkModeUnlocked.value = unlocked

                    Timber.d("Timber: MainVM: dark mode enabled: %s", enabled)
                    if (AppSettings.getInstance().darkModeEnabled.value != enabled)
                        AppSettings.getInstance().darkModeEnabled.value = enabled
                }
            }
        }
    }

    /**
     * Reads the GDPR consent and personalized ads values stored in shared prefs
     * and updates the settings state if they changed.
     */
    fun loadConsentInfo(context: Context) {
        Timber.d("Timber: MainVM: reading GDPR info from shared pref")
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                readGdprConsent(context)
                // Skips the personalized ads read if the scope was cancelled after the consent
                // read.
                ensureActive()
                readPersonalizedAds(context)
            }
        }
    }

    // radio order
    fun setRadioOrder(searchRadiosOrdered : Set<SearchRadio>) {
        // Passes the new order to the repository; with no repository the call is ignored.
        repository?.sortAllRadios(searchRadiosOrdered)
    }

    override fun onCleared() {
        super.onCleared()

        // cleanup
        Timber.d("Timber: MainVM: clearing main view model")

        // No cleanup runs if initialize never stored a context or it was collected; the work and
        // cleanup calls get the application context rather than the stored one.
        val appContext = appContextRef.get()?.applicationContext ?: return

        // reschedule alarms for premium users
        if (AppSettings.getInstance().premiumUser.value == true) {

            Timber.d("Timber: MainVM: rescheduling alarms to make sure it is working")

            // use work manager to reschedule
            val alarmRescheduleWorkRequest =
                OneTimeWorkRequestBuilder<RescheduleAlarmsWorker>()
                    .build()
            // WorkManager runs the reschedule outside this view model, so it still happens after
            // viewModelScope is cancelled.
            WorkManager.getInstance(appContext).enqueue(
                alarmRescheduleWorkRequest
            )
        }

        // clear notifications
        NotificationHelper.get().clearNotifications(appContext)

        // clear purchaser
        PurchaseManager.getInstance().clear()

        // remove handler callbacks
        mainHandler.removeCallbacksAndMessages(null)
    }
}
