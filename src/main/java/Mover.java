import javax.microedition.lcdui.game.Sprite;

/**
 * 动作精灵类
 * 
 */
public final class Mover extends RenderLayer {

  private int x;
  private int y;

  /**
   * 位移器构造函数。
   * 
   * @param animData 动画数据
   * @param x 横坐标
   * @param y 纵坐标
   */
  public Mover(FrameTable animData, int x, int y) {
    super(animData);
    this.x = x;
    this.y = y;
  }

  public final byte getFlip() {
    return Sprite.TRANS_NONE;
  }

  public final int getOriginX() {
    return x;
  }

  public final int getOriginY() {
    return y;
  }

  /**
   * 偏移精灵坐标。
   * 
   * @param dx 向右偏移量。
   * @param dy 向下偏移量。
   */
  public final void shift(int dx, int dy) {
    x += dx;
    y += dy;
  }
}
