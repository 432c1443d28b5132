import javax.microedition.lcdui.Graphics;

// 精灵（动画角色管理）
// 功能：管理动画播放、碰撞检测、坐标变换、渲染
public final class Sprite {

    private DataTable data;     // 动画数据（精灵图、块布局、动作数据等）
    private boolean visible;   // 可见性标志
    private int x, y;           // 精灵位置坐标（屏幕坐标）
    private int action;        // 当前动作序号（如移动、攻击）
    private int frame;         // 当前单帧索引（块序列号）
    private int frameIndex;    // 当前帧序列索引（在当前动作中的位置）

    // 构造函数
    // @param data 动画数据
    public Sprite(DataTable data) {
	this.data = data;
	this.visible = true;
    }

    // 位置控制方法
    // @param x 绝对X坐标
    // @param y 绝对Y坐标
    public final void setPosition(int x, int y) {
	this.x = x;
	this.y = y;
    }

    // 移动精灵（相对位移）
    // @param dx X轴偏移量
    // @param dy Y轴偏移量
    public final void translate(int dx, int dy) {
	this.x += dx;
	this.y += dy;
    }

    // 获取当前X坐标
    public final int getX() {
	return this.x;
    }

    // 获取当前Y坐标
    public final int getY() {
	return this.y;
    }

    // 可见性控制
    // @param visible 可见性
    public final void setVisible(boolean visible) {
	this.visible = visible;
    }

    // 获取可见性
    public final boolean isVisible() {
	return this.visible;
    }

    // 动作管理
    // 功能：切换动作时重置帧索引
    // @param action 新动作序号
    public final void setAction(int action) {
	if (action >= 0 && action < data.chunkCount) {
	    this.action = action;
	    this.frameIndex = 0;
	} else {
	    System.out.println("设置动作索引越界");
	}
    }

    // 获取当前动作序号
    public final int getAction() {
	return this.action;
    }

    // 单帧索引管理（私有）
    // @param frame 单帧索引
    private void setFrame(int frame) {
	if (frame >= 0 && frame < data.blockCount) {
	    this.frame = frame;
	} else {
	    System.out.println("设置单帧索引越界");
	}
    }

    // 尺寸计算（基于当前单帧）
    // 功能：
    // 1. 基于bounds数据计算宽度（bounds[7] - bounds[6]）
    // 2. 基于bounds数据计算高度（bounds[5] - bounds[4]）
    public final int getWidth() {
	return (data.blocks[frame][1] == 0 ? 0 : this.data.blocks[frame][7])
		- (data.blocks[frame][1] == 0 ? 0 : this.data.blocks[frame][6]);
    }

    public final int getHeight() {
	return (data.blocks[frame][1] == 0 ? 0 : this.data.blocks[frame][5])
		- (data.blocks[frame][1] == 0 ? 0 : this.data.blocks[frame][4]);
    }

    // 帧序列控制
    // 功能：验证frameIndex有效性并更新单帧索引
    // @param frameIndex 帧序列索引
    public final void setFrameIndex(int frameIndex) {
	if (frameIndex >= 0 && frameIndex < this.getFrameCount()) {
	    this.frameIndex = frameIndex;
	    this.setFrame(this.getFrameId(this.frameIndex));
	} else {
	    System.out.println("设置序列索引越界");
	    throw new ArrayIndexOutOfBoundsException();
	}
    }

    // 获取帧序列索引
    public final int getFrameIndex() {
    	return frameIndex;
    }

    // 获取帧ID（单帧索引）
    private int getFrameId(int frameIndex) {
    	return data.chunks[this.action][frameIndex + 4];
    }

    // 获取当前动作的帧序列数量
    public final int getFrameCount() {
    	return this.data.chunks[this.action][1];
    }

    // 播放下一帧
    // 功能：循环播放（frameIndex = (frameIndex+1) % frameCount）
    public final void nextFrame() {
	this.frameIndex = (this.frameIndex + 1) % this.getFrameCount();
	this.setFrame(this.getFrameId(this.frameIndex));
    }

    // 碰撞框处理
    // @param i 碰撞框索引
    // @return 转换后的碰撞框（已加上精灵坐标）
    private int[] getHitBox(int i) {
	int[] hitbox = null;
	int boxIndex = 8 + (this.data.blocks[this.frame][1] << 2) + (i << 2);
	hitbox = GameUtil.transformRect(
	    this.data.blocks[this.frame][boxIndex],
	    this.data.blocks[this.frame][boxIndex + 1],
	    this.data.blocks[this.frame][boxIndex + 2],
	    this.data.blocks[this.frame][boxIndex + 3], 0);
	hitbox[0] += this.x;
	hitbox[1] += this.y;
	return hitbox;
    }

