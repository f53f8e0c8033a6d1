import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The single-player jobs, each driven with keys from the main menu through the real canvas and the
 * real level files. One MIDlet serves the class; the jobs run in name order (name entry follows
 * the race's results page) and the others end on the main menu, the last one excepted.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
    static final int[] FINISH = {42, 57, 56, 55, 51, 35}, INVINCIBLE = {42, 56, 56, 55, 52, 54, 52, 35},
        UNLOCK = {42, 50, 53, 50, 55, 53, 35};
    static MarbleGameCanvas canvas;

    @BeforeClass
    public static void boot() throws Exception {
        canvas = Phone.startToMenu();
    }

    /** Main menu > Play > set (0 beginner, 1 expert) > game type (0 race, 1 practice). */
    static void open(int set, int type) throws Exception {
        Phone.waitForState(2);
        Phone.waitForMenu(canvas.mainMenu);
        Phone.press(Phone.FIRE);
        Phone.waitForState(7);
        Phone.waitForMenu(canvas.gameMenu);
        for (int i = 0; i < set; i++) Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForState(25);
        Phone.waitForMenu(canvas.endMenu);
        for (int i = 0; i < type; i++) Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
    }

    static PlayerSprite ball() {
        return canvas.level.playerSprite;
    }

    /** Waits for play to start after the countdown: the clock runs only from then on. */
    static void playing() throws Exception {
        Phone.waitForState(13);
        final int start = ball().timeLeft;
        Phone.waitUntil(new Phone.Condition() {
            public boolean met() {
                return ball().timeLeft < start;
            }
        }, 5000);
    }

    /** Holds a key until the condition is met. */
    static void hold(int key, Phone.Condition until, long ms) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        try {
            Phone.waitUntil(until, ms);
        } finally {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        }
    }

    static void menu(int state, MenuStrip menu, int downs) throws Exception {
        Phone.waitForState(state);
        Phone.waitForMenu(menu);
        for (int i = 0; i < downs; i++) Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
    }

    /** Pause > Quit > Yes, back to the main menu. */
    static void quit() throws Exception {
        Phone.press(Phone.SOFT_LEFT);
        menu(14, canvas.levelEndMenu, 2);
        menu(32, canvas.modeMenu, 0);
        Phone.waitForState(2);
    }

    @Test
    public void aRaceRollsToTheGoalCarriesTheBonusAndEndsOnTheResults() throws Exception {
        open(0, 0);
        Phone.waitForState(26);
        playing();
        assertEquals(1, canvas.levelIndex);
        assertEquals(0, ball().score);
        hold(Phone.RIGHT, new Phone.Condition() {
            public boolean met() {
                return canvas.screenState == 27;
            }
        }, 8000);
        // The time left at the goal is the bonus: a tenth goes to the score, the rest of the clock carries over.
        int bonus = Main.recordManager.bonus;
        assertTrue(bonus > 30000);
        Phone.waitForState(26);
        playing();
        assertEquals(2, canvas.levelIndex);
        assertEquals(1000 + bonus / 10, ball().score);
        int carried = 50000 + bonus - bonus % 1000;
        assertTrue(ball().timeLeft < carried && ball().timeLeft > carried - 3000);
        assertEquals(1, Main.recordManager.levelsUnlocked);
        for (int level = 3; level <= 6; level++) {
            Phone.press(FINISH);
            Phone.waitForState(26);
            playing();
            assertEquals(level, canvas.levelIndex);
        }
        Phone.press(FINISH);
        Phone.waitForState(24);
        assertEquals(StringTable.strings[110], canvas.hudMenu.caption);
        assertEquals(5, Main.recordManager.levelsUnlocked);
        assertEquals(0, canvas.selectedSlot);
    }

    @Test
    public void bNameEntryTypesByMultiTapAndSavesTheRow() throws Exception {
        menu(24, canvas.hudMenu, 0);
        Phone.waitForState(5);
        Phone.waitForMenu(canvas.scoreMenu);
        for (int i = 0; i < 6; i++) Phone.press(Phone.SOFT_RIGHT);
        // L, # for lower case, o, u; delete the u; x.
        Phone.press(53, 53, 53, 35, 54, 54, 54, 56, 56, Phone.SOFT_RIGHT, 57, 57);
        assertEquals("Lox", canvas.selectedScore.getText());
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForState(7);
        Main.highScores[0].removeAllElements();
        Main.loadScores("MarbleMadnessScoreGold");
        assertEquals("Lox", ((PlayerRecord) Main.highScores[0].elementAt(0)).name);
        Phone.waitForMenu(canvas.gameMenu);
        Phone.press(Phone.SOFT_RIGHT);
    }

    @Test
    public void cPracticeOffersTheLevelsThatRacesUnlocked() throws Exception {
        open(1, 0);
        playing();
        Phone.press(FINISH);
        Phone.waitForState(26);
        playing();
        quit();
        open(1, 1);
        Phone.waitForState(23);
        Phone.waitForMenu(canvas.statsMenu);
        assertTrue(canvas.sec1Item.focused);
        assertFalse(canvas.sec2Item.focused);
        // Down skips the locked levels 3-5: two steps from level 1 reach Back.
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertSame(canvas.exitItem, canvas.statsMenu.items.elementAt(canvas.statsMenu.selectedIndex));
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitForState(26);
        playing();
        assertEquals(13, canvas.levelIndex);
        assertFalse(canvas.timedRun);
        Phone.press(FINISH);
        Phone.waitForState(24);
        assertEquals(StringTable.strings[112], canvas.hudMenu.caption);
        menu(24, canvas.hudMenu, 0);
        Phone.waitForState(23);
        assertEquals(1, Main.recordManager.advancedUnlocked);
        // The unlock is in the record store, which a restart reads.
        Main.recordManager.advancedUnlocked = 0;
        Main.loadRecord("MarbleMadnessInfo");
        assertEquals(1, Main.recordManager.advancedUnlocked);
        Phone.waitForMenu(canvas.statsMenu);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(25);
        Phone.waitForMenu(canvas.endMenu);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(7);
        Phone.waitForMenu(canvas.gameMenu);
        Phone.press(Phone.SOFT_RIGHT);
    }

    @Test
    public void dPauseContinuesOrSavesForResumeOrQuits() throws Exception {
        open(0, 0);
        playing();
        Phone.press(FINISH);
        Phone.waitForState(26);
        playing();
        int score = ball().score, time = canvas.level.timeLimit + Main.recordManager.bonus - Main.recordManager.bonus % 1000;
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForState(14);
        int paused = ball().timeLeft;
        Thread.sleep(300);
        assertEquals(paused, ball().timeLeft);
        menu(14, canvas.levelEndMenu, 0);
        playing();
        // Save & exit, then Resume: the level starts again with the score and time it started with.
        Phone.press(Phone.SOFT_LEFT);
        menu(14, canvas.levelEndMenu, 1);
        menu(35, canvas.modeMenu, 0);
        Phone.waitForState(2);
        menu(2, canvas.mainMenu, 1);
        Phone.waitForState(13);
        assertEquals(2, canvas.levelIndex);
        assertEquals(score, ball().score);
        assertEquals(time, ball().timeLeft);
        // Past the resumed race's results (time up, name entry) the saved game is gone and Resume greys.
        ball().timeLeft = 500;
        menu(24, canvas.hudMenu, 0);
        Phone.waitForState(5);
        Phone.waitForMenu(canvas.scoreMenu);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForState(7);
        Phone.waitForMenu(canvas.gameMenu);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(2);
        assertFalse(Main.recordManager.hasSaved);
        assertFalse(canvas.resumeItem.focused);
    }

    @Test
    public void eAFallRisesAtTheSaveCellAndTimeUpEndsTheRace() throws Exception {
        open(0, 0);
        playing();
        final PlayerSprite ball = ball();
        int before = ball.timeLeft;
        // Down rolls toward -y, off the start plateau's edge.
        hold(Phone.DOWN, new Phone.Condition() {
            public boolean met() {
                return ball.airborne;
            }
        }, 3000);
        Phone.waitUntil(new Phone.Condition() {
            public boolean met() {
                return ball.state == 4;
            }
        }, 6000);
        Phone.waitUntil(new Phone.Condition() {
            public boolean met() {
                return ball.state == 0;
            }
        }, 3000);
        assertEquals(ball.tileX, ball.cellX);
        assertEquals(4, ball.cellY);
        assertTrue((canvas.level.map.cells[ball.cellX][ball.cellY].orientation & 4) != 0);
        assertTrue(ball.timeLeft < before - 2000);
        ball.timeLeft = 500;
        Phone.waitForState(27);
        Phone.waitForState(24);
        assertEquals(StringTable.strings[111], canvas.hudMenu.caption);
        assertEquals(-1, canvas.selectedSlot);
        assertEquals(0, canvas.levelNumber);
        menu(24, canvas.hudMenu, 0);
        Phone.waitForState(7);
        Phone.waitForMenu(canvas.gameMenu);
        Phone.press(Phone.SOFT_RIGHT);
    }

    @Test
    public void fKeyCodesUnlockMakeInvincibleAndFinish() throws Exception {
        open(0, 0);
        playing();
        // A banner shows only when the last one has scrolled away, here the level's name.
        Phone.waitUntil(new Phone.Condition() {
            public boolean met() {
                return canvas.boardView.bannerText == null;
            }
        }, 5000);
        Phone.press(UNLOCK);
        assertEquals(Main.lastIndex0, Main.recordManager.levelsUnlocked);
        assertEquals(StringTable.strings[132].toUpperCase(), canvas.boardView.bannerText);
        Phone.press(INVINCIBLE);
        assertFalse(GameState.enabled);
        GameState.enabled = true;
        Phone.press(FINISH);
        assertTrue(ball().finished);
        assertEquals(10000, ball().score);
    }
}
