/*
 * Each word carries its parsed fields, optional fields set after construction, and the games' card
 * flags. Only the application context is kept, when there is one. copy builds a new word from the
 * same field values and copies every var, flags included, so the copy starts in the same card
 * state and then changes on its own.
 */
package app.vocab

import android.content.Context
import java.io.IOException
import java.util.Locale

/**
 * One word of a topic or lesson file: `spanish|english|spanishSentence|ref[|flag][|pl=...]`.
 * The Spanish word is what the games show, spell and match; ref names both its picture
 * (images/vocab/<ref>.png) and its recording (audio/<ref>.mp3). The games keep their card state
 * on the word itself, so each card gets its own copy().
 */
class VocabWord(
    context: Context,
    spanish: String,
    val english: String,
    spanishSentence: String,
    ref: String
) {
    /**
     * If applicationContext is null, the given context itself is kept.
     */
    private val appContext: Context = context.applicationContext ?: context

    /** The Spanish word, as shown to the child. */
    val word: String = spanish

    /** The line shown under the word (its sentence or pronunciation). */
    val phonetic: String = spanishSentence

    val imageName: String = ref
    val audioFile: String = ref

    /** Name of the Topic constant (or lesson file) the word was loaded from. */
    var topic: String = ""

    /** The flag field: "1" keeps the word out of the vocabulary-course lessons. */
    var isHidden: Boolean = false

    /** The "pl" option: the plural form. */
    var plural: String = ""
    var note: String = ""

    /** True when the word has no recording in audio/, so it is spoken by text-to-speech. */
    val useSpeech: Boolean by lazy {
        try {
            // Checked once, on first read, by opening and closing the asset. The name is
            // lowercased, so ref "Red" looks for audio/red.mp3. Only a missing or unreadable file
            // gives true.
            appContext.assets.open("audio/" + audioFile.lowercase(Locale.getDefault()) + ".mp3").close()
            false
        } catch (e: IOException) {
            true
        }
    }

    // Card state of the games
    var isSelected: Boolean = false
    var isRevealed: Boolean = false
    var isMatched: Boolean = false
    var isTextCard: Boolean = false

    fun copy(): VocabWord {
        // The constructor gets the same values, so imageName and audioFile, both built from one
        // ref, stay equal. useSpeech is worked out again, lazily, for the copy.
        val w = VocabWord(appContext, word, english, phonetic, imageName)
        w.topic = topic
        w.isHidden = isHidden
        w.plural = plural
        w.note = note
        w.isSelected = isSelected
        w.isRevealed = isRevealed
        w.isMatched = isMatched
        w.isTextCard = isTextCard
        return w
    }
}
