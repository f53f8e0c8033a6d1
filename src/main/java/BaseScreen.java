/**
 * A screen that Main switches to by label. enter shows it in a mode, with the screen it follows;
 * leave runs on the screen being left, with the screen and mode that come next.
 */
public interface BaseScreen {
    void enter(int mode, BaseScreen previous);

    void leave(BaseScreen next, int mode);

    String getLabel();
}
