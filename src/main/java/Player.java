/**
 * 玩家棋子: 所在格子和 LevelBoard.checkCell 给它的效果.
 */
public final class Player {
    public int x;               // 列
    public int y;               // 行
    public int status;          // 状态, 0 时才能到达标靶
    public int effect;          // 效果: 1冰块 2沙地 3tan 5炸弹
    /**
     * Decremented once per GameCanvas tick until 0; effect itself stays set afterwards.
     */
    public int effectTime;      // 效果剩余时间
}
