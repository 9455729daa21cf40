package com.velrovia.apps.android.conference.lib.utils.qrcode;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.velrovia.apps.android.conference.lib.utils.analytics.EventLogger;

import java.util.EnumMap;
import java.util.Map;

/**
 * Used for qr code generation.
 */
public final class QrCodeGenerator {

  /**
   * Per-instance configuration; the content is fixed at construction, so each different content
   * needs its own generator.
   */
  private static final String TAG = "a";
  private final int imageSize; // Width and height in pixels.
  private BarcodeFormat format;
  private String content;

  /**
   * Constructor
   * @param imageSize width and height of the qr code in pixels.
   * @param content the used content for the qr code.
   */
  public QrCodeGenerator(final int imageSize, final String content) {
    this.imageSize = imageSize;
    format = BarcodeFormat.QR_CODE;
    this.content = content;
  }

  /**
   * Shows the qr code as an {@link Bitmap}.
   * @return the qr code as {@link Bitmap} or null if there is no content or it cannot be encoded
   */
  public Bitmap toBitmap() throws WriterException {
    // Null content means there is nothing to encode, so no bitmap is made and no encoder is
    // created.
    if (this.content == null) {
      return null;
    } else {
      // A null charset means no hint map is passed and the encoder uses its default character set.
      String charset = chooseCharset(this.content); // may be allowed to be null
      Map<EncodeHintType, Object> hintMap = null;
      if (charset != null) {
        hintMap = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hintMap.put(EncodeHintType.CHARACTER_SET, charset);
      }

      BitMatrix result = null;
      try {
        result = new MultiFormatWriter()
            .encode(this.content, this.format, this.imageSize, this.imageSize, hintMap);
      } catch (IllegalArgumentException e) {
        EventLogger.logSevereException(TAG, e);
        return null;
      }
      // The size is read back from the matrix instead of imageSize, so the pixel buffer always
      // matches what the writer produced.
      int width = result.getWidth();
      int height = result.getHeight();
      // The buffer is row-major with stride width, for example imageSize 300 gives 300 * 300 =
      // 90,000 ints.
      int[] pixels = new int[width * height];
      for (int y = 0; y < height; y++) {
        int offset = y * width;
        for (int x = 0; x < width; x++) {
          pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
        }
      }

      // RGB_565 has no alpha channel and stores pure black and white exactly, at 2 bytes per
      // pixel.
      Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
      bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
      return bitmap;
    }
  }

  /**
   * Chooses the used charset.
   * @param content the content where the charset of the content is extracted
   * @return the used charset for the qr code generation, or null if no special charset is needed.
   */
  private static String chooseCharset(final CharSequence content) {
    String charset = null;
    for (int i = 0; i < content.length(); i++) {
      // Any char above 0xFF needs UTF-8. For example 'é' (0xE9) keeps the default, while '€'
      // (0x20AC) switches to UTF-8.
      if (content.charAt(i) > 0xFF) {
        charset = "UTF-8";
        break;
      }
    }
    return charset;
  }

}
