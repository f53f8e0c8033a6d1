import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A region of cells whose rows or columns each share one Cell. Moving its corners ramps the
 * region up and down as offset travels 0..2048.
 */
public class MovingPlatform extends Actor {
    private byte frameIndex = 0;  // sprite chosen from the travel offset (0..4)
    private byte flags = 0;       // bits 0-1: slope direction, bit 2: reversed, bit 3: pausing
    public int step = 0;                 // per-cell height change of the last tick
    public int offset = 0;               // travel position, 0..2048
    private Image[] frames = null;       // platform sprites
    private Cell[] cells = null;     // one cell copy per row or column

    public MovingPlatform(GameState nws, int[] vertex, byte polyID, Image[] list) {
        super(nws);
        // Entries 3 and 4 hold the width and height in cells.
        this.position = new int[5];
        this.position[0] = (vertex[0] << 10);
        this.position[1] = (vertex[1] << 10);
        this.position[2] = world.map.cells[vertex[0]][vertex[1]].interpolate(512, 512);
        this.position[3] = vertex[2]; 
        this.position[4] = vertex[3];

        // Only bits 0-1 are taken, so reverse (bit 2) and pause (bit 3) start clear.
        this.flags = (byte) (polyID & 3);

        // give each row or column its own copy of the origin cell and point the map at it
        this.cells = new Cell[(flags & 2) == 0 ? vertex[2] : vertex[3]];

        // All copies start from the origin cell. Every map cell in a column, or in a row for
        // directions 2 and 3, shares one object.
        if ((flags & 3) == 0) {
            for (int nXi = (vertex[0]); nXi < vertex[0] + vertex[2]; ++nXi) {
                this.cells[this.offset] = new Cell(map.cells[vertex[0]][vertex[1]]);
                for (int nYi = (vertex[1]); nYi < vertex[1] + vertex[3]; ++nYi) {
                    map.cells[nXi][nYi] = this.cells[this.offset];
                }
                ++this.offset;
            }
        } 
        
        if ((flags & 3) == 1) {
            // Direction 1 fills from the far column, so cells[0] is the highest-x column.
            // Direction 3 does the same for rows.
            for (int nXi = (vertex[0] + vertex[2] - 1); nXi >= vertex[0]; --nXi) {
                this.cells[this.offset] = new Cell(map.cells[vertex[0]][vertex[1]]);
                for (int nYi = (vertex[1]); nYi < vertex[1] + vertex[3]; ++nYi) {
                    map.cells[nXi][nYi] = this.cells[this.offset];
                }
                ++this.offset;
            }
        } 
        
        if ((flags & 3) == 2) {
            for (int nXi = vertex[1]; nXi < vertex[1] + vertex[3]; ++nXi) {
                this.cells[this.offset] = new Cell(map.cells[vertex[0]][vertex[1]]);
                for (int nYi = (vertex[0]); nYi < vertex[0] + vertex[2]; ++nYi) {
                    map.cells[nYi][nXi] = this.cells[this.offset];
                }
                ++this.offset;
            }
        }
        
        if ((flags & 3) == 3) {
            for (int nXi = vertex[1] + vertex[3] - 1; nXi >= vertex[1]; --nXi) {
                this.cells[this.offset] = new Cell(map.cells[vertex[0]][vertex[1]]);
                for (int nYi = (vertex[0]); nYi < vertex[0] + vertex[2]; ++nYi) {
                    map.cells[nYi][nXi] = this.cells[this.offset];
                }
                ++this.offset;
            }
        }

        // offset served as the fill counter. Travel starts at 0.
        this.offset = 0;

        this.frames = list;
        this.kind = 3;
        this.scratch = new int[3];
    }

