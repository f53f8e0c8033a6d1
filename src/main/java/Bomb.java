import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bomb that ticks when a player comes near, then blinks. A player who touches it while it blinks
 * crashes; the first player who came near earns 250 unless that player touched it.
 */
public class Bomb extends Actor {
    private Marble target;         // player that first came near the bomb
    public boolean active = true;   // cleared when that player touches it again while it blinks
    public byte state = 0;          // 0=idle, 1=approached, 2=stepped on, 3=blinking, 4=done
    public int frame = 0;           // sprite index
    public int timer = 2000;        // animation countdown
    private Image[] frames = null;  // bomb sprites

    public Bomb(GameState world, int[] grid, int interval, Image[] imgs) {
        super(world);
        setPosition(grid);
        // Only the magnitude of interval is kept.
        this.timer = (interval < 0) ? -interval : interval;
        this.frames = imgs;
        if (this.frames == null) {
            this.kind = 0;
        } else {
            this.kind = 3;
            this.scratch = new int[3];
        }
        this.phase = 2;
    }

    public void setPosition(int[] v) {
        position[0] = (v[0] << 10);
        position[1] = (v[1] << 10);
        // Samples the height at the cell centre (512, 512).
        position[2] = world.map.cells[v[0]][v[1]].interpolate(512, 512);
    }

    /**
     * States fall through within one call, so an expired touch timer starts blinking in the same
     * tick. Returns false only once finished.
     */
    public boolean tick(int nInterval, int dummyParam) {
        if (state == 1 || state == 2) {
            if (timer > 0) {                    // alternate sprites 1 and 2 while touched
                timer -= nInterval;
                frame = (frame == 1) ? 2 : 1;
                return true;
            }
            kind = 1;
            timer = 2000;
            state = 3;
        }
        if (state == 3) {                       // blink through sprites 3 to 5
            if (timer > 0) {
                timer -= nInterval;
                // The timer bands give frames 3, 4, 5, 4, 3 as it counts down. Example: timer 1000
                // shows frame 5.
                if (timer <= 400) {
                    frame = 3;
                } else if (timer <= 800) {
                    frame = 4;
                } else if (timer <= 1200) {
                    frame = 5;
                } else if (timer <= 1600) {
                    frame = 4;
                } else if (timer <= 2000) {
                    frame = 3;
                }
                return true;
            }
            state = 4;
            kind = 0;
        }
        if (state == 4) {                       // finished
            kind = 0;
            if (active) {
                // target is set by then: any point on the cell also lies in the larger approach
                // square, which is checked first.
                target.addScore(250);
            }
            return false;
        }
        return true;
    }

    public void render(Graphics g, int nXoff, int nYoff) {
        g.drawImage(frames[frame], (nXoff + 1), (nYoff + 0), Graphics.BOTTOM | Graphics.LEFT);
    }

    public void collide(Marble player) {
        // The approach square reaches one cell beyond each side: -1024..+2048 from the origin
        // corner.
        if (state < 1                                           // player near the bomb: start the touch animation
                && player.position[0] >= (position[0] - 1024)
                && player.position[0] <= (position[0] + 2048)
                && player.position[1] >= (position[1] - 1024)
                && player.position[1] <= (position[1] + 2048)) {

            target = player;
            timer = 2000;
            state = 1;
        } else if (state < 2                                    // player on the bomb cell itself
                && player.position[0] >= position[0]
                && player.position[0] <= (position[0] + 1024)
                && player.position[1] >= position[1]
                && player.position[1] <= (position[1] + 1024)) {
            
            // Stepping onto the cell shortens the touch animation to 1000.
            timer = 1000;
            state = 2;
        } else if (state == 3                                   // touched while blinking
                && player.position[0] >= (position[0] - 1024)
                && player.position[0] <= (position[0] + 2048)
                && player.position[1] >= (position[1] - 1024)
                && player.position[1] <= (position[1] + 2048)) {
            // Only the original target loses the reward. Every touching player still collects.
            if (player == target) {
                active = false;
            }

            player.hit(this);
        }

    }
}
