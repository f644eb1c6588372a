package unnamed;

import javax.microedition.lcdui.Font;

public interface Fonts
{
	public static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM,
								   Font.STYLE_PLAIN,
								   Font.SIZE_MEDIUM);

	// Requests the bold font while the interface is initialised
	boolean boldFontLoaded = loadBoldFont();

	static boolean loadBoldFont()
	{
		Font.getFont(Font.FACE_SYSTEM,
							 Font.STYLE_BOLD,
							 Font.SIZE_MEDIUM);
		return true;
	}


}
