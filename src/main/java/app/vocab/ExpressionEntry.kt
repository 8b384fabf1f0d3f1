/*
 * Holds one parsed expression line. audioName is a getter that always returns text, so the
 * recording name follows the phrase.
 */
package app.vocab

/**
 * One line of an expression lesson: `text|word|sub_word|imageName`. The phrase text also names its
 * recording (expression_sounds/<text>.mp3); a quiz (.q) line gives only the text. The Int passed
 * fourth is always 0 and nobody reads it.
 */
class ExpressionEntry(
    val text: String,
    val word: String,
    val sub_word: String,
    @Suppress("UNUSED_PARAMETER") unused: Int,
    val imageName: String
) {
    val audioName: String get() = text
}
