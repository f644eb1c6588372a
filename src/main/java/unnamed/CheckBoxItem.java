/*
 * Selectable form item that draws a square box, crossed out when checked, next to a label wrapped
 * to the canvas width. init has to run before paintItem, because it sets the box size, the wrapped
 * lines and the item height. FIRE toggles the state, and every key is reported as handled.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Form item showing a label with a check box.
 */
public final class CheckBoxItem extends FormItem {
	
	private Font font = null;
	
	private int boxSize = 0;
    public boolean checked;    
	private String[] lines = null;
	private String label = null;
	
    public CheckBoxItem(String label, Font f) {
        this(label, f, false);
    }

	public CheckBoxItem(String label, Font f, boolean checked) {
		this.font = f;
		this.lines = new String[] {label};
		this.label = label;
        this.checked = checked;
	}
	
	public final void init() {
		// The box is as tall as one text line, so the first label line lines up with it.
		boxSize = font.getHeight();
		// The whole label is wrapped on every layout.
		lines = TextWrap.wrapText(font, label, 
			canvas.width - 20 - boxSize);
		// The height is the box or the text, whichever is taller, plus 2. With a 16-pixel font and
		// 3 lines it is 48 + 2 = 50.
		height = boxSize;
		if (font.getHeight() * lines.length > height) {
			height = font.getHeight() * lines.length;
		}
		height += 2;
	}
	
	public final void paintItem(Graphics g2) {
		// The selected item gets a rounded background filled in textColor, so its contents are
		// drawn in highlightColor.
		if (index == canvas.selectedIndex) {
			g2.setColor(textColor);
			g2.fillRoundRect(0,offsetY,width,height,15,15);	
		}
		
		g2.setFont(font);
        g2.setColor(highlightColor);        
		
		g2.drawRect(5, 1+offsetY, boxSize, boxSize);
		if (checked) {
			g2.drawLine(5, offsetY+1,
						5+boxSize, offsetY+1+boxSize);
			g2.drawLine(5+boxSize, offsetY+1,
						5, offsetY+1+boxSize);			
		}
		
		for (int i=0; i < lines.length; i++) {
			g2.drawString(lines[i], 
                boxSize+10, offsetY + 1 + (i*font.getHeight()),
                Graphics.TOP|Graphics.LEFT);
		}
	}
	
	public final boolean handleKey(int key) {
        if (key == Canvas.FIRE) {
            checked = !checked;
            repaintCanvas();
        }
		// Returning true for every key means the form never handles this item's keys itself.
		return true;
	}
}
