/*
 * Keeps one Room database of RadioRecord rows for the whole process and builds it lazily on first
 * request. When the database file is first created, a callback queues a background task. That task
 * reads a bundled asset of one JSON station per line, maps each through NetworkRadioMapper and
 * inserts the list through the DAO it gets from getDatabase. Because the builder uses
 * fallbackToDestructiveMigration, a version change with no migration drops the stored rows.
 */
package com.seldefen.haitiradios.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import com.google.gson.Gson
import app.db.BackgroundExecutor
import app.db.RadioRepository
import app.alarm2.RadioRecord
import network.NetworkRadio
import network.NetworkRadioMapper

@Database(entities = [RadioRecord::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    /**
     * Room generates this DAO; the prefill task inserts through it.
     */
    abstract fun stationDao(): RadioRepository

    companion object {
        /**
         * Volatile so a thread that sees a non-null instance outside the lock also sees a fully
         * built database.
         */
        @Volatile
        private var instance: AppDatabase? = null

        /**
         * Double-checked locking: the outer check skips the lock once the database is built, and
         * the inner check stops two threads that both saw null from building two databases.
         */
        fun getDatabase(context: Context): AppDatabase {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = buildDatabase(context)
                    }
                }
            }
            return instance!!
        }

        private fun buildDatabase(context: Context): AppDatabase {
            return Room.databaseBuilder(
                context,
                AppDatabase::class.java, "app_database"
            )
                .addCallback(PrefillCallback(context))
                .fallbackToDestructiveMigration()
                .build()
        }

        // Fills a newly created database with the stations shipped in the assets
        private class PrefillCallback(private val context: Context) : RoomDatabase.Callback() {
            override fun onCreate(db: SupportSQLiteDatabase) {
                super.onCreate(db)
                // Runs the asset read and insert off the thread that is opening the database.
                val task = PrefillTask(context)
                BackgroundExecutor.runInBackground(task)
            }

            private class PrefillTask(private val context: Context) : () -> Unit {

                override fun invoke() {
                    val radioStationEntities: MutableList<RadioRecord> = mutableListOf()
                    // Throws if the asset is absent, so no stations are inserted.
                    val inputStream = context.assets.open("radiostations.txt")
                    inputStream.bufferedReader().use { reader ->
                        // One JSON-encoded station per line
                        val lines: List<String> = reader.readText().split("\r?\n|\r".toRegex())
                        // Blank lines, such as after a trailing newline, are skipped; Gson reads them as null
                        for (line in lines.filter { it.isNotBlank() }) {
                            // A new Gson is made for each line; a malformed line throws and stops
                            // the whole prefill.
                            val networkRadio: NetworkRadio =
                                Gson().fromJson(line, NetworkRadio::class.java)
                            radioStationEntities.add(
                                NetworkRadioMapper.asDatabaseModel(
                                    networkRadio
                                )
                            )
                        }
                    }

                    // All stations go in as a single insert after the file is fully parsed, so any
                    // parse failure leaves the table empty.
                    getDatabase(context).stationDao().insertRadioList(radioStationEntities)
                }
            }
        }
    }
}
