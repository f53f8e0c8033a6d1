/*
 * Holds the world of one level: the tile map, level graphics, sprite bank, the two player sprites,
 * up to 40 other actors, tuning values and counters. reset empties the map, releases graphics and
 * sprite groups and clears the actor slots. addSprite places actors, and update advances all of
 * them each frame.
 */
import java.util.Random;

public final class GameState
{
  public static boolean enabled = true;
  public MapGrid map;
  public PlayerSprite playerSprite;
  public PlayerSprite secondSprite;
  public Actor[] sprites;
  public LevelGraphics graphics;
  public SpriteBank spriteBank;
  public int counter;
  public int auxCounter;
  public int pendingTicks;
  public int gravity;
  public int airGravity;
  public int stunFall;
  public int fatalFall;
  public int timeLimit;
  public int mode;
  public int startX;
  public int startY;
  public int startHeight;
  public int hits;
  public int phase;
  public GameScreen host;
  public MarbleGameCanvas canvas;
  public TriggerZone goal;
  public Random random;
  public int spriteCount;
  
  public GameState(GameScreen host)
  {
    this.host = host;
    this.hits = 0;
    this.phase = 0;
    // These defaults are set once here, and reset leaves them as they are.
    this.gravity = 7500;
    this.airGravity = 7500;
    this.stunFall = 2048;
    this.fatalFall = 3072;
    this.map = new MapGrid();
    // Fixed capacity of 40 slots; addSprite returns false once all of them are full.
    this.sprites = new Actor[40];
    this.spriteCount = 0;
    this.graphics = new LevelGraphics();
    this.spriteBank = new SpriteBank();
    this.random = new Random(System.currentTimeMillis());
  }
  
  public void reset()
  {
    this.goal = null;
    this.map.clear();
    this.graphics.releaseTiles();
    this.spriteBank.releaseGroups();
    for (int i = 0; i < 40; i++) {
      this.sprites[i] = null;
    }
    this.phase = 0;
    this.spriteCount = 0;
  }
  
  public boolean addSprite(Actor sprite)
  {
    // Fills the first null slot, which may be a hole left by update, and raises spriteCount.
    for (int i = 0; i < 40; i++) {
      if (this.sprites[i] == null)
      {
        this.sprites[i] = sprite;
        this.spriteCount += 1;
        return true;
      }
    }
    return false;
  }
  
  public void update(int elapsed, int frameDelta)
  {
    // A zero elapsed time skips the whole frame.
    if (elapsed == 0) {
      return;
    }
    try
    {
      // networkRole sets the tick order. Role 0 ticks only the first player, role 1 ticks the
      // second player before the first, and any other role ticks the first player before the
      // second.
      if (this.canvas.networkRole == 0) {
        this.playerSprite.tick(elapsed, frameDelta);
      } else if (this.canvas.networkRole == 1)
      {
        this.secondSprite.tick(elapsed, frameDelta);
        this.playerSprite.tick(elapsed, frameDelta);
      }
      else
      {
        this.playerSprite.tick(elapsed, frameDelta);
        this.secondSprite.tick(elapsed, frameDelta);
      }
      // Scans the slots below spriteCount and skips players, since they ticked above. An actor
      // whose tick returns false is dropped by nulling its slot, and spriteCount is not lowered.
      // Any exception ends the update for the rest of this frame without being reported.
      for (int i = 0; i < this.spriteCount; i++) {
        if ((this.sprites[i] != null) && (!(this.sprites[i] instanceof PlayerSprite)) && 
          (!this.sprites[i].tick(elapsed, frameDelta))) {
          this.sprites[i] = null;
        }
      }
    }
    catch (Exception e) {}
  }
}
