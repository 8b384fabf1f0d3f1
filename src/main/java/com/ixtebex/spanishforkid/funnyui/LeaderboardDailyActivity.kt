/*
 * Shows a paged daily leaderboard fetched from a remote server, 100 ranks per page, with the
 * user's own row highlighted and a banner ad below. onCreate binds the views, then starts
 * loadScores and loadAd; the paging buttons change currentPage and call loadScores, which posts
 * the user's id, pending added score, name, avatar and page, then rebuilds the list from the JSON
 * reply. The paging buttons are disabled while a request is in flight and re-enabled on success,
 * parse failure, network error or a failure to queue. The reply also sets myRank, which goToMyPage
 * turns into a page number and, through scrollToMyRank, a scroll position. ScoreAdapter draws each
 * ScoreEntry, resetting recycled rows before styling the header, top-ten and own rows.
 */
package com.ixtebex.spanishforkid.funnyui

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.vocab.FontLoader.FontCache
import app.vocab.dpToPx
import app.vocab.getAdSize
import app.vocab.ScoreStore.getAddScore
import app.vocab.ScoreStore.getAvatar
import app.vocab.ScoreStore.getUserName
import app.vocab.ScoreStore.getPoints
import app.vocab.ScoreStore.getUserId
import app.vocab.ScoreStore.setAddScore
import app.vocab.toAvatarResourceName
import com.bumptech.glide.Glide
import com.ixtebex.spanishforkid.App
import com.ixtebex.spanishforkid.R
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import org.json.JSONArray
import org.json.JSONException

/**
 * Acts as its own click listener: onClick routes the back controls and the four paging buttons by
 * view id.
 */
class LeaderboardDailyActivity : AppCompatActivity(), View.OnClickListener {
    private var scoreView: TextView? = null
    private var infoView: TextView? = null
    private var myRankView: TextView? = null
    private var listView: ListView? = null
    private var loadingView: TextView? = null
    private var adView: AdView? = null
    /**
     * Rebuilt on every successful reply: index 0 is a header row with rank "#", followed by one
     * entry per server row, so list positions are one ahead of page positions.
     */
    private var scores: ArrayList<ScoreEntry>? = null
    /**
     * Zero-based page index; page p lists ranks p*100+1 to p*100+100.
     */
    private var currentPage = 0
    /**
     * The user's rank from the latest reply that carried one; 0 means no rank has been received,
     * and then the "your page" button stays hidden.
     */
    private var myRank = 0
    /**
     * Set only by goToMyPage and cleared by the other paging methods, so the list jumps to the
     * user's row only after an explicit "your page" request.
     */
    private var scrollToMyRank = false

    /**
     * Called with false before a request and with true on every exit path of loadScores, so pages
     * cannot be changed while a reply is pending.
     */
    private fun setPagingEnabled(enabled: Boolean) {
        (findViewById<View>(R.id.btnTopPage) as Button).isEnabled = enabled
        (findViewById<View>(R.id.btnNextPage) as Button).isEnabled = enabled
        (findViewById<View>(R.id.btnPreviousPage) as Button).isEnabled = enabled
        (findViewById<View>(R.id.btnYourPage) as Button).isEnabled = enabled
    }

    /**
     * Scans the current list for the row whose userId matches the stored user id and stops at the
     * first match; if none matches, the scroll position is left as it is.
     */
    private fun scrollToOwnRank() {
        val userId = getUserId(this)
        for (i in scores!!.indices) {
            if (scores!![i].userId == userId) {
                // Keep a few rows above the user's own row visible
                var selected_index = i - 3
                if (selected_index < 0) selected_index = 0
                listView!!.setSelection(selected_index)
                break
            }
        }
    }

