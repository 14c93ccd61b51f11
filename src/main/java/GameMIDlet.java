import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 宿主启动的 MIDlet: 建立游戏画布, 设为当前画面并启动.
 */
public final class GameMIDlet extends MIDlet {
    private GameCanvas game;

    protected final void startApp() {
        game = new GameCanvas();
        Display.getDisplay(this).setCurrent(game);
        game.start();
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }
}
