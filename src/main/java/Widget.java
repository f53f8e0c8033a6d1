/*
 * Base screen element with shared static button and panel images and flags for enabled, focused
 * and pressed. render and the three long-taking hooks do nothing here, so subclasses override the
 * ones they need.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Widget
{
  public static Image buttonFaceImage;
  public static Image greyedButtonImage;
  public static Image rowImage;
  public static Image selectedButtonImage;
  public static Image panelImage;
  public int slideX = 0;
  public int top = 0;
  public boolean enabled;
  public boolean focused;
  public boolean pressed;
  public String label;
  public String hint;
  public int id;
  public int height;
  
  public Widget(boolean enabled)
  {
    this.enabled = enabled;
    this.focused = false;
    this.pressed = false;
    // id starts at -1 until it is set from outside.
    this.id = -1;
    // Default value returned by getHeight when a subclass does not change it.
    this.height = 5;
  }
  
  public void render(Graphics graphics, int frame) {}
  
  public int getHeight()
  {
    return this.height;
  }
  
  public void onTick(long param) {}
  
  public void onReset(long param) {}
  
  public void update(long param) {}
}
