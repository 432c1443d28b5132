/*
 * Runs the app lifecycle on static state: init records the instance, sets running to true, and
 * builds a GameCanvas that it gives the Display. quit clears both fields and then notifies the
 * platform.
 */
import com.MIDletWrapper;

import javax.microedition.lcdui.Display;

public class _Project extends MIDletWrapper {

	public _Project() {
	}

	protected void STARTAPP() {
	}
	public void init() {
		instance 	= this;
		running		= true;

		// 建立一个新的GameCanvas对象
		canvas = new GameCanvas();
		//为新建MIDlet程序设置当前显示的对象
		canvas.setDisplay(Display.getDisplay(this));
	}
	// 暂停时，若流程控制器已创建则让画布执行隐藏处理
	protected void pauseApp() {
		if (canvas.manager!=null){
			canvas.hideNotify();
			
		}
	}
	protected void destroyApp(boolean unconditional) throws javax.microedition.midlet.MIDletStateChangeException {
		quit();
	}

	/**
	 * Clears the static handle and flag before notifyDestroyed, so other code reading them sees
	 * the app as stopped.
	 */
	public final void quit() {
		instance = null;
		running = false;
		// 通知应用管理器，应用程序已经销毁。
		notifyDestroyed();
	}

	public static boolean running;
	public static _Project instance = null;
	private GameCanvas canvas;
}
