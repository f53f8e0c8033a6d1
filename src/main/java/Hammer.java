import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A hammer over a rectangle of cells. It swings down and back on a fixed cycle, and while it is
 * down it knocks every player whose cell lies in the rectangle with force. Sprites play 0 (raised),
 * 1, 2 (down).
 */
public class Hammer extends Actor {
    public int[] force;                 // push {x, y, z} handed to the player
    public int[] bounds;                // x, y, width and height in cells
    public Image[] frames;              // sprites
    public int timer;                   // time since the last frame change
    public int frameIndex;              // position in FRAME_SEQUENCE
    public static final int[] FRAME_SEQUENCE = new int[] {0, 0, 0, 0, 1, 2, 2, 1};

    public Hammer(GameState world, int[] area, int[] push, Image[] list) {
        super(world);
        this.kind = 3;
        this.scratch = new int[3];
        this.frames = list;
        // The loader reuses both rows for every record, so they are copied.
        this.bounds = new int[4];
        for (int i = 0; i < 4; i++) {
            this.bounds[i] = area[i];
        }
        this.force = new int[3];
        this.force[0] = push[0];
        this.force[1] = push[1];
        this.force[2] = push[2];
        this.position[0] = this.bounds[0] << 10;
        this.position[1] = this.bounds[1] << 10;
        this.position[2] = world.map.cells[this.bounds[0]][this.bounds[1]].interpolate(512, 512);
        this.frameIndex = 0;
    }

    public boolean tick(int nInterval, int nParam) {
        // The frame advances once more than 150 has elapsed. Leftover time is discarded.
        this.timer += nInterval;
        if (this.timer > 150) {
            this.timer = 0;
            ++this.frameIndex;
            if (this.frameIndex >= FRAME_SEQUENCE.length) {
                this.frameIndex = 0;
            }
        }
        return true;
    }

    public void render(Graphics g, int nXoff, int nYoff) {
        g.drawImage(this.frames[FRAME_SEQUENCE[this.frameIndex]], nXoff + 1, nYoff + 9, Graphics.BOTTOM | Graphics.LEFT);
    }

    public void collide(Marble player) {
        // Half-open cell box, hit on every check while the hammer is down.
        if (FRAME_SEQUENCE[this.frameIndex] == 2
                && this.bounds[0] <= player.cellX && player.cellX < this.bounds[0] + this.bounds[2]
                && this.bounds[1] <= player.cellY && player.cellY < this.bounds[1] + this.bounds[3]) {
            player.hit(this);
        }
    }
}
