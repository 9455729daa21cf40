/*
 * Decodes bitmaps from byte arrays, drawable resources and files into the compact RGB_565 format
 * with density scaling turned off, and draws small solid-colour squares. Resource decoding takes
 * two passes: a bounds-only pass reads the image size, calculateInSampleSize picks a power-of-two
 * downsampling factor against the given screen width, and a second pass decodes at that factor.
 */
package com.velrovia.apps.android.conference.lib.utils.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

public final class BitmapUtils {

  /**
   * RGB_565 stores two bytes per pixel and has no alpha, so it halves memory against ARGB_8888 but
   * drops transparency.
   */
  private static final Bitmap.Config preferredConfig = Bitmap.Config.RGB_565;

  public static Bitmap decodeByteArray(byte[] imageBytes) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inPreferredConfig = preferredConfig;
    // With inScaled off, the bitmap keeps the pixel size stored in the bytes instead of being
    // rescaled for screen density.
    options.inScaled = false;
    return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
  }

  public static Bitmap decodeResource(Resources resources, int id, int screenWidth)
        throws OutOfMemoryError {
    // Get bitmap size
    BitmapFactory.Options sizeOptions = new BitmapFactory.Options();
    // This pass returns no bitmap; it only fills outWidth and outHeight for the sample-size
    // calculation.
    sizeOptions.inJustDecodeBounds = true;
    BitmapFactory.decodeResource(resources, id, sizeOptions);

    // Calculate scaling factor
    int sampleSize = calculateInSampleSize(sizeOptions, screenWidth, screenWidth);

    // Scale bitmap
    BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    decodeOptions.inSampleSize = sampleSize;
    decodeOptions.inPreferredConfig = preferredConfig;
    decodeOptions.inScaled = false;
    return BitmapFactory.decodeResource(resources, id, decodeOptions);
  }

  public static Bitmap decodeFile(String path) throws OutOfMemoryError {
    // Scale bitmap
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inPreferredConfig = preferredConfig;
    options.inScaled = false;
    return BitmapFactory.decodeFile(path, options);
  }

  private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
        int reqHeight) {
    // Raw height and width of image
    final int height = options.outHeight;
    final int width = options.outWidth;
    int inSampleSize = 1;

    // Worked example with a 2000x1500 image and a limit of 480: 1000>480 and 750>480 gives 2, then
    // 375 is not above 480, so the result is 2 and the image decodes at 1000x750. If only one side
    // exceeds the limit, the loop may not run and 1 is returned.
    if (height > reqHeight || width > reqWidth) {

      // Calculate the largest inSampleSize value that is a power of 2 and keeps both
      // height and width larger than the requested height and width.
      while ((height / 2) / inSampleSize > reqHeight && (width / 2) / inSampleSize > reqWidth) {
        inSampleSize *= 2;
      }
    }
    return inSampleSize;
  }

  public static Bitmap createColorBitmap(int color) {
    // ARGB_8888 keeps the alpha channel of the given colour, unlike the RGB_565 used for decoding.
    Bitmap colorBitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(colorBitmap);
    Paint paint = new Paint();
    paint.setColor(color);
    canvas.drawRect(0, 0, 48, 48, paint);
    return colorBitmap;
  }
}
