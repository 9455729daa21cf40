/*
 * Scores a QR module matrix for mask selection: each method scans the raw byte array that
 * ByteMatrix exposes, and totalPenalty adds the five scores so lower totals mean better masks. A
 * byte of 1 counts as dark and 0 as light. The run rule compares bytes only for equality, so it
 * treats any value alike. isMaskBitZero stands apart from the scoring and gives the per-module
 * test for each of the eight mask formulas.
 */
package com.google.qrcode.encoder;

import com.google.zxing.qrcode.encoder.ByteMatrix;

final class QrMaskPenalty {
  // The four rules together: runs along rows and columns, blocks, finder-like patterns, balance
  static int totalPenalty(ByteMatrix byteMatrix) {
    // runPenalty runs twice, once over rows and once over columns, so a run in either direction is
    // scored.
    return runPenalty(byteMatrix, true) + runPenalty(byteMatrix, false) + blockPenalty(byteMatrix)
        + finderPatternPenalty(byteMatrix) + balancePenalty(byteMatrix);
  }

  // Penalty for each 2x2 block of same-colored modules
  static int blockPenalty(ByteMatrix byteMatrix) {
    int count = 0;
    byte[][] array = byteMatrix.getArray();
    int width = byteMatrix.getWidth();
    int height = byteMatrix.getHeight();
    // Both loops stop one short of the edge so that x + 1 and y + 1 stay in bounds. Blocks
    // overlap, so a uniform 3x3 area holds four blocks and scores 12.
    for (int y = 0; y < height - 1; y++) {
      for (int x = 0; x < width - 1; x++) {
        byte value = array[y][x];
        if (value == array[y][x + 1] && value == array[y + 1][x] && value == array[y + 1][x + 1]) {
          count++;
        }
      }
    }
    return count * 3;
  }

  // Penalty for 1:1:3:1:1 patterns with four light modules before or after them
  static int finderPatternPenalty(ByteMatrix byteMatrix) {
    byte[][] array = byteMatrix.getArray();
    int width = byteMatrix.getWidth();
    int height = byteMatrix.getHeight();
    int count = 0;
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        byte[] row = array[y];
        // The x + 6 < width test comes first so the seven-module pattern is never read past the
        // row end. A pattern with light space on both sides still counts once, because the two
        // sides are joined with OR.
        if (x + 6 < width && row[x] == 1 && row[x + 1] == 0 && row[x + 2] == 1 && row[x + 3] == 1
            && row[x + 4] == 1 && row[x + 5] == 0 && row[x + 6] == 1
            && (isLightRange(row, x - 4, x) || isLightRange(row, x + 7, x + 11))) {
          count++;
        }
        if (y + 6 < height && array[y][x] == 1 && array[y + 1][x] == 0 && array[y + 2][x] == 1
            && array[y + 3][x] == 1 && array[y + 4][x] == 1 && array[y + 5][x] == 0 && array[y + 6][x] == 1
            && (isLightColumn(array, x, y - 4, y) || isLightColumn(array, x, y + 7, y + 11))) {
          count++;
        }
      }
    }
    // Horizontal and vertical matches at one start position each add 40.
    return count * 40;
  }

  /**
   * Checks the half-open range from..to-1. Indices outside the row are skipped and so count as
   * light, which lets a pattern touching the edge still match.
   */
  private static boolean isLightRange(byte[] row, int from, int to) {
    while (from < to) {
      if (from >= 0 && from < row.length && row[from] == 1) {
        return false;
      }
      ++from;
    }
    return true;
  }

  /**
   * Same rule as isLightRange, but it walks down one column across rows.
   */
  private static boolean isLightColumn(byte[][] array, int column, int from, int to) {
    while (from < to) {
      if (from >= 0 && from < array.length && array[from][column] == 1) {
        return false;
      }
      ++from;
    }
    return true;
  }

  // Penalty for imbalance between dark and light modules
  static int balancePenalty(ByteMatrix byteMatrix) {
    byte[][] array = byteMatrix.getArray();
    int width = byteMatrix.getWidth();
    int height = byteMatrix.getHeight();
    int darkCount = 0;
    for (int y = 0; y < height; ++y) {
      byte[] row = array[y];
      for (int x = 0; x < width; ++x) {
        if (row[x] == 1) {
          darkCount++;
        }
      }
    }
    int total = byteMatrix.getHeight() * byteMatrix.getWidth();
    // Integer division floors the deviation to whole 10% steps. For a 21x21 matrix with 250 dark
    // modules: |500 - 441| = 59, times 10 is 590, divided by 441 is 1, times 10 gives 10.
    return Math.abs(darkCount * 2 - total) * 10 / total * 10;
  }

  // True where the formula of the given mask pattern evaluates to zero
  static boolean isMaskBitZero(int maskPattern, int x, int y) {
    int intermediate;
    // Any maskPattern outside 0 to 7 throws. For example, mask 0 at x = 1, y = 2 gives (3 & 1) =
    // 1, so it returns false.
    switch (maskPattern) {
      case 0:
        intermediate = (y + x) & 1;
        break;
      case 1:
        intermediate = y & 1;
        break;
      case 2:
        intermediate = x % 3;
        break;
      case 3:
        intermediate = (y + x) % 3;
        break;
      case 4:
        intermediate = (y / 2 + x / 3) & 1;
        break;
      case 5: {
        int product = y * x;
        intermediate = (product & 1) + product % 3;
        break;
      }
      case 6: {
        int product = y * x;
        intermediate = ((product & 1) + product % 3) & 1;
        break;
      }
      case 7:
        intermediate = (y * x % 3 + ((y + x) & 1)) & 1;
        break;
      default:
        throw new IllegalArgumentException("Invalid mask pattern: " + maskPattern);
    }
    return intermediate == 0;
  }

  // Runs of five or more same-colored modules score 3 plus one per extra module
  private static int runPenalty(ByteMatrix byteMatrix, boolean isHorizontal) {
    int outerLimit = isHorizontal ? byteMatrix.getHeight() : byteMatrix.getWidth();
    int innerLimit = isHorizontal ? byteMatrix.getWidth() : byteMatrix.getHeight();
    byte[][] array = byteMatrix.getArray();
    int penalty = 0;
    for (int i = 0; i < outerLimit; i++) {
      int runLength = 0;
      // -1 matches no module value, so the first module always starts a new run of length 1.
      byte previous = -1;
      for (int j = 0; j < innerLimit; j++) {
        byte bit = isHorizontal ? array[i][j] : array[j][i];
        if (bit == previous) {
          runLength++;
        } else {
          // A run is scored only when the color changes. A run of 7 gives 7 - 5 + 3 = 5.
          if (runLength >= 5) {
            runLength -= 5;
            penalty += runLength + 3;
          }
          runLength = 1;
          previous = bit;
        }
      }
      // The run still open at the end of the line has had no color change, so it is scored here.
      if (runLength >= 5) {
        runLength -= 5;
        penalty += runLength + 3;
      }
    }
    return penalty;
  }
}
