/*
 * RadioRecord is a mutable data holder for one radio station's details. Every field has a default
 * except cleansedName and cleansedContent, and its toString labels the output as DBRadio.
 */
package app.alarm2

data class RadioRecord(
        var id: String = "0",
        var name: String = "",
        var cleansedName: String,
        var cleansedContent: String,
        var slogan: String = "",
        var audioUrl: String = "",
        var tags: String = "",
        var genre: String = "",
        var quality: String = "",
        var village: String = "",
        var likes: Int = 0,
        var unavailable: Boolean = false,
        var website: String = "",
        var state: String = "",
        var country: String = "",
        var language: String = "",
        var dateCreated: String = "",
        var favored: Boolean = false,
        var dateClicked: String? = null
) {

    /**
     * Replaces the data-class toString, printing every field in declaration order under the
     * DBRadio label instead of the class name; dateClicked prints as null when unset.
     */
    override fun toString(): String {
        return "DBRadio(id=" + id + ", name=" + name + ", cleansedName=" + cleansedName + ", cleansedContent=" +
                cleansedContent + ", slogan=" + slogan + ", audioUrl=" + audioUrl + ", tags=" + tags + ", genre=" +
                genre + ", quality=" + quality + ", village=" + village + ", likes=" + likes + ", unavailable=" +
                unavailable + ", website=" + website + ", state=" + state + ", country=" + country + ", language=" +
                language + ", dateCreated=" + dateCreated + ", favored=" + favored + ", dateClicked=" + dateClicked +
                ")"
    }
}
