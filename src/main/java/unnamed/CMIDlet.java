/*
 * Hands the MIDlet lifecycle to a single CGame canvas. The canvas is built on the first start and
 * shown again on every resume. A pause outside game state 15 sets hiddenPaused.
 */
package unnamed;

import game.CGame;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet
{
	private static CGame game;
	public void destroyApp(boolean unconditional)
	{
		game = null;
	}
	public void pauseApp()
	{
		if (CGame.gameState != 15)
			CGame.hiddenPaused = true;
	}
	public void startApp()
	{
		if (game == null)
			game = new CGame(this);
		Display.getDisplay(this).setCurrent(game);
	}
}
