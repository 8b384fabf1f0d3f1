package app.vocab

/** A part to pick: its text and picture name. The third field is given only for the word's own parts and nobody reads it. */
class CompoundPart(val word: String, val image: String, @Suppress("UNUSED_PARAMETER") extra: String)
