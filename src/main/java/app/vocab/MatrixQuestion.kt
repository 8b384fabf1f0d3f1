package app.vocab

/**
 * One matrix-game question: picture paths (under images/) pic1..pic4 and three wrong options. With
 * optionCount 3 pic3 is the answer and pic4 is shown; with 4, pic3 is shown and pic4 is the answer.
 */
class MatrixQuestion(
    val pic1: String,
    val pic2: String,
    val pic3: String,
    val pic4: String,
    val option1: String,
    val option2: String,
    val option3: String,
    val optionCount: Int
)
