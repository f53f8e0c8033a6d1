/*
 * A launch pad actor on one tile. While the pad is idle, collide starts an eight-step animation
 * and calls hit on a marble inside a square near the pad. tick then plays the animation until the
 * index returns to 0, which makes the pad idle again.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Launcher extends Actor
{
  public int[] impulse;
  private Image[] frames;
  private int frameIndex;
  private int frameTimer;

  public Launcher(GameState map, int[] config, Image[] frames)
  {
    super(map);
    kind = 2;
    this.frames = frames;
    // Shifting the tile coordinates by 10 gives the fixed-point position; interpolate(512, 512)
    // samples the cell at its midpoint.
    position[0] = (config[0] << 10);
    position[1] = (config[1] << 10);
    position[2] = map.map.cells[config[0]][config[1]].interpolate(512, 512);
    // Keeps config[2..4] as the impulse; config[0..1] are only the tile coordinates.
    this.impulse = new int[3];
    this.impulse[0] = config[2];
    this.impulse[1] = config[3];
    this.impulse[2] = config[4];
    frameIndex = 0;
  }
  
  public boolean tick(int deltaNanosecs, int deltaMillisecs)
  {
    if (frameIndex != 0)
    {
      frameTimer += deltaNanosecs;
      // Advances one step once more than 250 units have accumulated; after the eighth entry of
      // frameOrder the index wraps to 0.
      if (frameTimer > 250)
      {
        frameTimer = 0;
        frameIndex++;
        if (frameIndex >= frameOrder.length)
        {
          frameIndex = 0;
        }
      }
    }
    return true;
  }
  
  public static final int[] frameOrder = {0,0,1,2,3,3,2,1};
  
  public void render(Graphics g, int offsetX, int offsetY)
  {
    g.drawImage(frames[frameOrder[frameIndex]], offsetX - 7, offsetY + 7, Graphics.BOTTOM | Graphics.LEFT);
  }

  public void collide(Marble actor)
  {
    if (frameIndex != 0)
    {
      return;
    }
    // Both bounds are exclusive offsets from the pad origin; a pad at tile (3, 4) accepts x in
    // (3840, 5072) and y in (4864, 6096).
    if (actor.position[0] < (position[0] + 2000) && actor.position[0] > (position[0] + 768) && actor.position[1] < (position[1] + 2000) && actor.position[1] > (position[1] + 768))
    {
      // The pad is set busy before hit, so collide ignores it until the animation ends.
      frameIndex = 1;
      frameTimer = 0;
      actor.hit(this);
    }
  }
}
