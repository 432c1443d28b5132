import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 渲染层（多帧动画播放器）
// 功能：管理帧序列播放、绘制指令解析渲染、图形基元绘制
public abstract class RenderLayer {
    // 帧数据表（包含帧边界、绘制指令等数据）
    private FrameTable map;

    private int position,   // 读写帧序列序号（当前播放帧索引）
	    		count,		// 动画层中帧序列数量
			    group,		// 当前播放的组序号
    			loopTarget,	// 循环播放标记（<0为停止，>=0为下次循环起始帧索引）
    			step,		// 当前帧序列的绘制指令执行进度
    			commandStart;	// 当前帧序列在绘制指令表中的起始索引  

    // 构造函数
    // @param map 帧数据表
    public RenderLayer(FrameTable map) {
	this.map = map;
    }

    // 加载动画层
    // @param layerId 未使用，始终加载第0组
    /**
     * 功能：
     * 1. 将动画层组序号重置为0
     * 2. 计算该组包含的帧序列数量
     * 3. 调用setFrame(0)初始化读写序号为0
     */
    public final void load(int layerId) {
	group = 0;
	int startFrame = map.groupFrames[group << 1], endFrame = map.groupFrames[(group << 1) + 1];
	count = endFrame - startFrame + 1;
	setFrame(0);
    }

    // 获取帧序列数量
    // @return 帧序列数量
    public final int getFrameCount() {
	return count;
    }

    // 获取当前读写帧序列序号
    // @return 当前帧序列序号（0开始）
    /**
     * 功能：
     * 用于获取当前播放帧序列的逻辑序号（非绝对帧索引）
     * 通过映射表获取绝对帧索引时，公式为：absoluteFrame = map.groupFrames[group*2] + position
     */
    public final int getFrame() {
	return position;
    }

    // 设置指定序号的帧序列（重置播放进度）
    // @param p 要设置的帧序列序号
    /**
     * 功能：
     * 1. 设置当前帧序号
     * 2. 重置帧内指令进度（step=0）
     * 3. 获取当前帧的指令起始索引（commandStart）
     */
    public final void setFrame(int p) {
	position = p;
	int frameId = map.groupFrames[group << 1] + p;
	commandStart = map.frames[frameId << 2];
	step = 0;
    }

    // 设置循环起始帧
    // @param n 未使用
    /**
     * 功能：
     * 将循环起始帧索引（loopTarget）设置为0
     */
    public final void setLoop(int n) {
	loopTarget = 0;
    }

    // 推进一步播放进度
    /**
     * 功能：
     * 1. 检查当前帧的当前指令是否执行完毕（step >= 总指令数）
     * 2. 如果未完成，执行下一条指令（step++）
     * 3. 如果已完成，检查是否到达帧序列末尾：
     *    - 若未到末尾，切换到下一帧并按帧偏移量移动
     *    - 若已到末尾且loopTarget>=0，重置为循环位置
     */
    public final void nextFrame() {
	int frameId = map.groupFrames[group << 1] + position;
	int duration = map.frames[(frameId << 2) + 1]; // 当前帧的持续时长

	// 检查当前帧是否执行完毕
	if (step < duration) {
	    step++;
	    return;
	}

	// 切换到下一帧
	if (position >= count - 1) {
	    if (loopTarget >= 0) {
		position = loopTarget - 1;
	    } else {
		return; // 播放结束
	    }
	}

	// 设置下一帧并按偏移量移动
	setFrame(position + 1);
	int newFrameId = map.groupFrames[group << 1] + position;
	int offsetX = map.frames[(newFrameId << 2) + 2]; // 帧偏移X
	int offsetY = map.frames[(newFrameId << 2) + 3]; // 帧偏移Y
	this.shift(getFlip() == 1 ? -offsetX : offsetX, getFlip() == 2 ? -offsetY : offsetY);
	step++;
    }

