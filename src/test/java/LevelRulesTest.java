import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the race rests on, run on the game's own objects with a fixed 20 ms step. */
public class LevelRulesTest {
    static MarbleGameCanvas canvas;
    static GameState level;
    static PlayerSprite ball;
    static int now;

    @BeforeClass
    public static void boot() throws Exception {
        canvas = Phone.startToMenu();
        level = canvas.level;
    }

    /** Loads level file level_n.pcf through every stage of LevelLoader, as state 26 does. */
    static void load(int n) {
        for (int stage = 0; stage < 5; stage++)
            assertTrue(LevelLoader.runStage(n, level, canvas, stage, 0));
        ball = level.playerSprite;
        ball.timeLeft = level.timeLimit;
        now = 0;
    }

    /** Steps the game by ms with the key bits of GameScreen (1 +y, 4 -y, 2 +x, 8 -x) held. */
    static void run(int keys, int ms) {
        for (int t = 0; t < ms; t += 20) {
            now += 20;
            canvas.boardView.steerPlayer(ball, keys, 20);
            level.update(20, now);
        }
    }

    /** Steers like a player toward each cell in turn; returns the ms taken to finish, or -1. */
    static int drive(int... cells) {
        int target = 0;
        while (now < level.timeLimit && !ball.finished) {
            int keys = 0;
            int[] m = ball.motion;
            if (target < cells.length) {
                int dx = (cells[target] << 10) + 512 - m[0], dy = (cells[target + 1] << 10) + 512 - m[1];
                int vx = Math.max(-5000, Math.min(5000, dx * 3)) - m[3], vy = Math.max(-5000, Math.min(5000, dy * 3)) - m[4];
                keys = (vx > 300 ? 2 : vx < -300 ? 8 : 0) | (vy > 300 ? 1 : vy < -300 ? 4 : 0);
                if (Math.abs(dx) < 700 && Math.abs(dy) < 700) target += 2;
            }
            run(keys, 20);
        }
        return ball.finished ? now : -1;
    }

    /** Places the ball at rest on a cell, as the start record does. */
    static void place(int x, int y) {
        ball.spawn(new int[] {x, y});
        ball.timeLeft = level.timeLimit;
    }

