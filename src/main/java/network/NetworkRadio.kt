package network

/**
 * One station as a line of the station list (assets/radiostations.txt) holds it, read by Gson.
 * Every field has a default, so a key missing from the line keeps it.
 */
data class NetworkRadio(
    val id: String = "",
    val name: String = "",
    val slogan: String = "",
    val audioUrl: String = "",
    val tags: String = "",
    val genre: String = "",
    val quality: String = "",
    val village: String = "",
    val likes: Int = 0,
    val unavailable: Boolean = false,
    val website: String = "",
    val state: String = "",
    val country: String = "",
    val language: String = "",
    val dateCreated: String = ""
)
