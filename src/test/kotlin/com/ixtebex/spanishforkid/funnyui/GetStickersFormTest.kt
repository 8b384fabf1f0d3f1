/*
 * Tests the gift boxes and the sticker album. Each box tap spends one gift and awards exactly one
 * sticker of a random kind: numbered, picture or s3_. won() reads every sticker count from the
 * progress cache into one map, and a test compares it before and after a tap to find the single
 * sticker won. The album test then checks that each won sticker shows its count on its set's page
 * and that only a collected numbered sticker opens the details panel.
 */
package com.ixtebex.spanishforkid.funnyui

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.GridView
import android.widget.TextView
import android.widget.ViewFlipper
import app.vocab.ScoreStore
import app.vocab.getCache
import app.vocab.getPictureName
import app.vocab.getS3PictureName
import app.vocab.initCache
import com.ixtebex.spanishforkid.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class GetStickersFormTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The sounds (R.raw) play as 300 ms media under Robolectric. */
    @Before
    fun media() = ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }

    /** Every sticker won so far, "#n" for the numbered set, the name for the picture sets. */
    private fun won(): Map<String, Int> {
        // initCache runs before each read so that getCache returns a cache and the counts reflect
        // the latest box.
        initCache(app)
        val c = getCache()!!
        // Numbered stickers are keyed "#" plus their number; picture and s3_ stickers are keyed by
        // name, and on a clash of names the later map wins.
        return c.getNumberStickers().associate { "#" + it.getNumber() to it.getCount() } +
            (c.getNamedStickers() + c.getThirdStickers()).associate { it.getName() to it.getCount() }
    }

    /** StartScreenForm's btnGift: no extras. */
    private fun openGifts(gifts: Int): GetStickersForm {
        // The gift count is stored before the form is built, so the form shows it from the start.
        ScoreStore.setGifts(app, gifts)
        return Robolectric.buildActivity(GetStickersForm::class.java, Intent(app, GetStickersForm::class.java))
            .setup().get()
    }

    private fun GetStickersForm.tapBox(id: Int) {
        findViewById<View>(id).performClick()
        // Four seconds on the looper let the box's delayed steps run before the next assertion.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
    }

    @Test
    fun openingBoxesSpendsGiftsAndTheAlbumShowsEachKindOfSticker() {
        val form = openGifts(40)
        val btnContinue = form.findViewById<Button>(R.id.btnContinue)
        // the prize kind is random: open boxes until a numbered, a picture and an s3_ sticker are won
        val wonByKind = HashMap<Int, String>()
        var gifts = 40
        // Stops once all three kinds are won or the 40 gifts run out; the assertion after the loop
        // fails in the second case.
        while (wonByKind.size < 3 && gifts > 0) {
            val before = won()
            form.tapBox(R.id.btnGiftBox2)
            gifts--
            assertEquals(gifts, ScoreStore.getGifts(app))
            assertEquals(gifts.toString(), form.findViewById<TextView>(R.id.textGifts).text.toString())
            assertEquals(View.VISIBLE, btnContinue.visibility)
            val after = won()
            // Exactly one key must change count; a new sticker counts as changed because
            // before[it] is null, and single throws on zero or several.
            val key = after.keys.single { after[it] != before[it] }
            assertEquals(before.values.sum() + 1, after.values.sum())
            // The kind comes from the key: "#7" gives 1, "s3_..." gives 3 and any other name gives
            // 2; each kind keeps its latest key.
            wonByKind[if (key.startsWith("#")) 1 else if (key.startsWith("s3_")) 3 else 2] = key

            // Continue closes the boxes again for the next gift
            btnContinue.performClick()
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            assertEquals(View.INVISIBLE, form.findViewById<View>(R.id.imgSticker2).visibility)
            assertEquals(View.INVISIBLE, btnContinue.visibility)
        }
        assertEquals(3, wonByKind.size)

        // StartScreenForm's btnStickers: the album counts each won sticker on its set's page
        val album = Robolectric.buildActivity(StickersForm::class.java, Intent(app, StickersForm::class.java)).setup().get()
        for ((set, key) in wonByKind) {
            val position = when (set) {
                // The album position is zero-based: "#7" gives 7, less 1, so position 6; picture
                // names are searched among 1..45 and s3_ names among 1..18.
                1 -> key.substring(1).toInt()
                2 -> (1..45).first { getPictureName(it) == key }
                else -> (1..18).first { getS3PictureName(it) == key }
            } - 1
            // Each set button flips the ViewFlipper to that set's page, child set - 1.
            album.findViewById<Button>(listOf(R.id.btnSet1, R.id.btnSet2, R.id.btnSet3)[set - 1]).performClick()
            assertEquals(set - 1, album.findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild)
            val grid = album.findViewById<GridView>(listOf(R.id.gridView, R.id.gridView2, R.id.gridView3)[set - 1])
            // Builds the cell from the adapter directly, so no layout pass is needed.
            val cell = grid.adapter.getView(position, null, grid)
            assertEquals(won()[key].toString(), cell.findViewById<TextView>(R.id.text).text.toString())
        }
        // a collected numbered sticker opens the details panel with its text; an uncollected one opens nothing
        val grid = album.findViewById<GridView>(R.id.gridView)
        val detail = album.findViewById<View>(R.id.relDetail)
        val n = wonByKind[1]!!.substring(1).toInt()
        // The item click uses the same zero-based position as the adapter.
        grid.performItemClick(grid.adapter.getView(n - 1, null, grid), n - 1, 0L)
        assertEquals(View.VISIBLE, detail.visibility)
        assertTrue(album.findViewById<TextView>(R.id.textInfo).text.startsWith("Sticker number $n. In Spanish"))
        album.findViewById<Button>(R.id.btnClose).performClick()
        // The first numbered sticker in 1..36 not yet won; first throws if all 36 were collected.
        val missing = (1..36).first { won()["#$it"] == null }
        grid.performItemClick(grid.adapter.getView(missing - 1, null, grid), missing - 1, 0L)
        assertEquals(View.INVISIBLE, detail.visibility)
    }

    @Test
    fun theLastGiftHidesTheCounterAndContinueAndNoBoxOpensAgain() {
        // The total is read before opening, so the final check sees only what this test adds.
        val before = won().values.sum()
        val form = openGifts(1)
        form.tapBox(R.id.btnGiftBox1)

        assertEquals(0, ScoreStore.getGifts(app))
        assertEquals(View.INVISIBLE, form.findViewById<View>(R.id.textGifts).visibility)
        assertEquals(View.INVISIBLE, form.findViewById<View>(R.id.imgGifts).visibility)
        assertEquals(View.INVISIBLE, form.findViewById<View>(R.id.btnContinue).visibility)

        // With no gifts left, another box gives nothing: gifts stay 0 and the total is still
        // before + 1.
        form.tapBox(R.id.btnGiftBox3)
        assertEquals(0, ScoreStore.getGifts(app))
        assertEquals(before + 1, won().values.sum())
    }
}
