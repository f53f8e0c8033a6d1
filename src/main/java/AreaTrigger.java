/*
 * Marks a rectangle of map cells and reports a hit to any marble whose cell lies inside it. It
 * never animates or draws.
 */
import javax.microedition.lcdui.Graphics;

public class AreaTrigger extends Actor {
  public int[] bounds=new int[4];
  public int points;

  public AreaTrigger(GameState state,int[] coords,int points) {
    super(state);
    bounds[0]=coords[0];
    bounds[1]=coords[1];
    // Right and bottom are exclusive: coords (4,6,3,2) cover cells x 4 to 6 and y 6 to 7.
    bounds[2]=coords[0]+coords[2];
    bounds[3]=coords[1]+coords[3];
    position[0]=bounds[0]<<10;
    position[1]=bounds[1]<<10;
    position[2]=world.map.cells[bounds[0]][bounds[1]].interpolate(512,512);
    this.points=points;
    
  }

  public boolean tick(int elapsed,int oldTime){
    return true;
  }

  public void render(Graphics g,int relX,int relY){
  }
  
  public void collide(Marble p){
    if(bounds[0]<=p.cellX && p.cellX<bounds[2] && bounds[1]<=p.cellY && p.cellY<bounds[3]){
      p.hit(this);
    }
  }
}
