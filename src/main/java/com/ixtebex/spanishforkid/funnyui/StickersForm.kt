/*
 * Shows a sticker album screen: three grids of stickers, one per set, each with the collected
 * count from saved data, plus a detail panel for single stickers. onCreate wires the views and
 * listeners, then initGrids calls loadData, which merges fixed ranges of stickers (36, 45 and 18)
 * with the cached counts and gives each grid its own adapter; selectSet(1) then shows the first
 * grid. Tapping a cell in the first grid calls showDetail, which opens the panel only for
 * collected stickers. Tapping the panel image replays a random animation, and the close button
 * hides the panel. All three adapters share the activity's customFont and the nested ViewHolder.
 */
package com.ixtebex.spanishforkid.funnyui

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewFlipper

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.request.RequestOptions
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.ixtebex.spanishforkid.R

import app.vocab.StickerCount
import app.vocab.StickerItem
import app.vocab.FontLoader
import app.vocab.getCache
import app.vocab.initCache
import app.vocab.getPictureName
import app.vocab.getS3PictureName
import app.vocab.getDrawableId
import app.vocab.padThreeDigits
import app.vocab.readAssetText
import app.vocab.randomBetween

import app.vocab.BaseActivity

/**
 * Handles every click on this screen itself through onClick, which tells the views apart by their
 * id.
 */
class StickersForm : BaseActivity(), View.OnClickListener {
    /**
     * Bold font used by the title, the close button and every grid cell's count text; it is
     * assigned in onCreate before any grid is filled.
     */
    private lateinit var customFont: Typeface

    private lateinit var relDetail: RelativeLayout
    private lateinit var imgImage: ImageView
    private lateinit var textInfo: TextView

    private lateinit var btnSet1: Button
    private lateinit var btnSet2: Button
    private lateinit var btnSet3: Button
    private lateinit var viewFlipper: ViewFlipper

    /**
     * Backing lists for the three adapters, built in loadData; they are handed to the adapters as
     * they are, so changing an item's count shows after the grid redraws.
     */
    private lateinit var data1: ArrayList<StickerCount>
    private lateinit var data2: ArrayList<StickerItem>
    private lateinit var data3: ArrayList<StickerItem>

    /**
     * Filled by a safe cast in initGrids, so a missing or non-GridView view leaves this null, and
     * the !! in loadData then throws inside its catch.
     */
    private var gridView: GridView? = null
    private var numberAdapter: NumberGridAdapter? = null

    private var gridView2: GridView? = null
    private lateinit var namedAdapter: NamedStickerAdapter