    @Test
    public void loaderTurnsRegionsIntoCellsAndReadsTheSettings() throws Exception {
        load(2);
        Cell[][] c = level.map.cells;
        // Flat region 2-8 x 4-9 at 6 cells: one shared save cell.
        assertSame(c[2][4], c[8][9]);
        assertArrayEquals(new short[] {6144, 6144, 6144, 6144}, c[5][5].corners);
        assertEquals(4, c[5][5].orientation & 4);
        // Slope along x from 6 to 4 over x 9-16: a cell per column, shared down it, 256 lower per column.
        assertSame(c[9][4], c[9][9]);
        assertNotSame(c[9][4], c[10][4]);
        assertArrayEquals(new short[] {5888, 5632, 5632, 5888}, c[10][7].corners);
        // Slope along y from 4 to 2 over y 10-17: a cell per row, shared across it.
        assertSame(c[17][11], c[22][11]);
        assertArrayEquals(new short[] {3840, 3840, 3584, 3584}, c[20][11].corners);
        assertEquals(0, c[20][11].orientation);
        assertNull(c[1][5]);
        assertNull(c[23][5]);
        assertEquals(7500, level.gravity);
        assertEquals(50000, level.timeLimit);
        assertEquals(6 * 1024 + 707, level.map.minDiagonal);
        assertEquals(49 * 1024 - 707, level.map.maxDiagonal);
        assertArrayEquals(new int[] {17, 22, 6, 4}, level.goal.bounds);
        assertEquals(level.graphics.width * level.graphics.height, level.graphics.depthData.length);

        // A region (2,2)-(6,6) at corner heights 0, 4, 8 and 0 cells, split by wall bit 2 along the
        // diagonal from corner 1 to corner 3, written as level_99.pcf beside the test classes.
        ByteArrayOutputStream grid = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(grid);
        out.writeShort(8);
        out.writeShort(8);
        out.writeShort(1);
        out.writeShort(16);
        for (int[] corner : new int[][] {{2, 2, 0}, {6, 2, 4096}, {6, 6, 8192}, {2, 6, 0}}) {
            out.writeByte(corner[0]);
            out.writeByte(corner[1]);
            out.writeShort(corner[2]);
        }
        // Surface byte: wall bit 2; grip byte 0.
        out.writeByte(2);
        out.writeByte(0);
        File file = new File(new File(LevelRulesTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "level_99.pcf");
        out = new DataOutputStream(new FileOutputStream(file));
        out.writeShort(1);
        out.writeByte(0);
        out.writeShort(grid.size());
        grid.writeTo(out);
        out.close();
        for (int stage = 0; stage < 3; stage++)
            assertTrue(LevelLoader.runStage(99, level, canvas, stage, 0));
        // The diagonal cells climb a cell per column from corner 3 to corner 1.
        assertArrayEquals(new short[] {0, 1024, 2048, 0}, c[2][5].corners);
        assertArrayEquals(new short[] {3072, 4096, 5120, 3072}, c[5][2].corners);
    }

    @Test
    public void aLongDropCrashesOrStunsUnlessTheCellForbidsTheCrash() {
        load(14);
        int[][] cases = {{4, 32, 3500, 3}, {4, 32, 2500, 2}, {4, 32, 1500, 0}, {38, 28, 3500, 2}};
        for (int[] k : cases) {
            place(k[0], k[1]);
            ball.airStartZ = ball.motion[2] + k[2];
            ball.justLanded = true;
            run(0, 20);
            assertEquals("drop " + k[2] + " at " + k[0], k[3], ball.state);
        }
    }

    @Test
    public void aHigherNeighbourIsAWallThatTurnsTheBallBack() {
        load(3);
        // The plateau x 21-26 at 4 cells meets the one at 5 cells on its low-x side.
        place(23, 12);
        ball.motion[3] = -4000;
        for (int t = 0; t < 2000 && ball.motion[3] <= 0; t += 20)
            run(0, 20);
        assertTrue(ball.motion[3] > 0);
        assertEquals(21, ball.cellX);
    }

    @Test
    public void aLostBallRisesAtTheLastSaveCellNotOnASlope() {
        load(1);
        place(8, 5);
        // Rolling down the slope x 10-17 (no save cells), Down steers the ball over its -y edge.
        ball.motion[3] = 3000;
        while (ball.cellX < 10)
            run(0, 20);
        run(4, 1000);
        assertTrue(ball.airborne);
        while (ball.state != 4 && now < 10000)
            run(0, 20);
        assertEquals(9, ball.cellX);
        assertEquals(9, ball.tileX);
        run(0, 2000);
        assertEquals(0, ball.state);
        assertEquals(4096 + ball.radius, ball.motion[2]);
    }

    @Test
    public void everyLevelCanBeFinishedWithinItsTime() {
        int[][] routes = {{1, 25, 7}, {2, 20, 7, 20, 24}, {3, 24, 12, 24, 24, 41, 24}, {4, 22, 22, 22, 35, 40, 35},
            {5, 24, 7, 24, 20, 47, 20}, {6, 23, 33, 23, 15, 46, 15, 46, 29, 52, 29}, {7, 44, 12},
            {13, 17, 22, 17, 10, 43, 10}, {15, 21, 26, 21, 14, 60, 14}, {14, 17, 32, 17, 18, 34, 18, 34, 28, 56, 28},
            {11, 25, 38, 25, 24, 42, 24, 42, 36, 68, 36}};
        for (int[] r : routes) {
            load(r[0]);
            int[] cells = new int[r.length - 1];
            System.arraycopy(r, 1, cells, 0, cells.length);
            assertTrue("level " + r[0], drive(cells) > 0);
        }
    }
}
