import static org.junit.Assert.*;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/** Each level object's rule, met by the marble on the real level that holds it, with a fixed 20 ms step. */
public class LevelObjectsTest {
    static MarbleGameCanvas canvas;
    static GameState level;
    static PlayerSprite ball;
    static int now;

    @BeforeClass
    public static void boot() throws Exception {
        canvas = Phone.startToMenu();
        level = canvas.level;
        Main.recordManager.skillLevel = 1;
    }

    /** Loads level_n.pcf through every stage of LevelLoader, as state 26 does, with a fixed seed. */
    static void load(int n) {
        level.random = new Random(n);
        for (int stage = 0; stage < 5; stage++)
            assertTrue(LevelLoader.runStage(n, level, canvas, stage, 0));
        ball = level.playerSprite;
        canvas.boardView.init();
        now = 0;
    }

    /** Sets the ball at the centre of a cell with a velocity. */
    static void put(int x, int y, int vx, int vy) {
        ball.spawn(new int[] {x, y});
        ball.timeLeft = 60000;
        ball.score = 0;
        ball.motion[3] = vx;
        ball.motion[4] = vy;
    }

    static void run(int ms) {
        for (int t = 0; t < ms; t += 20) {
            now += 20;
            level.update(20, now);
        }
    }

    /** Steps until the condition holds, at most ms; returns whether it held. */
    static boolean until(Phone.Condition c, int ms) {
        for (int t = 0; t < ms && !c.met(); t += 20)
            run(20);
        return c.met();
    }

    static Actor find(Class<?> type) {
        for (Actor a : level.sprites)
            if (type.isInstance(a)) return a;
        throw new AssertionError("no " + type.getName());
    }

    static final Phone.Condition CRASHED = new Phone.Condition() {
        public boolean met() {
            return ball.state == 3;
        }
    };

    static Phone.Condition scored() {
        return new Phone.Condition() {
            public boolean met() {
                return ball.score > 0;
            }
        };
    }

    @Test
    public void aCrawlerCrashesTheBallOrPaysInItsAggressiveMode() {
        load(2);
        // Mode 0, walking (19,4)-(19,9), comes to the ball resting on its path.
        put(19, 6, 0, 0);
        assertTrue(until(CRASHED, 3000));
        // Mode 1, walking (17,19)-(22,19): 3000 points and 3 s.
        put(20, 19, 0, 0);
        int time = ball.timeLeft;
        assertTrue(until(scored(), 3000));
        assertEquals(3000, ball.score);
        assertTrue(ball.timeLeft > time);
    }

    @Test
    public void aBlobStunsAndBouncesTheBallOrPaysWhenSpecial() {
        load(3);
        // On the ground beside the blob of (35,21)-(38,22): stunned, velocity turned back and halved.
        put(35, 21, 2000, 0);
        run(20);
        assertEquals(2, ball.state);
        assertTrue(ball.motion[3] < -800 && ball.motion[3] > -1000);
        load(14);
        put(32, 29, 0, 0);
        run(20);
        assertEquals(3000, ball.score);
    }

    @Test
    public void anEnemyMarbleBumpsTheBallOrPaysWhenItIsAHazard() {
        load(6);
        Marble enemy = (Marble) find(PatrolEnemy.class);
        put(45, 27, -2000, 0);
        run(100);
        // Velocities swap on contact: the resting enemy takes the ball's.
        assertTrue(enemy.motion[3] < -1000);
        assertTrue(ball.motion[3] > -500);
        load(14);
        put(33, 17, 0, 0);
        run(20);
        assertEquals(3000, ball.score);
    }

    @Test
    public void theCatapultLaunchesTheBallIntoTheScoreZone() {
        load(4);
        put(20, 35, 1000, 0);
        assertTrue(until(new Phone.Condition() {
            public boolean met() {
                return ball.airborne;
            }
        }, 1000));
        assertArrayEquals(new int[] {7000, 0, 7000}, ball.push);
        run(200);
        assertTrue(ball.motion[3] > 1000 && ball.motion[2] > 4596);
        // It lands in the zone (22,34)-(31,36): 500 points.
        assertTrue(until(scored(), 3000));
        assertEquals(500, ball.score);
    }

    @Test
    public void aScoreZonePaysOnlyForALanding() {
        load(3);
        // Rolling inside the zone (21,10)-(22,14) pays nothing.
        put(21, 12, 1000, 0);
        run(500);
        assertEquals(0, ball.score);
        // Dropping into it from the higher plateau pays 500.
        put(19, 12, 3000, 0);
        assertTrue(until(scored(), 1500));
        assertEquals(500, ball.score);
    }

