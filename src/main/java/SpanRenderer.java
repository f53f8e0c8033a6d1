/**
 * drawSpan handles length entries from offset, with filler transforming the points.
 */
public abstract class SpanRenderer {
    public abstract void drawSpan(int[] source, int[] target, int offset, int length, PointFiller filler);
}
