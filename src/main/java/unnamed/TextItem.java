/*
 * Form item showing an optional image at the left with wrapped text beside it. init measures the
 * image and wraps the text to the width left after a 20-pixel margin and the image. It then sets
 * the height to the taller of the image and the text, plus 2. paintItem draws a rounded highlight
 * for the canvas's selected item, then the image and the lines. Null text gives no lines.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextItem extends FormItem
{
	public Font     font = null;
	public String   lines[] = null;
	public String   text = null;
	public String   imagePath = null;
	public int      imageWidth = 0;
	public int      imageHeight = 0;

	//--------------------------------------------------------------------------
	public TextItem(String imagePath, String text, Font font)
	{
		this.font = font;
		// The raw text is kept, and as a single element of lines until wrapLines splits it.
		this.text = text;
		if(text != null)
		{
			lines = new String[1];
			lines[0]  = text;
		}
		this.imagePath = imagePath;
	}


	//--------------------------------------------------------------------------
	public final void init()
	{
		// Measured afresh on every layout, so the height fits the current content.
		height = 0;
		if(imagePath != null)
		{
			// The image size is read on every init, so a path set by setImagePath is measured at
			// the next layout.
			imageWidth  = ImageLoader.get(imagePath).getWidth();
			imageHeight = ImageLoader.get(imagePath).getHeight();
			height      = imageHeight;
		}
		wrapLines();
		// The 2-pixel padding is added only when something has height, so an item with no image
		// and no lines keeps height 0.
		if(height > 0) height += 2;
	}


	//--------------------------------------------------------------------------
	public void wrapLines()
	{
		if(lines != null)
		{
			// The raw text is wrapped, so a second layout gives the whole text again.
			lines = TextWrap.wrapText(font, text, width - 20 - imageWidth);
			int  newHeight = 0;
			// A blank line counts 5 pixels, the same step paintLines adds. For example, three
			// lines with a blank middle one and a 14-pixel font give 14 + 5 + 14 = 33.
			for(int i = 0; i < lines.length; i++)   newHeight += (lines[i].length() > 0) ? font.getHeight() : 5;
			if(newHeight > height) height = newHeight;
		}
	}


	//--------------------------------------------------------------------------
	public final void paintItem(Graphics g)
	{

		if(index == canvas.selectedIndex)

		{
			g.setColor(textColor);

			g.fillRoundRect(0, offsetY, width, height, 15, 15);

		}

		if(font != null) g.setFont(font);

		g.setColor(highlightColor);
		paintImage(g);
		paintLines(g);
	}


	//--------------------------------------------------------------------------
	public final void paintImage(Graphics g)
	{
		if(imagePath != null)
		{
			Image      image  = ImageLoader.get(imagePath);
			if(lines != null)
			{
				int offset = (imageHeight < font.getHeight()) ? KeyValueCodec.divide(font.getHeight() - imageHeight, 2) : 0;
				g.drawImage(image, 5, offsetY + offset + 1, Graphics.LEFT | Graphics.TOP);
			}
			else
			{
				g.drawImage(image, 5, offsetY + 1, Graphics.LEFT | Graphics.TOP);
			}
		}
	}


	//--------------------------------------------------------------------------
	public void paintLines(Graphics g)
	{
		if(lines != null)
		{
			int  offsetX = 0;
			if(imagePath != null) offsetX += imageWidth + 5;
			int  offsetY = 0;

			int lineIndex = 0;
			for(int i = 0;  i < lines.length; i++)
			{
				if(lines[i] != null && lines[i].length() > 0)
				{
					// Lines are anchored at their bottom edge: line n ends at offsetY + n × font
					// height, plus 5 for each blank line before it, so the first line ends one
					// font height below the item top.
					g.drawString(lines[i], offsetX + 5, this.offsetY + font.getHeight() * (++lineIndex) + offsetY, Graphics.LEFT | Graphics.BOTTOM);
				}
				else
				{
					offsetY += 5;
				}
			}
		}
	}


	//--------------------------------------------------------------------------
	public final void setImagePath(String imagePath)
	{
		// A TextItem built without an image has no path yet, which counts as a change.
		if(this.imagePath == null || !this.imagePath.equals(imagePath))
		{
			repaintCanvas();
		}
		this.imagePath = imagePath;
	}

}
