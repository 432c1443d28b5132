import javax.microedition.lcdui.Image;

/**
 * 遭遇游戏事件类
 */
public final class CgScreen {

  /** 遭遇游戏屏幕类变量 */
  GameScreen owner;

  /** 流程控制器实例 */
  GameFlowController host;

  public Image backImage;
  public Image yeyeImage;

  public Image huliImage;

  public int index;

  private FrameTable animData;

  Mover sprite;

  /**
   * 构造函数
   */
  public CgScreen(GameScreen gameScreen, GameFlowController flowCtrl) {
    // 保留流程控制器实例
    owner = gameScreen;
    host = flowCtrl;
    backImage = GameUtil.loadImage("cg/cg_back");
    yeyeImage = GameUtil.loadImage("cg/yeye");
    huliImage = GameUtil.loadImage("cg/huli");
    try {
      animData = AnimationLoader.loadAnimation("/cg/cg.anu", false, ImageLoader.getInstance());
    } catch (Exception e) {
      System.out.println("error!");
    }
    sprite = new Mover(animData, (GameCanvas.screenWidth >> 1),
        (GameCanvas.screenHeight >> 1));
    sprite.resetCounter(0);
    sprite.load(0);
  }
}
