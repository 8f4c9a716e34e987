/*
 * MIDlet entry point that builds one game canvas and forwards lifecycle events to it, and on
 * destroy shuts the canvas down before stopping its thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class DOUBLEDRAGON extends MIDlet {
	private GameCanvas gameCanvas = null;
	public Display display;
	private boolean started = false;

	public DOUBLEDRAGON() {
		this.display = Display.getDisplay(this);
		this.gameCanvas = new GameCanvas(this);
	}

	public final void startApp() {
		this.display.setCurrent(this.gameCanvas);
		// The first startApp only displays the canvas. Later calls, after pauseApp sent
		// hideNotify, also send showNotify.
		if (this.started) {
			this.gameCanvas.showNotify();
		}
		this.started = true;
	}

	public final void pauseApp() {
		this.gameCanvas.hideNotify();
	}

	public final void destroyApp(boolean unconditional) {
		// The canvas shuts down before its thread is stopped.
		this.gameCanvas.shutdown();
		this.gameCanvas.stopThread();
	}
}