    /**
     * The frame index comes from 400-wide offset bands starting at 250. At 1850 and above the
     * previous index is kept.
     */
    public boolean tick(int nEt, int nParam) {
        // pause at the start of a cycle
        if ((flags & 8) == 8) {
            if (offset < 512) {
                offset += nEt;
                return true; // keep ticking
            }
            offset = 0;
            flags -= 8;
        }

        // bit 2 reverses the direction of travel
        if ((flags & 4) == 4) {
            nEt = -nEt;
        }

        offset += nEt;

        // switch direction at the far end
        if (offset > 2048) {
            // Trims the overshoot so heights stop exactly at the end. Example: offset 2000 and nEt
            // 100 give nEt 48 and offset 2048.
            nEt -= offset - 2048;
            offset = 2048; // Clamp to end
            flags += 4;              // Invert direction
        }

        // switch direction at the start
        if (offset <= 0) {
            // Example: offset 30 and nEt -100 give nEt -30. Adding 4 while bit 2 is set clears it
            // and carries into bit 3, starting the pause.
            nEt -= offset; // Only move up to the limit
            offset = 0;
            flags += 4;            // Invert direction
        }

        if ((flags & 3) == 0) {
            // Integer division drops the remainder. Example: nEt 48 over 4 columns gives step 12;
            // column i's near edge moves i * 12 and its far edge (i + 1) * 12.
            step = nEt / this.position[3];
            for (int i = 0; i < this.position[3]; ++i) {
                // Corners 0/3 and 1/2 stay equal, so each cell tilts only along x.
                cells[i].corners[0] += i * step;
                cells[i].corners[3] = cells[i].corners[0];
                cells[i].corners[1] += (i + 1) * step;
                cells[i].corners[2] = cells[i].corners[1];
            }
        } 
        else if ((flags & 3) == 1) {
            // Mirrored: corners 1/2 form the near edge of each column.
            step = nEt / position[3];
            for (int i = 0; i < position[3]; ++i) {
                cells[i].corners[1] += i * step;
                cells[i].corners[2] = cells[i].corners[1];
                cells[i].corners[0] += (i + 1) * step;
                cells[i].corners[3] = cells[i].corners[0];
            }
        } else if ((flags & 3) == 2) {
            // Rows tilt along y: corners 0/1 form the low-y edge and 2/3 the high-y edge.
            step = nEt / position[4];
            for (int i = 0; i < position[4]; ++i) {
                cells[i].corners[0] += i * step;
                cells[i].corners[1] = cells[i].corners[0];
                cells[i].corners[2] += i * step + step;
                cells[i].corners[3] = cells[i].corners[2];
            }
        } 
        else if ((flags & 3) == 3) {
            step = nEt / this.position[4];
            for (int i = 0; i < this.position[4]; ++i) {
                cells[i].corners[2] += i * step;
                cells[i].corners[3] = cells[i].corners[2];
                cells[i].corners[0] += i * step + step;
                cells[i].corners[1] = cells[i].corners[0];
            }
        }

        // Select animation frame based on the travel offset
        if (offset < 250) { 
            frameIndex = 0;
        } 
        else if (offset < 650) {
            frameIndex = 1;
        } 
        else if (offset < 1050) {
            frameIndex = 2;
        } 
        else if (offset < 1450) {
            frameIndex = 3;
        } 
        else if (offset < 1850) {
            frameIndex = 4;
        }

        return true;
    }

    public void render(Graphics g, int nXoff, int nYoff) {
        g.drawImage(frames[frameIndex], (nXoff + 1), (nYoff + 9), Graphics.BOTTOM | Graphics.LEFT);
    }

    // carries the player while it stands on the platform area
    public void collide(Marble player) {
        // A half-open area of width and height cells from the origin. kind is 2 while a player
        // stands on it, otherwise 3.
        if (this.position[0] <= player.position[0] && player.position[0] < this.position[0] + (this.position[3] << 10)
                && this.position[1] <= player.position[1] && player.position[1] < this.position[1] + (this.position[4] << 10)) {
            player.hit(this);
            this.kind = 2;
        } else {
            this.kind = 3;
        }
    }
}
