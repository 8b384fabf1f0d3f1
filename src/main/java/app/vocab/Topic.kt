/*
 * Wraps a Topic constant, imported under an alias because of the name clash, and reads each field
 * from that constant on every access.
 */
package app.vocab

import com.ixtebex.spanishforkid.Topic as TopicType

/** A topic as the topic grid shows it; level is the Topic constant, whose name keys its words. */
class Topic(val level: TopicType) {
    val englishTitle: String get() = level.englishTitle
    val spanishTitle: String get() = level.spanishTitle
    val imageName: String get() = level.imageName
    val folder: String get() = level.folder
}
