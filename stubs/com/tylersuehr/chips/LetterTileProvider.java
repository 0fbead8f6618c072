// Part of the chips-input stand-in (see ChipsInputLayout): makes a letter tile for a chip with no
// picture. The tile is a square in a colour
// picked from the name, with the name's first letter in white.
package com.tylersuehr.chips;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class LetterTileProvider {
    private static final int[] COLOURS = {0xFF1E88E5, 0xFF43A047, 0xFFE53935, 0xFF8E24AA, 0xFFFB8C00, 0xFF00897B};
    private static LetterTileProvider instance;

    private final int size;

    private LetterTileProvider(Context context) {
        size = Math.round(40 * context.getResources().getDisplayMetrics().density);
    }

    public static synchronized LetterTileProvider getInstance(Context context) {
        if (instance == null) {
            instance = new LetterTileProvider(context.getApplicationContext());
        }
        return instance;
    }

    public Bitmap getLetterTile(String name) {
        Bitmap tile = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tile);
        String text = name == null ? "" : name.trim();
        canvas.drawColor(COLOURS[Math.abs(text.hashCode() % COLOURS.length)]);
        if (!text.isEmpty()) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setTextSize(size * 0.5f);
            paint.setTextAlign(Paint.Align.CENTER);
            float baseline = size / 2f - (paint.descent() + paint.ascent()) / 2f;
            canvas.drawText(text.substring(0, 1).toUpperCase(), size / 2f, baseline, paint);
        }
        return tile;
    }
}
