/*
 * Checks how ReceiptRenderer lays out a Document as a bitmap. Image rows stack at their own
 * heights. A row's margin comes from its a(), or from the document's c() when a() returns 65535,
 * and the first row never gets one. Text in a cell is drawn in place of that cell's image.
 * OneCellRow and document() implement the Document interfaces directly, so each test can set every
 * margin and cell itself, while the shared renderer comes from getInstance.
 */
package br.com.quaneren.posmp_api

import android.app.Application
import android.graphics.Bitmap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReceiptRendererTest {
    private val renderer = ReceiptRenderer.getInstance(RuntimeEnvironment.getApplication())

    /**
     * Blank ARGB_8888 bitmaps; the tests only check the sizes they lead to.
     */
    private fun image(width: Int, height: Int) = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

    /** A row of one cell with its own top margin (65535: the document's). */
    private class OneCellRow(private val cellText: String, private val cellImage: Bitmap?, private val margin: Int) : Document.Row, Document.Row.Cell {
        // Adding content is ignored: text, image and margin are fixed by the constructor.
        override fun addImage(image: Bitmap) = this
        override fun addText(text: String, fontSize: Int) = this
        override fun getCells(): List<Document.Row.Cell> = listOf(this)
        override fun a() = margin
        override fun getText() = cellText
        override fun getAlignment() = Document.Alignment.CENTER
        override fun getImage() = cellImage
        override fun getWeight() = 1f
        override fun getTextSize() = 20
        override fun getStyle() = 1
    }

    /**
     * addRow throws, so rows come only through the vararg; c() returns the default margin.
     */
    private fun document(defaultMargin: Int, vararg rows: Document.Row) = object : Document {
        override fun getRows() = rows.toMutableList()
        override fun addRow(): Document.Row = throw UnsupportedOperationException()
        override fun getFontPath() = ""
        override fun c() = defaultMargin
    }

    @Test
    fun imageRowsStackAtTheirSizeWithMarginsFromTheSecondRowOn() {
        // the renderer's own document: no margins
        val own = renderer.DocumentImpl()
        own.addRow().addImage(image(100, 60))
        own.addRow().addImage(image(80, 40))
        // DocumentImpl rows carry no margin, so the height is just the image heights summed, 60 +
        // 40 = 100, and the width is the requested 384.
        val plain = renderer.renderToBitmap(own, 384)
        assertEquals(384, plain.width)
        assertEquals(100, plain.height)

        // default margin 8 for rows 2 and 3, but row 3 asks for 4; the first row never gets one
        val margins = renderer.renderToBitmap(document(8,
                OneCellRow("", image(100, 60), 30),
                OneCellRow("", image(100, 40), 65535),
                OneCellRow("", image(100, 20), 4)), 384)
        // Trace: row one adds 60, and its own 30 is ignored; row two adds 8 + 40, because 65535
        // falls back to c(); row three adds its own 4 + 20; the total is 132.
        assertEquals(60 + 8 + 40 + 4 + 20, margins.height)
    }

    @Test
    fun textWinsOverAnImageInTheSameCell() {
        // The cell holds a 300-pixel image and text, so a height below 300 shows the image was not
        // drawn, and a height above 0 shows the text was.
        val rendered = renderer.renderToBitmap(document(0, OneCellRow("TOTAL 10,00", image(100, 300), 65535)), 384)
        assertTrue(rendered.height in 1..299)
    }
}
