/*
 * Implements the factory provider by building each screen's ViewModel factory around the radio
 * repository. Every request resolves the Room database from the application context, takes its
 * station DAO and passes it to RadioRepository2.getOrCreate, which decides how the repository is
 * created. No factory is cached here: each call returns a new factory object.
 */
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
import app.ui.main.MainViewModelFactory
import com.seldefen.haitiradios.database.AppDatabase
import com.seldefen.haitiradios.track.TrackViewModelFactory

/**
 * Each create method passes the same repository from getRepository into a different factory.
 */
object ViewModelFactories : ViewModelFactoryProvider {
    private fun getDao(context: Context): RadioRepository {
        // applicationContext keeps the database from holding on to an Activity or other
        // short-lived context.
        return AppDatabase.getDatabase(context.applicationContext).stationDao()
    }

    private fun getRepository(context: Context?): RadioRepository2? {
        // A null context yields a null repository, which every create method hands to its factory
        // as is.
        if (context == null) return null
        // Runs on every create request, so getDatabase and stationDao are called each time, before
        // getOrCreate sees the DAO.
        return RadioRepository2.getOrCreate(getDao(context))
    }

    /**
     * Differs by a single letter from createRadioViewModelFactory below, and the two return
     * factories from different packages; the radio picker uses the one below.
     */
    override fun createRadiosViewModelFactory(context: Context?): RadioViewModelFactory {
        return RadioViewModelFactory(getRepository(context))
    }

    override fun createMainViewModelFactory(context: Context?): MainViewModelFactory {
        return MainViewModelFactory(getRepository(context))
    }

    override fun createTrackViewModelFactory(context: Context?): TrackViewModelFactory {
        return TrackViewModelFactory(getRepository(context))
    }

    /**
     * Fully qualified because the imported app.radios.RadioViewModelFactory has the same simple
     * name; this factory builds the radio picker's view model.
     */
    override fun createRadioViewModelFactory(context: Context?): app.radios3.RadioViewModelFactory {
        return app.radios3.RadioViewModelFactory(getRepository(context))
    }

    override fun createAlarmViewModelFactory(context: Context?): AlarmViewModelFactory {
        return AlarmViewModelFactory(getRepository(context))
    }

    override fun createFavoritesViewModelFactory(context: Context?): FavoritesViewModelFactory {
        return FavoritesViewModelFactory(getRepository(context))
    }

    override fun createAudioPlayerViewModelFactory(context: Context?): AudioPlayerViewModelFactory {
        return AudioPlayerViewModelFactory(getRepository(context))
    }

    override fun createRecentRadiosViewModelFactory(context: Context?): RecentRadiosViewModelFactory {
        return RecentRadiosViewModelFactory(getRepository(context))
    }

    override fun createSettingsViewModelFactory(context: Context?): SettingsViewModelFactory {
        return SettingsViewModelFactory(getRepository(context))
    }
}
