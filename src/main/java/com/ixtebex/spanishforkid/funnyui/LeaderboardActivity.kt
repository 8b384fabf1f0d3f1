/*
 * Shows a paged global leaderboard fetched from a server, 100 ranked players per page, with the
 * user's own score and rank. Each load posts the user's id, score, pending added score, name,
 * avatar, course progress and the shared `page` value, then rebuilds `entries` behind a header row
 * and gives them to a new ScoreAdapter. The paging buttons change `page` and `scrollToUser` before
 * calling loadScores again, and they are disabled until each response or error arrives.
 * ScoreAdapter colours rows by their rank string, puts star images on the top ten and highlights
 * the user's own row. A banner ad is loaded once and paused, resumed and destroyed with the
 * activity.
 */
package com.ixtebex.spanishforkid.funnyui

import android.content.Context
import android.content.Intent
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
import androidx.core.widget.TextViewCompat

import app.vocab.FontLoader.FontCache
import app.vocab.ScoreStore
import app.vocab.dpToPx
import app.vocab.getAdSize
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

class LeaderboardActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Rows for the current page: index 0 is always the header row, then one entry per returned
     * player. It is replaced on each successful response, and scrollToUserRow reads it.
     */
    private lateinit var entries: ArrayList<ScoreEntry>
    private lateinit var scoreView: TextView
    private lateinit var infoView: TextView
    private lateinit var myRankView: TextView
    private lateinit var listView: ListView
    private lateinit var loadingView: TextView

    /**
     * Zero-based server page index. Page p holds ranks p*100+1 to p*100+100.
     */
    private var page = 0
    /**
     * User's overall rank as last reported by the server. It stays 0 until a response includes it,
     * which keeps btnYourPage hidden, and it sets the page chosen by showOwnPage.
     */
    private var rank = 0
    private var adView: AdView? = null
    /**
     * Only showOwnPage sets this to true. The other paging actions clear it so a reload does not
     * jump to the user's row.
     */
    private var scrollToUser = false


    private fun setPageButtonsEnabled(enable:Boolean){
        val btnYourPage = findViewById<Button>(R.id.btnYourPage)
        val btnTopPage = findViewById<Button>(R.id.btnTopPage)
        val btnNextPage = findViewById<Button>(R.id.btnNextPage)
        val btnPreviousPage = findViewById<Button>(R.id.btnPreviousPage)
        btnTopPage.isEnabled = enable
        btnNextPage.isEnabled = enable
        btnPreviousPage.isEnabled = enable
        btnYourPage.isEnabled = enable
    }


    /**
     * Selects the first row whose userId matches the stored id, keeping three rows above it in
     * view. A match at index 10 selects row 7, and a match at index 2 gives -1, which is clamped
     * to 0. If nothing matches, the list position is left as it is.
     */
    private fun scrollToUserRow() {
        var selectedRow = 0
        val ownId = ScoreStore.getUserId(this)
        for (index in entries.indices) {
            entries[index].let {
                if (it.userId == ownId) {
                    // Keep a few rows above the user's own row visible
                    selectedRow = index - 3
                    if (selectedRow < 0)
                        selectedRow = 0
                    listView.setSelection(selectedRow)
                    return
                }
            }
        }
    }

    /**
     * Shows the loading text and disables paging, then queues an asynchronous request. Every
     * outcome (parsed response, bad JSON, network error, failure to queue) hides the loading text
     * and re-enables the buttons.
     */
    private fun loadScores() {
        try {
            loadingView.visibility = View.VISIBLE
            setInfoVisible(false)
            setPageButtonsEnabled(false)
            // The response must be a JSON array: element 0 is an info array that may hold the
            // user's rank, and element 1 is the array of player rows for the requested page.
            val getScores = object : StringRequest(Request.Method.POST, "https://leaderboard.example/s4k/getscores_v5.php", Response.Listener<String> {
                try {
                    val reader = JSONArray(it)
                    val info = reader.getJSONArray(0)
                    val scores = reader.getJSONArray(1)
                    // Once the response parses, the pending added score that was sent as
                    // "addscore" is reset to 0. The next request therefore sends 0 unless it is
                    // raised again.
                    ScoreStore.setAddScore(this@LeaderboardActivity, 0)
                    if (info.length() > 0) {
                        rank = info.getJSONObject(0).getInt("rank")
                        myRankView.text = "Me #" + info.getJSONObject(0).getInt("rank").toString()
                    }
                    entries = ArrayList()
                    // Header row: rank "#" selects the header colour in the adapter, and avatar
                    // "*" makes it clear the image instead of loading one.
                    var scoreEntry = ScoreEntry(-1, "Name", "Score", "*")
                    scoreEntry.rank = "#"
                    entries.add(scoreEntry)
                    for (index in 0 until scores.length()) {
                        val item = scores.getJSONObject(index)
                        val id = item.getInt("userid")
                        val name = item.getString("name")
                        val score = item.getInt("score").toString()
                        val avatar = item.getString("avatar")
                        scoreEntry = ScoreEntry(id, name, score, avatar)
                        // Rank is derived from the page and the position on it. Page 2, index 0
                        // gives "201".
                        scoreEntry.rank = (page * 100 + index + 1).toString()
                        entries.add(scoreEntry)
                    }
                    // A page past the end returns no players, so only the header is present.
                    // Paging resets to the first page, and the reload is posted so it runs after
                    // this callback finishes.
                    if (entries.size <= 1 && page > 0) {
                        page = 0
                        listView.post { loadScores() }
                    }
                    findViewById<Button>(R.id.btnYourPage).visibility = View.INVISIBLE
                    if(rank > 0)
                        findViewById<Button>(R.id.btnYourPage).visibility = View.VISIBLE
                    // A new adapter is built on every load instead of updating the old one.
                    listView.adapter = ScoreAdapter(this@LeaderboardActivity, R.layout.score_row, entries)
                    if (scrollToUser) {
                        scrollToUserRow()
                    }
                    infoView.text = ""
                    // A stored user id of 0 means no name is set yet, so the row highlight cannot
                    // match and the info bar explains why the score is not submitted.
                    if (ScoreStore.getUserId(this) == 0) {
                        myRankView.text = "Me#"
                        setInfoVisible(true)
                        infoView.text = "You need to set your name to submit your score"
                    }
                } catch (ex: JSONException) {
                    setInfoVisible(true)
                    infoView.text = "Error. Please check your internet connection."
                    loadingView.visibility = View.GONE
                }
                finally {
                    // Runs after both a good parse and a JSONException, so the buttons come back
                    // either way.
                    loadingView.visibility = View.GONE
                    setPageButtonsEnabled(true)
                }
            }, Response.ErrorListener {
                // Volley reports network or HTTP failures here. The previous list stays on screen.
                setInfoVisible(true)
                infoView.text = "Error. Please check your internet connection."
                loadingView.visibility = View.GONE
                setPageButtonsEnabled(true)
            }) {
                // Volley reads these parameters when it builds the request body, so `page` holds
                // whatever value it has at that moment.
                override fun getParams(): Map<String, String> {
                    val params = HashMap<String, String>()
                    params["userid"] = ScoreStore.getUserId(this@LeaderboardActivity).toString()
                    params["score"] = ScoreStore.getScore(this@LeaderboardActivity).toString()
                    params["addscore"] = ScoreStore.getAddScore(this@LeaderboardActivity).toString()
                    params["name"] = ScoreStore.getUserName(this@LeaderboardActivity)
                    params["avatar"] = ScoreStore.getAvatar(this@LeaderboardActivity)
                    params["abccourse"] = ScoreStore.getAbcCourse(this@LeaderboardActivity).toString()
                    params["vocabcourse"] = ScoreStore.getLevel2Course(this@LeaderboardActivity).toString()
                    params["preschool"] = ScoreStore.getLevel1Course(this@LeaderboardActivity).toString()
                    params["page"] = page.toString()
                    return params
                }

            }
            // Goes through the app-wide request queue under the tag "get_scores".
            App.getAppInstance().addToRequestQueue(getScores, "get_scores")
        } catch (ex: Exception) {
            // Catches failures while building or queuing the request, so the screen is not left
            // with the buttons disabled.
            loadingView.visibility = View.GONE
            setPageButtonsEnabled(true)
        }
    }


    /**
     * Creates the banner at runtime and adds it to the container. Its visibility follows the load
     * result through the listener.
     */
    private fun loadAd() {
        try {
            val adContainerView = findViewById(R.id.adViewContainer) as LinearLayout
            adView = AdView(this)
            adView!!.setAdUnitId("ca-app-pub-0000000000000000/0000000000")
            adView!!.setAdListener(object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView!!.visibility = View.GONE
                }

                override fun onAdLoaded() {
                    adView!!.visibility = View.VISIBLE
                }
            })
            adView!!.visibility = View.VISIBLE
            adContainerView.addView(adView)

            val adRequest = AdRequest.Builder().build()
            // Size comes from the getAdSize helper and is set before loadAd is called.
            adView!!.setAdSize(getAdSize(this))
            adView!!.loadAd(adRequest)
        } catch (ex: NoClassDefFoundError) {
            if (adView != null) {
                adView!!.visibility = View.GONE
            }
        } catch (ex: Exception) {
            if (adView != null) {
                adView!!.visibility = View.GONE
            }
        }

    }

    public override fun onPause() {
        super.onPause()
        // adView stays null if loadAd failed before creating it, which is why the calls here and
        // in onResume and onDestroy use safe calls.
        adView?.pause()
    }

    public override fun onResume() {
        super.onResume()
        adView?.resume()
    }

    /** Called before the activity is destroyed.  */
    public override fun onDestroy() {
        super.onDestroy()
        adView?.destroy()
    }

    /**
     * There is no upper bound here. Paging past the last page is undone by the empty-page check in
     * loadScores.
     */
    private fun nextPage() {
        try {
            scrollToUser = false
            ++page
            loadScores()
        } catch (ex: Exception) {
        }
    }

    /**
     * Does nothing on the first page, so `page` never goes negative from this path.
     */
    private fun previousPage() {
        try {
            scrollToUser = false
            if (page > 0) {
                --page
                loadScores()
            }
        } catch (ex: Exception) {
        }
    }

    /**
     * Collapses the info bar to zero height or gives it 30dp, instead of changing its visibility.
     */
    private fun setInfoVisible(visible: Boolean) {
        val params = infoView.layoutParams
        params.height = if (!visible) 0 else app.vocab.dpToPx(this, 30)
        infoView.layoutParams = params
    }

    private fun firstPage() {
        try {
            scrollToUser = false
            page = 0
            loadScores()
        } catch (ex: Exception) {
        }
    }

    /**
     * Shows the locally stored score, not a value from the server.
     */
    private fun showScore() {
        scoreView.text = ScoreStore.getScore(this).toString()
    }

    /**
     * Picks the page that holds the user's rank. Ranks 1 to 100 give page 0, and rank 250 gives
     * page 2. Rank 0 also gives page 0, because Kotlin integer division truncates toward zero.
     */
    private fun showOwnPage() {
        try {
            scrollToUser = true
            page = (this.rank - 1) / 100
            if (page >= 0) {
                loadScores()
            }
        } catch (ex: Exception) {
        }
    }

    override fun onBackPressed() {
        finish()
    }

    /**
     * Every button was registered to this single listener in onCreate and is told apart by its
     * view id.
     */
    override fun onClick(v: View) { //Called when a view has been clicked.
        when (v.id) {
            R.id.btnNextPage -> nextPage()
            R.id.btnPreviousPage -> previousPage()
            R.id.btnTopPage -> firstPage()
            R.id.btnYourPage -> showOwnPage()
            R.id.backbutton -> this.finish()
            R.id.relBack -> this.finish()
            R.id.btnDailyBoard -> {
                // Opens the daily board on top of this activity, which stays on the back stack.
                val intent = Intent(this,LeaderboardDailyActivity::class.java)
                startActivity(intent)
            }
        }
    }

    /**
     * Binds one ScoreEntry per row and reuses recycled row views. Because of that reuse, every
     * visual property (colours, visibility, image, background) is set again on each call so
     * nothing carries over from a previous row.
     */
    private inner class ScoreAdapter(context: Context, textViewResourceId: Int, private val items:ArrayList<ScoreEntry>) : ArrayAdapter<ScoreEntry>(context, textViewResourceId, items) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            var v: View? = convertView
            if (v == null) {
                val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                v = inflater.inflate(R.layout.score_row, null)
            }
            val player = items[position]
            val rank = v!!.findViewById(R.id.rank) as TextView
            rank.typeface = FontCache.getTypeface("fonts/Dosis-Bold.ttf", this@LeaderboardActivity)
            rank.text = player.rank
            // Text shrinks uniformly to fit the cell, up to a size of 20.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(rank, 1, 20, 1, 1)

            val name = v.findViewById(R.id.name) as TextView
            name.typeface = FontCache.getTypeface("fonts/Dosis-Bold.ttf", this@LeaderboardActivity)
            name.text = player.name
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(name, 1, 20, 1, 1)

            val score = v.findViewById(R.id.score) as TextView
            score.typeface = FontCache.getTypeface("fonts/Dosis-Bold.ttf", this@LeaderboardActivity)
            score.text = player.score
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(score, 1, 20, 1, 1)

            val imgRank = v.findViewById(R.id.imgRank) as ImageView
            // Resets to the plain rank number. Only top-ten rows switch to the star image further
            // down.
            imgRank.visibility = View.GONE
            rank.visibility = View.VISIBLE
            val avatar = v.findViewById(R.id.avatar) as ImageView
            // The header row uses "*", and clearing the image keeps a recycled view from showing
            // an old avatar.
            if(player.avatar == "*")
                avatar.setImageResource(0)
            else {
                // Avatars are PNG assets named through toAvatarResourceName. Glide shows the
                // unnamed_user drawable while loading and on failure, and sizes the image to 80 by
                // 80.
                val imgUriStr = "file:///android_asset/images/avatars/${toAvatarResourceName(player.avatar)}.png"
                Glide.with(this@LeaderboardActivity).load(Uri.parse(imgUriStr))
                        .apply(RequestOptions().placeholder(R.drawable.unnamed_user).error(R.drawable.unnamed_user).override(80, 80)) .into(avatar)
            }

            val standardColor = Color.parseColor("#869AB7")
            rank.setTextColor(standardColor)
            name.setTextColor(standardColor)
            score.setTextColor(standardColor)
            // Stays null for the header and for ranks above 10, so those rows keep the rank text.
            var starRes : Int? =null
            if(player.rank == "#") {
                val headerColor = Color.rgb(227, 131, 27)
                rank.setTextColor(headerColor)
                name.setTextColor(headerColor)
                score.setTextColor(headerColor)
            }
            else
            {
                // Ranks are compared as strings: rank 1 has its own colour, 2 to 4 share one
                // colour, 5 to 10 share another, and each of the ten has its own star drawable.
                when(player.rank!!){
                    "1" -> {
                        val tierColor = Color.rgb(172,65,183)
                        rank.setTextColor(tierColor)
                        name.setTextColor(tierColor)
                        score.setTextColor(tierColor)
                        starRes = R.drawable.star_top1
                    }
                    "2","3","4"->
                    {
                        val tierColor = Color.rgb(62,168,74)
                        rank.setTextColor(tierColor)
                        name.setTextColor(tierColor)
                        score.setTextColor(tierColor)
                        when(player.rank) {
                            "2" -> starRes = R.drawable.star_top2
                            "3" -> starRes = R.drawable.star_top3
                            "4" -> starRes = R.drawable.star_top4
                        }
                    }
                    "5","6","7","8","9","10"->
                    {
                        val tierColor = Color.parseColor("#5AA2F9")
                        rank.setTextColor(tierColor)
                        name.setTextColor(tierColor)
                        score.setTextColor(tierColor)
                        when(player.rank) {
                            "5" -> starRes = R.drawable.star_top5
                            "6" -> starRes = R.drawable.star_top6
                            "7" -> starRes = R.drawable.star_top7
                            "8" -> starRes = R.drawable.star_top8
                            "9" -> starRes = R.drawable.star_top9
                            "10" -> starRes = R.drawable.star_top10
                        }
                    }
                }
            }
            // The star takes the place of the rank number in the same cell.
            if(starRes!=null) {
                imgRank.setImageResource(starRes)
                rank.visibility = View.GONE
                imgRank.visibility = View.VISIBLE
            }
            v.setBackgroundColor(Color.rgb(255, 255, 255))
            // The user's own row is highlighted green, and every other row is reset to white.
            if (player.userId == ScoreStore.getUserId(this@LeaderboardActivity)) {
                v.setBackgroundColor(Color.rgb(177,255,106))
            }

            return v
        }
    }

    /**
     * Score is kept as a String so the header row can hold the label "Score". Rank is assigned
     * after construction and is "#" for the header.
     */
    private class ScoreEntry(val userId : Int, val name:String,val score:String,val avatar:String){
        var rank : String? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_leaderboard)

        // The views must be bound before loadScores runs, because it and its callbacks use them.
        scoreView = findViewById(R.id.score) as TextView
        infoView = findViewById(R.id.info) as TextView
        myRankView = findViewById(R.id.myrank) as TextView
        listView = findViewById(R.id.lstList) as ListView
        loadingView = findViewById(R.id.loading) as TextView
        loadingView.typeface = FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        loadingView.visibility = View.VISIBLE
        // Hidden until a response reports a positive rank.
        findViewById<Button>(R.id.btnYourPage).visibility = View.INVISIBLE

        setInfoVisible(false)
        findViewById<View>(R.id.backbutton).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)
        findViewById<Button>(R.id.btnNextPage).setOnClickListener(this)
        findViewById<Button>(R.id.btnPreviousPage).setOnClickListener(this)
        findViewById<Button>(R.id.btnTopPage).setOnClickListener(this)
        findViewById<Button>(R.id.btnYourPage).setOnClickListener(this)
        findViewById<Button>(R.id.btnDailyBoard).setOnClickListener(this)
        infoView.text = ""
        showScore()
        loadScores()
        loadAd()
    }

}
