/*
 * Holds one compound-word exercise, taken straight from the constructor. chunks is the same list
 * object that was passed in, not a copy, so a change made through either reference is seen by
 * both.
 */
package app.vocab

/**
 * A compound word: `baseVerb|baseEnglish|baseExample` and its parts. The picture of the whole word
 * is named by its English (images/vocab/<baseEnglish>.png), its example sentence names the
 * recording (audio/<baseExample>.mp3). chunks holds the two parts of the word first, then two
 * other parts to pick from.
 */
class CompoundWord(
    @Suppress("UNUSED_PARAMETER") baseVerb: String,
    baseEnglish: String,
    baseExample: String,
    compounds: ArrayList<CompoundPart>
) {
    val image: String = baseEnglish
    val sentenceAudio: String = baseExample
    val chunks: MutableList<CompoundPart> = compounds
}
