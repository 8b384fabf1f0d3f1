/*
 * Shows a searchable list of vocabulary words loaded from app assets, with a banner ad below it.
 * onCreate binds the views, loads the full word list once into words and builds the first adapter.
 * Each edit of the search box then makes applyWordList build a new WordAdapter over the matching
 * words. Recycled rows keep their views in a ViewHolder, and each row's listen button and label
 * carry the row's VocabWord as their tag, so the shared click listeners read the word back from
 * the clicked view. The ad view is created in loadAd and is paused, resumed and destroyed along
 * with the activity.
 */
package com.ixtebex.spanishforkid.funnyui

import android.app.Dialog
import android.content.Context
import android.media.MediaPlayer
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.vocab.AssetData
import app.vocab.FontLoader
import app.vocab.VocabWord
import app.vocab.WordMeaningDialog
import app.vocab.getAdSize
import app.vocab.loadVocabImage
import app.vocab.playWordSound
import com.ixtebex.spanishforkid.R
import com.ixtebex.spanishforkid.Topic
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

class WordListActivity : AppCompatActivity(), View.OnClickListener {
    private var adapter: WordAdapter? = null
    /**
     * Full word list from AssetData, set in onCreate before the first applyWordList; filterWords
     * dereferences it with !!, so it must be set before any search runs.
     */
    private var words: java.util.ArrayList<VocabWord>? = null
    private var wordListView: ListView? = null
    private var loadingView: TextView? = null
    private var searchInput: EditText? = null
    /**
     * Declared lateinit and first assigned on a listen tap; each tap replaces it with a new
     * MediaPlayer.
     */
    private lateinit var player: MediaPlayer
    private var adView: AdView? = null

