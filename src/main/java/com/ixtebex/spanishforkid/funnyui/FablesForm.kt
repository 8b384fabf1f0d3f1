/*
 * Shows a list of fables, songs or countries picked by the "library_id" intent extra, and lets
 * each row open a detail screen or download its mp3 into app-specific external storage. onCreate
 * reads the extras, then loadFables fills fables, setupList binds it to FableAdapter, and loadAd
 * adds a banner. Each clickable row view stores its list position as its tag, and the two shared
 * listeners turn that tag back into an index into fables. Download state (status, progress,
 * request id) lives on each CountryInfo, so rebinding rows shows it.
 */
package com.ixtebex.spanishforkid.funnyui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.ixtebex.spanishforkid.R

import app.vocab.FontLoader.FontCache
import app.vocab.getAdSize
import app.vocab.initCache
import app.vocab.loadCountries
import app.vocab.loadFableList
import app.vocab.loadJohnyList
import app.vocab.loadVocabImage

import app.vocab.CountryInfo

import app.vocab.BaseActivity

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

import com.downloader.Error
import com.downloader.OnDownloadListener
import com.downloader.PRDownloader

import java.io.File

class FablesForm : BaseActivity(), View.OnClickListener
{
    private var listView: ListView? = null
    private var mAdView: AdView? = null
    private var item: CountryInfo? = null
    private var fables: ArrayList<CountryInfo>? = null
    private val boldTypeface by lazy { FontCache.getTypeface("fonts/Dosis-Bold.ttf", this) }
    private var songAdapter: FableAdapter? = null
    // Read from the intent extras in onCreate; loadFables uses it to choose the list, and it is
    // passed on to FableDetailForm.
    private var libraryId = 0
    // Shared by the image, title and title-layout views of every row; the tag set in getView gives
    // the position, and that item's fileId, imageName and title go to FableDetailForm with
    // libraryId.
    private val openFableListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            val fromItem = fables!![v.tag.toString().toInt()]
            val intent = Intent(this@FablesForm, FableDetailForm::class.java)
            intent.putExtra("fileID", fromItem.fileId)
            intent.putExtra("imageName", fromItem.imageName)
            intent.putExtra("library_id", libraryId)
            intent.putExtra("title", fromItem.title)
            startActivity(intent)
        }
    }
    private val downloadListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            // The tag is the row position as an Int, so toString().toInt() recovers it; this needs
            // fables to be loaded before any row can be clicked.
            val fromItem = fables!![v.tag.toString().toInt()]
            // status 1 means a download is already running
            if(fromItem.status != 1) {
                // The same directory and "<fileId>.mp3" name that downloadFable writes to, so an
                // existing file means an earlier download finished there, and the user is asked
                // before it is fetched again.
                val fileName = "${getExternalFilesDir(null)!!.path}/fables/${fromItem.fileId}.mp3"
                if (File(fileName).exists()) {
                    val builder = AlertDialog.Builder(this@FablesForm)
                    builder.setTitle("Spanish For Kids")
                    builder.setMessage("Audio downloaded. Do you want to download again?")
                    builder.setPositiveButton(android.R.string.yes) { _, _ -> downloadFable(fromItem) }
                    builder.setNegativeButton(android.R.string.no) { _, _ -> }
                    builder.show()
                } else {
                    downloadFable(fromItem)
                }
            }
        }
    }
    // Starts a PRDownloader request and keeps the returned id in item.download; the listeners
    // change the item's status and progress, which the adapter reads when it next binds the row.
    private fun downloadFable(item: CountryInfo) {
        val urlOfFileToDownload = "http://media.example/fables/" + item.fileId + ".mp3"
        // status: 0 = not downloaded, 1 = downloading, 2 = downloaded
        item.download = PRDownloader.download(urlOfFileToDownload, "${getExternalFilesDir(null)!!.path}/fables", "${item.fileId}.mp3")
            .build()
            .setOnStartOrResumeListener { item.status = 1 }
            .setOnPauseListener { }
            .setOnCancelListener { }
            .setOnProgressListener { progress ->
                item.progress = (progress.currentBytes * 100/progress.totalBytes).toInt()
                // Progress is a whole percent, for example 512 of 2048 bytes gives 512*100/2048 =
                // 25; notifying the whole adapter rebinds visible rows, so the matching progress
                // bar shows it.
                songAdapter?.notifyDataSetChanged()
            }
            .start(object : OnDownloadListener {
                override fun onDownloadComplete() {
                    // No notifyDataSetChanged here, so the row shows the new state the next time
                    // it is bound.
                    item.status = 2
                }
                override fun onError(error: Error?) {
                    // Back to 0 so downloadListener's status check lets the user try again.
                    item.status = 0
                    Toast.makeText(this@FablesForm, "Please check your internet connection.", Toast.LENGTH_SHORT).show()
                }
            })
    }

    private fun closeForm() {
        finish()
    }

    override fun onBackPressed() {
        closeForm()
    }

    // The back button and its surrounding layout both close the screen.
    override fun onClick(v: View) {
        when (v.id) {
            R.id.backbutton, R.id.relBack -> closeForm()
        }
    }

    private fun loadFables() {
        // Ids 1, 2 and 3 pick the fable, "Johny" and country lists; any other id returns early and
        // leaves fables as it was, which is null on the first call.
        fables = when (libraryId) {
            1 -> loadFableList(this)
            2 -> loadJohnyList(this)
            3 -> loadCountries(this)
            else -> return
        }
    }

    // Builds the banner in code inside adViewContainerMain; on load failure or a thrown error the
    // banner is hidden if it was already created.
    private fun loadAd() {
        try {
            val adContainer = findViewById<View>(R.id.adViewContainerMain) as LinearLayout
            mAdView = AdView(this)
            mAdView!!.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")
            mAdView!!.setAdListener(object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    mAdView!!.setVisibility(View.GONE)
                }

                override fun onAdLoaded() {
                    mAdView!!.setVisibility(View.VISIBLE)
                }
            })
            // Shown before the request; the listener then hides it on failure or keeps it shown on
            // success.
            mAdView!!.setVisibility(View.VISIBLE)
            adContainer.addView(mAdView)
            val adRequest = AdRequest.Builder().build()
            // The size is set before loadAd, because the ads SDK needs a size before it loads a
            // banner.
            mAdView!!.setAdSize(getAdSize(this))
            mAdView!!.loadAd(adRequest)
        } catch (e: NoClassDefFoundError) {
            if (mAdView != null) {
                mAdView!!.setVisibility(View.GONE)
            }
        } catch (e: Exception) {
            if (mAdView != null) {
                mAdView!!.setVisibility(View.GONE)
            }
        }
    }

    // If fables is null, the !! throws, the catch swallows it, and the list stays without an
    // adapter, so nothing is shown.
    private fun setupList() {
        try {
            songAdapter = FableAdapter(this, R.layout.row_fable, fables!!)
            listView!!.adapter = songAdapter
        } catch (e: Exception) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_fables)
        initCache(this)
        val extras = intent.extras
        // The intent must carry extras, or the !! throws; a missing "library_id" reads as 0, which
        // loadFables does not map to a list.
        libraryId = extras!!.getInt("library_id")
        var tv = findViewById<View>(R.id.form_title) as TextView
        tv.typeface = FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        tv = findViewById<TextView>(R.id.form_title)
        tv.text = extras.getString("title")
        // The as? cast yields null when this layout has no score view, so the typeface is only set
        // if the view exists.
        val scoreView = findViewById<View>(R.id.score) as? TextView
        if (scoreView != null) {
            scoreView.typeface = boldTypeface
        }
        val backButton = findViewById<View>(R.id.backbutton) as ImageButton
        backButton.setOnClickListener(this)
        val relBack = findViewById<View>(R.id.relBack) as RelativeLayout
        relBack.setOnClickListener(this)

        listView = findViewById<View>(R.id.lstList) as ListView
        listView!!.onItemClickListener = object : AdapterView.OnItemClickListener {
            // Records the tapped row's CountryInfo in item; taps on the row's own clickable views
            // go to the listeners set in getView instead.
            override fun onItemClick(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
                item = listView!!.getItemAtPosition(position) as CountryInfo
            }
        }

        // The order matters: setupList needs fables, and the row listeners index into it.
        loadFables()
        setupList()
        loadAd()
    }

    // The banner is destroyed, paused and resumed along with the activity's lifecycle.
    public override fun onDestroy() {
        super.onDestroy()
        if (mAdView != null) {
            mAdView!!.destroy()
        }
    }

    public override fun onPause() {
        super.onPause()
        if (mAdView != null) {
            mAdView!!.pause()
        }
    }

    public override fun onResume() {
        super.onResume()

        try {
            if (mAdView != null) {
                mAdView!!.resume()
            }
        } catch (e: Exception) {
        }
    }
    // Binds CountryInfo items to row_fable views, with a ViewHolder kept in each row's tag to
    // avoid repeated findViewById calls.
    private inner class FableAdapter(context: Context, resource: Int, private val items: ArrayList<CountryInfo>?) : ArrayAdapter<CountryInfo>(context, resource, items) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val row: View?
            val viewHolder: ViewHolder
            // A new row is inflated and wired to the shared listeners only once; a recycled
            // convertView already has its holder and listeners.
            if (convertView == null) {
                val inflater = this@FablesForm.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                row = inflater.inflate(R.layout.row_fable, null)
                viewHolder = ViewHolder()
                viewHolder.imageButton = row!!.findViewById<ImageButton>(R.id.btnImage)
                viewHolder.imageButton!!.setOnClickListener(openFableListener)
                viewHolder.titleView = row.findViewById<TextView>(R.id.txtTitle)
                viewHolder.titleView!!.setOnClickListener(openFableListener)
                viewHolder.downloadButton = row.findViewById<ImageButton?>(R.id.btnDownload)
                viewHolder.downloadButton!!.setOnClickListener(downloadListener)
                viewHolder.progressBar = row.findViewById<ProgressBar>(R.id.progress)
                viewHolder.relativeLayout = row.findViewById<RelativeLayout>(R.id.relTitle)
                viewHolder.relativeLayout!!.setOnClickListener(openFableListener)
                row.tag = viewHolder
            } else {
                row = convertView
                viewHolder = row.tag as ViewHolder
            }
            val fable = items!![position]
            if (fable != null) {
                // Tags are reset on every bind, because a recycled row may now show a different
                // position and the listeners use the tag as the index.
                viewHolder.imageButton!!.tag = position
                viewHolder.titleView!!.tag = position
                viewHolder.downloadButton!!.tag = position
                viewHolder.relativeLayout!!.tag = position

                loadVocabImage(this@FablesForm, viewHolder.imageButton, fable.imageName, 170, 170)
                viewHolder.titleView?.typeface = FontCache.getTypeface("fonts/Dosis-Bold.ttf", this@FablesForm)
                viewHolder.titleView?.text = fable.title
                // The bar shows the percent stored on the item by downloadFable's progress
                // listener, which is 0 unless a download has reported progress.
                viewHolder.progressBar!!.progress = fable.progress
                viewHolder.progressBar!!.isIndeterminate = false

            }
            return row
        }
    }

    private class ViewHolder {
        var imageButton: ImageButton? = null
        var titleView: TextView? = null
        var downloadButton: ImageButton? = null
        var progressBar: ProgressBar? = null
        var relativeLayout: RelativeLayout? = null
    }
}
