/*
 * Draws a settings row that cycles through a fixed list of option strings. The label part slides
 * in from the right edge of the screen, and the chosen option is drawn right-aligned at slideX.
 * The constructor sets the fonts and truncates the label to the room left on the row image. On
 * devices other than 6 it also pre-renders the unfocused label part into m_optionBackground.
 * render chooses between that cached image and live drawing according to focus, and next advances
 * selectedIndex.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class OptionItem extends Widget {
	public OptionItem(String labelStr, String[] options, int index, int id) {

		super(true);

		// The layout fields are static, so assigning them here changes spacing and colour for
		// every OptionItem, including ones built earlier.
		if (DeviceConfig.deviceId == 6) {

			m_OPTION_COLOR = 0xff0000;
			m_OPTION_TWEAK = -1;
			m_LABEL_RIGHT = 5;
			m_LABEL_WIDTH = 35;
			m_OPTION_RIGHT = 5;
			m_OPTION_LEFT = 90;
		}
		
		this.options = options;
		this.selectedIndex = index;
		this.id = id;

		hint = label;
		m_font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		unfocusedFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		// The label is cut to the row width less m_LABEL_WIDTH, m_LABEL_RIGHT and 2 pixels; with
		// the default values that is 32 pixels narrower than rowImage.
		if (labelStr != null)
			label = Main.truncateText(labelStr.toUpperCase(), unfocusedFont, Widget.rowImage.getWidth() - m_LABEL_WIDTH - m_LABEL_RIGHT - 2);
		else
			label = "";

		focused = true;
		pressed = true;

		if (pressed)
			hint = label;

		if (DeviceConfig.deviceId != 6) {

			m_optionBackground = Image
					.createImage(Widget.rowImage.getWidth(), Widget.rowImage.getHeight());

			Graphics g = m_optionBackground.getGraphics();

			// The image is filled with m_OPTION_COLOR before the row is drawn over it, and that
			// same colour is then handed to Main.removeColor.
			g.setColor(m_OPTION_COLOR);

			g.fillRect(0, 0, Widget.rowImage.getWidth(), Widget.rowImage.getHeight());
			g.drawImage(Widget.rowImage, 0, 0, 0x14);

			g.setFont(unfocusedFont);
			g.setColor(0xffffff);

			g.drawString(label, m_LABEL_WIDTH + m_LABEL_RIGHT, m_OPTION_TWEAK, 0x14);

			m_optionBackground = Main.removeColor(m_optionBackground, m_OPTION_COLOR);
		}
	}

	public void render(Graphics g, int hasFocus) {
		
		if (hasFocus != 0)
			g.setFont(m_font);
		else
			g.setFont(unfocusedFont);

		g.setColor(0xffffff);

    	// slideX is the slide offset and top the row's y coordinate.
    	int x = DeviceConfig.screenWidth - slideX;

    	if (hasFocus != 0) {
    		
    		g.drawImage(Widget.rowImage, x - m_LABEL_WIDTH, (top), 0x14);
    		g.drawString(label, x + m_LABEL_RIGHT, top + m_OPTION_TWEAK, 0x14);
    		
    	} else {
    		
    		if (DeviceConfig.deviceId != 6)
    			g.drawImage(m_optionBackground, x - m_LABEL_WIDTH, (top), 0x14);
    		else {
    			
        		g.drawImage(Widget.rowImage, x - m_LABEL_WIDTH, (top), 0x14);
        		g.drawString(label, x + m_LABEL_RIGHT, top + m_OPTION_TWEAK, 0x14);
        		
    		}
    	}
    	
    	// Anchor 0x18 is TOP|RIGHT, so the option image and text end at offsets from slideX, while
    	// the 0x14 (TOP|LEFT) label part starts at screenWidth - slideX.
    	g.drawImage(Widget.rowImage, slideX + m_OPTION_LEFT, top, 0x18);

		g.drawString(options[selectedIndex], slideX - m_OPTION_RIGHT, (top + m_OPTION_TWEAK), 0x18);
	}

	/**
	 * Equals the row image height.
	 */
	public int getHeight() {

		return Widget.rowImage.getHeight();
	}

	public void next() {

		// Wraps to 0 after the last option: with three options, index 2 becomes 0. An empty
		// options array makes the modulo throw.
		selectedIndex = (selectedIndex + 1) % options.length;
	}

	public int getSelectedIndex() {

		return selectedIndex;
	}

	public Font m_font;
	public Font unfocusedFont;
	public static int m_LABEL_RIGHT = 5;
	public static int m_LABEL_WIDTH = 25;
	public static int m_OPTION_RIGHT = 5;
	public static int m_OPTION_LEFT = 65;
	public static int m_OPTION_TWEAK = 2;
	public Image m_optionBackground;
	public static int m_OPTION_COLOR = 0xF00000;
	public String[] options;
	public int selectedIndex;
}
