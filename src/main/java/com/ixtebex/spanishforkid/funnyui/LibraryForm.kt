/*
 * Shows a list of library sections, two per row, and opens the screen for the section the user
 * taps. onCreate sets up the back controls and builds a fixed list of LibraryItem rows. It binds
 * those rows to the ListView through LibraryAdapter, then adds a banner ad. Every tappable view in
 * a row stores its section id in its tag; the click listeners read that tag, and openSection turns
 * the id into a target activity and a title. The banner follows the activity's pause, resume and
 * destroy calls, and the score label is read again on each resume.
 */
package com.ixtebex.spanishforkid.funnyui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import app.vocab.FontLoader
import app.vocab.ScoreStore
import app.vocab.getAdSize
import app.vocab.initCache
import app.vocab.loadVocabImage

import app.vocab.LibraryItem

import com.ixtebex.spanishforkid.R

import app.vocab.BaseActivity

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

class LibraryForm : BaseActivity(), View.OnClickListener {
    private var listView: ListView? = null
    private var adView: AdView? = null
    private var libraryItems: ArrayList<LibraryItem>? = null
    private var adapter: LibraryAdapter? = null
    /**
     * Loaded on first access, which happens in onCreate when the score label is styled, after the
     * content view exists.
     */
    private val typeface: Typeface by lazy { FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this) }
    /**
     * Reads the section id that getView stored in the tag as an Int and converts it back through
     * its string form; a view clicked before getView set its tag would make toInt throw.
     */
    private val leftClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            openSection(view.tag.toString().toInt())
        }
    }
    /**
     * Does the same as leftClickListener; getView gives the right-column views this instance.
     */
    private val rightClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            openSection(view.tag.toString().toInt())
        }
    }

    private fun closeScreen() {
        finish()
    }

    /**
     * Builds two rows: the first pairs ids 1 and 2, the second pairs 3 and 4. These ids are the
     * cases openSection handles, and getView only shows a picture tile for an id greater than
     * zero.
     */
    private fun populateItems() {
        libraryItems = ArrayList<LibraryItem>().apply {
            add(
                LibraryItem(
                    1,
                    "Fables",
                    "birds_f",
                    Color.parseColor("#DBA44C"),
                    0,
                    2,
                    "Johny's Daily Life",
                    "johny",
                    Color.parseColor("#DBA44C"),
                    0
                )
            )
            add(
                LibraryItem(
                    3,
                    "Around The World",
                    "globe",
                    Color.parseColor("#DBA44C"),
                    0,
                    4,
                    "QUIZ: Around The World",
                    "globe",
                    Color.parseColor("#DBA44C"),
                    Color.parseColor("#8B79FF")
                )
            )
        }
    }

    /**
     * Creates the banner in code and appends it to the container. The listener hides the banner
     * when loading fails and shows it when loading succeeds, so a failed request leaves no empty
     * gap.
     */
    private fun loadAd() {
        try {
            val layout = findViewById<View>(R.id.adViewContainerMain) as LinearLayout
            val ad = AdView(this)
            adView = ad
            ad.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")
            ad.setAdListener(object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView?.visibility = View.GONE
                }

                override fun onAdLoaded() {
                    adView?.visibility = View.VISIBLE
                }
            })
            // The banner is visible from the start; only a load failure hides it later.
            adView?.visibility = View.VISIBLE
            layout.addView(adView)
            val request = AdRequest.Builder().build()
            // AdView needs its size set before loadAd is called, so this step must stay ahead of
            // the request.
            ad.setAdSize(getAdSize(this))
            ad.loadAd(request)
        } catch (e: NoClassDefFoundError) {
            adView?.visibility = View.GONE
        } catch (e: Exception) {
            adView?.visibility = View.GONE
        }
    }

    /**
     * Needs populateItems to have run and listView to be assigned first. If either is null, the !!
     * throws, the exception is swallowed, and the list stays empty.
     */
    private fun setupAdapter() {
        try {
            adapter = LibraryAdapter(this, R.layout.row_maths, libraryItems!!)
            listView!!.adapter = adapter
        } catch (_: Exception) {
        }
    }

    /**
     * Maps a section id to its screen. For example, tag 4 starts FillBlankQuizForm with library_id
     * 4 and title "QUIZ: AROUND THE WORLD", while ids 1 to 3 all start FablesForm with their own
     * titles. Any other id returns without starting anything.
     */
    private fun openSection(libraryId: Int) {
        val intent: Intent
        val title: String
        when (libraryId) {
            1 -> {
                intent = Intent(this, FablesForm::class.java)
                intent.putExtra("library_id", libraryId)
                title = "FABLES"
            }
            2 -> {
                intent = Intent(this, FablesForm::class.java)
                intent.putExtra("library_id", libraryId)
                title = "JOHNY'S DAILY LIFE"
            }
            3 -> {
                intent = Intent(this, FablesForm::class.java)
                intent.putExtra("library_id", libraryId)
                title = "AROUND THE WORLD"
            }
            4 -> {
                intent = Intent(this, FillBlankQuizForm::class.java)
                intent.putExtra("library_id", libraryId)
                title = "QUIZ: AROUND THE WORLD"
            }
            else -> return
        }
        // Every handled id reaches this point with both extras set, so each target screen receives
        // a library_id and a title.
        intent.putExtra("title", title)
        startActivity(intent)
    }

    /**
     * Runs from onResume, so the score is read fresh each time the user comes back from a section.
     */
    private fun updateScore() {
        (findViewById<View>(R.id.score) as TextView).text = ScoreStore.getScore(this).toString()
    }

    /**
     * Finishes the activity directly instead of calling the superclass handler.
     */
    override fun onBackPressed() {
        closeScreen()
    }

    override fun onClick(view: View) {
        val id = view.id
        // The back image and the layout around it both close the screen.
        if (id == R.id.backbutton || id == R.id.relBack) {
            closeScreen()
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // The layout must be set before any findViewById call below can find its views.
        setContentView(R.layout.form_library)
        initCache(this@LibraryForm)
        (findViewById<View>(R.id.form_title) as TextView).typeface =
            FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        (findViewById<View>(R.id.score) as? TextView)?.typeface = typeface
        findViewById<ImageButton>(R.id.backbutton).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)
        // listView and populateItems must both be ready before setupAdapter runs, which is why
        // these three calls come in this order.
        listView = findViewById<View>(R.id.lstList) as ListView
        populateItems()
        setupAdapter()
        loadAd()
    }

    override fun onDestroy() {
        super.onDestroy()
        // adView is null if loadAd failed before it was assigned, so each lifecycle call uses a
        // safe call.
        adView?.destroy()
    }

    override fun onPause() {
        super.onPause()
        adView?.pause()
    }

    override fun onResume() {
        super.onResume()
        // The score update and ad resume share one try, so a failure in updateScore also skips
        // resuming the banner.
        try {
            updateScore()
            adView?.resume()
        } catch (e: Exception) {
        }
    }

    /**
     * Inflates a row only when the ListView has no recycled view to offer. Listeners are attached
     * once, at inflation. Tags, visibility and text are set again on every call, because a
     * recycled row still holds the state of the row it last showed.
     */
    private inner class LibraryAdapter(
        context: Context,
        resource: Int,
        private val items: ArrayList<LibraryItem>
    ) : ArrayAdapter<LibraryItem>(context, resource, items) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val holder: ViewHolder
            val view: View
            // The new holder is stored in the view's tag, and the else branch reads it back, so
            // findViewById only runs for newly inflated rows.
            if (convertView == null) {
                val layoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                view = layoutInflater.inflate(R.layout.row_library, null)
                holder = ViewHolder()
                //DEEL_links
                holder.relLeft = view.findViewById(R.id.relLeft)
                holder.relLeft.setOnClickListener(leftClickListener)
                holder.btnLeft = view.findViewById(R.id.btnImageLeft)
                holder.btnLeft.setOnClickListener(leftClickListener)
                holder.txtTitleLeft = view.findViewById(R.id.txtTitleLeft)
                holder.txtTitleLeft.setOnClickListener(leftClickListener)
                //DEEL_oprechts
                holder.relRight = view.findViewById(R.id.relRight)
                holder.relRight.setOnClickListener(rightClickListener)
                holder.btnRight = view.findViewById(R.id.btnImageRight)
                holder.btnRight.setOnClickListener(rightClickListener)
                holder.txtTitleRight = view.findViewById(R.id.txtTitleRight)
                holder.txtTitleRight.setOnClickListener(rightClickListener)
                //DEEL_simpel links
                holder.relSimpleLeft = view.findViewById(R.id.relSimpleLeft)
                holder.relSimpleLeft.setOnClickListener(leftClickListener)
                //DEEL simpel rechts
                holder.relSimpleRight = view.findViewById(R.id.relSimpleRight)
                holder.relSimpleRight.setOnClickListener(rightClickListener)
                holder.txtSimpleLeft = view.findViewById(R.id.txtSimpleLeft)
                holder.txtSimpleLeft.setOnClickListener(leftClickListener)
                holder.txtSimpleRight = view.findViewById(R.id.txtSimpleRight)
                holder.txtSimpleRight.setOnClickListener(rightClickListener)
                view.tag = holder
            } else {
                view = convertView
                holder = convertView.tag as ViewHolder
            }
            // The position is used as an index into the same list the adapter was built with.
            val item = items[position]
            if (item != null) {
                //DEEL_links
                holder.relLeft.tag = item.leftId
                holder.btnLeft.tag = item.leftId
                holder.txtTitleLeft.tag = item.leftId
                //DEEL_oprechts
                holder.relRight.tag = item.rightId
                holder.btnRight.tag = item.rightId
                holder.txtTitleRight.tag = item.rightId
                //DEEL_simpel links
                holder.relSimpleLeft.tag = item.leftId
                //DEEL simpel rechts
                holder.relSimpleRight.tag = item.rightId
                holder.txtSimpleLeft.tag = item.leftId
                holder.txtSimpleRight.tag = item.rightId
                //DEEL_links
                holder.relLeft.visibility = View.INVISIBLE
                if (item.leftId > 0) {
                    holder.relLeft.visibility = View.VISIBLE
                    // Draws the left picture from its image name into a 170 by 170 area; an id of
                    // 0 or less leaves the slot blank.
                    loadVocabImage(this@LibraryForm, holder.btnLeft, item.leftImage, 170, 170)
                }
                //DEEL_oprechts
                holder.relRight.visibility = View.INVISIBLE
                if (item.rightId > 0) {
                    holder.relRight.visibility = View.VISIBLE
                    loadVocabImage(this@LibraryForm, holder.btnRight, item.rightImage, 170, 170)
                }
                holder.txtTitleLeft.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this@LibraryForm)
                holder.txtTitleLeft.text = item.leftTitle
                holder.txtTitleRight.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this@LibraryForm)
                holder.txtTitleRight.text = item.rightTitle
                //DEEL_simpel links
                holder.relSimpleLeft.visibility = View.INVISIBLE
                if (item.leftSimpleColor != 0) {
                    holder.relSimpleLeft.visibility = View.VISIBLE
                    holder.relSimpleLeft.setBackgroundColor(item.leftSimpleColor)
                    holder.txtSimpleLeft.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this@LibraryForm)
                    holder.txtSimpleLeft.text = item.leftTitle
                }
                //DEEL simpel_rechts
                holder.relSimpleRight.visibility = View.INVISIBLE
                if (item.rightSimpleColor != 0) {
                    holder.relSimpleRight.visibility = View.VISIBLE
                    holder.relSimpleRight.setBackgroundColor(item.rightSimpleColor)
                    holder.txtSimpleRight.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this@LibraryForm)
                    holder.txtSimpleRight.text = item.rightTitle
                }
            }
            return view
        }
    }

    /**
     * Holds the ten child views of one row. Every lateinit field is assigned in the inflation
     * branch of getView before it is first read.
     */
    private class ViewHolder {
        lateinit var btnLeft: ImageButton
        lateinit var btnRight: ImageButton
        lateinit var relLeft: RelativeLayout
        lateinit var relRight: RelativeLayout
        lateinit var relSimpleLeft: RelativeLayout
        lateinit var relSimpleRight: RelativeLayout
        lateinit var txtSimpleLeft: TextView
        lateinit var txtSimpleRight: TextView
        lateinit var txtTitleLeft: TextView
        lateinit var txtTitleRight: TextView
    }
}
