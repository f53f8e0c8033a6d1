import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The chase jobs on two phones over BlueCove's emulated radio: this JVM's MIDlet hosts, a second
 * JVM (ChasePeer) joins. Both are driven with keys through the real canvases; the jobs run in name
 * order, each starting where the one before ended.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChaseTest {
    static MarbleGameCanvas canvas;
    static ChasePeer peer;

    @BeforeClass
    public static void boot() throws Exception {
        peer = ChasePeer.launch(ChasePeer.radio());
        canvas = Phone.startToMenu();
        peer.ask("keys -5");
    }

    @AfterClass
    public static void end() throws Exception {
        if (peer != null)
            peer.close();
    }

    static void both(int state) throws Exception {
        ChasePeer.await(canvas, state, 30000);
        peer.ask("state " + state + " 30000");
    }

    /** Waits until both clocks run: the countdown is over and neither phone is paused. */
    static void clocksRun() throws Exception {
        final int time = canvas.level.playerSprite.timeLeft;
        int peerTime = Integer.parseInt(peer.get("time"));
        Phone.waitUntil(new Phone.Condition() {
            public boolean met() {
                return canvas.level.playerSprite.timeLeft < time;
            }
        }, 10000);
        for (long end = System.currentTimeMillis() + 10000; Integer.parseInt(peer.get("time")) >= peerTime;)
            assertTrue("the peer's clock stands", System.currentTimeMillis() < end);
    }

    static String get(String name) throws Exception {
        return ChasePeer.value(canvas, name);
    }

    /** Host and Join; once connected the host picks Race and the joiner loads the same level on its own. */
    @Test
    public void aHostAndJoinConnectAndTheJoinerFollowsTheHostsRace() throws Exception {
        ChasePeer.chase(canvas, 0);
        peer.ask("chase 1");
        ChasePeer.await(canvas, 25, 30000);
        peer.ask("state 19");
        Phone.press(Phone.FIRE);
        both(13);
        assertEquals("1", get("level"));
        assertEquals("1", peer.get("level"));
    }

    /** Each phone steers its own marble; the other phone shows it at the same place, step for step. */
    @Test
    public void bBothMarblesMoveInLockstepSteeredByTheirOwnPhones() throws Exception {
        String me = get("me"), other = get("other");
        clocksRun();
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.RIGHT);
        peer.ask("down -3");
        Thread.sleep(500);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Phone.RIGHT);
        peer.ask("up -3");
        Phone.press(Phone.SOFT_LEFT);
        both(14);
        assertFalse(me.equals(get("me")));
        assertFalse(other.equals(get("other")));
        assertEquals(get("steps"), peer.get("steps"));
        assertEquals(get("me"), peer.get("other"));
        assertEquals(get("other"), peer.get("me"));
    }

    /** Pausing on one phone paused both; Continue on the other phone resumes both clocks. */
    @Test
    public void cContinueOnThePausedPeerResumesBoth() throws Exception {
        peer.ask("keys -5");
        both(13);
        clocksRun();
    }

    /** The round ends when both marbles are home: the faster phone counts a win, the other a loss, and the race loads its next level. */
    @Test
    public void dTheRoundEndsWithAWinAndALossAndTheRaceGoesOn() throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.RIGHT);
        peer.ask("down -4");
        ChasePeer.await(canvas, 27, 20000);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Phone.RIGHT);
        peer.ask("up -4");
        both(13);
        assertEquals("2", get("level"));
        assertEquals("2", peer.get("level"));
        assertEquals("1 0", get("wins") + " " + get("losses"));
        assertEquals("0 1", peer.get("wins") + " " + peer.get("losses"));
    }

    /** Pause and Quit on the joining phone: it returns to the main menu, the host shows the lost connection, then its game menu. */
    @Test
    public void eQuittingOnOnePhoneLosesTheConnectionOnTheOther() throws Exception {
        peer.ask("keys -6");
        both(14);
        peer.ask("keys -2 -5");
        peer.ask("state 32");
        peer.ask("keys -5");
        peer.ask("state 2");
        ChasePeer.await(canvas, 18, 10000);
        Phone.press(Phone.FIRE);
        ChasePeer.await(canvas, 7, 10000);
    }

    /** A new host and join connect again; closing the joining phone mid-race brings the host to the lost connection and its game menu. */
    @Test
    public void fAfterALostLinkHostAndJoinWorkAgainAndClosingAPhoneIsSeen() throws Exception {
        Phone.press(Phone.SOFT_RIGHT);
        ChasePeer.chase(canvas, 0);
        peer.ask("chase 1");
        ChasePeer.await(canvas, 25, 30000);
        peer.ask("state 19");
        Phone.press(Phone.FIRE);
        both(13);
        peer.close();
        ChasePeer.await(canvas, 18, 15000);
        Phone.press(Phone.FIRE);
        ChasePeer.await(canvas, 7, 10000);
    }

    /** After the lost link a Beginner race plays on its own: no waiting for a peer, no second marble. */
    @Test
    public void gASinglePlayerRaceAfterTheLostLinkNeedsNoPeer() throws Exception {
        Phone.press(Phone.FIRE);
        ChasePeer.await(canvas, 25, 10000);
        Phone.press(Phone.FIRE);
        ChasePeer.await(canvas, 13, 20000);
        assertNull(canvas.level.secondSprite);
    }
}
