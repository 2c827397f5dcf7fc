/*
 * Runs the MIDlet's lifecycle. The first startApp builds the canvas, loads resources, shows the
 * canvas, starts ads, opens the main menu and starts the loop. Later startApp calls resume it,
 * pauseApp pauses it, and destroyApp stops the music and the canvas.
 */
import javax.microedition.lcdui.Display;

/** The MIDlet the host starts: it creates the game canvas once and hands pauses to it. */
public class HG extends AdMidlet {

    protected void startApp() {
        // GameState.midlet is set only here, so a startApp after a pause takes the resume branch.
        if (GameState.midlet == null) {
            GameState.midlet = this;
            GameState canvas = new GameState();
            try {
                loadResources();
            } catch (Exception e) {
                // A failed resource load is only printed, and startup goes on.
                e.printStackTrace();
            }
            Display.getDisplay(this).setCurrent(canvas);
            AdManager.start(this, canvas);
            showScreen(MENU_MAIN);
            canvas.start();
        } else {
            GameState.canvas.resume();
        }
    }

    protected void pauseApp() {
        GameState.canvas.pause();
    }

    protected void destroyApp(boolean unconditional) {
        stopMusic();
        if (GameState.canvas != null) {
            GameState.canvas.stop();
        }
    }
}