    /**
     * Shows the loading label, collapses the info bar, disables paging, then queues a POST whose
     * reply replaces the list; all UI changes happen in the Volley listeners.
     */
    private fun loadScores() {
        try {
            loadingView!!.visibility = View.VISIBLE
            applyInfoHeight(false)
            setPagingEnabled(false)

            val strReq: StringRequest =
                object : StringRequest(Request.Method.POST, "https://scores.example/s4k/get_daily_scores.php", Response.Listener<String>  { response -> try {

                        // The reply is an array of two arrays: element 0 holds the user's own rank
                        // (may be empty) and element 1 holds this page's rows.
                        val result_array = JSONArray(response)
                        val user_scores = result_array.getJSONArray(0)
                        val scores_array = result_array.getJSONArray(1)
                        // Once a reply parses, the stored added score is reset to 0, so the next
                        // request from this screen sends 0 for it.
                        setAddScore(this@LeaderboardDailyActivity, 0)
                        // When the user array is empty, myRank keeps its previous value and the
                        // rank label is not changed.
                        if (user_scores.length() > 0) {
                            myRank = user_scores.getJSONObject(0).getInt("rank")
                            myRankView!!.text = ("Me #" + user_scores.getJSONObject(0).getInt("rank"))
                        }
                        scores = ArrayList()
                        // Header row
                        var entry = ScoreEntry(-1, "Name", "Score", "*")
                        entry.rank = "#"
                        scores!!.add(entry)
                        // Each row's displayed rank comes from the page and its position: on page
                        // 2 the first row (i = 0) gets 2*100 + 1 = 201.
                        for (i in 0 until scores_array.length()) {
                            val obj = scores_array.getJSONObject(i)

                            val _userid = obj.getInt("userid")
                            val _name = obj.getString("name")
                            val _score = obj.getInt("score").toString()
                            val _avatar = obj.getString("avatar")
                            val rankInPage = i + 1
                            entry = ScoreEntry(_userid, _name, _score, _avatar)
                            entry.rank = (currentPage * 100 + rankInPage).toString()
                            scores!!.add(entry)
                        }
                        // A page past the end returns no rows, leaving only the header. The page
                        // is reset to 0 and a reload is posted to the list's queue, so it runs
                        // after this callback has finished and the finally block has re-enabled
                        // paging; in the meantime the header-only list is still shown below.
                        if (scores!!.size <= 1 && currentPage > 0) {
                            currentPage = 0
                            listView!!.post { loadScores() }
                        }

                        (findViewById<View>(R.id.btnYourPage) as Button).visibility = View.INVISIBLE
                        // The "your page" button becomes visible only once a positive rank is
                        // known.
                        if ( myRank > 0) (findViewById<View>(R.id.btnYourPage) as Button).visibility = View.VISIBLE
                        listView!!.adapter = ScoreAdapter(this@LeaderboardDailyActivity, R.layout.score_row, scores!!)
                        // Must come after the adapter is set, because scrollToOwnRank searches the
                        // new scores list and selects a row in the list view.
                        if ( scrollToMyRank) scrollToOwnRank()
                        infoView!!.text = ""
                        // A stored user id of 0 is handled as no registered user: the rank label
                        // is cleared and the info bar expands to show the prompt.
                        if (getUserId(this@LeaderboardDailyActivity) == 0) {
                            myRankView!!.text = ""
                            applyInfoHeight(true)
                            infoView!!.text = "You need to set your name to submit your score"
                        }

                    } catch ( e: JSONException) {
                        // Reached when the reply is not the expected two-array JSON; the list
                        // keeps whatever adapter it had before.
                        applyInfoHeight(true)
                        infoView!!.text = "Error. Please check your internet connection."
                        loadingView!!.visibility = View.GONE
                    }
                    finally {
                        // Runs after both the success path and the JSON catch, so paging is
                        // re-enabled and the loading label hidden in either case.
                        setPagingEnabled(true)
                        loadingView!!.visibility = View.GONE
                    }
                } , Response.ErrorListener  { error ->
                    applyInfoHeight(true)
                    infoView!!.text = "Error. Please check your internet connection."
                    loadingView!!.visibility = View.GONE
                    setPagingEnabled(true)
                } ) {
                // Volley reads these values when it builds the POST body, so they reflect the
                // stored user data and currentPage at that moment.
                override fun getParams(): MutableMap<String, String> {
                    return HashMap<String, String>().apply {
                        put("userid", getUserId(this@LeaderboardDailyActivity).toString() )
                        put("addscore", getAddScore(this@LeaderboardDailyActivity).toString() )
                        put("name", getUserName(this@LeaderboardDailyActivity) )
                        put("avatar", getAvatar(this@LeaderboardDailyActivity) )
                        put("page", currentPage.toString())
                    }
                }
            }
            // The request is queued under the tag "get_scores" through the application instance.
            App.getAppInstance()!!.addToRequestQueue(strReq, "get_scores")
        } catch ( _: Exception) {
            // Covers failures while building or queueing the request; no message is shown, only
            // the controls are restored.
            loadingView!!.visibility = View.GONE
            setPagingEnabled(true)
        }
    }

