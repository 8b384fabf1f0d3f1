/*
 * Wraps one preferences file in a typed getter and setter for each value. Every key is the file
 * name, an underscore and the value's name, so "score" is stored as "user_instance_data_score".
 * Ints default to 0 and strings to ".". Writes use apply, which returns before the file is
 * written.
 */
package app.vocab

import android.content.Context
import android.content.SharedPreferences

/**
 * The user's score, profile and course progress, kept in the SharedPreferences file
 * "user_instance_data". Every key is "user_instance_data_" plus the name the old "instance.txt"
 * used (user_id, user_name, user_avatar, score, abc_course, gifts, vocab_course,
 * vocab_course_scene, expression_course); StartScreenForm tests "user_instance_data_user_id" to
 * decide whether that file still has to be imported.
 *
 * The vocab course has two levels. For each, LevelNCourse is the last course passed and
 * LevelNStep the next game to play in the course after it (level 1: 0 to 3, level 2: 0 to 7).
 * Level 1 is sent to the leaderboard as "preschool", level 2 as "vocabcourse".
 */
object ScoreStore {
    private const val PREFS_NAME = "user_instance_data"

    /**
     * Each call fetches the file by name from the given context, so any Context of the app reaches
     * the same data.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun getInt(context: Context, key: String, default: Int = 0): Int =
        prefs(context).getInt(PREFS_NAME + "_" + key, default)

    private fun putInt(context: Context, key: String, value: Int) {
        // apply updates the in-memory copy at once and writes to disk in the background, so a get
        // right after it already sees the new value.
        prefs(context).edit().putInt(PREFS_NAME + "_" + key, value).apply()
    }

    private fun getString(context: Context, key: String): String =
        prefs(context).getString(PREFS_NAME + "_" + key, ".") ?: "."

    private fun putString(context: Context, key: String, value: String) {
        prefs(context).edit().putString(PREFS_NAME + "_" + key, value).apply()
    }

    // Score: what the games award and every screen shows.
    fun getScore(context: Context): Int = getInt(context, "score")

    fun setScore(context: Context, value: Int) = putInt(context, "score", value)

    /**
     * Adds to the score and to the pending add score, which the leaderboards send as "addscore"
     * and clear once the server has replied.
     */
    fun addScore(context: Context, value: Int) {
        // For example, with score 40 and pending 0, adding 5 gives score 45 and pending 5. A
        // second add of 3 gives 48 and 8, and the pending value stays until a leaderboard clears
        // it.
        setScore(context, getScore(context) + value)
        setAddScore(context, getAddScore(context) + value)
    }

    fun getAddScore(context: Context): Int = getInt(context, "add_score")

    fun setAddScore(context: Context, value: Int) = putInt(context, "add_score", value)

    // Points: one per block of point progress, moved in by awardPointsFromProgress.
    fun getPoints(context: Context): Int = getInt(context, "points")

    fun setPoints(context: Context, value: Int) = putInt(context, "points", value)

    // Gifts: won by finishing a lesson, spent on GetStickersForm.
    fun getGifts(context: Context): Int = getInt(context, "gifts")

    fun setGifts(context: Context, value: Int) = putInt(context, "gifts", value)

    /**
     * Reads, then writes the sum: 2 gifts plus 1 stores 3.
     */
    fun addGifts(context: Context, value: Int) = setGifts(context, getGifts(context) + value)

    // Profile. 0 is "no id yet"; "." is an unset name or avatar.
    fun getUserId(context: Context): Int = getInt(context, "user_id")

    /**
     * 0 is also the default, so a missing id and a stored 0 read the same.
     */
    fun setUserId(context: Context, value: Int) = putInt(context, "user_id", value)

    fun getUserName(context: Context): String = getString(context, "user_name")

    fun setUserName(context: Context, value: String) = putString(context, "user_name", value)

    fun getAvatar(context: Context): String = getString(context, "user_avatar")

    fun setUserAvatar(context: Context, value: String) = putString(context, "user_avatar", value)

    // ABC course: the last letter lesson passed.
    fun getAbcCourse(context: Context): Int = getInt(context, "abc_course")

    fun setAbcCourse(context: Context, value: Int) = putInt(context, "abc_course", value)

    // Expression course: the last lesson completed.
    fun getExpressionCourse(context: Context): Int = getInt(context, "expression_course")

    fun setExpressionCourse(context: Context, value: Int) =
        putInt(context, "expression_course", value)

    // Vocab course, level 1 (preschool).
    fun getLevel1Course(context: Context): Int = getInt(context, "preschool")

    /**
     * Level 1 is stored under the same name it is sent to the leaderboard with, "preschool". Level
     * 2 is stored under "vocab_course".
     */
    fun setLevel1Course(context: Context, value: Int) = putInt(context, "preschool", value)

    fun getLevel1Step(context: Context): Int = getInt(context, "preschool_step")

    /**
     * The step counts from 0 within the course after the last one passed. Course 4 with step 2
     * means game 2 of course 5 plays next.
     */
    fun setLevel1Step(context: Context, value: Int) = putInt(context, "preschool_step", value)

    // Vocab course, level 2.
    fun getLevel2Course(context: Context): Int = getInt(context, "vocab_course")

    fun setLevel2Course(context: Context, value: Int) = putInt(context, "vocab_course", value)

    fun getLevel2Step(context: Context): Int = getInt(context, "vocab_course_step")

    fun setLevel2Step(context: Context, value: Int) = putInt(context, "vocab_course_step", value)

    /** The legacy "vocab_course_scene" value; nothing reads it back. */
    fun setVocabCourseScene(context: Context, value: Int) =
        putInt(context, "vocab_course_scene", value)

    // The word a course's spelling game resumes at.
    fun getSavedIndex(context: Context): Int = getInt(context, "saved_index")

    /**
     * One index is kept for all courses, not one per course, so saving for one course replaces
     * whatever another course had saved.
     */
    fun setSavedIndex(context: Context, value: Int) = putInt(context, "saved_index", value)

    // The question FillBlankQuizForm resumes at.
    fun getQuizIndex(context: Context): Int = getInt(context, "quiz_index")

    /**
     * Also a single value, so starting another quiz overwrites the resume point of the last one.
     */
    fun saveQuizIndex(context: Context, value: Int) = putInt(context, "quiz_index", value)
}
