/*
 * A trap over a 4-by-3 block of map cells that raises and lowers the corners of three cells at a
 * time, chosen by one row of patterns. It hits a grounded marble standing on one of those cells
 * while they rise. The constructor gives each cell in the configured rectangle its own Cell copy
 * and cuts six spike images from the first frame. tick runs a rise, fall and rest cycle and picks
 * a different pattern after each rest; render draws spikes sized by the phase, and collide checks
 * the marble's cell against the active pattern.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpikeTrap extends Actor
{
  private static int spawnSeed = 0;
  private boolean descending = false;
  private boolean resting = false;
  private int pattern = 0;
  private int lastPattern = 0;
  private int frame = 0;
  /**
   * Rest length before the next pattern; it starts at 2000 and is later set to a multiple of 100
   * from 1000 to 2000.
   */
  private int nextChangeAt = 2000;
  /**
   * Progress through the current phase: 0 to 1000 while rising or falling, and accumulated time
   * while resting.
   */
  private int phaseTime = 0;
  private int baseHeight = 0;
  private int[] tileRect = new int[4];
  public int[] force = new int[3];
  // cell indices (row * 3 + column) of the three spikes in each pattern
  private int[][] patterns = 
  {
    {0, 1, 2}, {3, 4, 5}, {6, 7, 8}, {9, 10, 11},
    {0, 3, 6}, {1, 4, 7}, {2, 5, 8}, {3, 6, 9}, {4, 7, 10}, {5, 8, 11},
    {0, 4, 8}, {3, 7, 11}, {2, 4, 6}, {5, 7, 9}
  };
  private Image[] frames = null;
  private Cell currentTile = null;
  
  public SpikeTrap(GameState map, int[] config, Image[] frames)
  {
    super(map);
    for (int i = 0; i < 4; i++)
    {
      // config[0..3] is kept as the rectangle: tile x, tile y, then the extents looped over in x
      // and y.
      tileRect[i] = config[i];
    }
    position[0] = (tileRect[0] << 10);
    position[1] = (tileRect[1] << 10);
    position[2] = map.map.cells[tileRect[0]][tileRect[1]].interpolate(512, 512);
    baseHeight = position[2];
    currentTile = map.map.cells[tileRect[0]][tileRect[1]];
    // Each cell of the rectangle gets a new Cell built from the top-left cell, because tick
    // moves corners cell by cell.
    for (int x = tileRect[0]; x < (tileRect[0] + tileRect[2]); x++)
    {
      for (int y = tileRect[1]; y < (tileRect[1] + tileRect[3]); y++)
      {
        map.map.cells[x][y] = new Cell(currentTile);
      }
    }
    // nextInt(13) + 1 yields a value from 1 to 13.
    pattern = map.random.nextInt(13) + 1;
    force[0] = 0;
    force[1] = 0;
    force[2] = 28000;
    this.frames = frames;
    // Copies a 6-by-10 block of pixels from the first frame, then builds images 6 wide and 4 to 9
    // tall from its top rows. frames[k] is therefore k + 4 pixels tall, which matches frame number
    // k + 4 in render.
    int[] pal = new int[(this.frames[0].getHeight() * this.frames[0].getWidth())];
    this.frames[0].getRGB(pal, 0, 6, 0, 0, 6, 10);
    this.frames = new Image[6];
    for (int p = 4; p < 10; p++)
    {
      this.frames[p - 4] = Image.createRGBImage(pal, 6, p, true);
    }
    kind = 3;
    scratch = new int[3];
  }
  
  public boolean tick(int deltaNanosecs, int deltaMillisecs)
  {
    // Once resting has lasted past nextChangeAt, a pattern different from the current one is
    // drawn, with phaseTime as a temporary, and a new rise begins.
    if (resting && phaseTime > nextChangeAt)
    {
      phaseTime = world.random.nextInt(13) + 1;
      while (pattern == phaseTime)
      {
        phaseTime = world.random.nextInt(13) + 1;
      }
      pattern = phaseTime;
      nextChangeAt = (world.random.nextInt(11) + 10) * 100;
      phaseTime = 0;
      descending = false;
      resting = false;
    }
    if (resting)
    {
      phaseTime += deltaNanosecs;
    }
    else
    {
      if (descending)
      {
        // While falling, the step is negated so the same code lowers the corners.
        deltaNanosecs = -deltaNanosecs;
      }
      phaseTime += deltaNanosecs;
      if (phaseTime >= 1000)
      {
        // Clamps both phaseTime and the step so the corners move exactly 1000 up and 1000 down per
        // cycle; at 950 with a step of 100, phaseTime becomes 1000 and the corners rise by only
        // 50.
        deltaNanosecs -= (phaseTime - 1000);
        phaseTime = 1000;
        descending = true;
      }
      if (phaseTime <= 0)
      {
        // Likewise, at 30 while falling by 100, phaseTime would reach -70, so the step becomes -30
        // and the corners end where the cycle began.
        deltaNanosecs -= phaseTime;
        phaseTime = 0;
        resting = true;
      }
      for (int i = 0; i < 3; i++)
      {
        // A pattern entry e picks the cell at x offset e / 3 and y offset e % 3 from the
        // rectangle's top-left tile, and all four of its corners move by the same step.
        currentTile = map.cells[tileRect[0] + (patterns[pattern][i] / 3)][tileRect[1] + (patterns[pattern][i] % 3)];
        currentTile.corners[0] += deltaNanosecs;
        currentTile.corners[1] += deltaNanosecs;
        currentTile.corners[2] += deltaNanosecs;
        currentTile.corners[3] += deltaNanosecs;
      }
    }
    return true;
  }
  
  public void render(Graphics g, int offsetX, int offsetY)
  {
    if (!resting)
    {
      // The phase bands map to frames 4 to 9; phase values between bands keep the previous frame.
      if (phaseTime < 50)
      {
        frame = 4;
      }
      else if (phaseTime >= 100 && phaseTime < 200)
      {
        frame = 5;
      }
      else if (phaseTime >= 300 && phaseTime < 400)
      {
        frame = 6;
      }
      else if (phaseTime >= 500 && phaseTime < 600)
      {
        frame = 7;
      }
      else if (phaseTime >= 700 && phaseTime < 800)
      {
        frame = 8;
      }
      else if (phaseTime >= 900 && phaseTime < 1000)
      {
        frame = 9;
      }
      if (pattern == 0)
      {
        // Anchor 20 is TOP | LEFT; subtracting frame from y lifts each taller image by its extra
        // height, so its bottom edge stays at the same row.
        g.drawImage(frames[frame - 4], offsetX + 9, offsetY - 4 - frame, 20);
        g.drawImage(frames[frame - 4], offsetX + 5, offsetY - 2 - frame, 20);
        g.drawImage(frames[frame - 4], offsetX + 1, offsetY - frame, 20);
      }
      else if (pattern == 1)
      {
        g.drawImage(frames[frame - 4], offsetX + 13, offsetY - 2 - frame, 20);
        g.drawImage(frames[frame - 4], offsetX + 9, offsetY - frame, 20);
        g.drawImage(frames[frame - 4], offsetX + 5, offsetY + 2 - frame, 20);
      }
      else if (pattern == 2)
      {
        g.drawImage(frames[frame - 4], offsetX + 17, offsetY - frame, 20);
        g.drawImage(frames[frame - 4], offsetX + 13, offsetY + 2 - frame, 20);
        g.drawImage(frames[frame - 4], offsetX + 9, offsetY + 4 - frame, 20);
      }
      else if (pattern == 3)
      {
        g.drawImage(frames[frame - 4], offsetX + 21, offsetY + 2 - frame, 20);
        g.drawImage(frames[frame - 4], offsetX + 17, offsetY + 4 - frame, 20);
        g.drawImage(frames[frame - 4], offsetX + 13, offsetY + 6 - frame, 20);
      }
      else if (pattern == 4)
      {
        g.drawImage(frames[frame - 4], offsetX + 1, offsetY - frame, 20);
        g.drawImage(frames[frame - 4], offsetX + 5, offsetY + 2 - frame, 20);
        g.drawImage(frames[frame - 4], offsetX + 9, offsetY + 4 - frame, 20);
      }
      else if (pattern == 5)
      {
        g.drawImage(frames[frame - 4], offsetX + 5, offsetY - 2 - frame, 20);
        g.drawImage(frames[frame - 4], offsetX + 9, offsetY - frame, 20);
        g.drawImage(frames[frame - 4], offsetX + 13, offsetY + 2 - frame, 20);
      }
      else if (pattern == 6)
      {
        g.drawImage(frames[frame - 4], offsetX + 9, offsetY - 4 - frame, 20);
        g.drawImage(frames[frame - 4], offsetX + 13, offsetY - 2 - frame, 20);
        g.drawImage(frames[frame - 4], offsetX + 17, offsetY - frame, 20);
      }
      else if (pattern == 7)
      {
        g.drawImage(frames[frame - 4], offsetX + 5, offsetY + 2 - frame, 20);
        g.drawImage(frames[frame - 4], offsetX + 9, offsetY + 4 - frame, 20);
        g.drawImage(frames[frame - 4], offsetX + 13, offsetY + 6 - frame, 20);
      }
      else if (pattern == 8)
      {
        g.drawImage(frames[frame - 4], offsetX + 9, offsetY - frame, 20);
        g.drawImage(frames[frame - 4], offsetX + 13, offsetY + 2 - frame, 20);
        g.drawImage(frames[frame - 4], offsetX + 17, offsetY + 4 - frame, 20);
      }
      else if (pattern == 9)
      {
        g.drawImage(frames[frame - 4], offsetX + 13, offsetY - 2 - frame, 20);
        g.drawImage(frames[frame - 4], offsetX + 17, offsetY - frame, 20);
        g.drawImage(frames[frame - 4], offsetX + 21, offsetY + 2 - frame, 20);
      }
      else if (pattern == 10)
      {
        g.drawImage(frames[frame - 4], offsetX + 1, offsetY - frame, 20);
        g.drawImage(frames[frame - 4], offsetX + 9, offsetY - frame, 20);
        g.drawImage(frames[frame - 4], offsetX + 17, offsetY - frame, 20);
      }
      else if (pattern == 11)
      {
        g.drawImage(frames[frame - 4], offsetX + 5, offsetY + 2 - frame, 20);
        g.drawImage(frames[frame - 4], offsetX + 13, offsetY + 2 - frame, 20);
        g.drawImage(frames[frame - 4], offsetX + 21, offsetY + 2 - frame, 20);
      }
      else if (pattern == 12)
      {
        g.drawImage(frames[frame - 4], offsetX + 9, offsetY - 4 - frame, 20);
        g.drawImage(frames[frame - 4], offsetX + 9, offsetY - frame, 20);
        g.drawImage(frames[frame - 4], offsetX + 9, offsetY + 4 - frame, 20);
      }
      else if (pattern == 13)
      {
        g.drawImage(frames[frame - 4], offsetX + 13, offsetY - 2 - frame, 20);
        g.drawImage(frames[frame - 4], offsetX + 13, offsetY + 2 - frame, 20);
        g.drawImage(frames[frame - 4], offsetX + 13, offsetY + 6 - frame, 20);
      }
    }
  }
  
  public void collide(Marble player)
  {
    // Ignores the marble while the active pattern is the one that last caused a hit, so one raise
    // hits at most once.
    if (lastPattern == pattern)
    {
      return;
    }
    for (int i = 0; i < 3; i++)
    {
      if (player.cellX == tileRect[0] + (patterns[pattern][i] / 3) && player.cellY == tileRect[1] + (patterns[pattern][i] % 3))
      {
        // Hits only while the spikes rise and the marble is grounded; a matching cell ends the
        // search whether or not it hits.
        if (!descending && !player.airborne)
        {
          lastPattern = pattern;
          player.hit(this);
        }
        return;
      }
    }
  }
}
