/*
 * Full-screen splash. The constructor renders once into an offscreen image the size of the canvas:
 * a fill in the given color, or black when color is -1, with the loaded image centred on it. paint
 * then just copies that image. Key presses go to a GameKeyListener as game actions, but the only
 * public constructor passes null, so presses do nothing.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas  //  for Splash
{
	private Image           image = null;
	private Graphics        buffer = null;
	private GameKeyListener keyListener = null;

	//--------------------------------------------------------------------------
	private SplashCanvas(String imagePath, int color,
					     GameKeyListener keyListener)
	{
		image = Image.createImage(this.getWidth(), this.getHeight());
		buffer = image.getGraphics();
		buffer.setColor( (color == -1) ? 0x000000 : color);
		buffer.fillRect(0, 0, this.getWidth(), this.getHeight());
		Image splash = ImageLoader.get(imagePath);
		buffer.drawImage(splash, (this.getWidth() - splash.getWidth())/2, (this.getHeight() - splash.getHeight())/2, Graphics.LEFT | Graphics.TOP);
		if(keyListener != null) this.keyListener = keyListener;
	}


	//--------------------------------------------------------------------------
	public SplashCanvas(String imagePath, int color) {this(imagePath, color, null);}


	//--------------------------------------------------------------------------
	public final void paint(Graphics g) {g.drawImage(image, 0, 0, 0);}


	//--------------------------------------------------------------------------
	public final void keyPressed(int keyCode) {if(keyListener != null) keyListener.onGameAction(getGameAction(keyCode));}

}
