package br.com.quaneren.posmp_api;

import android.graphics.Bitmap;

import java.util.List;

/**
 * A receipt document: rows of text and image cells that {@link ReceiptRenderer} draws into a bitmap.
 */
public interface Document {

    enum Alignment { LEFT, RIGHT, CENTER }

    List<Row> getRows();

    Row addRow();

    String getFontPath();

    /**
     * Default top margin of the rows.
     */
    int c();

    interface Row {

        Row addImage(Bitmap image);

        List<Cell> getCells();

        /**
         * Top margin of the row; 65535 means the document's default margin is used.
         */
        int a();

        Row addText(String text, int fontSize);

        interface Cell {

            String getText();

            Document.Alignment getAlignment();

            Bitmap getImage();

            float getWeight();

            int getTextSize();

            /**
             * Bit 1 is bold, bit 2 is underline.
             */
            int getStyle();
        }
    }
}
