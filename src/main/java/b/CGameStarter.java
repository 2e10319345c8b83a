/*
 * MIDlet lifecycle entry point: the constructor records the instance and builds one GameScreen,
 * startApp refreshes it, pauseApp pauses the game, and destroyApp clears the display before
 * signalling shutdown.
 */
package b;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CGameStarter extends MIDlet {
    
	static 	 GameScreen canvas 		= null;
	
	// Instancia da propria classe
  	static CGameStarter instance;  	

    	public CGameStarter() 
	{		
		instance = this;
			
        	// Canvas 
        	canvas = new GameScreen();        
    	}

	public final void startApp()
	{
		canvas.refreshScreen();
	}
    
    	protected final void pauseApp()
	{
		canvas.pauseGame();
	}
    
    	protected final void destroyApp (boolean unconditional) 
	{
   		// The screen is detached before notifyDestroyed, which tells the platform the MIDlet has
   		// entered the destroyed state.
   		Display.getDisplay(this).setCurrent(null);
            	notifyDestroyed();
    	}
}
