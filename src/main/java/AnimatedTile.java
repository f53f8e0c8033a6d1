/*
 * Shows a six-frame looping animation fixed to one map cell. The constructor turns cell
 * coordinates into a position scaled by 1024 per cell, shifts it inside the cell by frameOffset,
 * and takes the height from the cell. tick steps the frame from accumulated elapsed time, and
 * render draws it. Marble contact has no effect.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedTile extends Actor {
  private static final int[] frameSequence={0,1,2,3,4,5};
  private Image[] frames;
  private int frameIndex,tickAccumulator,frameTicks;
  
  public AnimatedTile(GameState state,int[] coords,int frameOffset,
                      byte delay,Image[] images) {
    super(state);
    kind=3;
    scratch=new int[3];
    frames=images;
    // Offset 1 with cell (2,5) gives x 3048, y 5120 and starts at frame 3. Cases 0 and 2 start at
    // frame 0.
    switch(frameOffset){
      case 0:
        position[0]=coords[0]<<10;
        position[1]=coords[1]<<10;
        frameIndex=0;
      break;
      case 1:
        position[0]=(coords[0]<<10)+1000;
        position[1]=(coords[1]<<10);
        frameIndex=3;
      break;
      case 2:
        position[0]=(coords[0]<<10);
        position[1]=(coords[1]<<10)+1000;
        frameIndex=0;
      break;
      case 3:
        position[0]=(coords[0]<<10)+1000;
        position[1]=(coords[1]<<10)+1000;
        frameIndex=3;
      break;
      default:
        position[0]=(coords[0]<<10)+500;
        position[1]=(coords[1]<<10)+500;
        frameIndex=3;
    }
    position[2]=world.map.cells[coords[0]][coords[1]].interpolate(512,512);
    tickAccumulator=0;
    // Delay 5 gives 40, so the frame changes once 40 units of elapsed time have built up.
    frameTicks=(delay<<3);
  }

  public boolean tick(int elapsed,int oldFrameTime){
    tickAccumulator+=elapsed;
    if(tickAccumulator>=frameTicks){
      // Resetting to zero drops any time beyond frameTicks.
      tickAccumulator=0;
      frameIndex++;
      if(frameIndex>=frameSequence.length){
        frameIndex=0;
      }
    }
    return true;
  }
  
  public void render(Graphics g,int relX,int relY){
    g.drawImage(frames[frameSequence[frameIndex]],
                relX-0,relY-1,
                g.BOTTOM|g.LEFT);
  }
  
  public void collide(Marble p){
  }
}
