/*
 * Boots GameMIDlet in a headless MicroEmulator and waits until its GameCanvas is current and
 * loaded, then drives it as the host would. Tests edit the board's grid directly, press keys
 * through getKeyCode so that keyPressed maps them back to game actions, and poll the game thread's
 * results with waitFor. Private canvas fields are read by reflection, and a reload is detected
 * when the grid array is replaced.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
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
                return game != null && loaded();
            }
        });
    }

    interface Condition {
        boolean holds();
    }

    /* 轮询, 上限宽松 */
    static void waitFor(Condition c) throws InterruptedException {
        // 6000 polls of 5 ms give about 30 seconds before failing.
        for (int i = 0; i < 6000; i++) {
            if (c.holds()) {
                return;
            }
            Thread.sleep(5);
        }
        fail("timed out");
    }

    @Test
    public void startsOnLevelZero() throws Exception {
        LevelBoard board = (LevelBoard)field("board");
        // A fresh level loads with 9 steps, so progress ends at 9.
        assertEquals(9, game.loadProgress);
        // Level 0's target, value 1, sits at x 4, y 3.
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
        // 随机的金在 (4,4) 时会画在标靶上
        board.grid[4][4] = 0;
        Image screen = Image.createImage(176, 220);
        game.paint(screen.getGraphics());
        int[] pixel = new int[1];
        // 标靶 x=4, y=3: 中心在 (4 + 7 * 12, 120 - 12 - 12)
        screen.getRGB(pixel, 0, 1, 88, 96, 1, 1);
        // The centre works out to 88,96; the mask drops the alpha byte before comparing with
        // magenta.
        assertEquals(0xFF00FF, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void movesScoreGoldAndAreStopped() throws Exception {
        final int[][] grid = ((LevelBoard)field("board")).grid;
        // 棋子从 (0,7) 出发, grid[y][x]
        grid[7][1] = 9;
        grid[7][2] = 7;
        grid[6][1] = 2;
        // UP raises x and moves onto the gold. Scoring and clearing happen on the game thread,
        // hence the wait.
        press(Canvas.UP);
        assertPlayerAt(1, 7);
        waitFor(new Condition() {
            public boolean holds() {
                return game.score == 1000 && grid[7][1] == 0;
            }
        });
        // 撞碎木箱, 棋子不动
        press(Canvas.UP);
        assertEquals(8, grid[7][2]);
        assertPlayerAt(1, 7);
        // 棋盘边缘和路障
        press(Canvas.RIGHT);
        press(Canvas.LEFT);
        assertPlayerAt(1, 7);
        // 木箱碎了可以走
        press(Canvas.UP);
        assertPlayerAt(2, 7);
        // 角落
        game.player.x = 6;
        press(Canvas.UP);
        assertPlayerAt(6, 7);
    }

    @Test
    public void iceRunsOutAndBombIsUsedOnce() throws Exception {
        final int[][] grid = ((LevelBoard)field("board")).grid;
        // Ice at (1,7) with a bomb right beside it at (2,7).
        grid[7][1] = 3;
        grid[7][2] = 5;
        press(Canvas.UP);
        waitFor(new Condition() {
            public boolean holds() {
                return game.player.effect == 1 && game.player.effectTime > 0;
            }
        });
        // 站在冰上, 效果不重新开始, 倒数到0
        waitFor(new Condition() {
            public boolean holds() {
                return game.player.effectTime == 0;
            }
        });
        // The effect stays 1 after its time runs out; only effectTime reaches 0.
        assertEquals(1, game.player.effect);
        press(Canvas.UP);
        waitFor(new Condition() {
            public boolean holds() {
                // Stepping on the bomb sets effect 5 and clears the cell, so it is used only once.
                return game.player.effect == 5 && grid[7][2] == 0;
            }
        });
    }

    @Test
    public void targetLoadsNextLevelAndLevelSevenLoadsLevelZero() throws Exception {
        // Eight target hits cover levels 0 through 7, so the last one wraps back to level 0.
        for (int n = 1; n <= 8; n++) {
            final int[][] grid = ((LevelBoard)field("board")).grid;
            for (int y = 0; y < 8; y++) {
                for (int x = 0; x < 8; x++) {
                    if (grid[y][x] == 1) {
                        // Placing the player on the target cell lets the game thread reach the
                        // target and load the next level.
                        game.player.x = x;
                        game.player.y = y;
                    }
                }
            }
            waitForNewBoard(grid);
            assertFalse(game.targetReached);
            if (n == 1) {
                // After the first hit, level 1 is loaded with its target at x 7, y 3.
                assertEquals(1, ((LevelBoard)field("board")).grid[3][7]);
            }
        }
        assertEquals(1, ((LevelBoard)field("board")).grid[3][4]);
        // A new level starts near 750 ticks; the delta of 2 allows for ticks that have already
        // run.
        assertEquals(750, game.timeLimit, 2);
    }

    @Test
    public void timeRunOutRestartsTheLevel() throws Exception {
        int[][] grid = ((LevelBoard)field("board")).grid;
        // Two ticks bring the time to 0, which reloads level 0 with a fresh grid.
        game.timeLimit = 2;
        waitForNewBoard(grid);
        assertEquals(1, ((LevelBoard)field("board")).grid[3][4]);
        assertTrue(game.timeLimit > 700);
    }

    @Test
    public void pauseReleasesImagesAndContinueKeepsTheLevel() throws Exception {
        final int[][] grid = ((LevelBoard)field("board")).grid;
        // The crate at (1,7) is broken by the UP press, which leaves the player at (0,7).
        grid[7][1] = 7;
        press(Canvas.UP);
        game.score = 3000;
        game.timeLimit = 500;
        // MIDletAccess calls the lifecycle methods as the host would, pausing and restarting the
        // same canvas.
        MIDletAccess host = MIDletBridge.getMIDletAccess(midlet);
        host.pauseApp();
        assertEquals(8, game.loadProgress);
        assertFalse(loaded());
        host.startApp();
        waitFor(new Condition() {
            public boolean holds() {
                // The time dropping below 500 shows that the restarted loop is ticking again.
                return loaded() && game.timeLimit < 500;
            }
        });
        assertEquals(8, game.loadProgress);
        // The same grid object means the board was continued, not reloaded.
        assertSame(grid, ((LevelBoard)field("board")).grid);
        assertEquals(8, grid[7][1]);
        assertPlayerAt(0, 7);
        assertEquals(3000, game.score);
        // Only a few ticks can pass, so the time stays close to the saved 500.
        assertTrue(game.timeLimit > 490);
        press(Canvas.UP);
        assertPlayerAt(1, 7);
    }

    /**
     * Waits until a load replaces the grid array and loading has cleared.
     */
    void waitForNewBoard(final int[][] grid) throws InterruptedException {
        waitFor(new Condition() {
            public boolean holds() {
                return ((LevelBoard)field("board")).grid != grid && loaded();
            }
        });
    }

    void press(int action) {
        // getKeyCode turns the game action into a key code so that getGameAction in keyPressed
        // maps it back.
        game.keyPressed(game.getKeyCode(action));
    }

    void assertPlayerAt(int x, int y) {
        assertEquals(x, game.player.x);
        assertEquals(y, game.player.y);
    }

    /* 载入完毕 */
    boolean loaded() {
        // Reflection returns the private boolean boxed, hence the cast and unboxing.
        return !((Boolean)field("loading")).booleanValue();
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
