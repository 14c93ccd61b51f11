/*
 * Holds an 8×8 grid of integer cell codes for one level, loads the cell sprites, fills the grid
 * for a chosen level, draws it as an isometric board and applies the player's current cell to the
 * player and score. loadLevel must run before paint or checkCell, since both read grid and paint
 * draws the images; every image load or release adds one to game.loadProgress and repaints. paint
 * is called once per frame: it draws every cell, then the queued wood and tan animations, and
 * advances the shared animFrame counter that picks sprite frames. checkCell and markHit change the
 * grid during play, so later paints show the change.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelBoard {
    private GameCanvas game;
    private Image targetImage;          // 标靶图片
    private Image blockImage;           // 路障图片
    private Image iceImage;             // 冰块图片
    private Image sandImage;            // 沙地图片
    private Image woodImage;            // 木箱图片
    private Image bombImage;            // 炸弹图片
    private Image goldImage;            // 金图片
    private Image tanImage;             // tan图片
    /**
     * Indexed grid[y][x]: the first index is the row (player.y), the second the column (player.x).
     * Beyond the codes listed in loadLevel, 0 is empty, 99 marks the two fixed corners and 8 is a
     * broken wood box.
     */
    public int[][] grid;        // 棋盘
    /**
     * Counts 0..120 in paint and then wraps to 0; sprite strips use it modulo 2, 3 or 4 to pick a
     * frame.
     */
    private int animFrame;                  // 动画帧
    // 木箱碎裂效果
    private Vector woodEffects;
    // tan动画效果
    private Vector tanEffects;
    
    public LevelBoard(GameCanvas game) {
        this.game = game;
        this.woodEffects = new Vector();
        this.tanEffects = new Vector();
    }
    
    /* 载入图片并生成关卡 */
    public final void loadLevel(int level, boolean isContinue) {
        // Each load is followed by a progress step, so eight steps come from images. If one
        // createImage throws, the rest of this block is skipped, those images keep their earlier
        // values, and level setup still goes on.
        try {
            this.targetImage = Image.createImage("/target.png");
            game.loadProgress++;
            game.repaint();
            this.blockImage = Image.createImage("/luzhang.png");
            game.loadProgress++;
            game.repaint();
            this.iceImage = Image.createImage("/ice.png");
            game.loadProgress++;
            game.repaint();
            this.sandImage = Image.createImage("/sand.png");
            game.loadProgress++;
            game.repaint();
            this.woodImage = Image.createImage("/wood.png");
            game.loadProgress++;
            game.repaint();
            this.bombImage = Image.createImage("/bomb.png");
            game.loadProgress++;
            game.repaint();
            this.tanImage = Image.createImage("/tan.png");
            game.loadProgress++;
            game.repaint();
            this.goldImage = Image.createImage("/gold.png");
            game.loadProgress++;
            game.repaint();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // The frame counter resets on both paths; when isContinue is true the current grid and
        // both effect vectors are kept, so an earlier board is reused as it is.
        this.animFrame = 0;
        // 载入新关卡或上次游戏棋盘
        if (!isContinue) {
            // 清空效果向量
            woodEffects.removeAllElements();
            tanEffects.removeAllElements();
            // 释放原来的棋盘
            this.grid = null;
            // 重新生成8*8棋盘
            grid = new int[8][8];
            for (int i = 0; i < grid.length; i++) {
                for (int j = 0; j < grid[i].length; j++) {
                    grid[i][j] = 0;
                }
            }
            // Ninth progress step, taken only when a new board is built.
            game.loadProgress++;
            game.repaint();
            // 两个角落设为占用
            grid[0][0] = 99;
            // Both corners hold 99, so the gold search below never picks them. Because the search
            // starts at (0,0), it always draws random cells at least once.
            grid[7][7] = 99;
            // 格子取值: 1标靶 2路障 3冰块 4沙地 5炸弹 6tan 7木箱 9金
            switch (level) {
                // Each level case sets one code 1 cell, one code 10 cell, its obstacles and
                // game.timeLimit. Here grid[3][4] = 1 puts the code 1 cell in row y=3, column x=4.
                // Any level outside 0..7 falls to default, which adds no cells and leaves
                // timeLimit unchanged.
                case 0:
                    grid[3][4] = 1;
                    // Code 10 has no case in paint or checkCell, so it is neither drawn nor
                    // applied here. Each level sets exactly one such cell.
                    grid[7][0] = 10;
                    // 时限
                    game.timeLimit = 750;
                    break;
                case 1:
                    grid[3][7] = 1;
                    grid[4][1] = 10;
                    grid[2][7] = 2;
                    grid[2][6] = 2;
                    grid[3][6] = 2;
                    grid[4][6] = 2;
                    game.timeLimit = 750;
                    break;
                case 2:
                    grid[0][4] = 1;
                    grid[6][6] = 10;
                    grid[6][4] = 3;
                    grid[0][5] = 3;
                    grid[0][3] = 4;
                    grid[1][5] = 2;
                    grid[1][3] = 2;
                    grid[4][2] = 7;
                    grid[4][4] = 7;
                    game.timeLimit = 750;
                    break;
                case 3:
                    grid[1][5] = 1;
                    grid[7][2] = 10;
                    grid[1][4] = 2;
                    grid[1][6] = 2;
                    grid[1][1] = 3;
                    grid[0][5] = 4;
                    grid[3][6] = 5;
                    grid[5][5] = 6;
                    grid[3][2] = 7;
                    grid[6][4] = 7;
                    game.timeLimit = 900;
                    break;
                case 4:
                    grid[6][7] = 1;
                    grid[7][3] = 10;
                    grid[6][6] = 2;
                    grid[6][4] = 2;
                    grid[6][3] = 2;
                    grid[6][2] = 2;
                    grid[7][2] = 2;
                    grid[1][6] = 3;
                    grid[1][1] = 3;
                    grid[4][2] = 4;
                    grid[4][3] = 4;
                    grid[4][4] = 4;
                    grid[2][3] = 5;
                    grid[7][6] = 6;
                    game.timeLimit = 900;
                    break;
                case 5:
                    grid[1][6] = 1;
                    grid[7][0] = 10;
                    grid[3][0] = 2;
                    grid[6][1] = 2;
                    grid[7][3] = 2;
                    grid[5][4] = 2;
                    grid[4][2] = 4;
                    grid[2][1] = 4;
                    grid[1][4] = 4;
                    grid[3][5] = 5;
                    grid[0][7] = 6;
                    grid[7][6] = 6;
                    grid[1][5] = 7;
                    grid[1][7] = 7;
                    grid[0][6] = 7;
                    grid[2][6] = 7;
                    game.timeLimit = 900;
                    break;
                case 6:
                    grid[4][7] = 1;
                    grid[4][0] = 10;
                    grid[4][1] = 2;
                    grid[5][1] = 2;
                    grid[6][5] = 3;
                    grid[7][0] = 4;
                    grid[6][1] = 4;
                    grid[5][4] = 4;
                    grid[3][1] = 5;
                    grid[7][2] = 5;
                    grid[2][5] = 5;
                    grid[0][7] = 6;
                    grid[1][0] = 6;
                    grid[3][7] = 7;
                    grid[5][7] = 7;
                    grid[3][6] = 7;
                    grid[4][6] = 7;
                    grid[5][6] = 7;
                    game.timeLimit = 1050;
                    break;
                case 7:
                    grid[0][6] = 1;
                    grid[6][1] = 10;
                    grid[0][1] = 2;
                    grid[2][2] = 2;
                    grid[3][5] = 2;
                    grid[6][5] = 2;
                    grid[5][7] = 2;
                    grid[4][4] = 3;
                    grid[4][2] = 4;
                    grid[5][3] = 4;
                    grid[1][3] = 5;
                    grid[5][2] = 5;
                    grid[3][7] = 5;
                    grid[7][0] = 5;
                    grid[7][4] = 6;
                    grid[3][0] = 6;
                    grid[6][0] = 7;
                    grid[6][2] = 7;
                    grid[5][1] = 7;
                    grid[7][1] = 7;
                    grid[0][5] = 7;
                    grid[0][7] = 7;
                    grid[1][6] = 7;
                    game.timeLimit = 1050;
                    break;
                default:
                    break;
            }
            // 新增金
            int x = 0;
            // The loop keeps picking random cells until it finds a 0, so gold never covers a
            // placed cell or a corner.
            int y = 0;
            // 是空格才可以新增
            while (grid[y][x] != 0) {
                // 放置在随机位置
                x = Math.abs(game.random.nextInt() % 8);
                // nextInt() % 8 lies in -7..7, so Math.abs gives 0..7. For example, -13 % 8 = -5,
                // which becomes 5.
                y = Math.abs(game.random.nextInt() % 8);
            }
            // Exactly one gold cell is placed on each new board.
            grid[y][x] = 9;
        }
    }
    
    /* 释放图片资源 */
    public final void releaseImages() {
        // Makes the same eight progress steps and repaints as image loading, so unloading can be
        // shown too. loadLevel must run again before paint draws any image cell.
        this.targetImage = null;
        game.loadProgress++;
        game.repaint();
        this.blockImage = null;
        game.loadProgress++;
        game.repaint();
        this.iceImage = null;
        game.loadProgress++;
        game.repaint();
        this.sandImage = null;
        game.loadProgress++;
        game.repaint();
        this.woodImage = null;
        game.loadProgress++;
        game.repaint();
        this.bombImage = null;
        game.loadProgress++;
        game.repaint();
        this.tanImage = null;
        game.loadProgress++;
        game.repaint();
        this.goldImage = null;
        game.loadProgress++;
        game.repaint();
    }
    
    /* 绘制棋盘 */
    public final void paint(Graphics g) {
        // Moves the origin to (4,120). The cell in row i and column j anchors at ((j+i)*12,
        // (i-j)*12), so row 0 column 0 lands at screen (4,120) and row 0 column 7 at screen
        // (88,36). Rows go up and columns go down, so screen y only grows. Lower cells are
        // therefore drawn later and overlap the ones behind them.
        g.translate(4, 120);
        for (int i = 0; i < grid.length; i++) {
            for (int j = grid[i].length - 1; j >= 0; j--) {
                // Restores the full 176×204 screen clip in translated coordinates before each
                // cell, because the sprite cases narrow it.
                g.setClip(-4,
                        -120,
                        176,
                        204);
                switch (grid[i][j]) {
                    case 1:
                        // 标靶
                        g.drawImage(targetImage,
                                (j + i) * 12,
                                (i - j) * 12,
                                Graphics.BOTTOM | Graphics.HCENTER);
                        break;
                    case 2:
                        // 路障
                        g.drawImage(blockImage,
                                (j + i) * 12,
                                (i - j) * 12,
                                Graphics.BOTTOM | Graphics.HCENTER);
                        break;
                    case 3:
                        // 冰块
                        g.setClip((j + i - 1) * 12,
                                (i - j - 2) * 12,
                                24,
                                24);
                        // Shows one 24×24 box whose top-left is 12 left of and 24 above the
                        // anchor. The ice image is a horizontal strip, shifted left by frame*24 so
                        // that only one frame falls inside the clip. For example, animFrame 5
                        // gives 5 % 3 = 2, a shift of 48, which shows the third frame.
                        g.drawImage(iceImage,
                                (j + i - 1) * 12 - (animFrame % 3) * 24,
                                (i - j - 2) * 12,
                                Graphics.TOP | Graphics.LEFT);
                        break;
                    case 4:
                        // 沙地
                        g.setClip((j + i - 1) * 12,
                                (i - j - 2) * 12,
                                24,
                                24);
                        // Same strip method as ice, with four frames taken from animFrame % 4.
                        g.drawImage(sandImage,
                                (j + i - 1) * 12 - (animFrame % 4) * 24,
                                (i - j - 2) * 12,
                                Graphics.TOP | Graphics.LEFT);
                        break;
                    case 5:
                        // 炸弹
                        g.setClip((j + i - 1) * 12,
                                (i - j - 2) * 12,
                                24,
                                24);
                        // Two-frame strip, chosen by animFrame % 2.
                        g.drawImage(bombImage,
                                (j + i - 1) * 12 - (animFrame % 2) * 24,
                                (i - j - 2) * 12,
                                Graphics.TOP | Graphics.LEFT);
                        break;
                    case 6:
                        // tan
                        g.setClip((j + i - 1) * 12,
                                (i - j) * 12 - 45,
                                24,
                                45);
                        // Clips a 24×45 box standing on the anchor. The tan image has two 45-pixel
                        // rows; even j+i lifts the image by 90 and shows the top row, while odd
                        // j+i lifts it by 45 and shows the lower row. For example, row 1 column 2
                        // gives a sum of 3, which is odd. Only the first column is used, since
                        // animFrame is not read here.
                        g.drawImage(tanImage,
                                (j + i - 1) * 12,
                                (i - j) * 12 - 90 +
                                45 * ((j + i) % 2),
                                Graphics.TOP | Graphics.LEFT);
                        break;
                    case 7:
                        // 木箱
                        g.setClip((j + i - 1) * 12,
                                (i - j - 2) * 12,
                                24,
                                24);
                        g.drawImage(woodImage,
                                (j + i - 1) * 12,
                                (i - j - 2) * 12,
                                Graphics.TOP | Graphics.LEFT);
                        break;
                    case 8:
                        // 碎裂的木箱
                        g.setClip((j + i - 1) * 12,
                                (i - j - 2) * 12,
                                24,
                                24);
                        // Shows the third 24-pixel column of the wood strip, the same frame
                        // paintWoodEffects draws last. The broken box therefore stays on that
                        // image after its animation ends.
                        g.drawImage(woodImage,
                                (j + i - 1) * 12 - 2 * 24,
                                (i - j - 2) * 12,
                                Graphics.TOP | Graphics.LEFT);
                        break;
                    case 9:
                        // 金
                        g.setClip((j + i - 1) * 12,
                                (i - j - 2) * 12,
                                24,
                                24);
                        // Gold alternates between two frames with animFrame % 2.
                        g.drawImage(goldImage,
                                (j + i - 1) * 12 - (animFrame % 2) * 24,
                                (i - j - 2) * 12,
                                Graphics.TOP | Graphics.LEFT);
                        break;
                    default:
                        break;
                }
            }
        }
        // 绘制效果
        this.paintWoodEffects(g);
        this.paintTanEffects(g);
        // Undoes the translation and restores the full clip so later drawing by the caller is not
        // affected.
        g.translate(-4, -120);
        g.setClip(0,
                0,
                176,
                204);
        // Gives 121 values, 0 through 120, before the counter wraps back to 0.
        if (animFrame < 360 / 3) {
            animFrame++;
        } else {
            animFrame = 0;
        }
    }
    
    /* 处理棋子所在格子 */
    public final void checkCell() {
        // Reads the cell under the player, so player.x and player.y must both be in 0..7.
        switch (grid[game.player.y][game.player.x]) {
            case 1:
                // 标靶
                if (game.player.status == 0) {
                    game.targetReached = true;
                }
                break;
            case 3:
                // 冰块
                if (game.player.effectTime == 0) {
                    game.player.effectTime = 3;
                    game.player.effect = 1;
                }
                break;
            case 4:
                // 沙地
                if (game.player.effectTime == 0) {
                    // Sand lasts 51 ticks, compared with 3 for ice.
                    game.player.effectTime = 3 * 17;
                    game.player.effect = 2;
                }
                break;
            case 5:
                // 炸弹, 从棋盘移除
                if (game.player.effectTime == 0) {
                    // The bomb cell is cleared when it triggers, so each bomb fires once.
                    grid[game.player.y][game.player.x] = 0;
                    game.player.effectTime = 3 * 2;
                    game.player.effect = 5;
                }
                break;
            case 6:
                // tan
                if (game.player.effectTime == 0) {
                    // The tan cell stays on the board, so it can trigger again once effectTime is
                    // back to 0. Each trigger also queues one tan animation at the player's cell.
                    game.player.effectTime = 2 * 5;
                    game.player.effect = 3;
                    // 显示tan动画效果
                    this.addTanEffect(game.player.x, game.player.y);
                }
                break;
            case 9:
                // 消除金
                grid[game.player.y][game.player.x] = 0;
                game.score += 1000;
                break;
            default:
                break;
        }
    }
    
    // 添加木箱碎裂效果
    public final void markHit(int x, int y) {
        // x and y must be in 0..7. The cell becomes 8 at once, so the static broken sprite remains
        // after the effect ends.
        // x, y, 帧
        woodEffects.addElement(new int[] {x, y, 0});
        grid[y][x] = 8;
    }
    
    // 绘制木箱碎裂效果
    private void paintWoodEffects(Graphics g) {
        // Element 0 is x (column) and element 1 is y (row), so the anchor ((x+y)*12, (y-x)*12)
        // matches paint's cell position. Frames 0, 1 and 2 are drawn on three successive paints,
        // and the entry is removed on the paint that draws frame 2.
        for (int i = 0; i < woodEffects.size(); i++) {
            int[] woodEffect = (int[])woodEffects.elementAt(i);
            g.setClip((woodEffect[0] + woodEffect[1] - 1) * 12,
                    (woodEffect[1] - woodEffect[0] - 2) * 12,
                    24,
                    24);
            g.drawImage(woodImage,
                    (woodEffect[0] + woodEffect[1] - 1) * 12 -
                    woodEffect[2] * 24,
                    (woodEffect[1] - woodEffect[0] - 2) * 12,
                    Graphics.TOP | Graphics.LEFT);
            if (woodEffect[2] < 2) {
                woodEffect[2]++;
            } else {
                // The index goes back by one so the element that shifts into slot i is still
                // handled this pass.
                woodEffects.removeElementAt(i--);
            }
        }
    }
    
    // 添加tan动画效果
    private void addTanEffect(int x, int y) {
        // x, y, 帧
        tanEffects.addElement(new int[] {x, y, 0});
    }
    
    // 绘制tan动画效果
    private void paintTanEffects(Graphics g) {
        for (int i = 0; i < tanEffects.size(); i++) {
            int[] tanEffect = (int[])tanEffects.elementAt(i);
            g.setClip((tanEffect[0] + tanEffect[1] - 1) * 12,
                    (tanEffect[1] - tanEffect[0]) * 12 - 45,
                    24,
                    45);
            // Picks the image row by the parity of x+y, as paint does for tan cells. For example,
            // x=2 and y=3 give 5, which is odd, so the image top is (3-2)*12-45 = -33. Frame 0..2
            // chooses the 24-pixel column.
            switch ((tanEffect[0] + tanEffect[1]) % 2) {
                case 0:
                    g.drawImage(tanImage,
                            (tanEffect[0] + tanEffect[1] - 1) * 12 -
                            tanEffect[2] * 24,
                            (tanEffect[1] - tanEffect[0]) * 12 - 90,
                            Graphics.TOP | Graphics.LEFT);
                    break;
                case 1:
                    g.drawImage(tanImage,
                            (tanEffect[0] + tanEffect[1] - 1) * 12 -
                            tanEffect[2] * 24,
                            (tanEffect[1] - tanEffect[0]) * 12 - 45,
                            Graphics.TOP | Graphics.LEFT);
                    break;
                default:
                    break;
            }
            if (tanEffect[2] < 2) {
                tanEffect[2]++;
            } else {
                // Removed after its third frame, and the index goes back by one just as in
                // paintWoodEffects.
                tanEffects.removeElementAt(i--);
            }
        }
    }
}
