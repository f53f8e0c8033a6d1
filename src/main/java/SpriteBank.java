import javax.microedition.lcdui.Image;

public final class SpriteBank
{
   public short[] widths;
   public short[] heights;
   /** List of raw colour arrays. The first dimension is the sprite index,
       the second is the array itself. */
   public int[][] argbPixels;
   public int[][] tintedPixels;
   /** Sprites are loaded as images in individual .pcf files. This member stores
       the images for each of those groups, in order. */
   public Image[][] imageGroups=new Image[20][];
   
   /**
    * Pixels whose red equals blue are recoloured into two versions, and all others are copied
    * unchanged to both arrays. Example: white becomes (72,200,255) in argbPixels and (254,96,96)
    * in tintedPixels.
    */
   public void loadSheet(String filename){
      int ni=ResourceLoader.readShort(filename);
      argbPixels=new int[ni][];
      tintedPixels=new int[ni][];
      widths=new short[ni];
      heights=new short[ni];
      for(int i=0;i<ni;i++) {
         byte[] data=ResourceLoader.readEntry(filename,i); 
         Image im=Image.createImage(data,0,data.length);
         int w=im.getWidth();
         int h=im.getHeight();
         argbPixels[i]=new int[w*h];
	 tintedPixels[i]=new int[w*h];
         widths[i]=(short)w;
         heights[i]=(short)h;
         im.getRGB(argbPixels[i],0,w,0,0,w,h);
         int sz=w*h;
	 for(int j=0;j<sz;j++){
	    int val=argbPixels[i][j]; //ARGB
	    int alph=(val>>24)&255;
	    int red=(val>>16)&255;
	    int gre=(val>>8)&255;
	    int blu=val&255;
	    int r1=red,g1=gre,b1=blu;
	    if(red==blu){
	       g1=g1*96/255;
	       b1=b1*96/255;
	       r1=r1*254/255;
	       red=red*72/255;
	       gre=gre*200/255;
	       blu=blu*255/255;
	    }
	    // The masks keep every channel inside its own byte.
	    argbPixels[i][j]=(alph<<24)&0xff000000 | (red<<16)&0x00ff0000 |
	       (gre<<8)&0x0000ff00 | (blu)&0x000000ff;
	    tintedPixels[i][j]=(alph<<24)&0xff000000 | (r1<<16)&0x00ff0000 |
	       (g1<<8)&0x0000ff00 | (b1)&0x000000ff;
	 }
         // This drops the encoded bytes before the next entry is decoded.
         data=null;
         System.gc();
      }
   }
/** Loads the entire .pcf archive as an Image array into the given group.
 */
   public void loadGroup(int group,String filename){    
      int ni=ResourceLoader.readShort(filename);
      // group must be below 20, the fixed size of imageGroups.
      imageGroups[group]=new Image[ni];
      for(int i=0;i<ni;i++){
         byte[] data=ResourceLoader.readEntry(filename,i);     
         imageGroups[group][i]=Image.createImage(data,0,data.length);
      }
   }
   
   public void releaseGroups() {
      // The loop starts at 1, so group 0 stays loaded.
      for(int i=1;i<imageGroups.length;i++){
         imageGroups[i]=null;
      }
   }
}
