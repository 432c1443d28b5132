/*
 * Stateless helpers that each work on their own: resource loading for images and two-byte text,
 * in-place sorting, font-based line wrapping and delimiter extraction for strings, and integer
 * geometry for rectangle overlap, distance and transformed bounds.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

 public final class GameUtil {
  /**
   * Reads /name.png from the resources. On IOException it prints a message and returns null, so
   * callers must check the result.
   */
  public static Image loadImage(String name) {
   Image image = null;
   try {
     image = Image.createImage("/" + name + ".png");
  } catch (IOException e) {
    System.out.println("不能装载图片：" + name);
  }
  return 	image;
 }
 static{
 new Random();
 }

 /**
   * 插入排序
   */
 public static int[]sortDescending(int ar[]){
 int i,j,x;
 for(i=1;i<ar.length;i++){
     j=i;
     x=ar[i];
     while(j>0&&ar[j-1]<x){
         ar[j]=ar[j-1];
         j--;
      }
     ar[j]=x;
  }
 return ar;
}

/**
  * 从URI中装载文件，将其作为字符串返回。
  */
public static String loadText(String uri){
     InputStream is = uri.getClass().getResourceAsStream("/" + uri);
    StringBuffer sb = new StringBuffer();
     try{
         // Skips the first two bytes, then decodes each byte pair as a little-endian 16-bit char:
         // bytes 0x41 and 0x00 give 'A'.
         is.read();
         is.read();
        for(;;){
              int ch1 = is.read();
              int ch2 = is.read();
              int ch = ch1 | (ch2 << 8);
              // At end of stream ch1 is -1, so ch is negative and the loop stops; a single
              // trailing byte also gives a negative ch through ch2 << 8.
              if (ch < 0){
                 break;
               }
            sb.append((char) ch);
          }
           is.close();
     }catch (Exception e){
             e.printStackTrace();
     }
     return sb.toString();
}

/**
  * 功能：屏幕拆行显示字符串 参数：str 字符串 fontInfo 绘制时所使用的字体信息，包括字型，字样和字体大小
  * width 字符串应该显示的地方的宽度 返回值：所分行后的字符串列表
  */
 public static String[] wrapText(String str, Font fontInfo, int width) {
  String text;
  int length_s;
  int start_n, end_n;
  Vector vstring = new Vector();
  start_n = 1;
  end_n = 1;
  text = str;
  length_s = 0;

  // Each pass removes one line from the front of text; end_n carries over as the starting guess
  // for the next line's length.
  while (!text.equals("")) {
   // 处理换行符
   start_n = text.indexOf('\n');
   // Splits at the first newline only when it is past index 0 and the text before it fits within
   // width.
   if ((start_n > 0)
     && (fontInfo.stringWidth(text.substring(0, start_n)) < width)) {
    // 加入到列表中
    vstring.addElement(text.substring(0, start_n));
    // 去掉当前已加入vstring的字符串
    text = text.substring(start_n + 1);
    end_n = start_n + 1;

   } else {
    // 检查长度是否能够容纳，如果不能够则进行截断
    // 如果当前字符串就能被容纳则直接加入
    if (end_n >= text.length()) {
     end_n = text.length();
    } // 如果不能被容纳则需要判断是应该向前还是向后移动
    else if (fontInfo.stringWidth(text.substring(0, end_n)) > width) {
     while (end_n > 1 && end_n < text.length()
       && (fontInfo.stringWidth(text.substring(0, end_n)) > width)) {
      end_n--;
     }
    } else if (fontInfo.stringWidth(text.substring(0, end_n)) <= width) {
     while (end_n < text.length()
       && (fontInfo.stringWidth(text.substring(0, end_n + 1)) <= width)) {
      end_n++;
     }
    }
    // 加入到列表中
    vstring.addElement(text.substring(0, end_n));
    // 去掉当前已加入vstring的字符串
    text = text.substring(end_n);
   }
  }
  // 填充进数组
  String[] ret = new String[vstring.size()];
  for (int i = 0; i < ret.length; i++) {
   // Every line is trimmed, which drops spaces left at either end by the split.
   ret[i] = vstring.elementAt(i).toString().trim();
  }
  return ret;
 }

 public static String extractBetween(String text, String startDelim,
   String endDelim, int lastIndex) {
  // Returns the trimmed text between the first startDelim and the next endDelim after it, or an
  // empty string if either is missing. An empty delimiter stands for the start or end of the text.
  // For "a[b]c" with "[" and "]", i1 is 1 and i2 is 3, giving "b".
  String buf = "";
  int i1, i2;
  i1 = 0;
  i2 = text.length();
  if (!startDelim.equals("")) {
   i1 = text.indexOf(startDelim);
  }
  if (!endDelim.equals("")) {
   i2 = text.indexOf(endDelim, i1 + startDelim.length());
  }
  if ((i1 != -1) && (i2 != -1)) {
   buf = text.substring(i1 + startDelim.length(), i2);
  }
  return buf.trim();
 }