    private var gridView3: GridView? = null
    private lateinit var thirdAdapter: ThirdStickerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.form_stickers)

        // Must run before loadData, which reads the saved sticker counts through getCache.
        initCache(this)

        // The !! makes a failed font load throw here and end onCreate.
        customFont = FontLoader.FontCache.getTypeface("fonts/Dosis-Bold.ttf", this)!!
        // Safe calls skip the font when the view is missing or is not a TextView.
        findViewById<android.view.View>(R.id.textTitle)?.let { (it as? TextView)?.typeface = customFont }
        findViewById<android.view.View>(R.id.btnClose)?.let { (it as? TextView)?.typeface = customFont }

        (findViewById<View>(R.id.backbutton) as ImageButton).setOnClickListener(this)
        (findViewById<View>(R.id.relBack) as RelativeLayout).setOnClickListener(this)
        findViewById<Button>(R.id.btnClose).setOnClickListener(this)
        // This listener makes taps on the detail image reach animateImage through onClick.
        findViewById<ImageView>(R.id.imgImage).setOnClickListener(this)


        btnSet1 = findViewById<Button>(R.id.btnSet1)
        btnSet2 = findViewById<Button>(R.id.btnSet2)
        btnSet3 = findViewById<Button>(R.id.btnSet3)
        viewFlipper = findViewById<ViewFlipper>(R.id.viewFlipper)

        btnSet1.setOnClickListener(this)
        btnSet2.setOnClickListener(this)
        btnSet3.setOnClickListener(this)

        relDetail = findViewById<RelativeLayout>(R.id.relDetail)
        imgImage = findViewById<ImageView>(R.id.imgImage)
        textInfo = findViewById<TextView>(R.id.textInfo)
        textInfo.typeface = FontLoader.FontCache.getTypeface("fonts/Dosis-Regular.ttf", this)!!


        // The panel starts hidden; showDetail shows it and the close button hides it again.
        relDetail.visibility = View.INVISIBLE

        // The view fields above must be set first, because the adapters and selectSet use them.
        initGrids()

        // Sets the starting state: the first set is shown and its button is highlighted.
        selectSet(1)


    }

    // Plays a randomly chosen attention animation on the detail image
    private fun animateImage() {
        // The when below handles results 0 through 4; any other result keeps the Bounce default.
        val rnd = randomBetween(0, 4)
        var techniqueSel: Techniques = Techniques.Bounce
        when (rnd) {
            0 -> techniqueSel = Techniques.Shake
            1 -> techniqueSel = Techniques.Tada
            2 -> techniqueSel = Techniques.Pulse
            3 -> techniqueSel = Techniques.Bounce
            4 -> techniqueSel = Techniques.Flash
        }

        // Plays once (repeat 0) for 800 ms on the detail image, with easing at both ends.
        YoYo.with(techniqueSel)
            .pivot(java.lang.Float.MAX_VALUE, java.lang.Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(800)
            .repeat(0)
            .playOn(imgImage)
    }

    /**
     * Only the first grid gets an item listener here, so taps in the second and third grids open
     * no detail panel.
     */
    private fun initGrids() {
        gridView = findViewById<View>(R.id.gridView) as? GridView
        gridView2 = findViewById<View>(R.id.gridView2) as? GridView
        gridView3 = findViewById<View>(R.id.gridView3) as? GridView

        loadData()

        gridView!!.setOnItemClickListener(object : AdapterView.OnItemClickListener {

            override fun onItemClick(
                parent: AdapterView<*>?,
                clicked: View?,
                position: Int,
                rowId: Long
            ) {
                // The !! on the item means a null entry at that position throws instead of opening
                // the panel.
                val sel = numberAdapter!!.getItem(position)

                showDetail(sel!!)
            }
        })
    }

    // Builds each sticker set, taking the collected count from the saved entries
    private fun loadData() {
        // Any exception is swallowed; the grids filled before the failure keep their adapters, and
        // the later ones stay empty.
        try {
            val savedNumbers: ArrayList<StickerCount> = getCache()!!.getNumberStickers()

            data1 = ArrayList<StickerCount>()
            // Builds numbers 1 to 36, each starting at count 0, and copies the count from the
            // first saved entry with the same number; break makes the first duplicate win, and
            // saved numbers outside 1 to 36 are ignored. For example, a saved entry (5, 3) gives
            // item 5 a count of 3 and leaves the others at 0.
            for (i in 1..36) {
                val item = StickerCount(i, 0)

                for (saved in savedNumbers) {
                    if (saved.getNumber() == i) {
                        item.setCount(saved.getCount())
                        break
                    }
                }
                data1.add(item)
            }
            numberAdapter = NumberGridAdapter(this@StickersForm, R.layout.row_grid_sticker, data1)
            gridView!!.setAdapter(numberAdapter)


            val savedNamed: ArrayList<StickerItem> = getCache()!!.getNamedStickers()

            data2 = ArrayList<StickerItem>()
            // Same merge as above, but for 45 items named by getPictureName, matched on an equal
            // name instead of a number.
            for (i in 1..45) {
                val item = StickerItem(getPictureName(i), 0)

                for (saved in savedNamed) {
                    if (saved.getName().equals(item.getName())) {
                        item.setCount(saved.getCount())
                        break
                    }
                }
                data2.add(item)
            }
            namedAdapter = NamedStickerAdapter(this@StickersForm, R.layout.row_grid_sticker, data2)
            gridView2!!.setAdapter(namedAdapter)

            val savedThird: ArrayList<StickerItem> = getCache()!!.getThirdStickers()

            data3 = ArrayList<StickerItem>()
            // Same merge again for 18 items named by getS3PictureName.
            for (i in 1..18) {
                val item = StickerItem(getS3PictureName(i), 0)

                for (saved in savedThird) {
                    if (saved.getName().equals(item.getName())) {
                        item.setCount(saved.getCount())
                        break
                    }
                }
                data3.add(item)
            }
            thirdAdapter = ThirdStickerAdapter(this@StickersForm, R.layout.row_grid_sticker, data3)
            gridView3!!.setAdapter(thirdAdapter)
        } catch (ex: Exception) {

        }
    }

    private fun selectSet(setNumber: Int) {
        // Set numbers 1 to 3 map to flipper children 0 to 2; the when below has no else, so any
        // other number leaves the button colors as they were.
        viewFlipper.displayedChild = setNumber - 1
        when (setNumber) {
            1 -> {
                // The chosen set's button gets the stronger blue and the other two get the pale
                // one; each branch sets all three, so no earlier highlight is left over.
                btnSet1.setTextColor(Color.parseColor("#3A78FF"))
                btnSet2.setTextColor(Color.parseColor("#ADC6E3"))
                btnSet3.setTextColor(Color.parseColor("#ADC6E3"))
            }
            2 -> {
                btnSet2.setTextColor(Color.parseColor("#3A78FF"))
                btnSet1.setTextColor(Color.parseColor("#ADC6E3"))
                btnSet3.setTextColor(Color.parseColor("#ADC6E3"))
            }
            3 -> {
                btnSet2.setTextColor(Color.parseColor("#ADC6E3"))
                btnSet1.setTextColor(Color.parseColor("#ADC6E3"))
                btnSet3.setTextColor(Color.parseColor("#3A78FF"))
            }
        }
    }

    /**
     * Stickers with a count of zero or less do nothing, so the panel keeps its current visibility.
     */
    private fun showDetail(sel: StickerCount) {
        if (sel.getCount() > 0) {
            relDetail.visibility = View.VISIBLE

            // Finds the drawable resource by the name "sticker_" plus padThreeDigits of the
            // number, shown at 220 by 220, with the loading image while it loads and if it fails.
            Glide.with(this)
                .load(
                    getDrawableId(
                        this,
                        "sticker_" + padThreeDigits(sel.getNumber())
                    )
                )
                .apply(
                    RequestOptions()
                        .placeholder(R.drawable.loading)
                        .error(R.drawable.loading)
                        .override(220, 220)
                )
                .into(imgImage)

            // Drops the image in for 600 ms each time the panel opens.
            YoYo.with(Techniques.BounceInDown)
                .pivot(java.lang.Float.MAX_VALUE, java.lang.Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0)
                .duration(600)
                .repeat(0)
                .playOn(imgImage)

            // The description comes from an asset text file with the same base name as the
            // drawable.
            textInfo.text =
                readAssetText(this, "data/stickers/sticker_" + padThreeDigits(sel.getNumber()) + ".txt")
        }
    }

    /**
     * Feeds the numbered grid; collected stickers load the drawable at 170 px, and uncollected
     * ones load the drawable of the same name with "_w" appended, at 150 px.
     */
    private inner class NumberGridAdapter(
        context: Context,
        private val inLayoutResourceId: Int,
        private val data: ArrayList<StickerCount>
    ) : ArrayAdapter<StickerCount>(context, inLayoutResourceId, data) {
        override fun getView(position: Int, inConvertView: View?, parent: ViewGroup): View {
            var convertView = inConvertView
            // The fully qualified name is the same nested ViewHolder that the other two adapters
            // use.
            val holder: com.ixtebex.spanishforkid.funnyui.StickersForm.ViewHolder
            if (convertView == null) {
                // Inflation goes through the Activity's layout inflater, so this adapter works
                // only with an Activity context, which StickersForm passes.
                val inflater = (context as Activity).layoutInflater
                convertView = inflater.inflate(inLayoutResourceId, parent, false)
                holder = com.ixtebex.spanishforkid.funnyui.StickersForm.ViewHolder()
                holder.setTextView(convertView!!.findViewById(R.id.text))
                holder.setImageView(convertView.findViewById(R.id.image))
                holder.getImageView()!!.setMaxHeight(120)
                holder.getImageView()!!.setMaxWidth(120)
                // Keeps the holder on the recycled cell, so later binds read it back from the tag
                // and skip findViewById.
                convertView.setTag(holder)
            } else {
                holder = convertView.getTag() as com.ixtebex.spanishforkid.funnyui.StickersForm.ViewHolder
            }

            val sticker = data[position]

            // The font and count are set on every bind, because recycled cells may come from
            // another position.
            holder.getTextView()!!.typeface = customFont
            holder.getTextView()!!.setText(sticker.getCount().toString())

            val signImage = if (sticker.getCount() > 0) {
                Glide.with(this@StickersForm)
                    .load(
                        getDrawableId(
                            this@StickersForm,
                            "sticker_" + padThreeDigits(sticker.getNumber())
                        )
                    )
                    .apply(
                        RequestOptions()
                            .placeholder(R.drawable.loading)
                            .error(R.drawable.loading)
                            .override(170, 170)
                    )
            } else {
                Glide.with(this@StickersForm)
                    .load(
                        getDrawableId(
                            this@StickersForm,
                            "sticker_" + padThreeDigits(sticker.getNumber()) + "_w"
                        )
                    )
                    .apply(
                        RequestOptions()
                            .placeholder(R.drawable.loading)
                            .error(R.drawable.loading)
                            .override(150, 150)
                    )
            }
            // Each bind starts a new Glide load into the cell's image view.
            signImage.into(holder.getImageView()!!)

            return convertView
        }
    }

    /**
     * Feeds the second grid from assets: a collected sticker loads images/stickers/<name>.png at
     * 170 px, and an uncollected one loads <name>_w.png at 150 px.
     */
    private inner class NamedStickerAdapter(
        context: Context,
        private val inLayoutResourceId: Int,
        private val data: ArrayList<StickerItem>
    ) : ArrayAdapter<StickerItem>(context, inLayoutResourceId, data) {
        override fun getView(position: Int, inConvertView: View?, parent: ViewGroup): View {
            var convertView = inConvertView
            val holder: ViewHolder
            if (convertView == null) {
                val inflater = (context as Activity).layoutInflater
                convertView = inflater.inflate(inLayoutResourceId, parent, false)
                holder = ViewHolder()
                holder.setTextView(convertView!!.findViewById(R.id.text))
                holder.setImageView(convertView.findViewById(R.id.image))
                holder.getImageView()!!.setMaxHeight(120)
                holder.getImageView()!!.setMaxWidth(120)
                convertView.setTag(holder)
            } else {
                holder = convertView.getTag() as ViewHolder
            }
            val sticker = data.get(position)
            holder.getTextView()!!.typeface = customFont
            holder.getTextView()!!.setText(sticker.getCount().toString())
            // Only the asset file suffix and the size differ between the two branches; the
            // placeholder and error image are the same.
            val signImage: RequestBuilder<Drawable>
            if (sticker.getCount() > 0) {
                signImage =
                    Glide.with(this@StickersForm as Context).load(
                        "file:///android_asset/images/stickers/" + sticker.getName()
                            .toString() + ".png"
                    )
                        .apply(
                            RequestOptions()
                                .placeholder(R.drawable.loading)
                                .error(R.drawable.loading)
                                .override(170, 170)
                        )
            } else {
                signImage =
                    Glide.with(this@StickersForm as Context).load(
                        "file:///android_asset/images/stickers/" + sticker.getName()
                            .toString() + "_w.png"
                    )
                        .apply(
                            RequestOptions()
                                .placeholder(R.drawable.loading)
                                .error(R.drawable.loading)
                                .override(150, 150)
                        )
            }
            signImage.into(holder.getImageView()!!)
            return convertView
        }
    }


    /**
     * Feeds the third grid with the same asset path scheme and sizes as NamedStickerAdapter; only
     * its data list differs.
     */
    private inner class ThirdStickerAdapter(
        context: Context,
        private val inLayoutResourceId: Int,
        private val data: ArrayList<StickerItem>
    ) : ArrayAdapter<StickerItem>(context, inLayoutResourceId, data) {
        override fun getView(position: Int, inConvertView: View?, parent: ViewGroup): View {
            var convertView = inConvertView
            val holder: ViewHolder
            if (convertView == null) {
                val inflater = (context as Activity).layoutInflater
                convertView = inflater.inflate(inLayoutResourceId, parent, false)
                holder = ViewHolder()
                holder.setTextView(convertView!!.findViewById(R.id.text))
                holder.setImageView(convertView.findViewById(R.id.image))
                holder.getImageView()!!.setMaxHeight(120)
                holder.getImageView()!!.setMaxWidth(120)
                convertView.setTag(holder)
            } else {
                holder = convertView.getTag() as ViewHolder
            }
            val sticker = data.get(position)
            holder.getTextView()!!.typeface = customFont
            holder.getTextView()!!.setText(sticker.getCount().toString())
            val signImage: RequestBuilder<Drawable>
            if (sticker.getCount() > 0) {
                signImage =
                    Glide.with(this@StickersForm as Context).load(
                        "file:///android_asset/images/stickers/" + sticker.getName()
                            .toString() + ".png"
                    )
                        .apply(
                            RequestOptions()
                                .placeholder(R.drawable.loading)
                                .error(R.drawable.loading)
                                .override(170, 170)
                        )
            } else {
                signImage =
                    Glide.with(this@StickersForm as Context).load(
                        "file:///android_asset/images/stickers/" + sticker.getName()
                            .toString() + "_w.png"
                    )
                        .apply(
                            RequestOptions()
                                .placeholder(R.drawable.loading)
                                .error(R.drawable.loading)
                                .override(150, 150)
                        )
            }
            signImage.into(holder.getImageView()!!)
            return convertView
        }
    }

    /**
     * Both back controls close the screen; the set buttons switch the flipper; ids with no branch
     * are ignored.
     */
    override fun onClick(v: View) {
        when (v.getId()) {
            R.id.relBack, R.id.backbutton -> {
                finish()
            }
            // Replays a random animation on each tap while the panel is open.
            R.id.imgImage -> animateImage()
            // Hides the panel but keeps its loaded image and text until the next showDetail.
            R.id.btnClose -> relDetail.visibility = View.INVISIBLE
            R.id.btnSet1 -> selectSet(1)
            R.id.btnSet2 -> selectSet(2)
            R.id.btnSet3 -> selectSet(3)
        }
    }


    /**
     * These lifecycle overrides only call the superclass.
     */
    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    public override fun onResume() {
        super.onResume()
    }


    /**
     * Holds the text and image views of one grid cell; it is created when a cell is inflated and
     * stored as that view's tag.
     */
    class ViewHolder {
        private var textView: TextView? = null

        private var imageView: ImageView? = null

        fun getImageView(): ImageView? {
            return imageView
        }

        fun getTextView(): TextView? {
            return textView
        }

        fun setImageView(imageView: ImageView?) {
            this.imageView = imageView
        }

        fun setTextView(textView: TextView?) {
            this.textView = textView
        }
    }
}
