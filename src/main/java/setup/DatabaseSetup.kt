package setup

import android.content.Context
import com.seldefen.haitiradios.database.AppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object DatabaseSetup {
    /** Opens the station database off the main thread, so a first start creates and prefills it early. */
    suspend fun setup(context: Context) {
        withContext(Dispatchers.IO) {
            AppDatabase.getDatabase(context.applicationContext).openHelper.writableDatabase
        }
    }
}
