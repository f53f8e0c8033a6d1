/**
 * What a MenuStrip reports its items to. handleItem runs when an item is chosen and returns true
 * when it consumed the item: the strip stays shown and an OptionItem steps to its next value.
 * Otherwise the strip hides, and itemSelected runs once the hide slide ends.
 */
public interface MenuListener {
    void itemSelected(int item);

    boolean handleItem(int item);
}
