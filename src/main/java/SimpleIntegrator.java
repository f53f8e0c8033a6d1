/**
 * Explicit Euler step over size values. filler writes the rates of change of source into rate;
 * dt is in milliseconds and 1024 of them count as one time unit, so each value moves by
 * rate * dt >> 10.
 */
public class SimpleIntegrator extends SpanRenderer {
    private final int size;
    private final int[] rate;

    public SimpleIntegrator(int size) {
        this.size = size;
        rate = new int[size];
    }

    // offset is the start time, which the step does not use; length is the step dt.
    public void drawSpan(int[] source, int[] target, int offset, int length, PointFiller filler) {
        filler.transformPoints(source, length, rate);
        for (int i = 0; i < size; i++) {
            target[i] = source[i] + (rate[i] * length >> 10);
        }
    }
}
