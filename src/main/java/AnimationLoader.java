/*
 * Reads a binary animation resource into a FrameTable, filling its tables in the exact order the
 * stream lays them out, so each read depends on every earlier one having consumed the right number
 * of bytes. Frame data, per-state box data and per-image module data are flattened into short or
 * int arrays with fixed strides, and start and end indices into them are stored alongside. For
 * each image it also gathers which flipped variants the boxes ask for, loads the base picture for
 * known resource names, builds the needed flipped copies and appends them to the table's items.
 * Any failure, checked or not, is passed on unchanged through rethrow.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 动画加载器。
 * 
 */
public final class AnimationLoader {

  /**
   * 载入动画数据。
   * 
   * @param filename 动画数据文件文件名。
   * @param flag 未使用
   * @param loader 动画图像加载器
   * @return 建立好的动画帧表
   * @throws IOException 如果文件读取失败。
   */
  public static FrameTable loadAnimation(String filename, boolean flag, ImageLoader loader) {
    // The outer try lets checked exceptions from the stream reads leave through rethrow even
    // though the method declares no throws clause.
    try {
      if (loader == null) {
        throw new IllegalArgumentException("Image Loader cannot be null");
      }
      FrameTable animData = new FrameTable(false);

      // The resource is looked up through the String class, so the filename must be an absolute
      // path such as "/cg/cg.anu".
      DataInputStream in = new DataInputStream(new String().getClass().getResourceAsStream(filename));
      // 帧动作数据

      short[] _SpriteFrame;
      short[] _ActionFrame;

      short[] _ActionBoxOffset;
      short[] _BoxVertex;

      short[] _ModuleRect;
      short[] _ModuleStart;

      // 各种模块数据

      int[] _TxFrame;
      int[] _TxFunctions;
      int[] _TxImage;
      int[] _TxBlocks;

      try {

        // The leading short and UTF string are read only to move past them; their values are not
        // kept.
        in.readShort();

        in.readUTF();
        // The count is a signed byte, so there are at most 127 pairs, two slots each; for example,
        // 3 entries fill indices 0 to 5.
        byte num_Color = in.readByte();

        _SpriteFrame = new short[num_Color << 1];
        for (int index0 = 0; index0 < num_Color; index0++) {

          _SpriteFrame[(index0 << 1)] = in.readShort();

          _SpriteFrame[(index0 << 1) + 1] = in.readShort();
        }

        short numFrames = in.readShort();

        // Each frame takes four slots: a short, a byte widened to short, then two shorts, so frame
        // n starts at n*4.
        _ActionFrame = new short[(numFrames << 2)];
        for (int index1 = 0; index1 < numFrames; index1++) {

          _ActionFrame[(index1 << 2)] = in.readShort();

          _ActionFrame[(index1 << 2) + 1] = in.readByte();

          _ActionFrame[(index1 << 2) + 2] = in.readShort();

          _ActionFrame[(index1 << 2) + 3] = in.readShort();
        }

        // 碰撞盒数据，每个盒占四项
        short boxDataLength = in.readShort();
        // Each box takes four slots, so a length of 20 means 5 boxes; numBoxes is used later to
        // scan every box's fourth slot.
        int numBoxes = boxDataLength >> 2;
        _ActionBoxOffset = new short[boxDataLength];

        short numStates = in.readShort();
        short startVertexNum = 0;// 首顶点索引
        // Each state takes two slots holding the first and last index of its box data in
        // _ActionBoxOffset.
        _BoxVertex = new short[numStates << 1];

        // startVertexNum keeps counting across states, so the ranges are contiguous; the per-state
        // counts must add up to boxDataLength/4, or the writes run past the array.
        for (int i = 0; i < numStates; i++) {
          _BoxVertex[(i << 1)] = startVertexNum;

          // For example, a first state with 2 boxes writes slots 0 to 7 and records [0, 7]; a
          // following state with no boxes records [8, 7], an end below its start.
          short num_ActionItem = in.readShort();
          for (int j = 0; j < num_ActionItem; j++) {
            _ActionBoxOffset[startVertexNum++] = in.readShort();
            _ActionBoxOffset[startVertexNum++] = in.readShort();
            _ActionBoxOffset[startVertexNum++] = in.readShort();
            // This fourth value is a byte holding the flip bits and the image index that are
            // decoded later.
            _ActionBoxOffset[startVertexNum++] = in.readByte();
          }

          // 末顶点索引
          _BoxVertex[(i << 1) + 1] = (short) (startVertexNum - 1);
        }

        short num_TxFrame = in.readShort();// 块数

        byte numImages = in.readByte();

        // Each module takes four shorts, counted across all images; num_TxFrame must equal the sum
        // of every image's module count.
        _ModuleRect = new short[(num_TxFrame << 2)];
        short moduleVertex = 0;
        _ModuleStart = new short[numImages];
        short moduleCount = 0;

        for (int i = 0; i < numImages; i++) {

          // This is the number of modules in earlier images; for example, if image 0 has 3
          // modules, image 1 starts at module 3, which is slot 12 of _ModuleRect.
          _ModuleStart[i] = moduleCount;

          short numModules = in.readShort();

          for (int j = 0; j < numModules; j++) {
            _ModuleRect[moduleVertex++] = in.readShort();

            _ModuleRect[moduleVertex++] = in.readShort();

            _ModuleRect[moduleVertex++] = in.readShort();

            _ModuleRect[moduleVertex++] = in.readShort();
          }

          moduleCount += numModules;

          // 汇总引用该图像的碰撞盒的翻转标志
          byte key = 0;
          // Only boxes whose lowest bit is clear and whose bits 3 to 7 name this image contribute,
          // and their bits 1 and 2 are ORed into key, so key gathers every flip such a box asks
          // for.
          for (int j = 0; j < numBoxes; j++) {

            short state = _ActionBoxOffset[(j << 2) + 3];

            // The mask keeps bits 3 to 7, which gives an image index from 0 to 31.
            byte imageIndex = (byte) ((state & 0XF8) >> 3);

            if (((state & 0X0001) == 0) && (imageIndex == i)) {
              key |= state & 0X7;
            }
          }
          // Bit 0 of every contributing state is zero, so one right shift leaves flip from 0 to 3:
          // 1 needs a mirrored copy, 2 a mirrored-and-rotated copy, and 3 both. For example, state
          // 0x0A has bit 0 clear, image index 1 and bits 1 and 2 equal to 2, so image 1 gets key 2
          // and flip 1.
          byte flip = (byte) (key >> 1);
          String name = filename;
          ImageLoader loader1 = loader;
          // Each known resource name maps image index i to a fixed picture path; for any other
          // name the loader's current images array is left as it is and is used for this image.
          if (name.equals("/anu/logo.anu")) {
            // A fresh array is made on each pass because the previous pass's array is already
            // stored in items and would otherwise be overwritten. Slot 0 holds the base picture,
            // and slots 1 and 2 hold the flipped copies.
            loader1.images = new Image[9];
            if (i == 0) {
              loader1.images[0] = ImageLoader.loadImage("/logo/logo_00.png");
            } else if (i == 1) {
              loader1.images[0] = ImageLoader.loadImage("/logo/logo_01.png");
            } else if (i == 2) {
              loader1.images[0] = ImageLoader.loadImage("/logo/logo_02.png");
            } else if (i == 3) {
              loader1.images[0] = ImageLoader.loadImage("/logo/logo_03.png");
            } else if (i == 4) {
              loader1.images[0] = ImageLoader.loadImage("/logo/logo_04.png");
            } else if (i == 5) {
              loader1.images[0] = ImageLoader.loadImage("/logo/logo_05.png");
            } else if (i == 6) {
              loader1.images[0] = ImageLoader.loadImage("/logo/logo_06.png");
            } else if (i == 7) {
              loader1.images[0] = ImageLoader.loadImage("/logo/logo_07.png");
            } else if (i == 8) {
              loader1.images[0] = ImageLoader.loadImage("/logo/logo_08.png");
            }
          }
          if (name.equals("/cg/cg.anu")) {
            loader1.images = new Image[14];
            if (i == 0) {
              loader1.images[0] = ImageLoader.loadImage("/cg/cg_back.png");
            } else if (i == 1) {
              loader1.images[0] = ImageLoader.loadImage("/images/nest_hero.png");
            } else if (i == 2) {
              loader1.images[0] = ImageLoader.loadImage("/cg/shizi.png");
            } else if (i == 3) {
              loader1.images[0] = ImageLoader.loadImage("/cg/tuzi.png");
            } else if (i == 4) {
              loader1.images[0] = ImageLoader.loadImage("/cg/huli.png");
            } else if (i == 5) {
              loader1.images[0] = ImageLoader.loadImage("/cg/hudie.png");
            } else if (i == 6) {
              loader1.images[0] = ImageLoader.loadImage("/cg/qingwa.png");
            } else if (i == 7) {
              loader1.images[0] = ImageLoader.loadImage("/cg/small_pic.png");
            } else if (i == 8) {
              loader1.images[0] = ImageLoader.loadImage("/cg/burst.png");
            } else if (i == 9) {
              loader1.images[0] = ImageLoader.loadImage("/cg/bubble.png");
            } else if (i == 10) {
              loader1.images[0] = ImageLoader.loadImage("/cg/yeye.png");
            } else if (i == 11) {
              loader1.images[0] = ImageLoader.loadImage("/images/hero.png");
            } else if (i == 12) {
              loader1.images[0] = ImageLoader.loadImage("/cg/tear.png");
            } else if (i == 13) {
              loader1.images[0] = ImageLoader.loadImage("/cg/run_bar.png");
            }
          }
          if (name.equals("/anu/teach.anu")) {
            loader1.images = new Image[5];
            if (i == 0) {
              loader1.images[0] = ImageLoader.loadImage("/teach/hero.png");
            } else if (i == 1) {
              loader1.images[0] = ImageLoader.loadImage("/teach/board.png");
            } else if (i == 2) {
              loader1.images[0] = ImageLoader.loadImage("/teach/boss_spring.png");
            } else if (i == 3) {
              loader1.images[0] = ImageLoader.loadImage("/teach/star.png");
            } else if (i == 4) {
              loader1.images[0] = ImageLoader.loadImage("/teach/bullet.png");
            }
          }
          if (name.equals("/anu/big_map.anu")) {
            loader1.images = new Image[1];
            if (i == 0) {
              loader1.images[0] = ImageLoader.loadImage("/images/big_map.png");
            }
          }
          // The four season names share their first two pictures and differ only in the third.
          if (name.equals("/anu/word_spring.anu")) {
            loader1.images = new Image[3];
            if (i == 0) {
              loader1.images[0] = ImageLoader.loadImage("/images/word_box.png");
            } else if (i == 1) {
              loader1.images[0] = ImageLoader.loadImage("/cg/small_pic.png");
            } else if (i == 2) {
              loader1.images[0] = ImageLoader.loadImage("/images/word_spring.png");
            }
          } else if (name.equals("/anu/word_summer.anu")) {
            loader1.images = new Image[3];
            if (i == 0) {
              loader1.images[0] = ImageLoader.loadImage("/images/word_box.png");
            } else if (i == 1) {
              loader1.images[0] = ImageLoader.loadImage("/cg/small_pic.png");
            } else if (i == 2) {
              loader1.images[0] = ImageLoader.loadImage("/images/word_summer.png");
            }
          } else if (name.equals("/anu/word_autumn.anu")) {
            loader1.images = new Image[3];
            if (i == 0) {
              loader1.images[0] = ImageLoader.loadImage("/images/word_box.png");
            } else if (i == 1) {
              loader1.images[0] = ImageLoader.loadImage("/cg/small_pic.png");
            } else if (i == 2) {
              loader1.images[0] = ImageLoader.loadImage("/images/word_autumn.png");
            }
          } else if (name.equals("/anu/word_winter.anu")) {
            loader1.images = new Image[3];
            if (i == 0) {
              loader1.images[0] = ImageLoader.loadImage("/images/word_box.png");
            } else if (i == 1) {
              loader1.images[0] = ImageLoader.loadImage("/cg/small_pic.png");
            } else if (i == 2) {
              loader1.images[0] = ImageLoader.loadImage("/images/word_winter.png");
            }
          }
          // Sprite.TRANS_MIRROR reflects the whole base image horizontally, so the copy has the
          // same size.
          if (flip == 1 || flip == 3) {
            loader1.images[1] = Image.createImage(loader1.images[0], 0, 0, loader1.images[0]
                .getWidth(), loader1.images[0].getHeight(), Sprite.TRANS_MIRROR);
          }
          // TRANS_MIRROR_ROT180 produces a vertical reflection of the base image.
          if (flip == 2 || flip == 3) {
            loader1.images[2] = Image.createImage(loader1.images[0], 0, 0, loader1.images[0]
                .getWidth(), loader1.images[0].getHeight(), Sprite.TRANS_MIRROR_ROT180);
          }
          // Items get one entry per image, in image order, so an items index matches the image
          // index stored in box states.
          animData.items.addElement(loader1.images);
        }

        // 读取各种模块

        short numFrameItems = in.readShort();
        // Each entry takes five ints: four shorts followed by a full int.
        _TxFrame = new int[(numFrameItems * 5)];
        for (int i = 0; i < numFrameItems; i++) {
          _TxFrame[(i * 5)] = in.readShort();
          _TxFrame[(i * 5) + 1] = in.readShort();

          _TxFrame[(i * 5) + 2] = in.readShort();
          _TxFrame[(i * 5) + 3] = in.readShort();
          _TxFrame[(i * 5) + 4] = in.readInt();
        }

        short numFunctions = in.readShort();
        // Each entry takes three ints: two shorts and then an int; the image table below uses the
        // same layout.
        _TxFunctions = new int[numFunctions * 3];
        for (int i = 0; i < numFunctions; i++) {
          _TxFunctions[i * 3] = in.readShort();
          _TxFunctions[i * 3 + 1] = in.readShort();
          _TxFunctions[i * 3 + 2] = in.readInt();
        }

        // 读取图像表

        short numImageItems = in.readShort();
        _TxImage = new int[numImageItems * 3];
        for (int i = 0; i < numImageItems; i++) {
          _TxImage[i * 3] = in.readShort();
          _TxImage[i * 3 + 1] = in.readShort();
          _TxImage[i * 3 + 2] = in.readInt();
        }

        short numBlocks = in.readShort();
        // Each block uses the same five-int layout as _TxFrame.
        _TxBlocks = new int[numBlocks * 5];

        for (int i = 0; i < numBlocks; i++) {
          _TxBlocks[i * 5] = in.readShort();
          _TxBlocks[i * 5 + 1] = in.readShort();
          _TxBlocks[i * 5 + 2] = in.readShort();

          _TxBlocks[i * 5 + 3] = in.readShort();

          _TxBlocks[i * 5 + 4] = in.readInt();

        }

        short numOffsets = in.readShort();
        short[] _TxOffsets = new short[numOffsets << 1];
        for (int i = 0; i < numOffsets; i++) {
          _TxOffsets[i * 2] = in.readShort();
          _TxOffsets[i * 2 + 1] = in.readShort();

        }

      } catch (Exception except) {
        // The exception is passed on as it is, and the finally block still closes the stream on
        // both paths.
        throw except;
      } finally {
        in.close();
      }
      // The tables are attached only after the whole stream has been read, so a parse failure
      // never returns a partly filled FrameTable.
      animData.groupFrames = _SpriteFrame;
      animData.frames = _ActionFrame;

      animData.commandRanges = _BoxVertex;
      animData.commands = _ActionBoxOffset;
      animData.moduleRects = _ModuleRect;
      animData.arcs = _TxFrame;
      animData.lines = _TxFunctions;
      animData.rects = _TxImage;
      animData.roundRects = _TxBlocks;
      animData.imageStart = _ModuleStart;

      return animData;
    } catch (Throwable thrown) {
      // rethrow never returns; the throw keyword only tells the compiler that this path ends here.
      throw rethrow(thrown);
    }
  }

  // 原样抛出异常，无需声明受检异常
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast to T is unchecked and erased at run time, so the original Throwable, even a checked
    // one, is thrown as is; at the call site T is inferred as an unchecked type, so no throws
    // clause is needed.
    throw (T) thrown;
  }

}
