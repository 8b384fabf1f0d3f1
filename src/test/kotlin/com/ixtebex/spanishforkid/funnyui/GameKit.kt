/*
 * Shared setup for the game tests. open resets the process-wide progress cache and the media
 * shadow, then builds the activity with the topic under the "Topic" extra plus any Int extras.
 * seedAllButFirst writes progress through its own CachedData and syncs it; tests call it before
 * open. done reads the words recorded for a topic and code from the current cache. dropEvent
 * builds drag events that the platform offers no public way to create.
 */
package com.ixtebex.spanishforkid.funnyui

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.view.DragEvent
import app.vocab.AssetData
import app.vocab.CachedData
import app.vocab.VocabWord
import app.vocab.getCache
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaPlayer

/** Opens a game as TopicActionsForm.openActivityForMenuId does, on a fresh progress cache. */
object GameKit {
    val context get() = RuntimeEnvironment.getApplication()

    fun <T : Activity> open(cls: Class<T>, topic: String, vararg extras: Pair<String, Int>): T {
        freshCache()
        // every sound is a short clip, so MediaPlayer.create gives a player
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        val intent = Intent(context, cls).putExtra("Topic", topic)
        // Extras are only Ints; each pair becomes one Int extra.
        for ((key, value) in extras) intent.putExtra(key, value)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** getCache() is process-wide: drops the one an earlier test made. */
    fun freshCache() {
        // A Kotlin top-level property lives as a static field on its file class, AssetDataKt;
        // setting cachedData to null removes the cache an earlier test built.
        Class.forName("app.vocab.AssetDataKt").getDeclaredField("cachedData")
            .apply { isAccessible = true }.set(null, null)
    }

    /** Marks every word of the topic but its first as done under code, so the game asks that one first. */
    fun seedAllButFirst(topic: String, code: String): VocabWord {
        val words = AssetData.getTopicWords(context, topic)
        val cache = CachedData(context)
        // Words are saved under the lowercased topic; every word but index 0 is saved, so the game
        // has only that one left to ask.
        words.drop(1).forEach { cache.saveDoneWord(it, topic.lowercase(), code) }
        cache.sync()
        return words[0]
    }

    /**
     * Reads under the lowercased topic, as seedAllButFirst writes; the !! throws if no cache has
     * been created yet.
     */
    fun done(topic: String, code: String): List<String> = getCache()!!.getDoneWords(topic.lowercase(), code)

    /** A drop carrying text, as the drag framework delivers it (DragEvent has no public factory). */
    fun dropEvent(text: String): DragEvent {
        // Picks the obtain overload with the most parameters, since its exact signature differs
        // between platform levels.
        val obtain = DragEvent::class.java.declaredMethods.filter { it.name == "obtain" }.maxByOrNull { it.parameterCount }!!
        // Fills each parameter by type: 0 for ints and floats, true for booleans, a plain-text
        // ClipData holding the tag, and null for anything else.
        val args = obtain.parameterTypes.map {
            when (it) {
                Int::class.javaPrimitiveType -> 0
                Float::class.javaPrimitiveType -> 0f
                Boolean::class.javaPrimitiveType -> true
                ClipData::class.java -> ClipData.newPlainText("drop", text)
                else -> null
            }
        }.toTypedArray()
        // The first parameter is the action; it is set to ACTION_DROP.
        args[0] = DragEvent.ACTION_DROP
        return obtain.invoke(null, *args) as DragEvent
    }
}
