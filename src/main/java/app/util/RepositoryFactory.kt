package app.util

import android.content.Context
import app.alarm.AlarmViewModelFactory
import app.audio.AudioPlayerViewModelFactory
import app.db.RadioRepository
import app.db.RadioRepository2
import app.favorites.FavoritesViewModelFactory
import app.radios.RadioViewModelFactory
import app.radios2.RecentRadiosViewModelFactory
import app.settings.SettingsViewModelFactory
import app.ui.main.GenreRepository
import com.seldefen.haitiradios.database.AppDatabase
import com.seldefen.haitiradios.track.TrackViewModelFactory

/**
 * Each create method passes the same repository from getRepository into a different factory.
 */
object RepositoryFactory : RepositoryProvider {
    private fun getDao(context: Context): RadioRepository {
        // applicationContext keeps the database from holding on to an Activity or other
        // short-lived context.
        return AppDatabase.getDatabase(context.applicationContext).stationDao()
    }

    private fun getRepository(context: Context?): RadioRepository2? {
        // A null context yields a null repository, which every create method hands to its factory
        // as is.
        if (context == null) return null
        return RadioRepository2.getOrCreate(getDao(context))
    }

    override fun createSearchRepository(context: Context?): RadioViewModelFactory {
        return RadioViewModelFactory(getRepository(context))
    }

    override fun createRadioRepository(context: Context?): GenreRepository {
        return GenreRepository(getRepository(context))
    }

    override fun createTrackRepository(context: Context?): TrackViewModelFactory {
        return TrackViewModelFactory(getRepository(context))
    }

    override fun createFavoriteRepository(context: Context?): app.radios3.RadioViewModelFactory {
        return app.radios3.RadioViewModelFactory(getRepository(context))
    }

    override fun createSongRepository(context: Context?): AlarmViewModelFactory {
        return AlarmViewModelFactory(getRepository(context))
    }

    override fun createTagRepository(context: Context?): FavoritesViewModelFactory {
        return FavoritesViewModelFactory(getRepository(context))
    }

    override fun createDeviceRepository(context: Context?): AudioPlayerViewModelFactory {
        return AudioPlayerViewModelFactory(getRepository(context))
    }

    override fun createPlaylistRepository(context: Context?): RecentRadiosViewModelFactory {
        return RecentRadiosViewModelFactory(getRepository(context))
    }

    override fun createSettingsRepository(context: Context?): SettingsViewModelFactory {
        return SettingsViewModelFactory(getRepository(context))
    }
}
