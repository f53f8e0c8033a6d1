import javax.microedition.lcdui.Canvas;

/**
 * Settings of a generic keypad phone. keyFire is the FIRE key, which selects.
 */
public class DeviceConfig {

	public static int screenWidth = 176;
	public static int screenHeight = 208;

	public static boolean hasTouch = false;
	public static boolean j2meMode = false;
	public static int deviceId = 0;
	public static String locale = "en";

	public static int keyUp = -1;
	public static int keyDown = -2;
	public static int keyLeft = -3;
	public static int keyRight = -4;
	public static int keyFire = -5;
	public static int keySoftLeft = -6;
	public static int keySoftRight = -7;

	public static void initLocale() {

		String s = System.getProperty("microedition.locale");

		// Only the language part is kept, so "de-DE" becomes "de".
		if (s != null && s.length() >= 2)
			locale = s.substring(0, 2).toLowerCase();
		else
			locale = "en";
	}

	public static void initScreen(Canvas canvas) {

		screenWidth = canvas.getWidth();
		screenHeight = canvas.getHeight();
	}
}
