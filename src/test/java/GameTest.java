import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * 通过 MicroEmulator 在本进程内启动 GameMIDlet, 如宿主一样.
 */
public class GameTest {
    private MIDlet midlet;
    private GameCanvas game;

    @Before
    public void startGame() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "GameMIDlet"});
        midlet = MIDletBridge.getCurrentMIDlet();
        waitFor(new Condition() {
            public boolean holds() {
                game = (GameCanvas)Display.getDisplay(midlet).getCurrent();
                return game != null && !((Boolean)field("loading")).booleanValue();
            }
        });
    }

    interface Condition {
        boolean holds();
    }

    /* 轮询, 上限宽松 */
    static void waitFor(Condition c) throws InterruptedException {
        for (int i = 0; i < 2000 && !c.holds(); i++) {
            Thread.sleep(5);
        }
        assertTrue(c.holds());
    }

    @Test
    public void startsOnLevelZero() throws Exception {
        LevelBoard board = (LevelBoard)field("board");
        assertEquals(9, game.loadProgress);
        assertEquals(1, board.grid[3][4]);
        assertEquals(10, board.grid[game.player.y][game.player.x]);
        int gold = 0;
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                if (board.grid[y][x] == 9) {
                    gold++;
                }
            }
        }
        assertEquals(1, gold);
        Image screen = Image.createImage(176, 220);
        game.paint(screen.getGraphics());
        int[] pixel = new int[1];
        // 标靶 x=4, y=3: 中心在 (4 + 7 * 12, 120 - 12 - 12)
        screen.getRGB(pixel, 0, 1, 88, 96, 1, 1);
        assertEquals(0xFF00FF, pixel[0] & 0xFFFFFF);
    }

    /* 读取画布的私有字段 */
    Object field(String name) {
        try {
            java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(game);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
