package app.vocab

import android.graphics.Bitmap

/** One square of a picture cut by splitBitmap; placed once the child has put it in its slot. */
class PuzzlePiece(val id: Int, val bitmap: Bitmap, var placed: Boolean)