    @Test
    public void aTubeCatchesTheBallAndReleasesItAtItsOtherEnd() {
        load(5);
        put(18, 5, 0, -3000);
        assertTrue(until(new Phone.Condition() {
            public boolean met() {
                return ball.state == 1;
            }
        }, 1000));
        assertEquals(500, ball.score);
        assertEquals(2, ball.counter);
        run(800);
        assertEquals(0, ball.state);
        assertEquals(29, ball.cellX);
        assertEquals(20, ball.cellY);
        assertTrue(ball.motion[3] > 2000);
        // Type 48 has no sprite: (19,28) leads to (55,15).
        load(15);
        put(19, 27, 0, 3000);
        run(1500);
        assertEquals(1000, ball.score);
        assertEquals(15, ball.cellY);
        assertTrue(ball.cellX >= 55);
    }

    @Test
    public void aBombCrashesTheBallThatTouchesItWhileItBlinksAndPaysOneThatLeft() {
        load(2);
        // Near the bomb on (21,4): it starts counting down, then blinks for 2 s.
        put(21, 5, 0, 0);
        assertTrue(until(CRASHED, 2500));
        load(2);
        put(21, 5, 0, 0);
        run(100);
        put(17, 8, 0, 0);
        run(4500);
        assertEquals(250, ball.score);
        assertEquals(0, ball.state);
    }

    @Test
    public void hammerHooverAndWavePushTheBall() {
        load(5);
        // Hammer over (22,21)-(23,22), force -8000 along x while it is down.
        put(23, 22, 0, 0);
        assertTrue(until(new Phone.Condition() {
            public boolean met() {
                return ball.push[0] == -8000;
            }
        }, 1500));
        run(100);
        assertTrue(ball.motion[3] < 0);
        load(4);
        // Hoover over (34,33)-(37,34) sucks toward -y while it runs.
        put(35, 34, 0, 0);
        assertTrue(until(new Phone.Condition() {
            public boolean met() {
                return ball.push[1] == -6000;
            }
        }, 1500));
        load(7);
        // The wave runs along x from 24 and shoves a ball it reaches forward and sideways.
        put(25, 12, 0, 0);
        assertTrue(until(new Phone.Condition() {
            public boolean met() {
                return ball.push[0] == 10000;
            }
        }, 2000));
        assertEquals(5000, ball.push[1]);
        // With a negative direction byte the wave runs from 24 toward -x, to its limit 6 cells on.
        Wave back = new Wave(level, new int[] {24, 11, 1, 3}, 6, 0, -1, null);
        back.tick(500, 0);
        assertEquals((24 << 10) - 500, back.position[0]);
    }

    @Test
    public void theBirdCrashesTheBallBelowItsFlight() {
        load(7);
        // It flies from (45,10) toward (38,10).
        put(40, 10, 0, 0);
        assertTrue(until(CRASHED, 2000));
    }

    @Test
    public void aShutCageHoldsTheBallAndTheBridgeRampsUpToThePlateau() {
        load(13);
        final Cage cage = (Cage) find(Cage.class);
        assertTrue(until(new Phone.Condition() {
            public boolean met() {
                return Cage.FRAME_SEQUENCE[cage.frameIndex] == 2;
            }
        }, 5000));
        put(38, 11, 2000, 1000);
        run(20);
        assertEquals(0, ball.motion[3]);
        assertEquals(0, ball.motion[4]);
        // The bridge (19,23)-(23,24) starts level with the cell at 10 and ramps its far end to 12,
        // a little above the plateau at 11.75, pushing a ball on it along x.
        load(13);
        put(20, 23, 0, 0);
        run(20);
        assertEquals(5000, ball.push[0]);
        run(2100);
        assertTrue(Math.abs(12 * 1024 - level.map.cells[23][23].corners[1]) < 100);
    }

    @Test
    public void aRisingRodThrowsTheBallUp() {
        load(15);
        // Three of the twelve cells of (41,11)-(44,13) rise at once; a ball on one is thrown.
        boolean thrown = false;
        for (int x = 41; x < 45 && !thrown; x++)
            for (int y = 11; y < 14 && !thrown; y++) {
                put(x, y, 0, 0);
                run(20);
                thrown = ball.airborne && ball.push[2] == 28000;
            }
        assertTrue(thrown);
    }

    @Test
    public void aGroundTrapDropsItsCellFromUnderTheBall() {
        load(6);
        final Cell trap = level.map.cells[28][13];
        final Phone.Condition out = new Phone.Condition() {
            public boolean met() {
                return trap.corners[0] == -32768;
            }
        };
        // The cell (28,13) at 7 blinks out and back with the others of its pattern.
        assertTrue(until(new Phone.Condition() {
            public boolean met() {
                return trap.corners[0] == 7 * 1024;
            }
        }, 60000));
        put(28, 13, 0, 0);
        assertTrue(until(out, 60000));
        run(1000);
        assertTrue(ball.airborne);
        assertTrue(ball.motion[2] < 6 * 1024);
    }
}
