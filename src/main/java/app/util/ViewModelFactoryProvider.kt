/*
 * Declares one factory method per screen view model. Each takes a possibly null Context and
 * returns a concrete factory type, so callers get the exact class without casting;
 * ViewModelFactories is the implementation shown.
 */
package app.util

import android.content.Context
import app.alarm.AlarmViewModelFactory
import app.audio.AudioPlayerViewModelFactory
import app.favorites.FavoritesViewModelFactory
import app.radios.RadioViewModelFactory
import app.radios2.RecentRadiosViewModelFactory
import app.settings.SettingsViewModelFactory
import app.ui.main.MainViewModelFactory
import com.seldefen.haitiradios.track.TrackViewModelFactory

/**
 * Hands out the ViewModel factories of the app's screens.
 */
interface ViewModelFactoryProvider {
    fun createRadiosViewModelFactory(context: Context?): RadioViewModelFactory
    fun createMainViewModelFactory(context: Context?): MainViewModelFactory
    fun createTrackViewModelFactory(context: Context?): TrackViewModelFactory
    /**
     * Returns the app.radios3 factory used by the radio picker, whereas
     * createRadiosViewModelFactory above returns app.radios.RadioViewModelFactory.
     */
    fun createRadioViewModelFactory(context: Context?): app.radios3.RadioViewModelFactory
    fun createAlarmViewModelFactory(context: Context?): AlarmViewModelFactory
    fun createFavoritesViewModelFactory(context: Context?): FavoritesViewModelFactory
    fun createAudioPlayerViewModelFactory(context: Context?): AudioPlayerViewModelFactory
    fun createRecentRadiosViewModelFactory(context: Context?): RecentRadiosViewModelFactory
    fun createSettingsViewModelFactory(context: Context?): SettingsViewModelFactory
}
