/*
 * A Canvas that stacks FormItems vertically and paints them into an offscreen image, shifted by
 * scrollY so the selected item stays in view. Optional header and footer panels, a scrollbar and
 * the selected item's option popup frame the list. insertItem and refreshLayout keep offsets and
 * contentHeight current, and validateLayout recomputes viewportHeight when the header changes.
 * Keys go to the popup, then to scrolling inside a tall item, then to the selection, before
 * reaching the item and rightMenu.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScreenBase extends Canvas implements CommandListener {

     public Panel headerPanel;
     public Panel footerPanel;
     public int footerHeight = 0;
     public int headerHeight = 0;

     /**
      * Kept in display order. selectedIndex is -1 only while this is empty, and insertItem selects
      * the first item added.
      */
     public FormItem[] items = null;
     public int selectedIndex = -1;
     private int firstItemY = 0;
     public int width;
     public int height;
     public int viewportHeight = 0;
     public int contentHeight = 0;
     /**
      * Length of the scrollbar thumb, which is viewportHeight squared over contentHeight.
      */
     public int scrollStep = 0;
     /**
      * Vertical shift of the content image, always zero or negative. paint keeps it between calls
      * and changes it only when the selected item leaves the viewport.
      */
     public int scrollY;
     public GameKeyListener leftMenu = null;
     public GameKeyListener rightMenu = null;
     public CommandListener commandTarget = null;
     public int backgroundColor = 0;
     /**
      * How far the view has scrolled inside a selected item taller than the viewport; it is reset
      * whenever the selection moves.
      */
     public int itemScrollOffset = 0;

    /**
     * Header and footer heights are still 0 here, so validateLayout sets viewportHeight to the
     * full canvas height.
     */
    public ScreenBase() throws AppException {

        items = new FormItem[0];
        width = this.getWidth();
        height = this.getHeight();
        validateLayout();
        this.setCommandListener(this);
    }

    public final FormItem getSelectedItem() {
        return items[selectedIndex];
    }

    public final FormItem getItem(int index) {

        return items[index];
    }

    public void paint(Graphics g) {

        g.setColor(backgroundColor);
        g.fillRect(0, 0, width, height);

        if (headerPanel != null) 
            headerPanel.draw(g, 0);

        if (footerPanel != null) 
            footerPanel.draw(g, height - footerHeight);

        if (items == null || items.length == 0) 
            return;

        if (contentHeight > 0) {

            // A new image of the full content height is built on every paint, and the fill clears
            // all of it.
            final Image img = Image.createImage(width, contentHeight);
            final Graphics imageContent = img.getGraphics();
            imageContent.setColor(backgroundColor);
            imageContent.fillRect(0, 0, imageContent.getClipWidth(), imageContent.getClipHeight());

            for (int i = 0; i < items.length; i++) {
                items[i].paintItem(imageContent);
            }

            if (selectedIndex != -1 && contentHeight > viewportHeight) {
                // With viewportHeight 200, scrollY 0 and a selected item at offsetY 300 of height
                // 50, the bottom at 350 is past 200. scrollY becomes -300 + 200 - 50 = -150, so
                // the item ends at the viewport bottom.
                if (items[selectedIndex].height > viewportHeight || scrollY + items[selectedIndex].offsetY + items[selectedIndex].height > viewportHeight) {
                    if (items[selectedIndex].height > viewportHeight) {
                        // An item taller than the viewport is aligned at its top, then moved up by
                        // the itemScrollOffset that keyPressed advances.
                        scrollY = -items[selectedIndex].offsetY - itemScrollOffset;
                    } else {
                        scrollY = -items[selectedIndex].offsetY + viewportHeight - items[selectedIndex].height;
                    }
                } else if (scrollY + items[selectedIndex].offsetY < 0) {
                    scrollY = -items[selectedIndex].offsetY;
                }
                g.drawImage(img, 0, scrollY + (headerPanel != null ? headerHeight : 0), Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(img, 0, headerPanel != null ? headerHeight : 0, Graphics.TOP | Graphics.LEFT);
            }
        }

        // Drawn again so both panels cover any part of the shifted content image that reaches over
        // them.
        if (headerPanel != null) 
            headerPanel.draw(g, 0);

        if (footerPanel != null) 
            footerPanel.draw(g, height - footerHeight);

        g.setColor(0xFFFFFF);

        if (contentHeight <= viewportHeight) 
            g.fillRect(width, headerHeight, 0, viewportHeight);
        else 
        {
            // The thumb position scales the selected offset to the track. offsetY 150,
            // viewportHeight 200, scrollStep 100, contentHeight 400 and a last item of height 50
            // give 150 * 100 / 350 = 42.
            int scrollPos = KeyValueCodec.divide(items[selectedIndex].offsetY * (viewportHeight - scrollStep), contentHeight - items[items.length - 1].height);
            // A thumb that would run past the viewport is pinned to its bottom.
            if (scrollPos + scrollStep > viewportHeight) 
                g.fillRect(width, headerHeight + viewportHeight - scrollStep, 0, scrollStep); 
            else 
                g.fillRect(width, scrollPos + headerHeight, 0, scrollStep);
        } 

        if (items.length > 0) {

            final FormItem item = items[selectedIndex];

            if (item.options.length > 0) {

                if (item.expanded) {

                    // Recomputed on each paint, so options added while the popup is open are
                    // included in its size.
                    item.layoutPopup();
                    int boxStartY = item.offsetY + headerHeight;

                    // The popup follows the item's screen Y, kept at least 6 pixels from the top
                    // and 5 above the screen bottom.
                    if (boxStartY - 1 <= 0 ) {
                        boxStartY = 1 + 5;
                    }
                    else if (boxStartY + item.popupHeight > height) {
                        boxStartY = height - item.popupHeight - 5;
                    }

                    // Centred horizontally, for example (240 - 150) / 2 = 45, then kept 6 pixels
                    // from each edge.
                    int boxStartX = KeyValueCodec.divide((width - item.popupWidth), 2);

                    if (boxStartX + item.popupWidth + 1 + 5 > width) {

                        boxStartX = width - item .popupWidth - 1 - 5 ;

                        if (boxStartX - 1 - 5 <= 0 ) {
                            boxStartX = 1 + 5;
                        }
                        }

                    if (boxStartX -1 - 5 <= 0 ) {
                        boxStartX = 1 + 5;
                    }

                    g.setColor(0x224422);
                    g.fillRoundRect(boxStartX, boxStartY, item.popupWidth, item.popupHeight, 15, 15);
                    g.setColor(16777215);
                    g.drawRoundRect(boxStartX, boxStartY, item.popupWidth, item.popupHeight, 15, 15);

                    boxStartY += 6;

                    for (int i = 0; i < item.header.length; i++) {
                        g.drawString(item.header[i], boxStartX + 5 + 10, boxStartY, Graphics.TOP | Graphics.LEFT);
                        boxStartY += Fonts2.plainFont.getHeight();
                    }

                    if (item.header.length > 0) {
                        boxStartY += 5;
                    }

                    for (int i = 0; i < item.options.length; i++) {

                        final String option = item.options[i];

                        // The highlighted option gets a light bar with black text, and the others
                        // are drawn in white.
                        if (item.selectedIndex == i) {
                            g.setColor(0xDDBBDD);
                            g.fillRoundRect(boxStartX + 1, boxStartY + Fonts2.plainFont.getHeight() * i, item.popupWidth - 1, Fonts2.plainFont.getHeight(), 15, 15);
                            g.setColor(0);
                        } else {
                            g.setColor(16777215);
                        }

                        // Option i sits on the bottom of its
                        // highlight bar at i + 1 lines.
                        g.drawString(option, boxStartX + 5 + 10, boxStartY + Fonts2.plainFont.getHeight() * (i + 1), Graphics.BOTTOM | Graphics.LEFT);
                    }
                }
            }
        }
    } 

    /**
     * viewportHeight 200 and contentHeight 400 give 200 * 200 / 400 = 100. paint reads this only
     * when the content is taller than the viewport.
     */
    private void updateScrollStep() {

        try {
            scrollStep = KeyValueCodec.divide(viewportHeight * viewportHeight, contentHeight);
        } catch (Exception e) {
            scrollStep = 0;
        }
    }

    /**
     * Must run after headerHeight or footerHeight changes. It throws AppException when the panels
     * leave no room.
     */
    private void validateLayout() throws AppException {

        viewportHeight = height - headerHeight - footerHeight;

        if (viewportHeight < 0) {
            throw new AppException("CustomCanvas.screenItemViewableHeight < 0");
        } else {
            updateScrollStep();
        }
    }

    /**
     * Builds the header panel, then stores its height and recomputes the viewport, so a header
     * taller than the screen makes validateLayout throw here.
     */
    public final void setHeader(final String imageName, final String text, final int bgColor, final int fgColor, final Font headerFont) {

        headerPanel = new Panel() {

            public String imageKey;
            public String[] lines;
            public Font font;
            public int textColor;
            public int backgroundColor;
            public int textWidth;
            public int imageWidth;
            private final ScreenBase canvas;

                {
                    canvas = ScreenBase.this;
                    imageKey = imageName;
                    textColor = fgColor;
                    backgroundColor = bgColor;
                    font = headerFont;

                    if (text != null) {
                        // Text wraps 10 pixels narrower than the canvas. The panel height is the
                        // line count times the font height plus 2, and textWidth is the widest
                        // line.
                        lines = TextWrap.wrapText(font, text, canvas.width - 10);
                        height = font.getHeight() * lines.length + 2;
                        for (int i = 0; i < lines.length; i++) {
                            textWidth = (textWidth > font.stringWidth(lines[i]) ? textWidth : font.stringWidth(lines[i]));
                        }
                    }

                    if (imageName != null) {
                        Image image = ImageLoader.get(imageName);

                        imageWidth = image.getWidth();

                        // When text and image fit side by side, the panel takes the taller height;
                        // otherwise the image sits above the text and their heights add. Two
                        // 14-pixel lines give 30, and a 32-pixel image beside 100 pixels of text
                        // raises it to 32.
                        if (textWidth + imageWidth > canvas.width) {
                            height = height + image.getHeight();
                        } else if (height < image.getHeight()) {
                            height = image.getHeight();
                        }
                    }
                }

            public final void draw(Graphics g, int offsetY) {

                g.setColor(backgroundColor);
                g.fillRect(0, offsetY, canvas.width, height);

                int center = g.getClipWidth();
                int imageXOffset = 5;

                // Text is right-aligned 5 pixels from the clip edge, while the image sits 5 pixels
                // from the left. A clip width of 240 and textWidth 100 put the text at 135.
                int textXOffset = center - imageXOffset - textWidth;
                int textYOffset = offsetY;

                if (imageKey != null) {
                    g.drawImage(ImageLoader.get(imageKey), imageXOffset, offsetY, Graphics.TOP | Graphics.LEFT);
                }

                // Text goes below the image when both do not fit on one line
                if (textWidth + imageWidth > canvas.width) {
                    // Reached only when there is an image, since without one imageWidth is 0 and
                    // the wrapped text is at most canvas width minus 10.
                    textYOffset += ImageLoader.get(imageKey).getHeight();
                }

                if (lines != null) {
                    g.setColor(textColor);
                    g.setFont(font);

                   for (int i = 0; i < lines.length; i++) {
                       g.drawString(lines[i], textXOffset, i * font.getHeight() + textYOffset + 1, Graphics.TOP | Graphics.LEFT);
                   }
                }
            }
        };

        headerHeight = headerPanel.height;
        validateLayout();
    }

    public final void addItem(FormItem item) {

        insertItem(item, items.length);
    }

    public final void insertItem(FormItem item, int index) {

        FormItem[] newRootItems = new FormItem[items.length + 1];

        // An out-of-range index appends the item at the end.
        if (index < 0 || index > newRootItems.length - 1) {
            index = newRootItems.length - 1;
        }

        // Inserting X at 1 into A, B, C copies A to slot 0 and B, C to slots 2 and 3, giving A, X,
        // B, C.
        if (index == 0) {
            copyItems(newRootItems, 0, 1, items.length);
        } else if (index == items.length) {
            copyItems(newRootItems, 0, 0, items.length);
        } else {
            copyItems(newRootItems, 0, 0, index);
            copyItems(newRootItems, index, index + 1, items.length - index);
        }

        newRootItems[index] = item;
        items = newRootItems;

        // The first item inserted into an empty list becomes selected and gets the white text and
        // 0 highlight.
        if (selectedIndex == -1) 
        {
            selectedIndex = 0;
            items[selectedIndex].textColor = 16777215;
            items[selectedIndex].highlightColor = 0;
        } 
        else if (selectedIndex >= index) 
        {
            selectedIndex++;
            items[selectedIndex].textColor = 16777215;
            items[selectedIndex].highlightColor = 0;
        }

        // attach runs before refreshLayout, so any height that init sets is counted in the
        // offsets.
        item.attach(this, index);
        refreshLayout();
    }

    /**
     * Stacks items from firstItemY: heights 20 and 30 give offsets 0 and 20 and a contentHeight of
     * 50. With no items, scrollStep is left unchanged.
     */
    public final void refreshLayout() {

        contentHeight = firstItemY;
        if (items == null || items.length == 0) 
            return;

        for (int i = 0; i < items.length; i++) {

            items[i].offsetY = contentHeight;
            items[i].index = i;
            contentHeight += items[i].height;
        }

        updateScrollStep();
    }

    /**
     * Also resets the background to 0 and all scroll state, so the next insertItem selects its
     * item again.
     */
    public final void clearItems() {     

        items = new FormItem[0];
        backgroundColor = 0;

        firstItemY = 0;
        selectedIndex = -1;
        scrollY = 0;
        itemScrollOffset = 0;

        refreshLayout();
    }

    private void copyItems(FormItem[] items, int start, int dest, int len) {    

        System.arraycopy(this.items, start, items, dest, len);
    }

    public final void togglePopup() {

        if (items != null && selectedIndex >= 0 && selectedIndex < items.length && items[selectedIndex].toggleExpanded()) {
            repaint();
        }
    }

    /**
     * UP and DOWN first move within an open popup. Next they scroll through an item taller
     * than the viewport, and only then change the selection. Other actions go to the item first,
     * and rightMenu sees them only if the item did not consume them.
     */
    public void keyPressed(int keyCode) {

        int action = getGameAction(keyCode);

        if (selectedIndex == -1) {

            if (rightMenu != null) 
                rightMenu.onGameAction(action);
            return;

        }

        if (action == DOWN || action == UP) 
        {

            FormItem selectedItem = items[selectedIndex];
            if (selectedItem.options.length > 0 && selectedItem.expanded) 
            {
                // 2 and 1 are the DOWN and UP codes that moveSelection expects, and the open popup
                // consumes the key.
                items[selectedIndex].moveSelection(action == DOWN ? 2 : 1);
                repaint();
                return;
            }

            // Scroll inside an item taller than the viewport before moving the selection
            if (items[selectedIndex].height > viewportHeight) {

                int itemHeight = items[selectedIndex].height;

                if (action == DOWN && itemHeight - itemScrollOffset > viewportHeight) {
                    // Each press scrolls by the smaller of what remains below the viewport and
                    // half the screen height. A 500-pixel item with viewport 200 and screen 240
                    // reaches offsets 120, 240, then 300.
                    itemScrollOffset += (itemHeight - itemScrollOffset - viewportHeight < KeyValueCodec.divide(height, 2) ? itemHeight - itemScrollOffset - viewportHeight : KeyValueCodec.divide(height, 2));
                    repaint();
                    return;
                }

                if (action == UP && itemScrollOffset > 0) {
                    itemScrollOffset -= (itemScrollOffset < KeyValueCodec.divide(height, 2) ? itemScrollOffset : KeyValueCodec.divide(height, 2));
                    repaint();
                    return;
                }
            }

            // rightMenu hears UP and DOWN before the selection moves, and also when the selection
            // cannot move.
            if (rightMenu != null) 
                rightMenu.onGameAction(action);

            items[selectedIndex].textColor = 0;
            items[selectedIndex].highlightColor = 16777215;
            // The selection stops at either end without wrapping. Moving resets itemScrollOffset,
            // so a tall item starts at its top.
            if (action == DOWN) {

                if (selectedIndex + 1 < items.length) {

                    itemScrollOffset = 0;
                    selectedIndex++;
                } 

            } else if (action == UP && selectedIndex > 0) 
            {
                itemScrollOffset = 0;
                selectedIndex--;
            } 
            items[selectedIndex].textColor = 16777215;
            items[selectedIndex].highlightColor = 0;
        }
        else if (items[selectedIndex].handleKey(getGameAction(keyCode)) && rightMenu != null) 
        {
            rightMenu.onGameAction(action);
        }
        repaint();
    }

    public final int getItemCount() {

        return items.length;
    }

    public void commandAction(Command command, Displayable screen) {

        // Cancel while the selected item's popup is open closes the popup and removes the Cancel
        // command. Everything else goes to commandTarget, which must be set first.
        if (items.length > 0 && selectedIndex < items.length && items[selectedIndex].expanded && command == Commands.cancelCommand) {

            togglePopup();
            this.removeCommand(Commands.cancelCommand);
        }
        else

            commandTarget.commandAction(command, screen);
    }

    public abstract class Panel {

        public int height;

        public abstract void draw(Graphics g, int i);
    }
}
