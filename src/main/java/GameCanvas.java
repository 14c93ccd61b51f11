/*
 * Runs the game on its own thread: start creates the thread, whose run loads a level and then
 * ticks about every 100 ms. Each tick lets the board check the player's cell, counts down the
 * effect time and the time limit, and reloads on a reached target or when time runs out. Key
 * presses move the player between ticks but are ignored while loading is set. pause ends the loop
 * and frees images, and the next start continues the same board because grid is already non-null.
 * paint draws either a progress bar from loadProgress over loadSteps, or the board, player, score
 * and time.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 游戏画布: 在自己的线程里载入关卡, 绘制载入进度条或棋盘, 棋子, 分数和剩余时间.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Set back to 0 on every load; after a fresh level loads it reaches 9, so 9 of 9 fills the
     * bar.
     */
    public int loadProgress;            // 载入进度
    /**
     * Counted in ticks of about 100 ms and shown divided by 10, so 750 reads as TIME 75.
     */
    public int timeLimit;               // 剩余时间
    public int score;                   // 分数
    public boolean targetReached;       // 到达标靶
    public Random random;
    public Player player;               // 玩家棋子
    private LevelBoard board;           // 棋盘
    private int level;                  // 当前关卡
    /**
     * Divisor for the bar width: 9 for a fresh level and 8 when continuing, following load's
     * isContinue.
     */
    private int loadSteps;              // 载入总步数
    private boolean loading;            // 载入中, 不绘制棋盘
    private Thread thread;              // 游戏线程

    public GameCanvas() {
        setFullScreenMode(true);
        random = new Random();
        board = new LevelBoard(this);
        loading = true;
        loadSteps = 9;
    }

    /* 启动游戏线程 */
    public final void start() {
        thread = new Thread(this);
        thread.start();
    }

    /* 停止游戏循环 */
    public final void stop() {
        // Clearing thread makes run's loop test fail on its next pass, so the loop ends after the
        // current tick; the thread is not interrupted.
        thread = null;
    }

    /* 暂停: 停止游戏循环, 显示载入画面并释放图片 */
    public final void pause() {
        stop();
        loading = true;
        loadProgress = 0;
        // Matches the continue count, so the bar is scaled for the continue load that the next
        // start performs.
        loadSteps = 8;
        board.releaseImages();
    }

    /* 游戏循环: 每约100毫秒处理棋子所在格子, 效果时间和时限倒数 */
    public final void run() {
        // 暂停后继续上次的棋盘, 第一次启动时棋盘还是 null
        load(board.grid != null);
        // The loop runs only while this thread is still the one stored by start, so stop or a
        // later start ends it.
        while (thread == Thread.currentThread()) {
            board.checkCell();
            if (player.effectTime > 0) {
                player.effectTime--;
            }
            // One unit per tick, so a value of 2 reaches 0 on the second tick and the same level
            // is reloaded.
            timeLimit--;
            if (targetReached) {
                // 只有0到7关有标靶, 第7关之后回到第0关
                level = (level + 1) % 8;
                load(false);
            } else if (timeLimit <= 0) {
                // 时间到, 重玩本关
                load(false);
            }
            repaint();
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
            }
        }
    }

    /* 载入关卡: 新关卡的棋子放在值为10的格子; 继续时棋盘和棋子不变 */
    private void load(boolean isContinue) {
        loading = true;
        loadProgress = 0;
        // The bar's scale is set before loadLevel runs because paint can be called while loading
        // is still true.
        loadSteps = isContinue ? 8 : 9;
        board.loadLevel(level, isContinue);
        if (!isContinue) {
            targetReached = false;
            player = new Player();
            // Every cell is scanned. If several hold 10, the last in row-major order wins. If none
            // does, the new Player keeps its default position 0,0.
            for (int y = 0; y < 8; y++) {
                for (int x = 0; x < 8; x++) {
                    if (board.grid[y][x] == 10) {
                        player.x = x;
                        player.y = y;
                    }
                }
            }
        }
        // Cleared only after player is set, so keyPressed and paint do not touch player before it
        // exists.
        loading = false;
        repaint();
    }

    /* 按键: 斜向棋盘上 UP x+1, DOWN x-1, RIGHT y+1, LEFT y-1 */
    protected final void keyPressed(int keyCode) {
        if (loading) {
            return;
        }
        // Works on copies, so a blocked move leaves the player untouched; for example, UP from
        // (0,7) tries (1,7).
        int x = player.x;
        int y = player.y;
        switch (getGameAction(keyCode)) {
            case UP:
                x++;
                break;
            case DOWN:
                x--;
                break;
            case RIGHT:
                y++;
                break;
            case LEFT:
                y--;
                break;
            default:
                // Other keys change nothing and skip the repaint.
                return;
        }
        // 不出棋盘, 不进角落和路障
        if (x < 0 || x > 7 || y < 0 || y > 7 || board.grid[y][x] == 99 || board.grid[y][x] == 2) {
            return;
        }
        // A crate keeps the player in place. Once markHit has changed the cell to something other
        // than 7, 2 or 99, the next press can enter it.
        if (board.grid[y][x] == 7) {
            // 撞碎木箱, 棋子不动
            board.markHit(x, y);
        } else {
            player.x = x;
            player.y = y;
        }
        repaint();
    }

    protected final void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0x000000);
        if (loading) {
            // 载入进度条
            g.drawRect(27, 100, 121, 9);
            // Scales 0..loadSteps to 0..120 pixels inside the 121-wide frame; for example, 4 of 8
            // steps draws 60.
            g.fillRect(28, 101, loadProgress * 120 / loadSteps, 8);
            return;
        }
        board.paint(g);
        // 棋子: 与格子同样的位置, x 居中, 底边对齐
        g.setColor(0xFF0000);
        // A cell's screen base is x = 4 + (x + y) * 12 and y = 120 + (y - x) * 12. From (0,7) the
        // 12-pixel circle's box starts at 82,186.
        g.fillArc(4 + (player.x + player.y) * 12 - 6,
                120 + (player.y - player.x) * 12 - 18,
                12,
                12,
                0,
                360);
        // Resets the clip to the whole canvas so the text below is drawn even if board.paint left
        // a smaller clip.
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0x000000);
        g.drawString("SCORE " + score, 2, 206, Graphics.TOP | Graphics.LEFT);
        // Right-aligned at x 174 so the right edge of the time stays fixed as the number of digits
        // changes.
        g.drawString("TIME " + timeLimit / 10, 174, 206, Graphics.TOP | Graphics.RIGHT);
    }
}
