/*
 * Holds frame, drawing-command and shape tables as public arrays. The constructor only records the
 * flipped flag, and every array starts as null.
 */
import java.util.Vector;

public final class FrameTable {

	// 每组的首末帧；每帧四项（指令范围序号、时长、dx、dy）；绘制指令，每条四项；图块矩形x,y,w,h
	public short groupFrames[], frames[], commands[], moduleRects[];
	// 弧形、直线、矩形、圆角矩形的参数
	public int arcs[], lines[], rects[], roundRects[];

	// 每张图像的首个图块序号
	public short imageStart[];

	short[]	commandRanges;
	boolean flipped;

	// 内部使用
	Vector items = new Vector();

	protected FrameTable(boolean flipped) {
		this.flipped = flipped;
	}

}
