// Stand-in for the draw-receipt library's ReceiptBuilder (served by no registry here): draws the text it is
// given, with the size, colour, alignment, typeface and margins set at each call, into a Bitmap of the given
// width whose height follows the content.
package com.github.danielfelgar.drawreceiptlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ReceiptBuilder {
    private static class Text {
        final String text;
        final Paint paint;
        final int marginLeft, marginRight;

        Text(String text, Paint paint, int marginLeft, int marginRight) {
            this.text = text;
            this.paint = paint;
            this.marginLeft = marginLeft;
            this.marginRight = marginRight;
        }
    }

    /** A row of texts drawn on one baseline, or a blank space of a given height. */
    private static class Row {
        final List<Text> texts = new ArrayList<>();
        float space;

        float height() {
            float h = space;
            for (Text t : texts) h = Math.max(h, lineHeight(t.paint));
            return h;
        }
    }

    /** The font's line height; at least the text size, for hosts that measure no font. */
    private static float lineHeight(Paint paint) {
        return Math.max(paint.descent() - paint.ascent(), paint.getTextSize());
    }

    private final int width;
    private final List<Row> rows = new ArrayList<>();
    private Row openRow;
    private int marginLeft, marginRight, marginTop, marginBottom;
    private int color = Color.BLACK;
    private float textSize = 20f;
    private Typeface typeface = Typeface.DEFAULT;
    private Paint.Align align = Paint.Align.LEFT;

    public ReceiptBuilder(int width) {
        this.width = width;
    }

    /** Left and right margin, then top and bottom margin. */
    public ReceiptBuilder setMargin(int horizontal, int vertical) {
        marginLeft = marginRight = horizontal;
        marginTop = marginBottom = vertical;
        return this;
    }

    public ReceiptBuilder setColor(int color) {
        this.color = color;
        return this;
    }

    public ReceiptBuilder setTextSize(float size) {
        textSize = size;
        return this;
    }

    /** The typeface of a font file in the app's assets. */
    public ReceiptBuilder setTypeface(Context context, String assetPath) {
        try {
            typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
        } catch (RuntimeException e) {
            Log.w("ReceiptBuilder", "font " + assetPath + " not found, monospace used", e);
            typeface = Typeface.MONOSPACE;
        }
        return this;
    }

    public ReceiptBuilder setAlign(Paint.Align align) {
        this.align = align;
        return this;
    }

    public ReceiptBuilder addText(String text) {
        return addText(text, true);
    }

    /** With newLine false the next text is drawn on the same row. */
    public ReceiptBuilder addText(String text, boolean newLine) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(textSize);
        paint.setTypeface(typeface);
        paint.setTextAlign(align);
        if (openRow == null) {
            openRow = new Row();
            rows.add(openRow);
        }
        openRow.texts.add(new Text(text == null ? "" : text, paint, marginLeft, marginRight));
        if (newLine) openRow = null;
        return this;
    }

    /** An empty line of the current text size. */
    public ReceiptBuilder addParagraph() {
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        paint.setTypeface(typeface);
        return addBlankSpace((int) Math.ceil(lineHeight(paint)));
    }

    public ReceiptBuilder addBlankSpace(int height) {
        openRow = null;
        Row row = new Row();
        row.space = height;
        rows.add(row);
        return this;
    }

    public Bitmap build() {
        float height = marginTop + marginBottom;
        for (Row row : rows) height += row.height();
        Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, (int) Math.ceil(height)), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        float top = marginTop;
        for (Row row : rows) {
            float baseline = 0;
            for (Text t : row.texts) baseline = Math.max(baseline, lineHeight(t.paint) - t.paint.descent());
            for (Text t : row.texts) {
                float x = t.paint.getTextAlign() == Paint.Align.LEFT ? t.marginLeft
                        : t.paint.getTextAlign() == Paint.Align.RIGHT ? width - t.marginRight
                        : (t.marginLeft + width - t.marginRight) / 2f;
                canvas.drawText(t.text, x, top + baseline, t.paint);
            }
            top += row.height();
        }
        return bitmap;
    }
}
