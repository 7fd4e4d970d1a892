package app.util

import android.content.Context
import app.alarm.AlarmViewModelFactory
import app.audio.AudioPlayerViewModelFactory
import app.favorites.FavoritesViewModelFactory
import app.radios.RadioViewModelFactory
import app.radios2.RecentRadiosViewModelFactory
import app.settings.SettingsViewModelFactory
import app.ui.main.GenreRepository
import com.seldefen.haitiradios.track.TrackViewModelFactory

/**
 * Hands out the ViewModel factories of the app's screens.
 */
interface RepositoryProvider {
    fun createSearchRepository(context: Context?): RadioViewModelFactory
    fun createRadioRepository(context: Context?): GenreRepository
    fun createTrackRepository(context: Context?): TrackViewModelFactory
    fun createFavoriteRepository(context: Context?): app.radios3.RadioViewModelFactory
    fun createSongRepository(context: Context?): AlarmViewModelFactory
    fun createTagRepository(context: Context?): FavoritesViewModelFactory
    fun createDeviceRepository(context: Context?): AudioPlayerViewModelFactory
    fun createPlaylistRepository(context: Context?): RecentRadiosViewModelFactory
    fun createSettingsRepository(context: Context?): SettingsViewModelFactory
}
