/*
 * A button widget that shows an upper-cased, width-truncated label over one of several face
 * images. On devices other than 6, each text or focus change redraws the face and label into an
 * off-screen image, which style 0 then draws. Device 6 draws the face and label directly on every
 * frame. The enabled flag picks the alignment: true anchors the button's top-left at slideX - 5,
 * false its top-right at slideX + 5. The text offsets and background colour are static, so the
 * device-6 values set by applyText apply to every button.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextButton extends Widget {
    public static int textOffsetY;
    public static int textInset;
    public static int backgroundColor;
    public boolean mirrored;
    public Image image;
    public Font regularFont;
    public Font boldFont;

    static {
        // Defaults for all devices; applyText overrides all three on device 6.
        textOffsetY = 2;
        textInset = 69;
        backgroundColor = 15728640;
    }

    public TextButton(String text, int id, boolean enabled) {
        super(enabled);
        mirrored = false;
        applyText(text, id);
    }

    public TextButton(String text, int id, boolean enabled, boolean mirrored) {
        super(enabled);
        // mirrored stays false while applyText runs and takes the argument only afterwards.
        this.mirrored = false;
        applyText(text, id);
        this.mirrored = mirrored;
    }

    public TextButton(String text, int id) {
        super(true);
        mirrored = false;
        applyText(text, id);
    }

    public void setHighlighted(boolean isFocused) {
        focused = isFocused;
        // The cached image reflects the focus state, so it is rebuilt on each change.
        rebuildImage();
    }

    public void setText(String text, int id) {
        applyText(text, id);
    }

    // Configure label, position, fonts, and prepare the off-screen image
    private void applyText(String text, int id) {
        if (DeviceConfig.deviceId == 6) {
            backgroundColor = 16711680;
            textOffsetY = -1;
            textInset = 103;
        }
        regularFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        if (text != null) {
            // The width passed is (min(a, b) - 2) * 2, where a and b are the two possible text
            // centres, inset - 5 and faceWidth - inset + 5, so centred text fits in either
            // position. A 138-pixel face with inset 69 gives (64 - 2) * 2 = 124.
            label = Main.truncateText(text.toUpperCase(), regularFont, (buttonFaceImage.getWidth() - Math.max(buttonFaceImage.getWidth() - textInset + 5, -5 + textInset) - 2) * 2);
        } else {
            label = "";
        }
        hint = text;
        this.id = id;
        // Every text change leaves the button focused and pressed.
        focused = true;
        pressed = true;
        rebuildImage();
    }

    // Rebuild the off-screen image with current text and colors (not on device 6)
    private void rebuildImage() {
        if (DeviceConfig.deviceId != 6) {
            image = Image.createImage(buttonFaceImage.getWidth(), buttonFaceImage.getHeight());
            Graphics g = image.getGraphics();
            g.setColor(backgroundColor);
            g.fillRect(0, 0, buttonFaceImage.getWidth(), buttonFaceImage.getHeight());
            g.setFont(regularFont);
            if (focused) {
                // Anchor 20 is TOP | LEFT. The label below is drawn with anchor 17, TOP | HCENTER.
                g.drawImage(buttonFaceImage, 0, 0, 20);
                g.setColor(16777215);
            } else {
                g.drawImage(greyedButtonImage, 0, 0, 20);
                g.setColor(0xC3C3C3);
            }
            int textX = 0;
            // The text centre mirrors with enabled: inset - 5 from the left edge, or inset - 5
            // from the right edge.
            if (enabled) {
                textX = -5 + textInset;
            } else {
                textX = image.getWidth() - textInset + 5;
            }
            g.drawString(label, textX, textOffsetY, 17);
            image = Main.removeColor(image, backgroundColor);
        }
    }

    // Draw the button in the given style
    public void render(Graphics g, int style) {
        // Style 0 uses the face images, style 2 the panel image and any other value the selected
        // image. Every style except 0 draws with the bold font and white text.
        if (style == 0) {
            // Style 0 uses the off-screen image
            if (DeviceConfig.deviceId != 6) {
                if (enabled) {
                    g.drawImage(image, this.slideX - 5, top, 20);
                } else {
                    // Anchor 24 is TOP | RIGHT, so a disabled button's right edge sits at slideX +
                    // 5.
                    g.drawImage(image, this.slideX + 5, top, 24);
                }
            } else {
                // Device 6: render directly without off-screen image
                g.setFont(regularFont);
                if (enabled) {
                    if (focused) {
                        g.drawImage(buttonFaceImage, this.slideX - 5, top, 20);
                        g.setColor(16777215);
                    } else {
                        g.drawImage(greyedButtonImage, this.slideX - 5, top, 20);
                        g.setColor(0xC3C3C3);
                    }
                    g.drawString(label, this.slideX - 5 + textInset, top + textOffsetY, 17);
                } else {
                    if (focused) {
                        g.drawImage(buttonFaceImage, this.slideX + 5, top, 24);
                        g.setColor(16777215);
                    } else {
                        g.drawImage(greyedButtonImage, this.slideX + 5, top, 24);
                        g.setColor(0xC3C3C3);
                    }
                    g.drawString(label, this.slideX + 5 - textInset, top + textOffsetY, 17);
                }
            }
        } else if (style == 2) {
            // Panel image with bold label
            if (enabled) {
                g.drawImage(panelImage, this.slideX - 5, top, 20);
            } else {
                g.drawImage(panelImage, this.slideX + 5, top, 24);
            }
            g.setFont(boldFont);
            g.setColor(16777215);
            if (enabled) {
                g.drawString(label, this.slideX - 5 + textInset, top + textOffsetY, 17);
            } else {
                g.drawString(label, this.slideX + 5 - textInset, top + textOffsetY, 17);
            }
        } else {
            // Button image with bold label
            if (enabled) {
                g.drawImage(selectedButtonImage, this.slideX - 5, top, 20);
            } else {
                g.drawImage(selectedButtonImage, this.slideX + 5, top, 24);
            }
            g.setFont(boldFont);
            g.setColor(16777215);
            if (enabled) {
                g.drawString(label, this.slideX - 5 + textInset, top + textOffsetY, 17);
            } else {
                g.drawString(label, this.slideX + 5 - textInset, top + textOffsetY, 17);
            }
        }
    }

    public int getHeight() {
        // The face image height is returned for every style.
        return buttonFaceImage.getHeight();
    }
}
