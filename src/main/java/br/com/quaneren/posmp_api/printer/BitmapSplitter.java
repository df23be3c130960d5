package br.com.quaneren.posmp_api.printer;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits huge bitmap {@link Bitmap} into smaller parts with
 * predefined height.
 * <p>
 * <b>Note:</b> all top level methods of this class produce PNG split
 * images as their result list.
 *
 */
class BitmapSplitter
{

    /**
     * Default slice height.
     *
     */
    private static final int SLICE_HEIGHT = 256;
    /**
     * Growth of the slice height after each slice.
     */
    private static final int SLICE_STEP = 0;

    /**
     * Splits the provided bitmap into PNG parts.
     * <p>
     * <b>Note:</b> all sliced bitmaps in process of the method will be immediately
     * recycled as soon as they converted into PNG.
     *
     * @param bitmap bitmap to be split. <b>Should not be null</b>
     *               <p>
     *               <b>Warning:</b> this bitmap will be recycled
     *               into this method
     * @return a list of PNG encoded slices
     *
     * @throws Exception if bitmap was null
     */
    public static List<byte[]> toPngSlices(Bitmap bitmap) throws Exception
    {
        if (bitmap == null)
            throw new Exception("The printing bitmap is null");

        // Slicing must finish before the source bitmap is recycled on the next line.
        final List<BitmapSlice> slices = sliceBitmap(bitmap, SLICE_HEIGHT, SLICE_STEP);
        if (slices.isEmpty() || slices.get(0).bitmap != bitmap) recycleBitmap(bitmap);

        final List<byte[]> results = new ArrayList<>();

        for(final BitmapSlice slice: slices)
        {
            results.add(encodeSlicePng(slice));
        }

        return results;
    }

    private static void recycleBitmap(Bitmap bitmap)
    {
        if (bitmap != null && !bitmap.isRecycled())
        {
            bitmap.recycle();
        }
    }

    private static byte[] encodeSlicePng(BitmapSlice slice)
    {
        final Bitmap image = slice.bitmap;
        final int width = image.getWidth();
        final int height = image.getHeight();
        final int[] rgb = new int[width * height];
        image.getPixels(rgb, 0, width, 0, 0, width, height);

        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        image.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] data = baos.toByteArray();

        // Each slice is recycled right after encoding, so the slice list cannot be used again.
        recycleBitmap(image);

        return data;
    }

    private static List<BitmapSlice> sliceBitmap(Bitmap bitmap, int sliceHeight, int sliceStep)
    {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();

        final List<BitmapSlice> slices = new ArrayList<>();

        // i numbers the slices from 1. With SLICE_STEP at 0, every slice is sliceHeight rows tall
        // except possibly the last.
        for (int y = 0, i = 1; y < height; y += sliceHeight, sliceHeight += sliceStep, ++i)
        {

            // The last slice is trimmed to the rows left. For example, height 600 gives slices of
            // 256, 256 and 88. Height 0 gives an empty list.
            if ((y + sliceHeight) >= height)
            {
                sliceHeight = height - y;
            }

            Bitmap slice = Bitmap.createBitmap(bitmap, 0, y, width, sliceHeight);
            slices.add(new BitmapSlice(i, slice));
        }

        return slices;
    }

}
