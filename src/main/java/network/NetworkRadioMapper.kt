package network

import app.alarm2.RadioRecord
import app.util.OwnStringUtils

object NetworkRadioMapper {

    /**
     * The search compares a query made by OwnStringUtils.normalizeForSearch with cleansedName and
     * cleansedContent, so both are normalised the same way here.
     */
    fun asDatabaseModel(radio: NetworkRadio): RadioRecord {
        val strings = OwnStringUtils.getInstance()
        val content = listOf(radio.slogan, radio.tags, radio.genre, radio.village, radio.state, radio.country, radio.language)
        return RadioRecord(
            id = radio.id,
            name = radio.name,
            cleansedName = strings.normalizeForSearch(radio.name),
            cleansedContent = strings.normalizeForSearch(content.joinToString(",")),
            slogan = radio.slogan,
            audioUrl = radio.audioUrl,
            tags = radio.tags,
            genre = radio.genre,
            quality = radio.quality,
            village = radio.village,
            likes = radio.likes,
            unavailable = radio.unavailable,
            website = radio.website,
            state = radio.state,
            country = radio.country,
            language = radio.language,
            dateCreated = radio.dateCreated
        )
    }
}
