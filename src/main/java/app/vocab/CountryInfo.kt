/*
 * Holds a library entry's display fields, fixed at construction, plus download state that changes
 * as the recording downloads. A new entry starts with all three values at 0: not downloaded, 0
 * percent, download id 0.
 */
package app.vocab

/**
 * One entry of a library list (fables, Johny's daily life, countries): `id|name|continent|infoContent`.
 * The list shows the name as its title and the continent field as its picture; infoContent names
 * the entry's text (data/<library>/<infoContent>.txt) and its recording (<infoContent>.mp3).
 * status, progress and download follow the recording's download.
 */
class CountryInfo(
    @Suppress("UNUSED_PARAMETER") id: Int,
    name: String,
    continent: String,
    infoContent: String
) {
    val title: String = name
    val imageName: String = continent
    val fileId: String = infoContent

    /** 0 = not downloaded, 1 = downloading, 2 = downloaded */
    var status: Int = 0

    /** Percent downloaded */
    var progress: Int = 0

    /** The download's id */
    var download: Int = 0
}
