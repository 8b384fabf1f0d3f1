/*
 * Shows a completion screen with a bonus figure and the course title, both taken from the
 * launching intent's extras. onCreate picks the bonus from "course_type" and, for nonzero types,
 * from "level". It applies the Dosis-Bold font to the title, texts and button, and wires the back
 * controls and the continue button. Every exit path, including system back, just finishes the
 * activity. AppStarter.start runs once the views are set up.
 */
package com.ixtebex.spanishforkid.funnyui

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView

import app.vocab.AppStarter
import app.vocab.FontLoader

import com.ixtebex.spanishforkid.R

import app.vocab.BaseActivity
import com.google.android.gms.ads.AdView

class CongratCompletionForm : BaseActivity(), View.OnClickListener {
    private val fontTitle by lazy { FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this) }
    private var adView: AdView? = null
    private var level: Int = 0
    private var courseType: Int = 0
    private var courseTitle = ""

    private fun closeScreen(){
        finish()
    }

    override fun onBackPressed() {
        closeScreen()
    }

    /**
     * All three controls end the screen the same way; continue calls finish directly rather than
     * going through closeScreen.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.relBack -> closeScreen()
            R.id.backbutton -> closeScreen()
            R.id.btnContinue -> {
                finish()
            }
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_congrat_completion)
        // extras!! throws if the activity was started with no extras; a missing "course_type" key
        // reads as 0 and takes the first branch.
        courseType = intent.extras!!.getInt("course_type")
        if (courseType == 0){
            courseTitle = intent.extras!!.getString("course_title")!!
            findViewById<TextView>(R.id.bonusText).text = "+60"
        }else{
            level = intent.extras!!.getInt("level")
            // Level 1 shows "+100"; any other level, including a missing key read as 0, shows
            // "+180". course_title is required in both branches, because the !! throws when it is
            // absent.
            findViewById<TextView>(R.id.bonusText).text = "+" +(if (level == 1) 100 else 180)
            courseTitle = intent.extras!!.getString("course_title")!!
        }
        (findViewById(R.id.form_title) as TextView).typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        (findViewById(R.id.backbutton) as ImageButton).setOnClickListener(this)
        (findViewById(R.id.relBack) as RelativeLayout).setOnClickListener(this)
        (findViewById(R.id.txtText1) as TextView).typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        (findViewById(R.id.bonusText) as TextView).typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        (findViewById(R.id.txtText2) as TextView).typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        (findViewById(R.id.txtText3) as TextView).typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        (findViewById(R.id.btnContinue) as TextView).typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)
        findViewById<Button>(R.id.btnContinue).setOnClickListener(this)
        findViewById<TextView>(R.id.txtText2).text = courseTitle
        AppStarter.start(this)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    public override fun onPause() {
        super.onPause()
    }

    public override fun onResume() {
        super.onResume()
        if (adView != null) {
            adView!!.resume()
        }
    }
}
