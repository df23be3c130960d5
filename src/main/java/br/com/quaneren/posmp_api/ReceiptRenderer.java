/*
 * Turns a Document of rows and cells into one bitmap by building Android views offscreen and
 * drawing them. Each row becomes a horizontal LinearLayout of text or image cells, and the rows
 * are stacked in a vertical LinearLayout inside a white ScrollView. The tree is measured and laid
 * out at the given width, then drawn onto an ARGB_8888 bitmap as tall as the content. Text cells
 * use WrappingTextView, which re-breaks lines itself and draws black text through a StaticLayout.
 * DocumentImpl, RowImpl and CellImpl form a chained builder that callers fill before rendering,
 * and typefaces loaded from font files are cached across renders.
 */
package br.com.quaneren.posmp_api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import br.com.quaneren.posmp_api.Document.Row;
import br.com.quaneren.posmp_api.Document.Row.Cell;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Renders receipt documents into bitmaps.
 */
class ReceiptRenderer {

    /**
     * Keyed by font path and shared by every renderer. Only typefaces that loaded are stored, so a
     * path that fails is tried again on each lookup.
     */
    private static Hashtable<String, Typeface> typefaceCache = new Hashtable<>();
    private Context context;
    private static ReceiptRenderer instance;

    private ReceiptRenderer(Context context) {
        this.context = context;
    }

    /**
     * Creates the renderer on the first call and keeps that call's context. Later calls return the
     * same instance and ignore their argument.
     */
    static ReceiptRenderer getInstance(Context context) {
        if (instance == null) {
            instance = new ReceiptRenderer(context);
        }
        return instance;
    }

    /**
     * Text view that draws its text through its own TextPaint rather than TextView's drawing. The
     * typeface stays null when the font path is null or empty, or when loading fails.
     */
    private class WrappingTextView extends TextView {
        TextPaint paint = new TextPaint();
        Typeface typeface;

