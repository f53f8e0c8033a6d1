/**
 * Reads points from source starting at offset and writes the results into target.
 */
public interface PointFiller {
    void transformPoints(int[] source, int offset, int[] target);
}
