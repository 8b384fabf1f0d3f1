package app.vocab

/**
 * One row of the library: a left and a right section, each with an id, title, image name, colour
 * and a "simple" colour (0 = no simple panel).
 */
class LibraryItem(
    val leftId: Int,
    val leftTitle: String,
    val leftImage: String,
    @Suppress("UNUSED_PARAMETER") leftColor: Int,
    val leftSimpleColor: Int,
    val rightId: Int,
    val rightTitle: String,
    val rightImage: String,
    @Suppress("UNUSED_PARAMETER") rightColor: Int,
    val rightSimpleColor: Int
)
