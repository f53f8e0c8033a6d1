import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

    /** The MIDlet starts through the splash screens and the loading bar to the title, then a key opens the main menu. */
    @Test
    public void startsToTheMainMenu() throws Exception {
        MarbleGameCanvas canvas = Phone.startToMenu();
        assertEquals(7, canvas.mainMenu.items.size());
        // Nothing is saved in a fresh record store, so Resume is greyed.
        assertFalse(canvas.resumeItem.focused);
        assertTrue(((TextButton) canvas.mainMenu.items.elementAt(0)).focused);
    }
}
