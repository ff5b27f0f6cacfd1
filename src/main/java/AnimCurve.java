/*
 * Scale curve of the intro arrow (Game's arrowWidget): Game steps one entry per paint, passes it to
 * MediaEngine.setPendingTempo (a scale percent, 100 = unscaled) and holds the last entry.
 * The curve's data is in no file; this placeholder holds the arrow at its plain size.
 */
final class AnimCurve {
    static final int[] values = {100};
}
