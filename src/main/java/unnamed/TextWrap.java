package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextWrap
{
	private TextWrap() {}

	//--------------------------------------------------------------------------
	public static int measureHeight(Font font, String text, int maxWidth,
								    int lineSpacing)
	{
		int  height = 0;
		String textBlocks[] = TextWrap.wrapText(font, text, maxWidth);
		for(int i=0; textBlocks != null && i<textBlocks.length; i++)
		{
			 // A blank line between paragraphs counts as lineSpacing instead of the font height,
			 // and every line adds lineSpacing on top.
			 height += (textBlocks[i].length() > 0) ? font.getHeight() : lineSpacing;
			 height += lineSpacing;
		}
		return height;
	}


	//--------------------------------------------------------------------------
	public static String[] wrapText(Font font, String text, int maxWidth)
	{
		// Splits text on '\n' into paragraphs and greedily fills each line with space-separated
		// words up to maxWidth pixels.
		int spaceWidth = font.stringWidth(" ");

		// 1. Split the text into an array of lines.

		Vector lines = new Vector();

		StringBuffer nextLine = new StringBuffer();

		int nextLineWidth = 0;

		Enumeration tokens = new Tokenizer(text, '\n');

		Enumeration words = null;


		while (tokens.hasMoreElements())
		{
			// A blank entry is added before every paragraph after the first, but only when output
			// already exists, so empty leading paragraphs add none.
			if (lines.size() != 0) lines.addElement("");  //  blank line between paragraphs

			nextLine = new StringBuffer();
			nextLineWidth = 0;
			words = new Tokenizer((String) tokens.nextElement(), ' ');
			while (words.hasMoreElements())
			{
				String word = (String) words.nextElement();
				int wordWidth = font.stringWidth(word);
				// A word that fits goes onto the current line if it fits with a space there, or
				// else starts a new line.
				if (wordWidth <= maxWidth)
				{
					if (nextLineWidth == 0)    // if the next word fits, and this is the first word on the line,
					{                          // add it to the line.

						nextLine.append(word);
						nextLineWidth = wordWidth;
					}
					else if (nextLineWidth + spaceWidth + wordWidth <= maxWidth)
					{                                           // if the word fits, add it to the
						nextLine.append(' ');                   // line separated by a space
						nextLine.append(word);
						nextLineWidth += spaceWidth + wordWidth;
					}
					else
					{                                      // no room for the word, so put it
						lines.addElement(nextLine.toString());      // on the next line
						nextLine.delete(0, nextLine.length());
						nextLine.append(word);
						nextLineWidth = wordWidth;
					}
				}
				else // if the word is wider than the window, we will break it up character by character.
				{
					// Separated by a space from a word already on the line.
					if (nextLineWidth > 0)
					{
						nextLine.append(' ');
						nextLineWidth += spaceWidth;
					}
					for (int i = 0; i < word.length(); i++)
					{
						int characterWidth = font.substringWidth(word,i,1);
						// characters wider than maxWidth are skipped
						if (characterWidth <= maxWidth)
						{
							// Width is added before the check, so it is reset to just this
							// character when a new line is started.
							nextLineWidth += characterWidth;
							if (nextLineWidth <= maxWidth) nextLine.append(word.charAt(i));
							else
							{
								lines.addElement(nextLine.toString());
								nextLine.delete(0, nextLine.length());
								nextLine.append(word.charAt(i));
								nextLineWidth = characterWidth;
							}
						}
					}
				}
			}
			// An empty paragraph produces no line of its own; only its separator blank line
			// appears.
			if (nextLine.length() > 0) lines.addElement(nextLine.toString());  // insert last line
		}

		String[] wrappedLines = new String[lines.size()];
		lines.copyInto(wrappedLines);
		return wrappedLines;
	}

}
