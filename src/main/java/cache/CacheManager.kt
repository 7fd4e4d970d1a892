package cache

/** The activity's cache hook on destroy; the app keeps no cache of its own beyond Glide's and Room's, which manage themselves. */
class CacheManager private constructor() {

    fun clear() {}

    companion object {
        private val INSTANCE = CacheManager()

        fun getInstance(): CacheManager = INSTANCE
    }
}
