/**
 * step advances state by dt into next, with derivative giving the rates of change.
 */
public abstract class Integrator {
    public abstract void step(int[] state, int[] next, int time, int dt, Derivative derivative);
}
