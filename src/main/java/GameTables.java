public final class GameTables {

  public static final int[] chargeChances = new int[]{-1, 3, 5, 10};

  public static final int[] boostChances = new int[]{-1, 1, 3, 6};

  public static final byte[] lapCounts = new byte[]{4, 4, 4, 6, 6, 6, 6, 9};

  public static final int[] arrowWidths = new int[]{18, 20, 19, 20, 18, 18, 15, 13, 10, 7, 6};

  /**
   * Each entry equals 13 plus the sum of the arrow widths before it, for example 13 + 18 = 31 is
   * not 33, so these are not derived from arrowWidths.
   */
  public static final int[] arrowPivots = new int[]{13, 33, 52, 73, 90, 107, 122, 136, 147, 154, 161};

  // filled by computeOffsets
  public static int[] arrowOffsets = new int[arrowWidths.length];

  public static int gaugeCentre = 26;

  public static final int[] spriteSpeeds = new int[]{0, 30, 0, 0, 0, 25, 0, 21, 5, 0, 2, 0, 5};

  public static final int[] spriteWidths = new int[]{35, 22, 0, 0, 25, 9, 19, 15, 30, 0, 34, 30, 6};

  public static final int[] spriteHeights = new int[]{27, 24, 0, 0, 22, 23, 29, 16, 30, 0, 30, 30, 6};

  public static final int[][] indicatorWidths =
      new int[][]{null, {42, 41, 42, 40}};

  public static final int[] indicatorHeights = new int[] {-1, 16};

  public static final int[][] effectWidths = new int[][]{
      null,
      {40, 42, 47, 48},
      {45, 45, 45, 45},
      null,
      {24, 26, 28, 32},
      {49, 49, 50, 52},
      {65, 62, 59},
      null,
      {17, 17, 17, 17}
  };

  /**
   * Indexed in step with effectWidths and effectFrames; rows of -1 go with null animations and a
   * frame count of 0.
   */
  public static final int[] effectHeights = new int[] {-1, 22, 91, -1, 24, 76, 69, -1, 23};

  public static final int[] effectFrames = new int[] {0, 4, 4, 0, 4, 4, 3, 0, 4};

  public static final int[] chargeBarHeights = new int[]{10, 23, 34};

  public static final int[] nitroBarHeights = new int[]{4, 10, 16, 23, 29, 34};

  public static final int[] enemySpeeds = new int[] {14, 15, 16, 17, 18, 19, 20, 20};

  /**
   * Eight entries, one per entry of enemySpeeds and lapCounts.
   */
  public static final int[][] decelSteps = new int[][]{{1, 2}, {2, 2}, {2, 3},
      {3, 3}, {3, 4}, {4, 4}, {4, 5}, {4, 5}};

  public static final int[][] carSizes = new int[][] {{4, 40, 70, 46, 80}, {4, 39, 69, 45, 79}};

  public static final int[] charWidths = new int[]{
      9, 9, 9, 8, 10, 8, 12, 9, 9, 9, 8, 9, 11, 9, 10, 10, 9, 9, 8, 8,
      12, 9, 9, 9, 12, 13, 11, 13, 9, 10, 13, 10, 8, 8, 8, 6, 10, 8, 10, 7, 8,
      8, 8, 9, 9, 8, 8, 8, 8, 8, 8, 9, 12, 8, 9, 8, 10, 11, 9, 11, 8, 8, 11,
      9, 8, 6, 8, 8, 8, 8, 8, 8, 8, 8, 4, 8, 6, 4, 4, 4, 5, 5, 7, 9, 9,
      9, 9, 8, 7, 9, 9, 4, 8, 9, 8, 11, 9, 10, 9, 10, 10, 9, 8, 9, 11,
      15, 9, 10, 8, 8, 8, 8, 8, 8, 7, 8, 8, 4, 5, 8, 4, 12, 8, 8, 8, 8, 6,
      8, 6, 8, 9, 11, 8, 9, 7, 5, 13, 13, 7, 7, 13, 9, 11
  };

  // accumulate arrow widths into arrow offsets
  public static void computeOffsets() {
    // Prefix sums of arrowWidths: with 18, 20, 19 the offsets are 0, 18, 38, 57; the last width is
    // never added.
    for (int row = 1; row < arrowOffsets.length; row++) {
      arrowOffsets[row] = arrowOffsets[row - 1] + arrowWidths[row - 1];
    }
  }
}
