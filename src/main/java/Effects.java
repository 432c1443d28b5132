/*
 * Animates falling particles over the screen, keeping each particle's state in static arrays that
 * the four draw methods share. On the first call after needsInit is true, a method sizes the
 * arrays, randomizes each particle's kind, speed, drift mode, frame and position, and clears the
 * flag. Every later call moves each particle, wraps or respawns it at the screen edges, and paints
 * its source region from the image passed in. Because all methods share the same arrays and
 * counters, set needsInit to true before switching to a different method so the arrays are rebuilt
 * for it.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Effects {
 /**
  * One shared generator supplies every starting and respawn value in all four methods.
  */
 private static Random random =  new Random();
 // 为true时下一次绘制会重新初始化粒子
 public static boolean needsInit = true;
 /**
  * count is the particle total, kindsNum the number of source regions to pick from, and frameNum
  * the number of animation frames; each method overwrites them when it reinitialises.
  */
 private static int count,kindsNum,frameNum;
 /**
  * Parallel per-particle arrays indexed 0 to count-1: region kind, pixels moved per call, drift
  * mode, current frame, and top-left x and y.
  */
 private static int kinds[],speed[],mode[],image[],x[],y[];
 /**
  * Call counter used by the two animated methods; frames advance only on calls where it is a
  * multiple of 5.
  */
 private static int temp;
 /**
  * Draws ten particles, each cycling through four equal-width frames of one image. ScreenWidth and
  * ScreenHeight must be positive, because Random.nextInt rejects a bound of zero or less.
  */
 public static void drawDandelions(Graphics g,Image dandelionImg,int ScreenWidth,int ScreenHeight){
         temp++;
         if(needsInit){
                count=10;
                kindsNum=1;
                frameNum=4;
                kinds = new int[count];
                speed = new int[count];
                mode = new int[count];
                image = new int[count];
                x = new int[count];
                y = new int[count];
                for(int i = 0; i < count; i++){
                      kinds[i] = random.nextInt(kindsNum);
                      // Starting speeds run from 1 to 5 pixels per call.
                      speed[i] =1+ random.nextInt(5);
                      mode[i] = random.nextInt(3);
                      image[i] = random.nextInt(frameNum);
                      x[i] = random.nextInt(ScreenWidth);
                      // Starting y lies in the range -ScreenHeight to -1, so particles begin above
                      // the screen and enter at staggered times.
                      y[i] = random.nextInt(ScreenHeight)-ScreenHeight;
                }
                 needsInit = false;
         }

         for(int i = 0; i < count; i++){
                // Mode 0 falls straight down, mode 1 drifts left and mode 2 drifts right, each
                // moving speed pixels on every axis it changes.
                switch(mode[i]){
                       case 0:
                            y[i] = (y[i] + speed[i]) ;
                       break;
                       case 1:
                            x[i] = (x[i] - speed[i]) ;
                            y[i] = (y[i] + speed[i]) ;
                       break;
                       case 2:
                            x[i] = (x[i] + speed[i]) ;
                            y[i] = (y[i] + speed[i]) ;
                       break;
                 }

                // Horizontal wrap uses a 30-pixel margin: past the right edge a particle re-enters
                // at -30, and below -30 it re-enters at ScreenWidth+3.
                if(x[i] > ScreenWidth){
                     x[i] = -30;
                }
                if(x[i] < -30){
                     x[i] = ScreenWidth+3;
                }
                // Past the bottom, a particle respawns just above the top with a fresh kind, speed
                // (1 to 4, one lower at most than at start), mode and x; its frame index is kept,
                // so the animation continues.
                if(y[i] > ScreenHeight ){
                     kinds[i] = random.nextInt(kindsNum);
                     speed[i] = 1+random.nextInt(4);
                     mode[i] = random.nextInt(3);
                     x[i] = random.nextInt(ScreenWidth);
                     y[i] = -30 ;
                }

                // kindsNum is 1 here, so kind is always 0 and only this branch draws.
                switch(kinds[i]){
                     case 0:
                        switch(image[i]){
                         case 0:
                             // Frame n is the n-th quarter of the sheet: with a 120-pixel-wide
                             // image each frame is 30 wide and frame 2 starts at x 60. Anchor 20
                             // is Graphics.TOP|LEFT.
                             Painter.drawRegion(g,dandelionImg , x[i], y[i],0,0,dandelionImg.getWidth() / 4 , dandelionImg.getHeight(),(byte) Sprite.TRANS_NONE,20);
                             break;
                         case 1:
                             Painter.drawRegion(g,dandelionImg , x[i], y[i],dandelionImg.getWidth() / 4,0,dandelionImg.getWidth() / 4 , dandelionImg.getHeight(),(byte) Sprite.TRANS_NONE,20);
                             break;
                         case 2:
                             Painter.drawRegion(g,dandelionImg , x[i], y[i],(dandelionImg.getWidth() / 4) << 1,0,dandelionImg.getWidth() / 4, dandelionImg.getHeight(),(byte) Sprite.TRANS_NONE,20);
                             break;
                         case 3:
                             Painter.drawRegion(g,dandelionImg , x[i], y[i],(dandelionImg.getWidth() / 4) * 3,0,dandelionImg.getWidth() / 4 , dandelionImg.getHeight(),(byte) Sprite.TRANS_NONE,20);
                             break;
                        }
                        break;
                }
         // temp rises once per call, so every particle steps its frame together on every fifth
         // call, wrapping from frameNum-1 back to 0.
         if(temp % 5 == 0){
                image[i] = ( image[i] < (frameNum - 1) ) ? image[i] + 1 : 0;
                }
     }
 }
 /**
  * Draws twenty streaks that all move down and left by their speed on each call. It allocates
  * neither mode nor image and does not touch temp.
  */
 public static void drawRain(Graphics g,Image rainImg,int ScreenWidth,int ScreenHeight){
   if(needsInit){
                count=20;
                kindsNum=4;
                kinds = new int[count];
                speed = new int[count];
                x = new int[count];
                y = new int[count];
                for(int i = 0; i < count; i++){
                      kinds[i] = random.nextInt(kindsNum);
                      // Speeds run from 20 to 24 pixels per call.
                      speed[i] =20+ random.nextInt(5);
                      x[i] = random.nextInt(ScreenWidth);
                      // Unlike the other methods, starting y lies inside the screen, so streaks
                      // are visible from the first call.
                      y[i] = random.nextInt(ScreenHeight);
                }
                 needsInit = false;
         }

         for(int i = 0; i < count; i++){
                x[i] = (x[i] - speed[i]) ;
                y[i] = (y[i] + speed[i]) ;
                // Only the left edge needs wrapping, because x only ever decreases here.
                if(x[i] < 0 ){
                     x[i] = ScreenWidth;
                }
                // Past the bottom, a streak restarts at y 0 with a new kind, speed and x.
                if(y[i] >  ScreenHeight ){
                     kinds[i] = random.nextInt(kindsNum);
                     speed[i] = 20+random.nextInt(5);
                     x[i] = random.nextInt(ScreenWidth);
                     y[i] = 0 ;
                }

                // Each of the four kinds draws a fixed source rectangle from the sheet.
                switch(kinds[i]){
                     case 0:
                         Painter.drawRegion(g,rainImg , x[i], y[i],4,3,8,24,(byte) Sprite.TRANS_NONE,20);
                       break;
                     case 1:
                          Painter.drawRegion(g,rainImg , x[i], y[i],19,4,8,16,(byte) Sprite.TRANS_NONE,20);
                       break;
                     case 2:
                          Painter.drawRegion(g,rainImg , x[i], y[i],4,45,7,21,(byte) Sprite.TRANS_NONE,20);
                       break;
                     case 3:
                          Painter.drawRegion(g,rainImg , x[i], y[i],17,45,9,18,(byte) Sprite.TRANS_NONE,20);
                       break;
                }
          }

 }
 /**
  * Uses the same movement, wrap and respawn rules as drawDandelions, but with ten frames, each cut
  * from its own rectangle of a different size. Speed stays between 1 and 5 on respawn too.
  */
 public static void drawLeaves(Graphics g,Image leavesImg,int ScreenWidth,int ScreenHeight){
         temp++;
         if(needsInit){
                count=10;
                kindsNum=1;
                frameNum=10;
                kinds = new int[count];
                speed = new int[count];
                mode = new int[count];
                image = new int[count];
                x = new int[count];
                y = new int[count];
                for(int i = 0; i < count; i++){
                      kinds[i] = random.nextInt(kindsNum);
                      speed[i] = 1+random.nextInt(5);
                      mode[i] = random.nextInt(3);
                      image[i] = random.nextInt(frameNum);
                      x[i] = random.nextInt(ScreenWidth);
                      y[i] = random.nextInt(ScreenHeight)-ScreenHeight ;
                }
                 needsInit = false;
         }
         System.out.println(mode==null);
         for(int i = 0; i <count; i++){
                switch(mode[i]){
                       case 0:
                            y[i] = (y[i] + speed[i]) ;
                       break;
                       case 1:
                            x[i] = (x[i] - speed[i]) ;
                            y[i] = (y[i] + speed[i]) ;
                       break;
                       case 2:
                            x[i] = (x[i] + speed[i]) ;
                            y[i] = (y[i] + speed[i]) ;
                       break;
                 }

                if(x[i] > ScreenWidth){
                     x[i] = -30;
                }
                if(x[i] < -30){
                     x[i] = ScreenWidth+3;
                }
                if(y[i] > ScreenHeight ){
                     kinds[i] = random.nextInt(kindsNum);
                     speed[i] = 1+random.nextInt(5);
                     mode[i] = random.nextInt(3);
                     x[i] = random.nextInt(ScreenWidth);
                     y[i] = -30 ;
                }

                switch(kinds[i]){
                     case 0:
                      // Frames 0 to 5 come from the top row of the sheet, and frames 6 to 9 from a
                      // second row that starts near y 25.
                      switch(image[i]){
                       case 0:
                          Painter.drawRegion(g,leavesImg , x[i], y[i],0,0,23,21,(byte) Sprite.TRANS_NONE,20);
                           break;
                       case 1:
                          Painter.drawRegion(g,leavesImg , x[i], y[i],24,0,14,18,(byte) Sprite.TRANS_NONE,20);
                           break;
                       case 2:
                          Painter.drawRegion(g,leavesImg , x[i], y[i],39,0,12,15,(byte) Sprite.TRANS_NONE,20);
                           break;
                       case 3:
                          Painter.drawRegion(g,leavesImg , x[i], y[i],52,0,10,16,(byte) Sprite.TRANS_NONE,20);
                           break;
                       case 4:
                          Painter.drawRegion(g,leavesImg , x[i], y[i],63,0,14,20,(byte) Sprite.TRANS_NONE,20);
                           break;
                       case 5:
                          Painter.drawRegion(g,leavesImg , x[i], y[i],77,0,18,23,(byte) Sprite.TRANS_NONE,20);
                           break;
                       case 6:
                          Painter.drawRegion(g,leavesImg , x[i], y[i],1,26,8,10,(byte) Sprite.TRANS_NONE,20);
                           break;
                       case 7:
                          Painter.drawRegion(g,leavesImg , x[i], y[i],19,25,7,11,(byte) Sprite.TRANS_NONE,20);
                           break;
                       case 8:
                          Painter.drawRegion(g,leavesImg , x[i], y[i],33,25,9,12,(byte) Sprite.TRANS_NONE,20);
                           break;
                       case 9:
                          Painter.drawRegion(g,leavesImg , x[i], y[i],47,25,13,12,(byte) Sprite.TRANS_NONE,20);
                           break;
                        }
                        break;
                }
                // Advances all frames together every fifth call, as drawDandelions does.
                if(temp%5==0){
                image[i] = ( image[i] < (frameNum - 1) ) ? image[i] + 1 : 0;
                }
         }
 }

 /**
  * Twenty-five particles with three kinds and speeds of 1 to 3. Nothing animates, so each particle
  * keeps its kind's image until it respawns.
  */
 public static void drawSnow(Graphics g,Image snowImg,int ScreenWidth,int ScreenHeight){
   if(needsInit){
                count=25;
                kindsNum=3;
                kinds = new int[count];
                speed = new int[count];
                mode = new int[count];
                x = new int[count];
                y = new int[count];
                for(int i = 0; i < count; i++){
                      kinds[i] = random.nextInt(kindsNum);
                      speed[i] =1+ random.nextInt(3);
                      mode[i] = random.nextInt(3);
                      x[i] = random.nextInt(ScreenWidth);
                      y[i] = random.nextInt(ScreenHeight)-ScreenHeight;
                }
                 needsInit = false;
         }

         for(int i = 0; i < count; i++){
                switch(mode[i]){
                       case 0:
                            y[i] = (y[i] + speed[i]) ;
                       break;
                       case 1:
                            x[i] = (x[i] - speed[i]) ;
                            y[i] = (y[i] + speed[i]) ;
                       break;
                       case 2:
                            x[i] = (x[i] + speed[i]) ;
                            y[i] = (y[i] + speed[i]) ;
                       break;
                 }

                // Wraps at the exact screen edges rather than with a 30-pixel margin; for example,
                // with width 240 an x of 241 becomes 0, and an x of -1 becomes 239.
                if(x[i] >= ScreenWidth ){
                     x[i] = 0;
                }
                if(x[i] < 0){
                     x[i] = ScreenWidth- 1;
                }
                // A respawned particle restarts at y 0 rather than above the screen.
                if(y[i] > ScreenHeight ){
                     kinds[i] = random.nextInt(kindsNum);
                     speed[i] = 1+random.nextInt(3);
                     mode[i] = random.nextInt(3);
                     x[i] = random.nextInt(ScreenWidth);
                     y[i] = 0 ;
                }

                switch(kinds[i]){
                     case 0:
                         // Kinds 0 to 2 select progressively smaller source rectangles of the
                         // sheet.
                         Painter.drawRegion(g,snowImg , x[i], y[i],3,2,13,15,(byte) Sprite.TRANS_NONE,20);
                       break;
                     case 1:
                          Painter.drawRegion(g,snowImg , x[i], y[i],20,1,7,9,(byte) Sprite.TRANS_NONE,20);
                       break;
                     case 2:
                          Painter.drawRegion(g,snowImg , x[i], y[i],21,10,5,5,(byte) Sprite.TRANS_NONE,20);
                       break;
                }
          }
 }
}
