package app.vocab

/** A quiz question with its answer options (the correct one among them, matched by text). */
class CountryQuiz(val question: String, val options: ArrayList<String>, val correctAnswer: String)
