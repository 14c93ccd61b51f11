/*
 * The entry point the host drives. startApp creates the canvas once, shows it and starts its
 * thread. pauseApp stops the loop and releases images, and a later startApp continues the kept
 * board.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 宿主启动的 MIDlet: 建立游戏画布, 设为当前画面并启动; 暂停时释放图片, 再启动时继续.
 */
public final class GameMIDlet extends MIDlet {
    private GameCanvas game;

    protected final void startApp() {
        // 暂停后再启动时继续同一个画布
        if (game == null) {
            game = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(game);
        game.start();
    }

    protected final void pauseApp() {
        game.pause();
    }

    protected final void destroyApp(boolean unconditional) {
        game.stop();
    }
}
