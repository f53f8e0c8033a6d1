/**
 * connect and attach both take a slot and another Linkable, with the arguments in opposite order.
 */
public interface Linkable {
    void connect(int slot, Linkable other);

    void attach(Linkable other, int slot);

    String getLabel();
}
