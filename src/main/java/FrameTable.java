import java.util.Vector;

public final class FrameTable {

	// 原始segment内部的x,y,w,h值存于此
	public short srcX[], srcY[], srcWidth[], srcHeight[];
	// 翻转,变换后的顶点位置存于此
	public int dstX[], dstY[], dstWidth[], dstHeight[];

	// 图元渲染顺序
	public short order[];

	short[]	pending;
	boolean flipped;

	// 内部使用
	Vector items = new Vector();

	protected FrameTable(boolean flipped) {
		this.flipped = flipped;
	}

}