    // 绘制当前帧的绘制指令（核心渲染方法）
    // @param g 图形上下文
    /**
     * 功能：
     * 1. 从commandRanges表获取指令范围（起始→结束）
     * 2. 遍历指令并解析：
     *    - 绘制图片（根据翻转标记调整坐标和图片）
     *    - 绘制图形基元（线、矩形、圆角矩形、弧形）
     * 3. 根据翻转标记调整坐标变换
     */
    public final void paint(Graphics g) {
	// 从commandRanges表获取指令范围
	int i = map.commandRanges[commandStart << 1], s = map.commandRanges[(commandStart << 1) + 1];

	// 保存原始裁剪区域
	int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();

	while (i < s) {
	    short command = map.commands[i++];
	    int x = map.commands[i++], y = map.commands[i++];
	    byte t = (byte) map.commands[i++];

	    if ((t & 0x01) == 0) { // 绘制图片
		// 解析图片帧信息
		byte frame = (byte) ((t & 0xF8) >> 3);
		byte flip = (byte) ((t & 0x07) >> 1);
		int p = command << 2;
		int mx = map.moduleRects[p++];
		int my = map.moduleRects[p++];
		int w = map.moduleRects[p++];
		int h = map.moduleRects[p];

		// 计算翻转类型
		byte trans = getFlip();
		if (flip == trans) {
		    flip = 0;
		} else if ((flip != 0) && (trans != 0)) {
		    // 水平与垂直翻转不能同时使用，跳过该指令
		    System.out.println("FLIP H and FLIP V, cannot be used at a same time, use your own implementation");
		    g.setClip(cx, cy, cw, ch);
		    continue;
		} else {
		    flip += trans;
		}

		// 根据翻转类型调整坐标
		if (trans == 1) {
		    x = -x;
		    x -= w;
		} else if (trans == 2) {
		    y = -y;
		    y -= h;
		}

		// 绘制图片（支持翻转图片和普通图片）
		if (map.flipped) {
		    Image[] images = ((Image[][]) map.items.elementAt(frame))[command
			- map.imageStart[frame]];
		    Image anImg = images[flip];
		    g.drawImage(anImg, x + getOriginX(), y + getOriginY(), Graphics.TOP | Graphics.LEFT);
		} else {
		    Image[] anImg = (Image[]) map.items.elementAt(frame);
		    if (flip == 1) {
			mx = anImg[0].getWidth() - w - mx;
		    } else if (flip == 2) {
			my = anImg[0].getHeight() - h - my;
		    }
		    x += getOriginX();
		    y += getOriginY();
		    g.clipRect(x, y, w, h);
		    g.drawImage(anImg[flip], x - mx, y - my,
			    Graphics.TOP | Graphics.LEFT);
		}
	    } else {
		// 绘制图形基元
		switch (t) {
		case 1:
		case 3:
		    // 弧形
		    int x1 = map.arcs[command * 5],
			    y1 = map.arcs[command * 5 + 1],
			    x2 = map.arcs[command * 5 + 2],
			    y2 = map.arcs[command * 5 + 3],
			    color = map.arcs[command * 5 + 4];
		    boolean fill = (t == 3);

		    // 根据翻转调整坐标
		    byte flip = getFlip();
		    if (flip == 1) {
			x = -x - x1;
		    } else if (flip == 2) {
			y = -y - y1;
		    }
		    x += getOriginX();
		    y += getOriginY();
		    g.setColor(color);
		    if (fill) {
			g.fillArc(x, y, x1, y1, x2, y2);
		    } else {
			g.drawArc(x, y, x1, y1, x2, y2);
		    }
		    break;
		case 5: // 直线
		    // 坐标
		    x1 = map.lines[command * 3];
		    y1 = map.lines[command * 3 + 1];
		    // 颜色
		    color = map.lines[command * 3 + 2];

		    // 根据翻转调整坐标
		    flip = getFlip();
		    if (flip == 1) {
			x = -x;
			x1 = -x1;
		    } else if (flip == 2) {
			y = -y;
			y1 = -y1;
		    }

		    x += getOriginX();
		    x1 += getOriginX();
		    y += getOriginY();
		    y1 += getOriginY();

		    g.setColor(color);
		    g.drawLine(x, y, x1, y1);
		    break;
		case 7:
		case 9:
		    // 矩形
		    x1 = map.rects[command * 3];
		    y1 = map.rects[command * 3 + 1];
		    color = map.rects[command * 3 + 2];
		    fill = (t == 9);

		    g.setColor(color);

		    // 根据翻转调整坐标
		    byte trans = getFlip();
		    if (trans == 1) {
			x = -x;
			x -= x1;
		    } else if (trans == 2) {
			y = -y;
			y -= y1;
		    }
		    x += getOriginX();
		    y += getOriginY();
		    if (fill) {
			g.fillRect(x, y, x1, y1);
		    } else {
			g.drawRect(x, y, x1, y1);
		    }
		    break;
		case 11:
		case 13:
		    // 圆角矩形
		    x1 = map.roundRects[command * 5];
		    y1 = map.roundRects[command * 5 + 1];
		    x2 = map.roundRects[command * 5 + 2];
		    y2 = map.roundRects[command * 5 + 3];
		    color = map.roundRects[command * 5 + 4];
		    fill = (t == 13);

		    // 根据翻转调整坐标
		    trans = getFlip();
		    if (trans == 1) {
			x = -x - x1;
		    } else if (trans == 2) {
			y = -y - y1;
		    }
		    x += getOriginX();
		    y += getOriginY();
		    g.setColor(color);
		    if (fill) {
			g.fillRoundRect(x, y, x1, y1, x2, y2);
		    } else {
			g.drawRoundRect(x, y, x1, y1, x2, y2);
		    }
		    break;
		}
	    }
	    // 恢复裁剪区域
	    g.setClip(cx, cy, cw, ch);
	}
    }

    // 以下为抽象方法，需在子类中实现
    protected abstract void shift(int x, int y); // 坐标偏移
    protected abstract byte getFlip();   // 获取翻转类型
    protected abstract int getOriginX(); // 获取原点X
    protected abstract int getOriginY(); // 获取原点Y
}
