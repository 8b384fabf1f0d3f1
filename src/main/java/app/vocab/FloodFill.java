/*
 * Copies the whole bitmap into an int array, fills it with an explicit stack instead of recursion,
 * and writes the array back in one call. The bitmap must be mutable for setPixels, and (x, y) must
 * lie inside it.
 */
package app.vocab;

import android.graphics.Bitmap;

/**
 * Flood fill over a Bitmap: from a start point, every pixel of the target colour reached through
 * its four neighbours takes the fill colour.
 */
public final class FloodFill {
    private final Bitmap bitmap;
    private final int targetColor;
    private final int fillColor;

    public FloodFill(Bitmap bitmap, int targetColor, int fillColor) {
        this.bitmap = bitmap;
        this.targetColor = targetColor;
        this.fillColor = fillColor;
    }

    public void fill(int x, int y) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Row-major index: x 3, y 2 in a 10-wide bitmap gives 2 * 10 + 3 = 23.
        int start = y * width + x;
        // Filling a region with its own colour changes nothing (and would never stop).
        if (targetColor == fillColor || pixels[start] != targetColor) {
            return;
        }
        // Each pixel is recoloured as it is pushed, so none is pushed twice.
        int[] stack = new int[width * height];
        int top = 0;
        pixels[start] = fillColor;
        stack[top++] = start;
        while (top > 0) {
            int i = stack[--top];
            int column = i % width;
            // Left and right are blocked at the row edges, since i - 1 at column 0 would otherwise
            // land on the end of the previous row. Up and down need no such check, because the
            // bounds test below rejects indices above the first row or below the last.
            int[] neighbours = {column > 0 ? i - 1 : -1, column < width - 1 ? i + 1 : -1, i - width, i + width};
            for (int n : neighbours) {
                if (n >= 0 && n < pixels.length && pixels[n] == targetColor) {
                    pixels[n] = fillColor;
                    stack[top++] = n;
                }
            }
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