/**
  * 功能：判断两个矩形是否相交
  */
 public static boolean rectsIntersect(int p_srcX,int p_srcY,int p_srcWidth,int p_srcHeight,int p_disX,int p_disY,int p_disWidth,int p_disHeight) {
  // Edges are inclusive, so rectangles that only touch count as intersecting: (0,0,10,10) and
  // (10,0,5,5) returns true.
  if (p_srcY + p_srcHeight >= p_disY && p_srcY <= p_disY + p_disHeight
    && p_srcX + p_srcWidth >= p_disX && p_srcX <= p_disX + p_disWidth) {
   return true;
  } else
   return false;
 }

 
 /**
  * 计算两点间距离，用逐位求整数平方根的方法
  */

 public static int distance(int xOne, int yOne, int x,int y) {
  int tempX= Math.abs(x-xOne),tempY=Math.abs(y-yOne);
  // The result is the floor of the square root of dx²+dy², and it holds only while that sum fits
  // in an int.
  int tempSearch=tempX*tempX+tempY*tempY;

	  int ret = 0;
	     // 1<<30==1073741824
	     for (int bit = (1 << 30); bit != 0; bit = (bit >> 2)){
	          int tmp = ret + bit;
	          ret = (ret >> 1);
	          if (tmp <= tempSearch){
	             tempSearch = (tempSearch - tmp);
	                  ret += bit;
	          }
	     }
	 return ret;
 }
 /**
  * 功能：根据transform变换对源矩形区域进行变换
  * 参数：x,y,w,h 源矩形区域四维参数 transform 变换编号0-7
  * 返回值：变换后矩形参数，顺序与源四维参数相同
  */
 public static int[] transformRect(int x, int y, int w, int h, int transform) {
  // Maps the rectangle, taken relative to its anchor point, under transform codes 0 to 7. Codes
  // that rotate by a quarter turn swap width and height, and an unlisted code leaves all four
  // values at 0. Example: code 1 with (0,0,10,20) gives (-20,0,20,10).
  int ret[]= new int[4];
  int dstX = 0;
  int dstY = 0;
  int dstWidth = 0;
  int dstHeight = 0;
  switch (transform) {
  case 0:
   // TRANS_NONE
  	dstX = x;
    dstY = y;
    dstWidth = w;
    dstHeight = h;
    break;
  case 1:
   // TRANS_90
    dstX = -(y + h);
    dstY = x-0;
    dstWidth = h;
    dstHeight = w;
    break;
  case 2:
   // TRANS_180
    dstX = -(x + w);
    dstY = -(y + h);
    dstWidth = w;
    dstHeight = h;
    break;
  case 3:
   // TRANS_270
    dstX = y-0;
    dstY = -(x + w);
    dstWidth = h;
    dstHeight = w;
    break;
  case 4:
   // TRANS_MIRROR
    dstX = -(x + w);
    dstY = y;
    dstWidth = w;
    dstHeight = h;
    break;
  case 5:
   // TRANS_MIRROR_ROT90
    dstX = -(y + h);
    dstY = -(x + w);
    dstWidth = h;
    dstHeight = w;
    break;
  case 6:
   // TRANS_MIRROR_ROT180
    dstX = x;
    dstY = -(y + h);
    dstWidth = w;
    dstHeight = h;
    break;
  case 7:
   // TRANS_MIRROR_ROT270
    dstX = y-0;
    dstY = x-0;
    dstWidth = h;
    dstHeight = w;
    break;
  }
  //得到变换后的矩形4维坐标参数值
  ret[0]=dstX;
  ret[1]=dstY;
  ret[2]=dstWidth;
  ret[3]=dstHeight;
  
  return ret;
 }
}