    /**
     * Binds ScoreEntry rows to score_row views for the list.
     */
    private inner class ScoreAdapter(context: Context, textViewResourceId: Int, private val items: ArrayList<ScoreEntry>) :
        ArrayAdapter<ScoreEntry?>(context, textViewResourceId, items) {

        /**
         * Rows are recycled through convertView, so every property that a special row can change
         * (rank icon, text visibility, colors, background, avatar) is set again on each call
         * before that row's own styling.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var v = convertView
            if (v == null) {
                val inflater =
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                v = inflater.inflate(R.layout.score_row, null)
            }
            val item = items[position]
            if (item != null) {
                (v!!.findViewById<View>(R.id.rank) as TextView).typeface = FontCache.getTypeface("fonts/Dosis-Bold.ttf", this@LeaderboardDailyActivity)
                (v.findViewById<View>(R.id.rank) as TextView).text = item.rank
                (v.findViewById<View>(R.id.name) as TextView).typeface = FontCache.getTypeface("fonts/Dosis-Bold.ttf", this@LeaderboardDailyActivity)
                (v.findViewById<View>(R.id.name) as TextView).text = item.name
                (v.findViewById<View>(R.id.score) as TextView).typeface = FontCache.getTypeface("fonts/Dosis-Bold.ttf", this@LeaderboardDailyActivity)
                (v.findViewById<View>(R.id.score) as TextView).text = item.score

                // Default state: rank as text, star icon hidden; only top-ten rows switch this
                // further down.
                val imgRank = v.findViewById<ImageView>(R.id.imgRank)
                imgRank.visibility = View.GONE
                val imgRankText = v.findViewById<TextView>(R.id.rank)
                imgRankText.visibility = View.VISIBLE

                val imgAvatar = v.findViewById<ImageView>(R.id.avatar)
                // "*" marks the header row; setting resource 0 clears any avatar left from a
                // recycled row.
                if (item.avatar == "*") {
                    imgAvatar.setImageResource(0)
                }
                else {
                    // Loads the avatar PNG from the app's assets, named by converting the stored
                    // avatar value, at 80x80, with the unnamed-user drawable as placeholder and on
                    // error.
                    Glide
                        .with(this@LeaderboardDailyActivity)
                        .load(Uri.parse("file:///android_asset/images/avatars/" + toAvatarResourceName(item.avatar) + ".png"))
                        .apply(
                            RequestOptions().placeholder(R.drawable.unnamed_user)
                                .error(R.drawable.unnamed_user).override(80, 80)
                        )
                        .into(imgAvatar)
                }

                (v.findViewById<View>(R.id.rank) as TextView).setTextColor(Color.parseColor("#869AB7"))
                (v.findViewById<View>(R.id.name) as TextView).setTextColor(Color.parseColor("#869AB7"))
                (v.findViewById<View>(R.id.score) as TextView).setTextColor(Color.parseColor("#869AB7"))
                var icon : Int? = null
                // Matches on the rank string: "1" to "10" get a color and a star icon, "#" (the
                // header) gets a color only, and any other rank keeps the default color set just
                // above.
                when (item.rank!!) {
                    "1" -> {
                        (v.findViewById<View>(R.id.rank) as TextView).setTextColor(Color.rgb(172, 65, 183))
                        (v.findViewById<View>(R.id.name) as TextView).setTextColor(Color.rgb(172, 65, 183))
                        (v.findViewById<View>(R.id.score) as TextView).setTextColor(Color.rgb(172, 65, 183))
                        icon = R.drawable.star_top1
                    }
                    "2" -> {
                        (v.findViewById<View>(R.id.rank) as TextView).setTextColor(Color.rgb(62, 168, 74))
                        (v.findViewById<View>(R.id.name) as TextView).setTextColor(Color.rgb(62, 168, 74))
                        (v.findViewById<View>(R.id.score) as TextView).setTextColor(Color.rgb(62, 168, 74))
                        icon  = R.drawable.star_top2
                    }
                    "3" -> {
                        (v.findViewById<View>(R.id.rank) as TextView).setTextColor(Color.rgb(62, 168, 74))
                        (v.findViewById<View>(R.id.name) as TextView).setTextColor(Color.rgb(62, 168, 74))
                        (v.findViewById<View>(R.id.score) as TextView).setTextColor(Color.rgb(62, 168, 74))
                        icon = R.drawable.star_top3
                    }
                    "4" -> {
                        (v.findViewById<View>(R.id.rank) as TextView).setTextColor(Color.rgb(62, 168, 74))
                        (v.findViewById<View>(R.id.name) as TextView).setTextColor(Color.rgb(62, 168, 74))
                        (v.findViewById<View>(R.id.score) as TextView).setTextColor(Color.rgb(62, 168, 74))
                        icon = R.drawable.star_top4
                    }
                    "5" -> {
                        (v.findViewById<View>(R.id.rank) as TextView).setTextColor(Color.parseColor("#5AA2F9"))
                        (v.findViewById<View>(R.id.name) as TextView).setTextColor(Color.parseColor("#5AA2F9"))
                        (v.findViewById<View>(R.id.score) as TextView).setTextColor(Color.parseColor("#5AA2F9"))
                        icon = R.drawable.star_top5
                    }
                    "6" -> {
                        (v.findViewById<View>(R.id.rank) as TextView).setTextColor(Color.parseColor("#5AA2F9"))
                        (v.findViewById<View>(R.id.name) as TextView).setTextColor(Color.parseColor("#5AA2F9"))
                        (v.findViewById<View>(R.id.score) as TextView).setTextColor(Color.parseColor("#5AA2F9"))
                        icon = R.drawable.star_top6
                    }
                    "7" -> {
                        (v.findViewById<View>(R.id.rank) as TextView).setTextColor(Color.parseColor("#5AA2F9"))
                        (v.findViewById<View>(R.id.name) as TextView).setTextColor(Color.parseColor("#5AA2F9"))
                        (v.findViewById<View>(R.id.score) as TextView).setTextColor(Color.parseColor("#5AA2F9"))
                        icon = R.drawable.star_top7
                    }
                    "8" -> {
                        (v.findViewById<View>(R.id.rank) as TextView).setTextColor(Color.parseColor("#5AA2F9"))
                        (v.findViewById<View>(R.id.name) as TextView).setTextColor(Color.parseColor("#5AA2F9"))
                        (v.findViewById<View>(R.id.score) as TextView).setTextColor(Color.parseColor("#5AA2F9"))
                        icon = R.drawable.star_top8
                    }
                    "9" -> {
                        (v.findViewById<View>(R.id.rank) as TextView).setTextColor(Color.parseColor("#5AA2F9"))
                        (v.findViewById<View>(R.id.name) as TextView).setTextColor(Color.parseColor("#5AA2F9"))
                        (v.findViewById<View>(R.id.score) as TextView).setTextColor(Color.parseColor("#5AA2F9"))
                        icon = R.drawable.star_top9
                    }
                    "10" -> {
                        (v.findViewById<View>(R.id.rank) as TextView).setTextColor(Color.parseColor("#5AA2F9"))
                        (v.findViewById<View>(R.id.name) as TextView).setTextColor(Color.parseColor("#5AA2F9"))
                        (v.findViewById<View>(R.id.score) as TextView).setTextColor(Color.parseColor("#5AA2F9"))
                        icon = R.drawable.star_top10
                    }
                    "#" -> {
                        (v.findViewById<View>(R.id.rank) as TextView).setTextColor(Color.rgb(227, 131, 27))
                        (v.findViewById<View>(R.id.name) as TextView).setTextColor(Color.rgb(227, 131, 27))
                        (v.findViewById<View>(R.id.score) as TextView).setTextColor(Color.rgb(227, 131, 27))
                    }
                }
                // Top ten ranks show a star icon instead of the rank text
                if (icon != null) {
                    // Swaps the rank text for the icon; rows without an icon keep the defaults set
                    // above.
                    imgRank.setImageResource(icon)
                    imgRankText.visibility = View.GONE
                    imgRank.visibility = View.VISIBLE
                }

                // Reset to white first so a recycled row that was highlighted does not stay
                // highlighted.
                v!!.setBackgroundColor(Color.rgb(255, 255, 255))

                // Highlights the row whose user id matches the stored one; the header row has id
                // -1.
                if ( item.userId == getUserId(this@LeaderboardDailyActivity)) v.setBackgroundColor(
                    Color.rgb(
                        177,
                        255,
                        106
                    )
                )
            }
            return v!!
        }
    }

    /**
     * Builds a banner AdView, adds it to the container, and shows or hides it from the load
     * result.
     */
    private fun loadAd() {
        try {
            val layout = findViewById<View>(R.id.adViewContainer) as LinearLayout
            adView = AdView(this@LeaderboardDailyActivity)
            adView!!.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"

            adView!!.adListener = object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    adView!!.visibility = View.GONE
                }

                override fun onAdLoaded() {
                    adView!!.visibility = View.VISIBLE

                }
            }
            adView!!.visibility = View.VISIBLE
            layout.addView(adView)

            val adRequest = AdRequest.Builder().build()
            adView!!.adSize = getAdSize(this@LeaderboardDailyActivity)
            adView!!.loadAd(adRequest)
        } catch ( _: NoClassDefFoundError) {
            adView?.visibility = View.GONE
        } catch ( _: Exception) {
            adView?.visibility = View.GONE
        }
    }

    override fun onPause() {
        super.onPause()
        // The lifecycle calls use safe calls because adView stays null when loadAd failed before
        // creating it.
        adView?.pause()
    }

    override fun onResume() {
        super.onResume()
        adView?.resume()
    }

    override fun onDestroy() {
        super.onDestroy()
        adView?.destroy()
    }

    override fun onBackPressed() {
        finish()
    }

    /**
     * There is no upper bound here; stepping past the last page returns no rows, and loadScores
     * then goes back to page 0.
     */
    private fun goToNextPage( ) {
        try {
            scrollToMyRank = false
            currentPage++
            loadScores()
        } catch ( _: Exception) {

        }
    }

    private fun goToPreviousPage( ) {
        try {
            scrollToMyRank = false
            // Page 0 is the lower bound; on page 0 nothing is reloaded.
            if ( currentPage > 0 ) {
                currentPage--
                loadScores()
            }
        } catch ( _: Exception) {

        }
    }

    /**
     * Hides or shows the info bar by changing its height (0 or 30 dp) rather than its visibility,
     * and applies it by setting the layout params back.
     */
    private fun applyInfoHeight(expanded: Boolean) {
        val params = infoView!!.layoutParams
        params.height = when (expanded) {
            true -> dpToPx(this@LeaderboardDailyActivity, 30)
            else -> 0
        }
        infoView?.layoutParams = params
    }

    private fun goToTopPage( ) {
        try {
            scrollToMyRank = false
            currentPage = 0
            loadScores()
        } catch ( _: Exception) {

        }
    }

    /**
     * Shows the user's total points from local storage; it is set only once, in onCreate.
     */
    private fun showScore() {
        scoreView!!.text = getPoints(this@LeaderboardDailyActivity).toString()
    }

    private fun goToMyPage( ) {
        try {
            scrollToMyRank = true
            // The page holding a given rank. For example, rank 250 gives (250 - 1) / 100 = 2, the page
            // listing ranks 201 to 300.
            currentPage = (myRank - 1) / 100
            // Kotlin integer division truncates toward zero, so myRank 0 gives (0 - 1) / 100 = 0
            // and loads page 0; only a rank below -99 gives a negative page and skips the load.
            if ( currentPage >= 0) loadScores()
        } catch ( _: Exception) {

        }
    }

    /**
     * One leaderboard row; score is kept as text and rank is set after construction, either "#"
     * for the header or the computed page rank.
     */
    private inner class ScoreEntry(val userId: Int, val name: String, val score: String, val avatar: String) {
        var rank: String? = null

    }

    /**
     * Views are bound before loadScores runs, because it and its listeners dereference them with
     * !!.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_leaderboard_daily)
        scoreView = findViewById<View>(R.id.score) as TextView
        infoView = findViewById<View>(R.id.info) as TextView
        myRankView = findViewById<View>(R.id.myrank) as TextView
        listView = findViewById<View>(R.id.lstList) as ListView
        loadingView = findViewById<View>(R.id.loading) as TextView
        loadingView!!.typeface = FontCache.getTypeface("fonts/Dosis-Bold.ttf", this@LeaderboardDailyActivity)
        loadingView!!.visibility = View.VISIBLE
        (findViewById<View>(R.id.btnYourPage) as Button).visibility = View.INVISIBLE
        applyInfoHeight(false)

        findViewById<View>(R.id.backbutton).setOnClickListener(this)
        (findViewById<View>(R.id.relBack) as RelativeLayout).setOnClickListener(this)
        (findViewById<View>(R.id.btnNextPage) as Button).setOnClickListener(this)
        (findViewById<View>(R.id.btnPreviousPage) as Button).setOnClickListener(this)
        (findViewById<View>(R.id.btnTopPage) as Button).setOnClickListener(this)
        (findViewById<View>(R.id.btnYourPage) as Button).setOnClickListener(this)

        infoView!!.text = ""
        // The stored points are shown before the network request starts.
        showScore()
        loadScores()
        loadAd()
    }

    /**
     * Each paging button leads to a method that sets currentPage and scrollToMyRank and then calls
     * loadScores; the previous-page button does nothing on page 0.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.backbutton -> finish()
            R.id.relBack -> finish()
            R.id.btnTopPage -> goToTopPage()
            R.id.btnYourPage -> goToMyPage()
            R.id.btnNextPage -> goToNextPage()
            R.id.btnPreviousPage -> goToPreviousPage()
        }
    }

}
