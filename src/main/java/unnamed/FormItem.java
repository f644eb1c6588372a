/*
 * Base for entries in ScreenBase's vertical list, holding the item's place in the layout, the
 * colours ScreenBase swaps to mark the selection, and an optional popup of options. attach must
 * run first, because it supplies the canvas that repaints and popup sizing use. ScreenBase then
 * opens, steps and paints the popup through toggleExpanded, moveSelection and layoutPopup.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class FormItem {

    public ScreenBase canvas;
    public int textColor = 0;
    /**
     * 16777215 is 0xFFFFFF. ScreenBase swaps this with textColor, giving the selected item white
     * text and a highlight of 0.
     */
    public int highlightColor = 16777215;
    public int index = -1;
    public int width = 0;
    public int height = 0;
    public int offsetY = 0;
    public boolean expanded = false;
    public String[] options = new String[0];
    public String[] header = new String[0];
    public int popupHeight = 0;
    public int popupWidth = 0;
    public int selectedIndex = 0;
    public Object listener;

    public final void attach(ScreenBase canvas, int index) {
        this.canvas = canvas;
        this.index = index;
        this.width = canvas.width;
        init();
    }

    public abstract void init();

    public final void repaintCanvas() {
        canvas.repaint();
    }

    public abstract void paintItem(Graphics g);

    /**
     * Returning false marks the key as used, so ScreenBase skips rightMenu. FIRE while the popup
     * is open passes the highlighted option to leftMenu.
     */
    public boolean handleKey(int key) {
        if (key == Canvas.FIRE && expanded) {
            if (canvas.leftMenu != null) {
                canvas.leftMenu.onOptionSelected(options[selectedIndex]);
            }
            return false;
        } else {
            return true;
        }
    }

    public final boolean toggleExpanded() {
        if (options != null && options.length > 0) {
            if (!expanded) {
                expanded = true;
                selectedIndex = 0;
            } else {
                expanded = false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * ScreenBase passes 2 for DOWN and 1 for UP. The index wraps, so DOWN on the last of three
     * options goes from 2 to 3 and then back to 0.
     */
    public final void moveSelection(int stepKey) {

        if (2 == stepKey) {
            selectedIndex++;
        } else if (1 == stepKey) {
            selectedIndex--;
        }

        if (selectedIndex < 0) {
            selectedIndex = options.length - 1;
        } else if (selectedIndex >= options.length) {
            selectedIndex = 0;
        }
    }

    public final void addOption(String newOption) {
        String[] newOptions = new String[options.length + 1];
        System.arraycopy(options, 0, newOptions, 0, options.length);
        options = newOptions;
        options[options.length - 1] = newOption;
        if (expanded) {
            canvas.repaint();
        }
    }

    public final void clearOptions() {
        options = new String[0];
        // Stays -1 until toggleExpanded opens the popup and resets it to 0.
        selectedIndex = -1;
    }

    /**
     * Sizes from the plain font. Three options at height 12 with no header give 3*12+12 = 48. A
     * widest option of 80 gives 80+32 = 112, capped at canvas width minus 10. A header starts the
     * width at that cap.
     */
    public final void layoutPopup() {
        popupHeight = Fonts2.plainFont.getHeight() * options.length + 12;

        if (header != null && header.length > 0) {
            popupHeight += Fonts2.plainFont.getHeight() * header.length + 5;
            popupWidth = canvas.width - 10;
        } else {
            popupWidth = 0;
        }

        for (int i = 0; i < options.length; i++) {

            final int newWidth = Fonts2.plainFont.stringWidth(options[i]);

            if (popupWidth < newWidth) {
                popupWidth = newWidth;
            }
        }

        popupWidth = popupWidth + 32;

        if (popupWidth > canvas.width - 10) {
            popupWidth = canvas.width - 10;
        }
    }

}
