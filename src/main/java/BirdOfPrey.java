import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Moves toward lower x until within 250 of the target, snaps there, then restarts from the start
 * point. Sprites play 0, 1, 2, 1.
 */
public class BirdOfPrey extends Actor {
    public int startX; // start x, cell centre
    public int startY; // start y, cell centre
    public int targetX; // target x, cell centre
    public int targetY; // target y, cell centre
    public byte birdType; // type byte from the level file
    public Image[] frames;              // sprites
    public int timer; // time since the last frame change
    public int frameIndex;                // position in FRAME_SEQUENCE
    public static final int[] FRAME_SEQUENCE = new int[] {0, 1, 2, 1};
    
    public BirdOfPrey(GameState world, int nXcell, int nYcell, int mx, int my, byte birdType, Image[] list) {
        super(world);
        this.kind = 1;
        this.frames = list;
        // Cell centre: cell * 1024 + 512. Example: cell 3 gives 3584.
        this.startX = (nXcell << 10) + (1024 >> 1);
        this.startY = (nYcell << 10) + (1024 >> 1);
        this.targetX = (mx << 10) + (1024 >> 1);
        this.targetY = (my << 10) + (1024 >> 1);
        this.position[0] = this.startX;
        this.position[1] = this.startY;
        // Floats 1536 units above the centre height.
        this.position[2] = world.map.cells[nXcell][nYcell].interpolate(1024 >> 1, 1024 >> 1) + 1024 + (1024 >> 1);
        this.frameIndex = 0;
        this.birdType = birdType;
    }

    /**
     * Travel only decreases x, so the target is reached only when it lies at lower x than the
     * start.
     */
    public boolean tick(int nInterval, int nParam) {
        // Clamp delta interval

        if (nInterval > 250) {
            // One long frame therefore moves at most 1000 units and advances the flip-book at most
            // once.
            nInterval = 250;
        }
        

        // close to the target x: snap onto the target
        if (this.position[0] < this.targetX + 250
                && this.position[0] > this.targetX - 250) {
            
            this.position[0] = this.targetX;
            this.position[1] = this.targetY;
        } else {

            // move towards lower x, four units per elapsed unit

            this.position[0] -= nInterval + nInterval + nInterval + nInterval;
        }

        // the cycle repeats immediately
        if (this.targetX == this.position[0] && this.targetY == this.position[1]) {
            this.position[0] = this.startX;
            this.position[1] = this.startY;
        }

        // Flip-book texture timer
        
        this.timer += nInterval;

        // The frame advances once more than 100 has elapsed. Leftover time is discarded.
        if (this.timer > 100) {
            this.timer = 0;
            ++this.frameIndex;
            if (this.frameIndex >= FRAME_SEQUENCE.length) {
                this.frameIndex = 0;
            }
        }
        return true;
    }

    public void render(Graphics g, int nXoff, int nYoff) {
        g.drawImage(this.frames[FRAME_SEQUENCE[this.frameIndex]], nXoff, nYoff, Graphics.HCENTER | Graphics.VCENTER);
    }

    public void collide(Marble player) {
        // The touch box is ±512 around position, with edges excluded.
        if (player.position[0] < this.position[0] + (1024 >> 1)
                && player.position[0] > this.position[0] - (1024 >> 1)
                && player.position[1] < this.position[1] + (1024 >> 1)
                && player.position[1] > this.position[1] - (1024 >> 1)) {
            player.hit(this);
        }
    }
}