        public WrappingTextView(Context context, String fontPath) {
            super(context);
            if (fontPath != null && !fontPath.equals("")) {
                this.typeface = loadTypeface(fontPath);
            }
            this.setTypeface(typeface);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            paint.setTypeface(typeface);
            // getTextSize is in pixels, so dividing by scaledDensity and rounding recovers the sp
            // value set by renderToBitmap. The TextPaint then uses that value as a pixel size.
            // Example: 30 px at scaledDensity 1.5 gives 20 + 0.5, truncated to 20.
            int textSize = (int)(getTextSize() / this.getResources().getDisplayMetrics().scaledDensity + .50f);
            paint.setTextSize(textSize);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(Color.BLACK);
            paint.setSubpixelText(true);
            paint.setLinearText(true);
            // Bold and underline are copied from the view's own paint, where renderToBitmap sets
            // them from the cell style.
            if (this.getPaint().isFakeBoldText()) {
                paint.setFakeBoldText(true);
            }
            if (this.getPaint().isUnderlineText()) {
                paint.setUnderlineText(true);
            }
            
            // Break each line so that it fits the view's width
            String[] originalText = getText().toString().split("\n");
            // Each source line is cut into pieces that fit the view width. breakText counts how
            // many leading characters fit, that prefix is appended with a newline, and the
            // remainder loops. Empty source lines add a bare newline, so blank lines survive the
            // split.
            String text = "";
            for (String line: originalText) {
            	if (line.length() != 0) {
	                int count;
	                while (line.length() > 0) {
	                    count = paint.breakText(line, true, (float)this.getWidth(), null);
	                    text += new StringBuilder(line.substring(0, count)).append("\n").toString();
	                    line = line.substring(count);
	                }
            	} else {
            		text += new StringBuilder("\n").toString();
            	}
            }

            StaticLayout layout;
            // Only exact gravity values match these cases. Gravity.CENTER, which renderToBitmap
            // sets for centered cells, gives centered lines, while Gravity.LEFT falls to the
            // default normal alignment.
            switch (this.getGravity()) {
                case (Gravity.TOP | Gravity.CENTER_HORIZONTAL):
                    // no break
                case Gravity.CENTER:
                    // no break
                case (Gravity.CENTER_VERTICAL | Gravity.START):
                    // Arguments are the view width, a line spacing multiplier of 1, no extra
                    // spacing and no font padding.
                    layout = new StaticLayout(text, paint, this.getWidth(), Layout.Alignment.ALIGN_CENTER, 1, 0, false);
                    break;
                case (Gravity.TOP | Gravity.RIGHT):
                    layout = new StaticLayout(text, paint, this.getWidth(), Layout.Alignment.ALIGN_OPPOSITE, 1, 0, false);
                    break;
                default:
                    layout = new StaticLayout(text, paint, this.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                    break;
            }
            // The save and restore pair keeps any canvas change made while drawing the layout from
            // carrying into the rest of the view's drawing.
            canvas.save();
            canvas.translate(0.0f, 0.0f);
            layout.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Rows are kept in the order they were added. addRow appends a fresh row and returns it so
     * cells can be chained onto it. The font path is always empty, so text views skip custom
     * typeface loading, and c() supplies a default top margin of 0.
     */
    class DocumentImpl implements Document {

        private RowImpl currentRow;

        private List<Row> rows = new ArrayList<>();

        @Override
        public List<Row> getRows() {
            return rows;
        }

        @Override
        public Row addRow() {
            currentRow = new RowImpl();
            rows.add(currentRow);
            return currentRow;
        }

        @Override
        public String getFontPath() {
            return "";
        }

        // Default top margin of the rows
        @Override
        public int c() {
            return 0;
        }
    }

    /**
     * Each add call appends a new cell and returns the row itself, so calls chain and cells render
     * in the order they were added.
     */
    private class RowImpl implements Row {

        private CellImpl currentCell;

        private List<Cell> cells = new ArrayList<>();

        @Override
        public Row addImage(Bitmap image) {
            // Setting the text to an empty string makes renderToBitmap's non-empty text check
            // fail, which routes this cell to the image branch.
            this.currentCell = new CellImpl();
            this.currentCell.setImage(image);
            this.currentCell.setText("");
            this.cells.add(this.currentCell);
            return this;
        }

        @Override
        public List<Cell> getCells() {
            return this.cells;
        }

        // Top margin of the row; 65535 means the document's default margin is used
        @Override
        public int a() {
            return 65535;
        }

        @Override
        public Row addText(String text, int fontSize) {
            this.currentCell = new CellImpl();
            this.currentCell.setText(text);
            this.currentCell.setTextSize(fontSize);
            this.cells.add(this.currentCell);
            return this;
        }
    }

    /**
     * Defaults are weight 1, so text cells share a row equally, size 20, a single-space text and
     * no image. Alignment is always LEFT and style is 0, so neither bold nor underline is applied.
     */
    private class CellImpl implements Cell {

        private float weight = 1.0f;
        private int textSize = 20;
        private String text = " ";
        private Bitmap image = null;

        public Cell setText(String text) {
            this.text = text;
            return this;
        }

        @Override
        public String getText() {
            return text;
        }

        @Override
        public Document.Alignment getAlignment() {
            return Document.Alignment.LEFT;
        }

        @Override
        public Bitmap getImage() {
            return image;
        }

        @Override
        public float getWeight() {
            return weight;
        }

        public Cell setImage(Bitmap bitmap) {
            this.image = bitmap;
            return this;
        }

        @Override
        public int getTextSize() {
            return this.textSize;
        }

        public Cell setTextSize(int fontSize) {
            this.textSize = fontSize;
            return this;
        }

        @Override
        public int getStyle() {
            return 0x00;
        }
    }

    /*
    Renders a document into a Bitmap of the given width, laying out each row as a
    horizontal line of text and image cells.
    */
    final Bitmap renderToBitmap(Document document, int screenWidth) {
        Context context = this.context;
        List<Row> rows = document.getRows();

        // The ScrollView and the vertical column are both white, so every area no cell draws on
        // comes out white in the bitmap.
        ScrollView scrollView = new ScrollView(context);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        scrollView.setBackgroundColor(Color.WHITE);
        LinearLayout innerLinearLayout = new LinearLayout(context);
        innerLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        innerLinearLayout.setOrientation(LinearLayout.VERTICAL);
        innerLinearLayout.setBackgroundColor(Color.WHITE);

        TextView textView;
        float weight = 0;
        LinearLayout linearLayout2 = null;
        ImageView image = null;
        int i = 0;

        for (Row row: rows) {
            i++;
            // One full-width horizontal layout is created per row. Its gravity centers cells
            // vertically, but an image cell in the row replaces that gravity.
            linearLayout2 = new LinearLayout(context);
            linearLayout2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout2.setGravity(Gravity.CENTER_VERTICAL);

            for (Cell cell: row.getCells()) {
                weight = cell.getWeight();
                Bitmap bitmap = cell.getImage();
                String text = cell.getText();

                // There are three outcomes here. Non-empty text gives a weighted text view; empty
                // text with a bitmap gives a fixed-size image; text and bitmap both null give an
                // empty full-width text view. Empty text with no bitmap adds nothing.
                if (bitmap != null || text != null) {
                    if (text != null && text.length() > 0) {
                        textView = new WrappingTextView(context, document.getFontPath());
                        // Width 0 with a weight lets LinearLayout divide the row's width in
                        // proportion to the weights. Example: two weight-1 cells in a 384-px row
                        // get 192 px each.
                        LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight);
                        textView.setLayoutParams(textLayoutParams);
                        SpannableString spannable = new SpannableString(cell.getText());
                        // The span size is in pixels while setTextSize uses sp. onDraw reads only
                        // the view's plain string and text size, so the span does not change what
                        // is drawn.
                        spannable.setSpan(new AbsoluteSizeSpan(cell.getTextSize()), 0, spannable.toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        textView.setText(spannable);
                        textView.setTextColor(Color.BLACK);
                        textView.setTextSize(cell.getTextSize());
                        switch (cell.getAlignment()) {
                            case LEFT:
                                textView.setGravity(Gravity.LEFT);
                                break;
                            case RIGHT:
                                textView.setGravity(Gravity.RIGHT);
                                break;
                            case CENTER:
                                textView.setGravity(Gravity.CENTER);
                                break;
                            default:
                                textView.setGravity(Gravity.LEFT);
                                break;
                        }
                        // Both flags are cleared, then the style bits are applied: bit 1 turns on
                        // bold and bit 2 turns on underline. A style of 3 gives both.
                        textView.getPaint().setFakeBoldText(false);
                        textView.getPaint().setUnderlineText(false);
                        if ((cell.getStyle() & 1) != 0) {
                            textView.getPaint().setFakeBoldText(true);
                        }
                        if ((cell.getStyle() & 2) != 0) {
                            textView.getPaint().setUnderlineText(true);
                        }
                        linearLayout2.addView(textView);
                    } else {
                        if (bitmap != null) {
                            image = new ImageView(context);
                            // Image cells keep the bitmap's pixel size and weight 0, so they take
                            // no share of the remaining width. Their alignment sets the whole
                            // row's gravity, which positions every cell in that row.
                            LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight(), 0);
                            image.setLayoutParams(imageLayoutParams);
                            image.setScaleType(ImageView.ScaleType.CENTER);
                            switch (cell.getAlignment()) {
                                case LEFT:
                                    linearLayout2.setGravity(Gravity.LEFT);
                                    break;
                                case RIGHT:
                                    linearLayout2.setGravity(Gravity.RIGHT);
                                    break;
                                case CENTER:
                                    linearLayout2.setGravity(Gravity.CENTER);
                                    break;
                                default:
                                    linearLayout2.setGravity(Gravity.LEFT);
                                    break;
                            }
                            image.setImageBitmap(bitmap);
                            linearLayout2.addView(image);
                        }
                    }
                } else {
                    textView = new WrappingTextView(context, document.getFontPath());
                    textView.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
                    LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, weight);
                    textView.setLayoutParams(textLayoutParams);
                    linearLayout2.addView(textView);
                }
            }

            innerLinearLayout.addView(linearLayout2);

            // The first row never gets a top margin. Later rows use the row's own margin or, when
            // the row returns 65535, the document default. Example: c() 0 and a() 65535 give 0;
            // a() 12 gives 12.
            if (i != 1) {
                try {
                    // Margins are only applied when the document types declare the margin accessors
                    Document.class.getDeclaredMethod("c");
                    Row.class.getDeclaredMethod("a");
                    int topMargin = document.c();
                    int rowTopMargin = row.a();
                    if (rowTopMargin != 65535) {
                        topMargin = rowTopMargin;
                    }
                    LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) linearLayout2.getLayoutParams();
                    linearLayoutParams.topMargin = topMargin;
                    linearLayout2.setLayoutParams(linearLayoutParams);
                } catch (NoSuchMethodException e) {
                    // margins not supported, keep the default layout
                }
            }
        }

        scrollView.addView(innerLinearLayout);

        // With UNSPECIFIED in both directions the tree reports its natural height. layout then
        // fixes the width to screenWidth and the height to that measured height.
        scrollView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        scrollView.layout(0, 0, screenWidth, scrollView.getMeasuredHeight());

        // The bitmap matches the laid-out content exactly. An empty document that measures 0 high
        // makes createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(screenWidth, scrollView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        scrollView.draw(canvas);

        return bitmap;
    }

    /**
     * Returns the cached typeface or creates one from the file. A creation failure prints its
     * stack trace and returns null without caching anything.
     */
    static Typeface loadTypeface(String fontPath) {
        Typeface typeface = typefaceCache.get(fontPath);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromFile(fontPath);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            typefaceCache.put(fontPath, typeface);
        }
        return typeface;
    }
}
