/*
 * An inbox row for one Message2 subject, built on TextItem. The constructor picks the new or read
 * icon from the unread flag, and builds the text "sender: subject" with CR and LF replaced by
 * spaces so it reads as one run. wrapLines rewraps that text to the width left beside the icon and
 * grows the item's height to fit at most two lines. paintLines draws those same two lines.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MessageItem
        extends TextItem
{
    public Message2 subject = null;

    public MessageItem(
            Message2 s,
            Font font )
    {
        super(
                s.unread ? "/message_new_bw.png" : "/message_read_bw.png",
                new StringBuffer().append( s.messageSenderName )
                        .append( ": " )
                        .append( s.messageSubject )
                        .toString()
                        .replace( '\r', ' ' )
                        .replace( '\n', ' ' ),
                font );

        this.subject = s;
    }

    public final void wrapLines()
    {
        // Wrapping is skipped while lines has not yet been set.
        if ( this.lines == null )
        {
            return;
        }

        this.lines = TextWrap.wrapText(
                this.font,
                this.text,
                this.width - 20 - this.imageWidth );

        int tmpHeight = 0;

        // Only the first two lines are shown; empty lines take a small gap.
        for ( int i = 0; i < 2 && i < this.lines.length; i++ )
        {
            // Each non-empty line adds the font height and each empty one adds 5. For example,
            // with a 12-pixel font, the lines "abc" and "" give 17.
            tmpHeight += this.lines[i].length() > 0
                    ? this.font.getHeight()
                    : 5;
        }

        // The height only grows here and is never reduced below its current value.
        if ( tmpHeight > this.height )
        {
            this.height = tmpHeight;
        }
    }

    public final void paintLines( Graphics g )
    {
        if ( this.lines == null )
        {
            return;
        }

        int xLeft = 0;
        int dy = 0;
        int lincnt = 0;

        if ( this.imagePath != null )
        {
            // With an icon, the text starts at the icon width plus 5, and the draw call below adds
            // another 5.
            xLeft = this.imageWidth + 5;
        }

        for ( int i = 0; i < 2 && i < this.lines.length; i++ )
        {
            if ( ( this.lines[i] != null ) && ( this.lines[i].length() > 0 ) )
            {
                // lincnt counts only drawn lines, and dy adds 5 for each empty line before them.
                // For example, with the lines "" and "x", the bottom of "x" is at offsetY +
                // fontHeight + 5.
                g.drawString(
                        this.lines[i],
                        xLeft + 5,
                        this.offsetY + ( ( ++lincnt ) * this.font.getHeight() ) + dy,
                        Graphics.BOTTOM | Graphics.LEFT );
            }
            else
            {
                dy += 5;
            }
        }
    }
}