    /**
     * The clicked view's tag must hold a VocabWord, which WordAdapter.getView sets before the row
     * is shown; otherwise the cast throws.
     */
    private val listenClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            player = MediaPlayer()
            val word = v?.tag as VocabWord
            playWordSound(this@WordListActivity, word, null, player)
        }
    }

    /**
     * Uses the same tag contract as the listen listener, but opens the image dialog for the word.
     */
    private val wordClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            val vocab = v?.tag as VocabWord
            showVocabDialog(vocab)
        }
    }

    /**
     * Hands the string form of the view's tag to WordMeaningDialog.
     */
    private val picClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            WordMeaningDialog(this@WordListActivity, v!!.tag.toString()).show()
        }
    }

    /**
     * Matches a case-insensitive substring of VocabWord.word and keeps the original order; for
     * example, "CA" matches both "casa" and "vaca". Empty text returns the words instance itself
     * rather than a new list.
     */
    private fun filterWords(text: String): java.util.ArrayList<VocabWord>? {
        if (text.length == 0) {
            return words
        } else {
            var filteredWords: java.util.ArrayList<VocabWord> = java.util.ArrayList<VocabWord>()
            for (word in words!!) {
                if (word.word.lowercase().contains(text.lowercase())) {
                    filteredWords.add(word)
                }
            }
            return filteredWords
        }
    }


    private fun loadAd(): Unit {
        try {
            // The ad view is added to this container before it has loaded; the listener hides it
            // if loading fails.
            var adContainer: LinearLayout = findViewById(R.id.adViewContainer) as LinearLayout
            adView = AdView(this)
            adView!!.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
            adView!!.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    adView!!.visibility = android.view.View.VISIBLE
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView!!.visibility = android.view.View.GONE
                }
            }
            adView!!.visibility = android.view.View.VISIBLE
            adContainer!!.addView(adView)
            var adRequest: AdRequest = AdRequest.Builder().build()
            adView!!.adSize = getAdSize(this);
            adView!!.loadAd(adRequest)
        } catch (e: NoClassDefFoundError) {
            if (adView != null) {
                adView!!.visibility = android.view.View.GONE
            }
        } catch (e: java.lang.Exception) {
            if (adView != null) {
                adView!!.visibility = android.view.View.GONE
            }
        }
    }

    /**
     * Builds a new adapter on each call instead of updating the old one, and when isFiltered is
     * false it ignores searchText. The loading label is hidden in finally, so it goes away even if
     * the adapter can't be built, for example when a null list makes the WordAdapter constructor's
     * !! throw.
     */
    private fun applyWordList(isFiltered: Boolean, searchText: String): Unit {
        try {
            val wordsToShow: java.util.ArrayList<VocabWord>? =
                if (isFiltered) filterWords(searchText) else words
            adapter = WordAdapter(this, R.layout.wordlist_row, wordsToShow)
            wordListView!!.adapter = adapter
        } catch (e: Exception) {

        } finally {
            loadingView!!.visibility = View.GONE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?): Unit {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wordlist)
        wordListView = findViewById(R.id.lstList) as ListView
        loadingView = findViewById(R.id.loading) as TextView
        searchInput = findViewById(R.id.txtSearch) as EditText
        loadingView!!.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        loadingView!!.visibility = View.VISIBLE
        // Filtering runs after every edit with the whole current text, including the edit the
        // clear button makes.
        searchInput!!.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(edt: Editable) {
                applyWordList(true, edt.toString())
            }
        })
        findViewById<View>(R.id.backbutton).setOnClickListener(this)
        val relBack = findViewById(R.id.relBack) as RelativeLayout
        relBack.setOnClickListener(this)
        findViewById<View>(R.id.clearbutton).setOnClickListener(this)
        // Loads the words once; the list must be set before applyWordList reads it on the next
        // line.
        words = AssetData.getTopicWords(this, "-")
        applyWordList(false, "")
        // Hides the soft keyboard on any touch of the list; returning false leaves the touch
        // unconsumed, so scrolling and row taps still work.
        wordListView!!.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View?, event: MotionEvent?): Boolean {
                try {
                    var inputManager: InputMethodManager =
                        (getSystemService(INPUT_METHOD_SERVICE)) as InputMethodManager;
                    inputManager.hideSoftInputFromWindow(searchInput!!.getWindowToken(), 0);
                } catch (e: java.lang.Exception) {
                }
                return false
            }
        })
        loadAd()
    }

    /**
     * relBack and backbutton both close the activity. clearbutton acts only when there is text.
     * Its setText("") already fires the text watcher, which lists every word, and applyWordList
     * then builds that same list again.
     */
    override fun onClick(v: View): Unit {
        when (v.getId()) {
            R.id.relBack -> {
                finish()
                return
            }
            R.id.backbutton -> {
                finish()
                return
            }
            R.id.clearbutton -> {
                if (searchInput!!.text.toString().isNotEmpty()) {
                    searchInput!!.setText("")
                    applyWordList(false, "")
                }
                return
            }
            else -> {
                return
            }
        }
    }

    override fun onBackPressed(): Unit {
        finish()
    }

    /**
     * Keeps the two clickable views of a recycled row so getView doesn't look them up again.
     */
    private class ViewHolder {
        var imageLabel: TextView? = null
        var listenButton: ImageButton? = null
    }

    private inner class WordAdapter(
        context: Context?,
        textViewResourceId: Int,
        words: ArrayList<VocabWord>?
    ) : ArrayAdapter<VocabWord>(context!!, textViewResourceId, words!!) {
        /**
         * Refers to the same list that was handed to ArrayAdapter and is indexed by position in
         * getView.
         */
        private val items = words
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var holder: ViewHolder?
            var v: View? = convertView
            // Inflates a row only when no view is offered for recycling. Listeners are attached
            // once here, while the tags are reset on every call so a recycled row points to its
            // current word.
            if (v == null) {
                val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                v = inflater.inflate(R.layout.wordlist_row, null)
                holder = ViewHolder()
                holder.listenButton = v.findViewById(R.id.imgListen) as ImageButton
                holder.listenButton!!.setOnClickListener(listenClickListener)
                holder.imageLabel = v.findViewById(R.id.imgImage) as TextView
                holder.imageLabel!!.setOnClickListener(wordClickListener)
                v.tag = holder
            } else {
                holder = v.tag as ViewHolder
            }
            val word: VocabWord = items!![position]
            if (word != null) {
                holder!!.listenButton!!.tag = word
                holder.imageLabel!!.tag = word
                // These three views are looked up on every call and may be missing from the
                // layout, hence the nullable casts and safe calls.
                val wordView = v!!.findViewById(R.id.word) as TextView?
                wordView?.typeface =
                    FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this@WordListActivity)
                wordView?.text = word.word
                val topicView = v!!.findViewById(R.id.topic) as TextView?
                topicView?.typeface =
                    FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this@WordListActivity)
                // Topic.valueOf throws IllegalArgumentException if word.topic names no Topic
                // constant.
                topicView?.text = Topic.valueOf(word.topic).englishTitle
                val phonicView = v!!.findViewById(R.id.phonic) as TextView?
                phonicView?.text = word.phonetic
            }
            return v!!
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (adView != null) {
            adView!!.destroy()
        }
    }

    override fun onPause() {
        super.onPause()
        if (adView != null) {
            adView!!.pause()
        }
    }

    override fun onResume() {
        super.onResume()
        if (adView != null) {
            adView!!.resume()
        }
    }

    /**
     * Builds a fresh dialog on each tap, showing the word's image and an OK button that dismisses
     * it.
     */
    private fun showVocabDialog(vocab: VocabWord) {
        var dialog = Dialog(this)
        dialog.setContentView(R.layout.vocab_dialog)
        dialog.setTitle(vocab.word)
        loadVocabImage(dialog.findViewById(R.id.image) as ImageView, vocab.imageName)
        var dialogButton: Button = dialog.findViewById(R.id.dialogButtonOK) as Button
        dialogButton.setOnClickListener(DialogDismissListener(dialog))
        dialog.show()
    }

    /**
     * Holds the dialog so the button can dismiss it without referring to the activity.
     */
    private class DialogDismissListener(private val dialog: Dialog) :
        View.OnClickListener {
        public override fun onClick(v: View): Unit {
            dialog.dismiss()
        }
    }
}
