/*
 * Parses a binary data resource into three tables of int arrays, read in order from one stream:
 * frame rectangles, blocks and chunks. It also keeps the given sheet image. Each block and chunk
 * row stores its allocated length in slot 0 and its counts next, so variable-length rows can be
 * walked. Read errors become a RuntimeException, and the stream is closed either way.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * 数据表类
 * 
 * 
 */
public final class DataTable {

  /**
   * 位图表图片
   */
  public Image sheet;

  /**
   * 帧矩形数据表，长度为帧数
   */
  public int[][] quads;

  /**
   * 碰撞盒数据表
   */
  public int[][] blocks;

  /**
   * 动作数据表
   */
  public int[][] chunks;

  /**
   * 帧矩形数据项数
   */
  private int entryCount;

  /**
   * 碰撞数据数据项数
   */
  public int blockCount;

  /**
   * 动作数据项数
   */
  public int chunkCount;

  /**
   * 从资源文件中载入
   * 
   * @param path 文件路径
   * @param sheet 位图表
   */
  public DataTable(String path, Image sheet) {
    InputStream is = this.getClass().getResourceAsStream(path);
    DataInputStream dis = new DataInputStream(is);
    try {

      // 跳过文件头
      dis.readInt();

      // Six header bytes are skipped in all: one int and then these two bytes.
      dis.readByte();
      dis.readByte();

      // 帧数
      entryCount = dis.readInt();
      // 二维数组长度定义
      quads = new int[entryCount][4];
      // Each rectangle is four ints read in order.
      for (int i = 0; i < quads.length; i++) {
        quads[i][0] = dis.readInt();

        quads[i][1] = dis.readInt();
        quads[i][2] = dis.readInt();
        quads[i][3] = dis.readInt();
      }

      // 读取碰撞数据
      // 碰撞盒数量
      blockCount = dis.readInt();
      // 碰撞数据表长度
      blocks = new int[blockCount][];
      for (int i = 0; i < blocks.length; i++) {
        // The three counts c, e and s set how many 4-, 4- and 2-int rows follow the fixed header.
        int c = dis.readInt();
        int e = dis.readInt();
        int s = dis.readInt();

        // 计算数组长度
        int len = 8 + (c << 2) + (e << 2) + (s << 1);
        // The row has eight header slots, then four ints per c row, four per e row and two per s
        // row; for example, c=1, e=2 and s=3 give 8+4+8+6=26.
        blocks[i] = new int[len];
        // 用分配的长度作为第一项数据
        blocks[i][0] = len;

        blocks[i][1] = c;
        blocks[i][2] = e;
        blocks[i][3] = s;

        // Slots 4 to 7 hold four more ints read straight after the counts.
        blocks[i][4] = dis.readInt();
        blocks[i][5] = dis.readInt();
        blocks[i][6] = dis.readInt();
        blocks[i][7] = dis.readInt();

        int index = 8;
        for (int row = 0; row < c; row++) {
          for (int len1 = 0; len1 < 4; len1++) {
            blocks[i][index + len1] = dis.readInt();
          }
          index += 4;
        }
        // 读取所有 E
        for (int row = 0; row < e; row++) {
          for (int len1 = 0; len1 < 4; len1++) {
            blocks[i][index + len1] = dis.readInt();
          }
          index += 4;
        }
        // 读取所有 S
        for (int row = 0; row < s; row++) {
          for (int len1 = 0; len1 < 2; len1++) {
            blocks[i][index + len1] = dis.readInt();
          }
          index += 2;
        }

      }
      // 读取动作列表数据
      // 动作数量
      chunkCount = dis.readInt();
      // 动作数据表长度
      chunks = new int[chunkCount][];
      for (int i = 0; i < chunks.length; i++) {
        int c = dis.readInt();
        // This value is read as a signed byte and widened, so it ranges from -128 to 127.
        int startBlock = dis.readByte();

        // 动作头占用四个元素
        int len = c + 4;
        // For example, c=5 gives a row of 9: the length, the count, the start byte, one int, then
        // the five values.
        chunks[i] = new int[len];
        // 用分配的长度作为第一项数据
        chunks[i][0] = len;

        chunks[i][1] = c;
        chunks[i][2] = startBlock;
        chunks[i][3] = dis.readInt();

        int index = 4;
        for (int row = 0; row < c; row++) {
          chunks[i][index++] = dis.readInt();
        }
      }

      // 载入图片表
      this.sheet = sheet;
    } catch (IOException e) {
      e.printStackTrace();
      // Only the exception's text is carried into the RuntimeException.
      throw new RuntimeException(e.toString());
    } finally {
      try {
        // A failure to close is ignored, so it cannot replace the parse result or the exception
        // already thrown.
        dis.close();
      } catch (IOException e) {
      }
    }
  }
}
