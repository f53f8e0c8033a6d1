import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A cage over a rectangle of cells. It drops and rises on a cycle paced by speed, and while it is
 * shut it holds every player whose cell lies in the rectangle by cancelling its rolling velocity.
 * Sprites play 0 (raised), 1, 2 (shut).
 */
public class Cage extends Actor {
    public int[] bounds;                // x, y, width and height in cells
    public int speed;                   // time per step of FRAME_SEQUENCE
    public Image[] frames;              // sprites
    public int timer;                   // time since the last frame change
    public int frameIndex;              // position in FRAME_SEQUENCE
    public static final int[] FRAME_SEQUENCE = new int[] {0, 0, 0, 0, 1, 2, 2, 2, 2, 1};

    public Cage(GameState world, int[] area, int speed, byte flags, Image[] list) {
        super(world);
        this.kind = 3;
        this.scratch = new int[3];
        this.frames = list;
        // The loader reuses the row for every record, so it is copied.
        this.bounds = new int[4];
        for (int i = 0; i < 4; i++) {
            this.bounds[i] = area[i];
        }
        this.speed = speed;
        this.position[0] = this.bounds[0] << 10;
        this.position[1] = this.bounds[1] << 10;
        this.position[2] = world.map.cells[this.bounds[0]][this.bounds[1]].interpolate(512, 512);
        // Flag bit 0 starts the cage shut, so neighbouring cages can run out of step.
        this.frameIndex = (flags & 1) == 0 ? 0 : 5;
    }

    public boolean tick(int nInterval, int nParam) {
        // The frame advances once more than speed has elapsed. Leftover time is discarded.
        this.timer += nInterval;
        if (this.timer > this.speed) {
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
        // Half-open cell box. Only x and y velocity are cancelled, so a held player still falls.
        if (FRAME_SEQUENCE[this.frameIndex] == 2
                && this.bounds[0] <= player.cellX && player.cellX < this.bounds[0] + this.bounds[2]
                && this.bounds[1] <= player.cellY && player.cellY < this.bounds[1] + this.bounds[3]) {
            player.motion[3] = 0;
            player.motion[4] = 0;
        }
    }
}
