import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// 游戏画布类
// 功能：主游戏循环、渲染控制、全局资源管理
public final class GameCanvas extends FullCanvas implements Runnable {

    // 静态全局变量
    public static int screenWidth = 240, screenHeight = 320;   // 屏幕尺寸
    public static Font font = Font.getFont(Font.FACE_SYSTEM,
	    Font.STYLE_PLAIN, Font.SIZE_SMALL);    // 全局字体
    public static final int lineHeight = GameCanvas.font.getHeight(); // 字体高度

    // 实例变量
    private Display display;   // 显示控制器
    public GameManager manager;   // 流程与音频控制器
    private GameScreen world;          // 游戏主界面
    private long frameStart, frameTime; // 帧时间统计

    // 构造方法
    // 功能：
    // 1. 启用全屏模式
    // 2. 初始化基础对象和关联
    // 3. 创建加载对象
    // 4. 启动游戏线程
    protected GameCanvas() {
	super.setFullScreenMode(true);

	// 初始化流程控制器和游戏界面
	manager = new GameManager();
	world = new GameScreen();
	manager.initialize(world);

	// 初始化游戏界面关键资源
	GameScreen screen = world;
	screen.progress = manager;
	screen.heroImage = GameUtil.loadImage("images/hero");

	// 加载精灵数据（角色动画）
	screen.menuCursor = new Sprite(
	    new DataTable("/sprite/hero_cover.sprite", screen.heroImage));
	screen.springHeroSprite = new Sprite(
	    new DataTable("/sprite/hero_spring.sprite", screen.heroImage));
	screen.summerHeroSprite = new Sprite(
	    new DataTable("/sprite/hero_summer.sprite", screen.heroImage));
	screen.autumnHeroSprite = new Sprite(
	    new DataTable("/sprite/hero_autumn.sprite", screen.heroImage));
	screen.winterHeroSprite = new Sprite(
	    new DataTable("/sprite/hero_winter.sprite", screen.heroImage));

	// 初始化游戏角色
	screen.player = new PlayerController(screen, screen.progress);

	// 切换到初始状态
	screen.changeState((byte) 1);

	// 启动主游戏线程
	(new Thread(this)).start();
    }

    // 设置显示控制器
    // @param d 显示控制器
    // 功能：关联显示对象并立即切换到当前画布
    public final void setDisplay(Display d) {
	this.display = d;
	this.display.setCurrent(this);
    }

    // 重写画布绘制方法
    // @param g 图形上下文
    // 功能：代理给GameScreen处理实际绘制
    public final void paint(Graphics g) {
	world.paint(g);
    }

    // 功能：捕获按键事件
    // 代理给GameScreen处理
    protected final void keyPressed(int keyCode) {
	world.keyPressed(keyCode);
    }

    // 功能：捕获按键释放事件
    // 代理给GameScreen处理
    protected final void keyReleased(int keyCode) {
	world.keyReleased(keyCode);
    }

    // 功能：
    // 1. 调用系统垃圾回收
    // 2. 标记游戏提示显示
    // 3. 暂停音频播放
    protected final void hideNotify() {
	if (GameManager.currentState == 49) {
	    return;
	} else {
	    System.gc();
	    world.suspended = true;
	    try {
		if (manager.musicOn && manager.musicPlayer != null) {
		    manager.musicPlayer.stop();
		}
		if (manager.effectsOn && manager.sfxPlayer != null) {
		    manager.sfxPlayer.stop();
		}
	    } catch (Exception e) {
	    }
	}
    }

    // 主游戏循环线程
    // 功能：
    // 1. 帧率控制（100ms/帧）
    // 2. 更新游戏状态
    // 3. 请求重绘
    // 4. 帧时间补偿
    public final void run() {
	while (_Project.running) {
	    frameStart = System.currentTimeMillis();

	    world.update(); // 更新游戏逻辑
	    repaint(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight); // 请求重绘

	    // 帧时间控制
	    frameTime = System.currentTimeMillis() - frameStart;
	    try {
		if (frameTime < 100)
		    Thread.sleep(100 - frameTime);
	    } catch (Exception ignored) {
	    }

	}
    }
}
