/*
 * Holds app-wide state in one eagerly created instance that getInstance hands to every caller, so
 * screens, the playback service and the receivers all share the same fields. Observable values are
 * MutableLiveData, plus one StateFlow, returned as they are with no setters: callers set or post
 * them directly and observe changes. The remaining values are plain fields behind getters and
 * setters and notify nobody, so readers see a change only when they read again. Nothing here is
 * synchronized, and only three fields are volatile.
 */
package app.settings;

import androidx.lifecycle.MutableLiveData;

import com.seldefen.haitiradios.track.Track;

import app.alarm2.Alarm;
import app.audio.PlaybackState;
import app.radios.MinimalRadio;
import app.util.Debouncer;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

/**
 * The app's shared runtime state. Values stored in SharedPreferences are loaded into it by the
 * classes that own those preferences.
 */
public final class AppSettings {

    /**
     * Created once during class initialization, which the JVM guards itself, so getInstance never
     * returns null or a second instance.
     */
    private static final AppSettings INSTANCE = new AppSettings();

    public static AppSettings getInstance() {
        return INSTANCE;
    }

    // playback
    private final MutableLiveData<MinimalRadio> currentRadio = new MutableLiveData<>();
    /**
     * The lyrics dialog and the playback notification fall back to this value when they are given
     * no track; the notification also drops a track whose title is blank.
     */
    private final MutableLiveData<Track> currentTrack = new MutableLiveData<>();
    /**
     * Starts at STOPPED, so an observer receives a state as soon as it subscribes; LiveData fields
     * created without a value stay null until first set.
     */
    private final MutableLiveData<PlaybackState> playbackState = new MutableLiveData<>(PlaybackState.STOPPED);
    /**
     * The alarm receiver sets this when an alarm rings and reads it back as the alarm whenever a
     * broadcast carries none in its extras.
     */
    private final MutableLiveData<Alarm> alarm = new MutableLiveData<>();
    private final MutableLiveData<String> snoozeUntil = new MutableLiveData<>();
    private final MutableLiveData<String> error = new MutableLiveData<>();
    /**
     * These two start at true rather than null, so a check such as == true passes before anything
     * has set them.
     */
    private final MutableLiveData<Boolean> mediaButtonEnabled = new MutableLiveData<>(true);
    private final MutableLiveData<Boolean> backupPlayerEnabled = new MutableLiveData<>(true);
    /**
     * A boxed Float that stays null until setSavedVolume is called.
     */
    private Float savedVolume;
    private boolean stopping;
    private boolean shouldOpenWebsite;
    private boolean user;
    private boolean pauseRequested;

    // user settings, premium and unlocks
    private final MutableLiveData<Boolean> premiumUser = new MutableLiveData<>();
    /**
     * Null until set; the dialogs test it with == true, so while it is null they use the light
     * theme, and only an explicit true gives the custom dark style.
     */
    private final MutableLiveData<Boolean> darkModeEnabled = new MutableLiveData<>();
    private final MutableLiveData<Boolean> darkModeUnlocked = new MutableLiveData<>();
    private final MutableLiveData<Boolean> albumCoverDownload = new MutableLiveData<>();
    /**
     * A true value here, or in premiumUser, lets the lyrics dialog open; otherwise the reward
     * video dialog is shown in its place.
     */
    private final MutableLiveData<Boolean> lyricsUnlocked = new MutableLiveData<>();
    private final MutableLiveData<Boolean> gdprConsentGiven = new MutableLiveData<>();
    private final MutableLiveData<Boolean> personalizedAds = new MutableLiveData<>();
    private final MutableLiveData<Integer> launchCounter = new MutableLiveData<>();
    private Boolean showBatteryWarning = true;
    private boolean batterySettingsOpened;
    private boolean darkModeToggled;
    private boolean rewardPending;
    private boolean purchaseStarted;
    /**
     * Read by the rating prompt, which shows nothing while it is true; it lives only in this
     * object, so a new process starts with false unless some caller restores it.
     */
    private boolean rateClicked;
    private boolean adShowing;

    // network and remote config
    private final MutableLiveData<Boolean> networkConnection = new MutableLiveData<>();
    /**
     * Starts at true, unlike the other flag in this group, which is null until set.
     */
    private final MutableLiveData<Boolean> remoteConfigFetchEnabled = new MutableLiveData<>(true);
    /**
     * Volatile, as are networkRetry and favoritesSynced below: a write on one thread is visible to
     * the next read on any other thread. The other plain fields have no such guarantee across
     * threads.
     */
    private volatile String ww = "";
    private volatile boolean networkRetry;

    // lists and search
    private final MutableStateFlow<String> searchQuery = StateFlowKt.MutableStateFlow("");
    private final MutableLiveData<Boolean> searchLoading = new MutableLiveData<>();
    /**
     * Starts at false, as databaseUpdating does, so observers get a definite value before the
     * first search or database update.
     */
    private final MutableLiveData<Boolean> noExactMatch = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> suppressScroll = new MutableLiveData<>();
    private final MutableLiveData<Boolean> databaseUpdating = new MutableLiveData<>(false);
    private volatile boolean favoritesSynced;
    private boolean listReady;
    private boolean scrollToTopPending;
    private boolean playRequested;
    private boolean openedFromAll;
    private boolean fromRecent;
    private boolean showPlayer;

    // app lifecycle and clicks
    private final Debouncer debouncer = new Debouncer();
    private boolean inForeground;
    private boolean launchPending;
    private long lastLaunchTime;
    private boolean european;

