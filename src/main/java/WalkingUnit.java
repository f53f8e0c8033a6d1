/*
 * A patrolling actor that walks between waypoints in world units, where a cell spans 1024 units.
 * It moves along x and y separately, pauses at each waypoint and loops through a four-step walk
 * animation. When the marble comes within 512 units on both axes, collide hits it once. An
 * aggressive unit then stops moving and stays for 5000 ms before its tick returns false, while a
 * passive one keeps patrolling.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class WalkingUnit
  extends Actor
{
  /**
   * Offsets into the frame row that is chosen by facing: 1 to 3 for x moves and 4 to 6 for y
   * moves.
   */
  private static final int[] animSequence = { 1, 2, 3, 2 };
  private Image[] frames;
  private byte speed;
  private int[][] waypoints;
  private byte waypointIndex;
  private byte facing;
  private int waitTime;
  private int stepTimer;
  private byte animFrame;
  private int frameBase;
  private boolean aggressive;
  private boolean engaged;
  
  public WalkingUnit(GameState world, int[][] waypoints, byte speed, Image[] frames, byte mode)
  {
    super(world);
    this.kind = 2;
    this.frames = frames;
    // Starts on waypoint 0 at the height of its cell's centre and heads for waypoint 1, so the
    // list needs at least two entries.
    this.position[0] = waypoints[0][0];
    this.position[1] = waypoints[0][1];
    this.position[2] = world.map.cells[(waypoints[0][0] >> 10)][(waypoints[0][1] >> 10)].interpolate(512, 512);
    this.speed = speed;
    this.waypointIndex = 1;
    this.waypoints = waypoints;
    this.engaged = false;
    this.facing = 0;
    this.waitTime = 0;
    this.stepTimer = 0;
    this.animFrame = 0;
    if (mode == 1)
    {
      this.aggressive = true;
      // Aggressive units draw from the frame set that begins at index 7.
      this.frameBase = 7;
    }
    else
    {
      this.aggressive = false;
      this.frameBase = 0;
    }
  }
  
  public boolean tick(int elapsed, int unused)
  {
    if ((this.aggressive) && (this.engaged))
    {
      if (this.waitTime < 5000)
      {
        this.waitTime += elapsed;
        return true;
      }
      return false;
    }
    // Movement per tick is capped at 200, which equals the snap window below. A unit within 200 of
    // the target snaps onto it; for example, x at 1000 with target 1150 becomes 1150.
    int step = elapsed * this.speed;
    if (step > 200) {
      step = 200;
    }
    if ((this.position[0] < this.waypoints[this.waypointIndex][0] + 200) && (this.position[0] > this.waypoints[this.waypointIndex][0] - 200)) {
      this.position[0] = this.waypoints[this.waypointIndex][0];
    } else if (this.position[0] < this.waypoints[this.waypointIndex][0])
    {
      this.position[0] = (this.position[0] + step);
      this.facing = 1;
    }
    else if (this.position[0] > this.waypoints[this.waypointIndex][0])
    {
      this.position[0] = (this.position[0] - step);
      this.facing = 1;
    }
    if ((this.position[1] < this.waypoints[this.waypointIndex][1] + 200) && (this.position[1] > this.waypoints[this.waypointIndex][1] - 200)) {
      this.position[1] = this.waypoints[this.waypointIndex][1];
    } else if (this.position[1] < this.waypoints[this.waypointIndex][1])
    {
      this.position[1] = (this.position[1] + step);
      // A y move sets facing after any x move, so when both axes move the y frames are shown.
      this.facing = 2;
    }
    else if (this.position[1] > this.waypoints[this.waypointIndex][1])
    {
      this.position[1] = (this.position[1] - step);
      this.facing = 2;
    }
    if ((this.waypoints[this.waypointIndex][0] == this.position[0]) && (this.waypoints[this.waypointIndex][1] == this.position[1]))
    {
      this.facing = 0;
      this.animFrame = 0;
      // The pause counts capped steps rather than elapsed time. After 750 of them it moves to the
      // next waypoint and wraps to 0 after the last.
      this.waitTime += step;
      if (this.waitTime >= 750)
      {
        this.waitTime = 0;
        this.stepTimer = 0;
        this.waypointIndex = ((byte)(this.waypointIndex + 1));
        if (this.waypointIndex >= this.waypoints.length) {
          this.waypointIndex = 0;
        }
      }
    }
    this.stepTimer += step;
    // Advances the animation every 250 units of movement and wraps through the four-entry
    // sequence.
    if (this.stepTimer > 250)
    {
      this.stepTimer = 0;
      this.animFrame = ((byte)(this.animFrame + 1));
      if (this.animFrame >= animSequence.length) {
        this.animFrame = 0;
      }
    }
    if ((this.aggressive) && (this.engaged)) {
      return false;
    }
    return true;
  }
  
  public void render(Graphics graphics, int x, int y)
  {
    if ((this.aggressive) && (this.engaged)) {
      // Anchor 3 combines the library's horizontal and vertical centre flags. Frame 14 shows an
      // aggressive unit after its strike.
      graphics.drawImage(this.frames[14], x - 0, y - 1, 3);
    } else if (this.facing == 1) {
      graphics.drawImage(this.frames[(animSequence[this.animFrame] + this.frameBase)], x - 0, y - 1, 3);
    } else if (this.facing == 2) {
      graphics.drawImage(this.frames[(3 + animSequence[this.animFrame] + this.frameBase)], x - 0, y - 1, 3);
    } else {
      graphics.drawImage(this.frames[(0 + this.frameBase)], x - 0, y - 1, 3);
    }
  }
  
  public void collide(Marble player)
  {
    // The contact box reaches 512 units on each axis. Nothing shown here resets engaged, so each
    // unit hits at most once, with type 2 when aggressive and 0 otherwise.
    if ((player.position[0] < this.position[0] + 512) && (player.position[0] > this.position[0] - 512) && (player.position[1] < this.position[1] + 512) && (player.position[1] > this.position[1] - 512) && (!this.engaged))
    {
      this.engaged = true;
      this.waitTime = 0;
      if (this.aggressive) {
        player.hit(this, 2);
      } else {
        player.hit(this, 0);
      }
    }
  }
}
