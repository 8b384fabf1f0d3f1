/*
 * Shows one story: its text is read from an asset folder picked by the library id, its image is
 * loaded, and an optional mp3 narration can be fetched and played. onCreate reads the "fileID",
 * "library_id", "title" and "imageName" extras, wires the views, then loads the content and an ad.
 * The download button runs a PRDownloader task into the app's external "fables" folder. The play
 * button only works once that file exists. The MediaPlayer is created on the first play, and
 * btnPlay's tag holds whether it is playing, which both togglePlayback and updatePlayIcon read.
 */
package com.ixtebex.spanishforkid.funnyui

import android.content.DialogInterface
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.vocab.FontLoader
import app.vocab.getAdSize
import app.vocab.loadVocabImageResized
import app.vocab.readAssetText
import app.vocab.showMessageDialog
import com.ixtebex.spanishforkid.R
import com.downloader.Error
import com.downloader.OnDownloadListener
import com.downloader.OnProgressListener
import com.downloader.PRDownloader
import com.downloader.Progress
import com.downloader.Status
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import java.io.File

class FableDetailForm : AppCompatActivity(), View.OnClickListener {
    /**
     * Key from the "fileID" extra, used both in the asset text path and as the mp3 file name.
     */
    private var fileName: String = ""
    /**
     * Picks the asset folder in loadContent: 1, 2 or 3; any other value leaves the text empty.
     */
    private var libraryId: Int = 0
    private lateinit var txtContent: TextView
    private lateinit var seekBar: SeekBar
    private var mediaPlayer: MediaPlayer? = null
    private lateinit var btnPlay: ImageButton
    private lateinit var progressBar: ProgressBar
    /**
     * Id returned by the last download's start call; it stays 0 until a download begins and is
     * only used to check whether one is running.
     */
    private var downloadId: Int = 0
    /**
     * Duration and position are kept in milliseconds, as MediaPlayer reports them.
     */
    private var duration: Double = 0.toDouble()
    private var position: Double = 0.toDouble()
    private val handler = Handler()
    private var adView: AdView? = null
    /**
     * Reposts itself every 100 ms while a player exists, so the seek bar follows playback; it
     * stops only once mediaPlayer is null.
     */
    private val progressUpdater = object: Runnable {
        override fun run() {
            if (mediaPlayer != null) {
                position = mediaPlayer!!.currentPosition.toDouble()
                seekBar.progress = position.toInt()
                handler.postDelayed(this, 100)
            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_fable_detail)
        // Both extras are required: a missing bundle or a missing "fileID" throws here.
        fileName = intent.extras!!.get("fileID") as String
        libraryId = intent.extras!!.getInt("library_id")

        val title = findViewById<View>(R.id.form_title) as TextView
        title.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        title.text= this.intent.extras!!.getString("title")

        val backbutton = findViewById<View>(R.id.backbutton) as ImageButton
        backbutton.setOnClickListener(this)

        var relBack = findViewById<View>(R.id.relBack) as RelativeLayout
        relBack.setOnClickListener(this)

        txtContent = findViewById<View>(R.id.txtContent) as TextView
        txtContent.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Regular.ttf", this)

        seekBar = findViewById<View>(R.id.seekBar) as SeekBar
        btnPlay = findViewById<View>(R.id.btnPlay) as ImageButton
        progressBar = findViewById<View>(R.id.progress) as ProgressBar
        // Hidden until startDownload shows it, and hidden again when the download ends either way.
        progressBar.visibility = View.INVISIBLE
        // Button tag: 0 = paused, 1 = playing
        btnPlay.tag = 0
        btnPlay.setOnClickListener(this)
        val btnDownload = findViewById<View>(R.id.btnDownload) as ImageButton
        btnDownload.setOnClickListener(this)
        seekBar.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only user drags seek; the programmatic updates from progressUpdater arrive with
                // fromUser false, so they don't seek back into the player.
                if (mediaPlayer != null && fromUser) {
                    mediaPlayer!!.seekTo(progress)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }
        })
        loadContent()
        loadAd()
    }

    private val isAudioDownloaded: Boolean
    get() {
        val _key = fileName!!
        // Same folder and name that startDownload writes to, so a finished download makes this
        // true.
        val audioPath = getExternalFilesDir(null)!!.path + "/fables/$_key.mp3"
        return File(audioPath).exists()
    }

    private fun startDownload() {

        // Stops a second tap from starting a parallel download of the same file; it only blocks
        // while the stored task is still RUNNING.
        if (PRDownloader.getStatus(downloadId) == Status.RUNNING) {
            Toast.makeText(this, "File is downloading...", Toast.LENGTH_SHORT).show()
            return
        }
        progressBar.visibility = View.VISIBLE
        val _key = fileName!!
        val url = "https://media.example/fables/$_key.mp3"
        val task = PRDownloader.download(url,
                getExternalFilesDir(null)!!.path + "/fables",
                "$_key.mp3").build()
        // The id from start() is kept so the RUNNING check above can find this task again.
        downloadId = task
                .setOnStartOrResumeListener(NoOpStartAction)
                .setOnPauseListener(NoOpPauseAction)
                .setOnCancelListener(DefaultDownloadListener())
                .setOnProgressListener(object: OnProgressListener {
                    override fun onProgress(progress: Progress) {
                        // This scales currentBytes against totalBytes to a 0–100 value. For example, 512 of 2048
                        // gives 25.
                        val progressPercent = progress.currentBytes * 100 / progress.totalBytes
                        progressBar.progress = progressPercent.toInt()
                        // Leaves indeterminate mode on the first progress event, so the bar shows
                        // the real percentage.
                        progressBar.isIndeterminate = false
                    }
                })
                .start(object: OnDownloadListener {
                    override fun onDownloadComplete() {
                        Toast.makeText(this@FableDetailForm, "Audio Downloaded Successfully.", Toast.LENGTH_SHORT).show()
                        progressBar.visibility = View.INVISIBLE
                    }

                    override fun onError(error: Error?) {
                        Toast.makeText(this@FableDetailForm, "Please check your internet connection.", Toast.LENGTH_SHORT).show()
                        progressBar.visibility = View.INVISIBLE
                    }
                })
    }

    /**
     * Tag 0 shows the play image and tag 1 the stop image; any other tag leaves the image as it
     * is.
     */
    private fun updatePlayIcon() {
        val playTag = btnPlay.tag.toString().toInt()
        if (playTag == 0) {
            btnPlay.setImageResource(R.drawable.playit)
        } else if (playTag == 1) {
            btnPlay.setImageResource(R.drawable.stopit)
        }
    }

    /**
     * Builds a banner in the container that stays visible unless loading fails; any Exception or
     * NoClassDefFoundError hides the view if one was created.
     */
    private fun loadAd() {
        try {
            val adContainer = findViewById<View>(R.id.adViewContainerMain) as LinearLayout
            adView = AdView(this)
            adView?.setAdUnitId("ca-app-pub-0000000000000000/0000000000")
            adView?.setAdListener(object: AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {

                    adView!!.visibility = View.GONE
                }

                override fun onAdLoaded() {
                    adView!!.visibility = View.VISIBLE
                }
            })
            // Shown before the request so it takes its place in the layout; onAdFailedToLoad hides
            // it again.
            adView!!.visibility = View.VISIBLE
            adContainer.addView(adView)
            val adRequest = AdRequest.Builder().build()
            val adSize = getAdSize(this)
            adView!!.setAdSize(adSize)
            adView!!.loadAd(adRequest)
        } catch (e: NoClassDefFoundError) {
            adView?.visibility = View.GONE
        } catch (e: Exception) {
            adView?.visibility = View.GONE
        }

    }

    private fun loadContent() {
        var content = ""
        when (libraryId) {
            1 -> content = readAssetText(this, "data/fables/$fileName.txt")
            2 -> content = readAssetText(this, "data/johny/$fileName.txt")
            3 -> content = readAssetText(this, "data/countries/$fileName.txt")
        }
        txtContent.text = content

        val imgView = findViewById<ImageView>(R.id.imgImage)
        // Also a required extra; the image is loaded at 190 by 190.
        val key = this.intent.extras!!.get("imageName") as String
        this.loadVocabImageResized(imgView ,key, 190, 190)
    }

    private fun togglePlayback() {
        // Without the mp3 on disk no player is created, only a message is shown.
        if (!isAudioDownloaded) {
            showMessageDialog(this@FableDetailForm, "Please download audio for listening.")
            return
        }
        try {
            // First tap: create the player, prepare it synchronously and start it. Later taps only
            // flip between start and pause.
            if (mediaPlayer == null) {
                mediaPlayer = MediaPlayer()
                // At the end of the track, tag, icon and seek bar are reset so the next tap
                // restarts via start().
                mediaPlayer!!.setOnCompletionListener {
                    btnPlay.tag = 0
                    updatePlayIcon()
                    seekBar.progress = 0
                }
                val audioPath = getExternalFilesDir(null)!!.path + "/fables/$fileName.mp3"
                mediaPlayer!!.setDataSource(audioPath)
                mediaPlayer!!.prepare()
                mediaPlayer!!.start()
                btnPlay.tag = 1
            } else {
                // The tag is the only record of playing state: 0 means start, 1 means pause.
                if (btnPlay.tag.toString().toInt() == 0) {
                    btnPlay.tag = 1
                    mediaPlayer!!.start()
                } else if (btnPlay.tag.toString().toInt() == 1) {
                    btnPlay.tag = 0
                    mediaPlayer!!.pause()
                }

            }
            // While playing, the seek bar's range is set to the track length in milliseconds, so
            // progress and seekTo share one unit; a 90-second file gives max 90000.
            if (btnPlay.tag.toString().toInt() == 1) {
                duration = mediaPlayer!!.duration.toDouble() // gets the song length in milliseconds
                position = mediaPlayer!!.currentPosition.toDouble()
                seekBar.max = duration.toInt()
                seekBar.isEnabled = true
            }
            // Updating seek bar
            handler.postDelayed(progressUpdater, 100)
            // Runs after every tag change in the try block so the image matches the new state.
            updatePlayIcon()
        } catch (e: Exception) {
            // A file that can't be played is dropped with its player, so a tap after a new
            // download prepares it afresh.
            mediaPlayer?.release()
            mediaPlayer = null
            showMessageDialog(this@FableDetailForm, "Please download audio for listening.")
        }

    }

    override fun onClick(view: View) {
        when (view.id) {
            // Both the button and its surrounding layout close the screen.
            R.id.backbutton, R.id.relBack -> {
                this.finish()
            }
            R.id.btnDownload -> {
                val _key = fileName!!.toString()
                val audioPath = getExternalFilesDir(null)!!.path + "/fables/$_key.mp3"
                val file = File(audioPath)
                // If the file is already there, the user is asked first: Yes downloads it again,
                // No does nothing.
                if (file.exists()) {
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle("Spanish For Kids")
                    builder.setMessage("Audio downloaded. Do you want to download again?")

                    builder.setPositiveButton(android.R.string.yes, DialogInterface.OnClickListener { dialog, which ->
                        startDownload()
                    })
                    builder.setNegativeButton(android.R.string.no, NoOpDialogListener)
                    builder.show()
                } else {
                    startDownload()
                }
            }
            // Play and pause share this one button; togglePlayback decides which by the tag.
            R.id.btnPlay -> {
                togglePlayback()
            }
        }
    }

    override fun onDestroy() {
        // Releasing the player and clearing the field here also ends progressUpdater, which stops
        // reposting once mediaPlayer is null.
        super.onDestroy()
        try {
            if (adView != null) {
                adView!!.destroy()
            }

            if (mediaPlayer != null) {
                mediaPlayer!!.release()
                mediaPlayer = null
            }
        } catch (e: Exception) {
        }

    }

    /**
     * Only the ad is paused here; audio keeps playing while the screen is in the background.
     */
    override fun onPause() {
        super.onPause()
        if (adView != null) {
            adView!!.pause()
        }
    }

    /**
     * Resumes the ad paused in onPause; any exception is ignored.
     */
    override fun onResume() {
        super.onResume()
        try {
            if (adView != null) {
                adView!!.resume()
            }
        } catch (e: Exception) {
        }

    }
}
