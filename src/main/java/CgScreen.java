/*
 * Sets up a cutscene holder: it keeps the screen and manager, loads a backdrop and two portrait
 * images, loads the cg animation table through the shared image loader, and places it in a Mover
 * centred on the canvas.
 */
import javax.microedition.lcdui.Image;

/**
 * 遭遇游戏事件类
 */
public final class CgScreen {

  /** 遭遇游戏屏幕类变量 */
  GameScreen screen;

  /** 流程控制器实例 */
  GameManager manager;

  public Image stripImage;
  public Image leftPortraitImage;

  public Image rightPortraitImage;

  public int tick;

  private FrameTable animData;

  Mover anim;

  /**
   * 构造函数
   */
  public CgScreen(GameScreen gameScreen, GameManager flowCtrl) {
    // 保留流程控制器实例
    screen = gameScreen;
    manager = flowCtrl;
    stripImage = GameUtil.loadImage("cg/cg_back");
    leftPortraitImage = GameUtil.loadImage("cg/yeye");
    rightPortraitImage = GameUtil.loadImage("cg/huli");
    try {
      animData = AnimationLoader.loadAnimation("/cg/cg.anu", false, ImageLoader.getInstance());
    } catch (Exception e) {
      System.out.println("error!");
      // The error is printed and then rethrown, so construction fails with the loader's exception.
      throw e;
    }
    // Halving with a shift centres the mover; for example, a 240×320 canvas gives (120, 160).
    anim = new Mover(animData, (GameCanvas.screenWidth >> 1),
        (GameCanvas.screenHeight >> 1));
    anim.setLoop(0);
    anim.load(0);
  }
}
