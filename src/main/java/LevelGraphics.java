import javax.microedition.lcdui.Image;

public final class LevelGraphics
{
//Entries 0 to 10 of level_general.pcf.
   public Image[] levelSheets;
//Entry 11 of level_general.pcf.
   public Image iconSheet;
   public int levelWidth;
   public int frameCounter;
   public int rowCount;
   public int columnCount;
   public int tileCount;
   public int cellSize;
   public int[][] tileGrid;
   public int scrollX;
   public int scrollY;
   public int offsetX;
   public int offsetY;
   public byte[] rawData;
   public int textColor;
   public int lineHeight;
   public int baseline;
   public int margin;
   public Image background;
   
   /**
    * The level sheets and the icon sheet stay loaded.
    */
   public void releaseTiles(){
      background=null;
      tileGrid=null;
      rawData=null;  
   }

   /**
    * This returns true whenever it completes; there is no false path.
    */
   public boolean loadGeneralImages(){
      levelSheets=new Image[11];
      for(int i=0;i<11;i++){
         byte[] data=ResourceLoader.readEntry("level_general.pcf",i);
         levelSheets[i]=Image.createImage(data,0,data.length);
      }
      byte[] data=ResourceLoader.readEntry("level_general.pcf",11);
      iconSheet=Image.createImage(data,0,data.length);
      return true;
   }
    
}
