/*
 * Font objects shared by the screens, fetched once when the class loads.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Fonts shared by the screens.
 */
public final class Fonts2 {
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * ChatCanvas uses it both to draw and to wrap message text, so line heights in paint match the
     * wrapping.
     */
    public static final Font bodyFont;
    static {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    }
    
    private Fonts2() {        
    }
}
