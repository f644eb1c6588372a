/*
 * Custom form item that shows one message. It has a wrapped From line with the sender name from
 * subject, a When line with the formatted timestamp, a 10-pixel gap and the wrapped body. init
 * computes the height with TextWrap.measureHeight, and paintItem draws the same blocks in white at
 * x=5. A change to any block's text, gap or spacing must be made in both methods, or the painted
 * text will overrun or underfill the measured height.
 */
package unnamed;

import java.util.Date;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MessageItem2 extends FormItem
{
	public Font      font = null;
	public Message2  subject = null;
	public Message   message = null;
	public int       lineSpacing = 0;

	//--------------------------------------------------------------------------
	public final void init()
	{
		// The same fallback in paintItem makes measuring and painting use one font, whichever runs
		// first.
		if(font == null) font = Fonts.defaultFont;
		height =  TextWrap.measureHeight(font, "From: " + subject.messageSenderName,         width, lineSpacing);
		height += TextWrap.measureHeight(font, "When: " + KeyValueCodec.formatDate(new Date(message.timestamp)),   width, lineSpacing);
		height += 10;
		height += TextWrap.measureHeight(font, message.body,            width, lineSpacing);
	}


	//--------------------------------------------------------------------------
	public final void paintItem(Graphics g)
	{
		if(font == null) font = Fonts.defaultFont;
		g.setFont(font);
		g.setColor(0xffffff);
		int  y = this.offsetY;

		String from[] = TextWrap.wrapText(font, "From: " + subject.messageSenderName, width);
		for(int i=0; from != null && i<from.length; i++)
		{
			g.drawString(from[i], 5, y, Graphics.LEFT | Graphics.TOP);
			y += font.getHeight() + lineSpacing;
		}
		
		String received[] = TextWrap.wrapText(font, "When: " + KeyValueCodec.formatDate(new Date(message.timestamp)), width);
		for(int i=0; received != null && i<received.length; i++)
		{
			g.drawString(received[i], 5, y, Graphics.LEFT | Graphics.TOP);
			y += font.getHeight() + lineSpacing;
		}
		// The same 10-pixel gap that init adds between the header lines and the body.
		y += 10;

		String body[] = TextWrap.wrapText(font, message.body, width);
		for(int i=0; body != null && i<body.length; i++)
		{
			// As TextWrap.measureHeight counts: a line with text advances by the font height, a
			// blank one by lineSpacing, and each line by lineSpacing more.
			if(body[i].length() > 0) {g.drawString(body[i], 5, y, Graphics.LEFT | Graphics.TOP);   y += font.getHeight();}
			else y += lineSpacing;
			y += lineSpacing;
		}
	}
}
