import javax.microedition.lcdui.Image;

public final class LevelGraphics
{
//Entries 0 to 10 of level_general.pcf.
   public Image[] digits;
//Entry 11 of level_general.pcf.
   public Image backdropTile;
   public int levelWidth;
   public int right;
   public int originX;
   public int originY;
   public int depthRange;
   public int levelHeight;
   public int[][] matrix;
   public int scrollX;
   public int minDepth;
   public int offsetX;
   public int offsetY;
   public byte[] depthData;
   public int textColor;
   public int bottom;
   // depthData is width by height bytes: the background box from origin to right and bottom at
   // half resolution.
   public int width;
   public int height;
   public Image background;
   
   /**
    * The digits and the backdrop tile stay loaded.
    */
   public void releaseTiles(){
      background=null;
      matrix=null;
      depthData=null;  
   }

   /**
    * This returns true whenever it completes; there is no false path.
    */
   public boolean loadGeneralImages(){
      digits=new Image[11];
      for(int i=0;i<11;i++){
         byte[] data=ResourceLoader.readEntry("level_general.pcf",i);
         digits[i]=Image.createImage(data,0,data.length);
      }
      byte[] data=ResourceLoader.readEntry("level_general.pcf",11);
      backdropTile=Image.createImage(data,0,data.length);
      return true;
   }
    
}
