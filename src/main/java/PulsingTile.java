/*
 * Makes map cells drop and return on a shared blink schedule. Each tile saves its cell corner
 * values when built. Once the shared delay has run out, each tick either writes them back or
 * lowers them by 32768, depending on bit variant-1 of the current mask. Only variant 1 tiles
 * advance the shared timers. A marble touching a lowered tile's cell restarts the delay for all
 * tiles, and a tile is drawn only while its bit is clear.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PulsingTile extends Actor {

  /**
   * These timer fields are static, so every tile follows one schedule.
   */
  private static int blinkIndex=0;
  private static int loopIndex=0; //General purpose loops.
  private static int blinkDelay=1000;
  private static int blinkPhase=1;
  private static int[] blinkMasks = {
    0x211921,0x128242,0x30A484,0x151928,0x078250,
    0x21A481,0x121922,0x308244,0x15A488,0x071930,
    0x218241,0x12A482,0x301924,0x158248,0x07A490,
  };
  private static Image[] spriteImages=null;
  public short[] cellValues=null;
  private boolean flipped=false;
  private int variant=0;
  
  private static Marble player=null;
  private Cell tileRef=null;

  public PulsingTile(GameState state,int[] params,int variant,Image[] images) {
      super(state);
      this.variant=variant;
      // Slots 3 and 4 keep params 2 and 3, and slots 5 and 6 keep the cell coordinates.
      position=new int[7];
      position[0]=params[0]<<10;
      position[1]=params[1]<<10;
      position[2]=world.map.cells[params[0]][params[1]].interpolate(512,512);
      position[3]=params[2];
      position[4]=params[3];
      position[5]=params[0];
      position[6]=params[1];
      tileRef=map.cells[params[0]][params[1]];
      // With 3 and 4, the tile covers four cells in a column, y to y+3, and saves all four corners
      // of each, 16 values.
      if(position[3]==3 && position[4]==4){
	 cellValues=new short[16];
	 for(loopIndex=0;loopIndex<16;loopIndex++){
	    cellValues[loopIndex]=
	       map.cells[position[5]][position[6]+(loopIndex/4)]
	       .corners[loopIndex%4];
	 }
      } else {
	 cellValues=new short[]{tileRef.corners[0],tileRef.corners[1],tileRef.corners[2],tileRef.corners[3]}; 
      }
      // The first non-null image array is kept for all tiles. With none, kind is set to 0.
      if(spriteImages==null){
	 spriteImages=images; 
      }
      if(spriteImages==null){kind=0;}
      else {kind=2;}
      scratch=new int[3];
  }
  
  public boolean tick(int elapsed,int oldTime){
      if(player!=null && player.airborne){
	 kind=3; 
      } else {
	 kind=2;
      }
      if(variant==1){
	 // blinkDelay counts up to 1000, then blinkPhase counts up to 4000, then the mask index steps
	 // on and wraps after the last mask. Each variant 1 tile adds its own elapsed time.
	 if(blinkDelay<1000){
	     blinkDelay+=elapsed;
	 } else if(blinkPhase<4000){
	     blinkPhase+=elapsed;
	 } else {
	     blinkPhase=0;
	     blinkIndex=++blinkIndex%blinkMasks.length;
	 }
      }
      // Until the delay has run out, corners are left as they are.
      if(blinkDelay<1000){
	 return true;
      }
      // Variant 1 tests bit 0 of the mask, and variant 22 tests bit 21.
      if((blinkMasks[blinkIndex]&(1<<(variant-1))) == 0){
	 if(position[3]==3 && position[4]==4){
	    for(loopIndex=0;loopIndex<16;loopIndex++){
	       map.cells[position[5]][position[6]+(loopIndex/4)]
		  .corners[loopIndex%4]=cellValues[loopIndex];
	    }
	 } else {
	    tileRef.corners[0]=cellValues[0];
	    tileRef.corners[1]=cellValues[1];
	    tileRef.corners[2]=cellValues[2];
	    tileRef.corners[3]=cellValues[3];
	 }
      } else {
	 flipped=true; //Checked on collision.
	 if(position[3]==3 && position[4]==4){
	    for(loopIndex=0;loopIndex<16;loopIndex++){
	       map.cells[position[5]][position[6]+(loopIndex/4)]
		  .corners[loopIndex%4]=(short)(cellValues[loopIndex]-32768);
	    }
	 } else {
	    tileRef.corners[0]=(short)-32768;
	    tileRef.corners[1]=(short)-32768;
	    tileRef.corners[2]=(short)-32768;
	    tileRef.corners[3]=(short)-32768;
	 }
      }
      return true;
  }

  public void render(Graphics g,int relX,int relY){
      // Variants above 22 draw nothing. Sprite index and offsets depend on the variant.
      if((blinkMasks[blinkIndex]&(1<<(variant-1))) == 0){
	 if(variant<5) {
	    g.drawImage(spriteImages[0],relX-1,relY+10-1,
			g.BOTTOM|g.LEFT);
	 } else if(variant==5) {
	    g.drawImage(spriteImages[1],relX-1,relY+6-1,
			g.BOTTOM|g.LEFT);
	 } else if(variant<12) {
	    g.drawImage(spriteImages[0],relX,relY+9-1,
			g.BOTTOM|g.LEFT);
	 } else if(variant==12) {
	    g.drawImage(spriteImages[2],relX,relY+9-1,
			g.BOTTOM|g.LEFT);
	 } else if(variant==13) {
	    g.drawImage(spriteImages[3],relX,relY+6-1,
			g.BOTTOM|g.LEFT);
	 } else if(variant==14) {
	    g.drawImage(spriteImages[4],relX-1,relY+7-1,
			g.BOTTOM|g.LEFT);
	 } else if(variant<17) {
	    g.drawImage(spriteImages[0],relX,relY+10-1,
			g.BOTTOM|g.LEFT);
	 } else if(variant==17) {
	    g.drawImage(spriteImages[7],relX,relY+8-1,
			g.BOTTOM|g.LEFT);
	 } else if(variant==18) {
	    g.drawImage(spriteImages[8],relX+1,relY+9-1,
			g.BOTTOM|g.LEFT);
	 } else if(variant==19) {
	    g.drawImage(spriteImages[5],relX+0,relY+8-1,
			g.BOTTOM|g.LEFT);
	 } else if(variant==20) {
	    g.drawImage(spriteImages[9],relX+2,relY+9-1,
			g.BOTTOM|g.LEFT);
	 } else if(variant==21) {
	    g.drawImage(spriteImages[6],relX+1,relY+8-1,
			g.BOTTOM|g.LEFT);
	 } else if(variant==22) {
	    g.drawImage(spriteImages[10],relX+0,relY+6-1,
			g.BOTTOM|g.LEFT);
	 }
      }
  }
  
  public void collide(Marble p){
      if(player==null && p instanceof PlayerSprite){
	 // The first PlayerSprite seen is kept for the airborne check in tick.
	 player=p; 
      }
      // flipped is cleared on any contact. The restart happens only when the marble's cell is
      // tileRef, which is the first cell for a 16-value tile. It holds every tile's corners until
      // variant 1 ticks add 1000 again.
      if(flipped){
	  flipped=false;
	  if(map.cells[p.position[0]>>10][p.position[1]>>10]==tileRef){
	      blinkDelay=0; //Restart
	  }
      }
  }
}
