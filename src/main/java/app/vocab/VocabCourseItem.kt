package app.vocab

/** One row of the vocabulary course map (VocabMapForm): two lessons side by side. */
class VocabCourseItem(
    val leftCourseId: Int,
    val rightCourseId: Int,
    val leftText: String,
    val rightText: String,
    val leftImage: String,
    val rightImage: String,
    val level: Int,
    var leftSubtitle: String,
    var rightSubtitle: String
)
