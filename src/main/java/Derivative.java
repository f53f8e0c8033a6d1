/**
 * Writes the rates of change of state into rates; dt is the length of the step being taken.
 */
public interface Derivative {
    void fill(int[] state, int dt, int[] rates);
}