    // 获取当前绘制帧的碰撞框数量
    public final int getHitBoxCount() {
	return this.data.blocks[this.getFrameId(this.frameIndex)][2];
    }

    // 碰撞检测
    // 功能：只检测第一个碰撞框（偏移参数与truth参数未使用）
    // @param sprite 目标精灵
    // @return 是否碰撞
    public final boolean collidesWith(Sprite sprite, int xOffset,
	    int yOffset, boolean truth) {
	if (sprite.visible && this.visible) {
	    if (0 >= this.getHitBoxCount()) {
		System.out.println("碰撞索引越界");
		throw new ArrayIndexOutOfBoundsException();
	    }
	    int[] hitbox1 = sprite.getHitBox(0);
	    int x1 = hitbox1[0], y1 = hitbox1[1], w1 = hitbox1[2], h1 = hitbox1[3];
	    boolean visible = true;
	    hitbox1 = null;
	    int i = 0;
	    sprite = this;

	    if (visible && !sprite.visible) {
		return false;
	    } else if (i >= 0 && i < sprite.getHitBoxCount()) {
		hitbox1 = sprite.getHitBox(i);
		int[] hitbox2 = hitbox1;
		return GameUtil.rectsIntersect(x1, y1, w1, h1, hitbox2[0], hitbox2[1], hitbox2[2],
			hitbox2[3]);
	    } else {
		System.out.println("碰撞索引越界");
		throw new ArrayIndexOutOfBoundsException();
	    }
	} else {
	    return false;
	}
    }

    // 渲染方法
    // 功能：仅可见时绘制
    // @param g 图形上下文
    public final void draw(Graphics g) {
	if (this.visible) {
	    this.drawAt(g, this.x, this.y);
	}
    }

    // 指定位置绘制
    // @param g 图形上下文
    // @param anchorX 目标X坐标
    // @param anchorY 目标Y坐标
    public final void drawAt(Graphics g, int anchorX, int anchorY) {
	int blockRow = this.frame;
	int blockCol = 8;       // 当前块列偏移

	int quad, blockX, blockY, type, angle;
	int srcX, srcY, width, height;
	int screenX, screenY;
	byte rotation;

	DataTable data = this.data;
	int blockCount = data.blocks[blockRow][1];
	int angleClamped = 0;  // 整体变换（固定为0）

	// 遍历精灵的所有块
	for (int k = 0; k < blockCount; k++) {
	    quad = data.blocks[blockRow][blockCol];
	    blockX = data.blocks[blockRow][blockCol + 1];
	    blockY = data.blocks[blockRow][blockCol + 2];
	    type = data.blocks[blockRow][blockCol + 3];
	    angle = 0;

	    // 块类型转换为绘制变换值
	    switch (type) {
	    case 1:
		angle = 6;
		break;
	    case 2:
		angle = 4;
		break;
	    case 3:
		angle = 2;
		break;
	    case 4:
		angle = 7;
		break;
	    case 5:
		angle = 1;
		break;
	    case 6:
		angle = 3;
		break;
	    case 7:
		angle = 5;
		break;
	    default:
		angle = 0;
	    }

	    rotation = (byte) angle;

	    // 从矩形数据表中获取矩形参数
	    srcX = data.quads[quad][0];
	    srcY = data.quads[quad][1];
	    width = data.quads[quad][2];
	    height = data.quads[quad][3];

	    // 实际绘制位置（整体变换为0时直接使用块坐标）
	    if (angleClamped == 0) {
		screenX = blockX;
		screenY = blockY;
	    } else {
		type = width;
		angle = height;
		switch (rotation) {
		case 1:
		case 3:
		case 5:
		case 7:
		    type = height;
		    angle = width;
		    break;
		}
		rotation = Painter.rotationMap[rotation][angleClamped];
		int[] lTransformedCoords = GameUtil.transformRect(blockX,
			blockY, type, angle, angleClamped);
		screenX = lTransformedCoords[0];
		screenY = lTransformedCoords[1];
	    }
	    Painter.drawRegion(g, data.sheet,
		    screenX + anchorX, screenY + anchorY,
		    srcX, srcY, width, height, rotation, 20);

	    blockCol += 4;
	}
    }
}
