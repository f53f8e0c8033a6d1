/**
 * Explicit Euler step over size values. derivative writes the rates of change of state into rate;
 * dt is in milliseconds and 1024 of them count as one time unit, so each value moves by
 * rate * dt >> 10.
 */
public class SimpleIntegrator extends Integrator {
    private final int size;
    private final int[] rate;

    public SimpleIntegrator(int size) {
        this.size = size;
        rate = new int[size];
    }

    // time is the start time, which the step does not use.
    public void step(int[] state, int[] next, int time, int dt, Derivative derivative) {
        derivative.fill(state, dt, rate);
        for (int i = 0; i < size; i++) {
            next[i] = state[i] + (rate[i] * dt >> 10);
        }
    }
}
