import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base widget with no-op hooks. The images are static and shared by all widgets.
 */
public class Widget
{
  public static Image fontImage;
  public static Image backgroundImage;
  public static Image cursorImage;
  public static Image buttonImage;
  public static Image panelImage;
  public int frameIndex = 0;
  public int timer = 0;
  public boolean enabled;
  public boolean focused;
  public boolean pressed;
  public String label;
  public String hint;
  public int state;
  public int delay;
  
  public Widget(boolean enabled)
  {
    this.enabled = enabled;
    this.focused = false;
    this.pressed = false;
    this.state = -1;
    // Default value returned by getDelay when a subclass does not change it.
    this.delay = 5;
  }
  
  public void render(Graphics graphics, int frame) {}
  
  public int getDelay()
  {
    return this.delay;
  }
  
  public void onTick(long param) {}
  
  public void onReset(long param) {}
  
  public void update(long param) {}
}
