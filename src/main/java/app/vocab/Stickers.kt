/*
 * Two small holders for sticker lists. Each has a key fixed at construction and read through a
 * getter, and a count that setCount replaces.
 */
package app.vocab

/**
 * A sticker in the numbered set. The number is fixed, and the count is overwritten from saved
 * data while loading.
 */
class StickerCount(private var number: Int, private var count: Int) {
    fun getCount(): Int {
        return count
    }

    fun getNumber(): Int {
        return number
    }

    /**
     * Replaces the count rather than adding to it.
     */
    fun setCount(count: Int) {
        this.count = count
    }
}

/**
 * A sticker in a named set. The name is the key matched against saved entries and the base of
 * its asset file name.
 */
class StickerItem(private var stickerName: String, private var count: Int) {
    fun getCount(): Int {
        return count
    }

    fun getName(): String {
        return stickerName
    }

    fun setCount(count: Int) {
        this.count = count
    }
}
