/*
 * Builds a shuffled multiple-choice list for a quiz. It takes up to count-1 other words in list
 * order, adds the answer, then shuffles the list in place. The result stays in choices and answer
 * until the next build replaces both. enabled is a plain flag for callers, and only buildChoices
 * resets it to false.
 */
package app.vocab

import java.util.Collections
import java.util.Locale

class WordChoices {
    var choices: ArrayList<VocabWord>? = null
        private set
    var answer: VocabWord? = null
        private set
    var enabled: Boolean = false

    /**
     * Words whose text equals the answer, ignoring case, are skipped so the answer appears once.
     * With count 4, words [cat, dog, CAT, fox, owl] and answer cat, it keeps dog, fox and owl.
     */
    fun buildChoicesDistinct(count: Int, words: ArrayList<VocabWord>?, answer: VocabWord?) {
        choices = ArrayList()
        this.answer = answer
        val wordCount = words!!.size
        var i = 0
        var found = 0
        while (true) {
            if (i < wordCount) {
                
                // buildChoicesDistinct ensure we will not pickup the correct meaning
                val candidateWord = words[i].word.lowercase(Locale.getDefault())
                val answerWord = answer!!.word.lowercase(Locale.getDefault())
                if (!candidateWord.equals(answerWord, ignoreCase = true)) {
                    choices!!.add(words[i])
                    found++
                }

                // we are done
                if (found >= count - 1) {
                    break
                }
            }
            else
                break

            i++
        }


        // build answer set
        choices!!.add(this.answer!!)

        Collections.shuffle(choices!!)
    }

    /**
     * The first count-1 words are taken without comparing them to the answer, so the answer can
     * appear twice.
     */
    fun buildChoices(count: Int, words: ArrayList<VocabWord>?, answer: VocabWord?) {
        choices = ArrayList()
        this.answer = answer
        val wordCount = words!!.size
        var i = 0
        var found = 0


        while (i < wordCount) {
            choices!!.add(words[i])
            found++
            // done
            if (found >= count - 1)
                break

            i++
        }

        choices!!.add(this.answer!!)

        Collections.shuffle(choices!!)

        enabled = false
    }
}
