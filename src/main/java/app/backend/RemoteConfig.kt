package app.backend

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.settings.AppSettings
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.seldefen.haitiradios.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * RemoteConfig is a singleton class to handle and maintain the app's remote configuration
 */
class RemoteConfig {
    companion object {
        // Singleton instance
        @Volatile
        private var INSTANCE: RemoteConfig? = null

        /**
         * Retrieves the singleton instance of the RemoteConfig class.
         * If the instance does not exist, it creates one in a thread-safe manner using synchronization.
         *
         * @return The singleton instance of RemoteConfig.
         */
        fun getOrCreateInstance(): RemoteConfig {
            // Double-checked locking: the second null check inside the lock stops two threads that
            // both saw null from each creating an instance. @Volatile makes the stored instance
            // visible to other threads.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: RemoteConfig()
                    .also { INSTANCE = it }
            }
        }
    }

    // Listener interface for configuration updates
    interface OnUpdateListener {
        fun onComplete()
    }

    // Class members
    var radioVersion: String = "0"
        /**
         * Only this class assigns these values; callers read them.
         */
        private set
    private var podcastVersion: String = "0"
    var bannerType: String = "SMART"
        private set
    var showAdOpen: String = "1"
        private set
    private var appOpenAdOptimization: String = "1"
    private val bannerAdOptimizationLive = MutableLiveData<String>("2")
    private val interstitialAdOptimizationLive = MutableLiveData<String>("2")
    var nativeAdOptimization: String = "2"
        private set
    var appOpenChance: String = "2"
        private set
    private var cachedLoad: Job? = null

    /**
     * Getter for bannerAdOptimizationLive
     */
    val bannerAdOptimizationLiveData: LiveData<String>
        get() = bannerAdOptimizationLive

    /**
     * Getter for interstitialAdOptimizationLive
     */
    val interstitialAdOptimizationLiveData: LiveData<String>
        get() = interstitialAdOptimizationLive

    /**
     * Checks if the current configuration is up-to-date.
     *
     * @return `true` if the current configuration is the same as the one fetched from Firebase,
     *         `false` otherwise.
     */
    private fun isConfigCurrent(): Boolean {
        // podcastVersion is not compared, so a change to it alone does not count as new
        // configuration unless a refresh is forced.
        return radioVersion == Firebase.remoteConfig.getString("radioVersion") &&
                bannerType == Firebase.remoteConfig.getString("bannerType") &&
                showAdOpen == Firebase.remoteConfig.getString("showAdOpen") &&
                appOpenAdOptimization == Firebase.remoteConfig.getString("appOpenAdOptimization") &&
                bannerAdOptimizationLiveData.value == Firebase.remoteConfig.getString("bannerAdOptimization") &&
                interstitialAdOptimizationLiveData.value == Firebase.remoteConfig.getString("interstitialAdOptimization") &&
                nativeAdOptimization == Firebase.remoteConfig.getString("nativeAdOptimization") &&
                appOpenChance == Firebase.remoteConfig.getString("appOpenChance")
    }

    /**
     * Loads the cached RemoteConfig object from shared preferences and sets the values of radioVersion,
     * bannerType, showAdOpen, adOptimization, and appOpenChance if they are different from the cached values.
     *
     * @param context The context in which this method is called.
     * @param scope   The CoroutineScope to use for the asynchronous operation.
     */
    private fun loadCachedConfig(context: Context, scope: CoroutineScope) {
        // Runs in the background, so initialize returns before the cached values are applied.
        cachedLoad = scope.launch {
            withContext(Dispatchers.IO) {
                try {
                    // Both a missing key and a null result fall back to "{}", which parses to an
                    // empty map, so every field below gets its fallback value.
                    val remoteConfigString = getPreferencesFor(context).getString(
                        context.getString(R.string.sharedpref_key_remoteconfig),
                        "{}"
                    ) ?: "{}"

                    // Malformed JSON makes this throw; the catch below leaves all fields at their
                    // previous values.
                    val remoteConfig: HashMap<String, String> = Gson().fromJson(
                        remoteConfigString,
                        object : TypeToken<HashMap<String, String>>() {}.type
                    )

                    // A key absent from the cache reads as null, never equal to a field, so the
                    // fallback is assigned. With an empty cache, appOpenChance goes from "2" to
                    // "3" and nativeAdOptimization from "2" to "1".
                    if (radioVersion != remoteConfig["radioVersion"]) {
                        radioVersion = remoteConfig["radioVersion"] ?: "0"
                    }
                    if (bannerType != remoteConfig["bannerType"]) {
                        bannerType = remoteConfig["bannerType"] ?: "SMART"
                    }
                    if (showAdOpen != remoteConfig["showAdOpen"]) {
                        showAdOpen = remoteConfig["showAdOpen"] ?: "1"
                    }
                    if (appOpenAdOptimization != remoteConfig["appOpenAdOptimization"]) {
                        appOpenAdOptimization = remoteConfig["appOpenAdOptimization"] ?: "1"
                    }
                    if (bannerAdOptimizationLiveData.value != remoteConfig["bannerAdOptimization"]) {
                        bannerAdOptimizationLive.postValue(remoteConfig["bannerAdOptimization"] ?: "1")
                    }
                    if (interstitialAdOptimizationLiveData.value != remoteConfig["interstitialAdOptimization"]) {
                        interstitialAdOptimizationLive.postValue(remoteConfig["interstitialAdOptimization"] ?: "1")
                    }
                    if (nativeAdOptimization != remoteConfig["nativeAdOptimization"]) {
                        nativeAdOptimization = remoteConfig["nativeAdOptimization"] ?: "1"
                    }
                    if (appOpenChance != remoteConfig["appOpenChance"]) {
                        appOpenChance = remoteConfig["appOpenChance"] ?: "3"
                    }
                } catch (e: Exception) {
                    Timber.e(e)
                }
            }
        }
    }

    /**
     * Applies the fetched remote configuration to the application's state and caches it.
     * Nothing is done, and the listener is not notified, when the configuration is already current
     * and no refresh is forced.
     *
     * @param context  The context in which this method is called.
     * @param listener The listener to notify when the update is complete.
     */
    private suspend fun fetchAndApplyConfig(context: Context, listener: OnUpdateListener?) {
        // The cached values are applied first, so they never overwrite fetched ones.
        cachedLoad?.join()
        withContext(Dispatchers.Default) {
            if (!AppSettings.getInstance().isNetworkRetry && isConfigCurrent()) {
                return@withContext
            }
            // The two LiveData fields are updated on the main thread. The plain fields are
            // assigned below on the Default thread.
            withContext(Dispatchers.Main) {
                bannerAdOptimizationLive.postValue(Firebase.remoteConfig.getString("bannerAdOptimization"))
                interstitialAdOptimizationLive.postValue(Firebase.remoteConfig.getString("interstitialAdOptimization"))
            }

            // Keys match those read by loadCachedConfig, so the cache round-trips. The banner and
            // interstitial values are only stored here, since they were already set above.
            val remoteConfig = HashMap<String, String>().apply {
                Timber.d("Timber: radio updater: updating radio version to: %s", Firebase.remoteConfig.getString("radioVersion"))
                radioVersion = Firebase.remoteConfig.getString("radioVersion")
                put("radioVersion", Firebase.remoteConfig.getString("radioVersion"))
                podcastVersion = Firebase.remoteConfig.getString("podcastVersion")
                put("podcastVersion", Firebase.remoteConfig.getString("podcastVersion"))
                bannerType = Firebase.remoteConfig.getString("bannerType")
                put("bannerType", Firebase.remoteConfig.getString("bannerType"))
                showAdOpen = Firebase.remoteConfig.getString("showAdOpen")
                put("showAdOpen", Firebase.remoteConfig.getString("showAdOpen"))
                appOpenAdOptimization = Firebase.remoteConfig.getString("appOpenAdOptimization")
                put("appOpenAdOptimization", Firebase.remoteConfig.getString("appOpenAdOptimization"))
                put("bannerAdOptimization", Firebase.remoteConfig.getString("bannerAdOptimization"))
                put("interstitialAdOptimization", Firebase.remoteConfig.getString("interstitialAdOptimization"))
                nativeAdOptimization = Firebase.remoteConfig.getString("nativeAdOptimization")
                put("nativeAdOptimization", Firebase.remoteConfig.getString("nativeAdOptimization"))
                appOpenChance = Firebase.remoteConfig.getString("appOpenChance")
                put("appOpenChance", Firebase.remoteConfig.getString("appOpenChance"))
            }

            // The cache is written off the main thread. apply() returns without waiting for the
            // write to disk.
            withContext(Dispatchers.IO) {
                getPreferencesFor(context).edit().putString(
                    context.getString(R.string.sharedpref_key_remoteconfig),
                    Gson().toJson(remoteConfig)
                ).apply()
            }
            // Called on the Default dispatcher, not the main thread. Listeners that touch views
            // must switch threads themselves.
            listener?.onComplete()
        }
    }

    /**
     * Fetches the app's remote configuration from Firebase Remote Config and applies it to the app.
     *
     * @param context The context in which this method is called.
     * @param listener The listener to be notified when the remote configuration has been applied.
     * @param scope The CoroutineScope to use for launching the coroutine.
     */
    fun fetchRemoteConfig(context: Context, listener: OnUpdateListener?, scope: CoroutineScope) {
        Timber.d("Timber: RemoteConfig: fetching remote config")
        scope.launch {
            withContext(Dispatchers.IO) {
                // Only a successful fetch leads anywhere. On failure nothing is applied and the
                // listener is never notified.
                Firebase.remoteConfig.fetchAndActivate().addOnCompleteListener {
                    if (it.isSuccessful) {
                        Timber.d("Timber: RemoteConfig: fetch was successful")
                        // The remote flag is stored on every successful fetch, even when
                        // fetchAndApplyConfig later finds the configuration current.
                        AppSettings.getInstance().setWw(Firebase.remoteConfig.getString("ww"))
                        // The completion callback is not a suspending context, so a new coroutine
                        // in the same scope runs the suspend function.
                        scope.launch {
                            fetchAndApplyConfig(context, listener)
                        }
                    }
                }
            }
        }
    }

    /**
     * Gets the SharedPreferences instance that contains the preferences for this app.
     *
     * @param context the context to use for getting the SharedPreferences instance
     * @return the SharedPreferences instance that contains the preferences for this app
     */
    private fun getPreferencesFor(context: Context): SharedPreferences {
        return context.getSharedPreferences(
            context.getString(R.string.sharedpref_filename), Context.MODE_PRIVATE
        )
    }

    /**
     * Initializes the remote configuration for the app. This method loads the cached configuration
     * and applies the settings for the remote configuration.
     *
     * @param context The context in which this method is called.
     * @param scope The CoroutineScope to use for launching the coroutine.
     */
    fun initialize(context: Context, scope: CoroutineScope) {
        Timber.d("Timber: remoteconfig: initializing")
        // Cached values are applied asynchronously; a later fetch waits for them before applying
        // its own.
        loadCachedConfig(context, scope)
        // The settings task is not awaited. initialize returns before the settings take effect.
        Firebase.remoteConfig.setConfigSettingsAsync(remoteConfigSettings {
            setMinimumFetchIntervalInSeconds(3600L)
        })
        Timber.d("Timber: remoteconfig: initializing DONE")
    }
}