    /**
     * The MutableLiveData itself is returned: setValue must run on the main thread, while
     * postValue may be called from any thread and delivers later on the main thread.
     */
    public MutableLiveData<MinimalRadio> getCurrentRadio() { return currentRadio; }
    public MutableLiveData<Track> getCurrentTrack() { return currentTrack; }
    public MutableLiveData<PlaybackState> getPlaybackState() { return playbackState; }
    public MutableLiveData<Alarm> getAlarm() { return alarm; }
    public MutableLiveData<String> getSnoozeUntil() { return snoozeUntil; }
    public MutableLiveData<String> getError() { return error; }
    public MutableLiveData<Boolean> getMediaButtonEnabled() { return mediaButtonEnabled; }
    public MutableLiveData<Boolean> getBackupPlayerEnabled() { return backupPlayerEnabled; }
    public Float getSavedVolume() { return savedVolume; }
    public void setSavedVolume(Float savedVolume) { this.savedVolume = savedVolume; }
    public boolean isStopping() { return stopping; }
    public void setStopping(boolean stopping) { this.stopping = stopping; }
    public boolean isShouldOpenWebsite() { return shouldOpenWebsite; }
    public void setShouldOpenWebsite(boolean shouldOpenWebsite) { this.shouldOpenWebsite = shouldOpenWebsite; }
    public boolean getUser() { return user; }
    public void setUser(boolean user) { this.user = user; }
    public boolean isPauseRequested() { return pauseRequested; }
    public void setPauseRequested(boolean pauseRequested) { this.pauseRequested = pauseRequested; }

    public MutableLiveData<Boolean> getPremiumUser() { return premiumUser; }
    public MutableLiveData<Boolean> getDarkModeEnabled() { return darkModeEnabled; }
    public MutableLiveData<Boolean> getDarkModeUnlocked() { return darkModeUnlocked; }
    public MutableLiveData<Boolean> getAlbumCoverDownload() { return albumCoverDownload; }
    public MutableLiveData<Boolean> getLyricsUnlocked() { return lyricsUnlocked; }
    public MutableLiveData<Boolean> getGdprConsentGiven() { return gdprConsentGiven; }
    public MutableLiveData<Boolean> getPersonalizedAds() { return personalizedAds; }
    public MutableLiveData<Integer> getLaunchCounter() { return launchCounter; }
    public Boolean getShowBatteryWarning() { return showBatteryWarning; }
    public void setShowBatteryWarning(Boolean showBatteryWarning) { this.showBatteryWarning = showBatteryWarning; }
    public boolean isBatterySettingsOpened() { return batterySettingsOpened; }
    public void setBatterySettingsOpened(boolean batterySettingsOpened) { this.batterySettingsOpened = batterySettingsOpened; }
    public void setDarkModeToggled(boolean darkModeToggled) { this.darkModeToggled = darkModeToggled; }
    public void setRewardPending(boolean rewardPending) { this.rewardPending = rewardPending; }
    public void setPurchaseStarted(boolean purchaseStarted) { this.purchaseStarted = purchaseStarted; }
    public boolean isRateClicked() { return rateClicked; }
    public void setRateClicked(boolean rateClicked) { this.rateClicked = rateClicked; }
    public boolean isAdShowing() { return adShowing; }
    public void setAdShowing(boolean adShowing) { this.adShowing = adShowing; }

    public MutableLiveData<Boolean> getNetworkConnection() { return networkConnection; }
    public MutableLiveData<Boolean> getRemoteConfigFetchEnabled() { return remoteConfigFetchEnabled; }
    public String getWw() { return ww; }
    public void setWw(String ww) { this.ww = ww; }
    public boolean isNetworkRetry() { return networkRetry; }
    public void setNetworkRetry(boolean networkRetry) { this.networkRetry = networkRetry; }

    public MutableStateFlow<String> getSearchQuery() { return searchQuery; }
    public MutableLiveData<Boolean> getSearchLoading() { return searchLoading; }
    public MutableLiveData<Boolean> getNoExactMatch() { return noExactMatch; }
    public MutableLiveData<Boolean> getSuppressScroll() { return suppressScroll; }
    public MutableLiveData<Boolean> getDatabaseUpdating() { return databaseUpdating; }
    public boolean isFavoritesSynced() { return favoritesSynced; }
    public void setFavoritesSynced(boolean favoritesSynced) { this.favoritesSynced = favoritesSynced; }
    public boolean isListReady() { return listReady; }
    public void setListReady(boolean listReady) { this.listReady = listReady; }
    public void setScrollToTopPending(boolean scrollToTopPending) { this.scrollToTopPending = scrollToTopPending; }
    public void setPlayRequested(boolean playRequested) { this.playRequested = playRequested; }
    public void setOpenedFromAll(boolean openedFromAll) { this.openedFromAll = openedFromAll; }
    public void setFromRecent(boolean fromRecent) { this.fromRecent = fromRecent; }
    public void setShowPlayer(boolean showPlayer) { this.showPlayer = showPlayer; }

    public Debouncer getDebouncer() { return debouncer; }
    public boolean isInForeground() { return inForeground; }
    public void setInForeground(boolean inForeground) { this.inForeground = inForeground; }
    public boolean isLaunchPending() { return launchPending; }
    public void setLaunchPending(boolean launchPending) { this.launchPending = launchPending; }
    public long getLastLaunchTime() { return lastLaunchTime; }
    public void setLastLaunchTime(long lastLaunchTime) { this.lastLaunchTime = lastLaunchTime; }
    public boolean isEuropean() { return european; }
    public void setEuropean(boolean european) { this.european = european; }
}
