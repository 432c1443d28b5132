/*
 * Shows a full-screen splash image loaded from a bundled resource. The constructor reads the whole
 * resource and takes byte 6 as the length of an encoded URL that starts at byte 7. It decodes that
 * URL through MIDletWrapper.decode, then decodes every byte after it into the logo image. paint
 * fills the background and draws the logo. keyPressed opens the stored URL only while activeurl is
 * 1.
 */
package com;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LogoCanvas extends Canvas {
    private Image logo;
    private String url;
    private int color = 0;
    public int time = 4000;
    private int activeurl;
    byte anchor = 6 ;
    int screenWidth;
    int screenHeight;
    byte widthByte;
    byte heightByte;
    byte scale;
 

    int anchorMod = 3;
    int fillWidth;
    int spareValue;
    public LogoCanvas() {
        activeurl = 0;
        logo = null;                             
        url = "http://portal.example";
        setFullScreenMode(true);
        byte[] allbyte=LoadResource("/91soyo");
        screenWidth=getWidth();
        screenHeight=getHeight();
        widthByte=(byte)screenWidth;
        heightByte=(byte)screenHeight;
        scale=2;
        // byte 6 holds the length of the encoded url that follows it
        int urllen = allbyte[6];
        fillWidth = screenWidth;
        // The URL occupies indices 7 up to 7+urllen exclusive, so a length byte of 20 covers bytes
        // 7 through 26.
        byte[] urlbyte=readbyte(allbyte, 7, 7+urllen);
         url= new String(decodeBase64(urlbyte));
        System.out.println("url:"+url);

    	// Everything after the URL, up to the end of the resource, is the encoded logo.
    	byte[] logobyte = readbyte(allbyte, 7 +urllen, allbyte.length);
        logobyte = decodeBase64(logobyte);
        logo = Image.createImage(logobyte, 0, logobyte.length);  	
    }


    private byte[] readbyte(byte []source,int start,int end){
    	// The result always has end-start entries; if copying throws, the partly filled array is
    	// still returned.
    	byte[] data= new byte[end-start];
    	try{
    		int j=0;
    		for(int i=start;i<end; i++){
    			data[j]=source[i];
    			j++;
    		}
    		return data;

    	}catch(Exception e){

    	}
    	return data;
   }    
     public static byte[] LoadResource(String resname) {
		    byte[] msg = null;
		     try{
		      InputStream in = "AAA".getClass().getResourceAsStream(resname);
		      if(in != null){
		    	  // available() is taken as the total size, and reads fill that many bytes in
		    	  // chunks of at most 10240.
		    	  int len= in.available();
		    	  msg= new byte[len];
		    	  int k=0;
		    	  int off=10240;
		    	  while(k<len){
		    		  // Clamps the last chunk so the read never runs past len.
		    		  if(k+off>=len)
		    			  off=len-k;
		    		  int n=in.read(msg, k, off);
		    		  if(n<0)
		    		  	break;
		    		  k+=n;
		    	  }
		    	 in.close();
		      }else{
		    	  msg =null;
		      }
		     }catch(Exception e){
		    	 e.printStackTrace();
		    	 msg = null;
		     }
		     // This is null when the resource is missing or any exception occurs.
		     return msg;

	}   

    private void openurl(String url) {
        try {//调用api平台执行
        	boolean flag = MIDletWrapper.midlet.platformRequest(url);
        	System.out.println(flag);
        } catch (Exception e) {
        }
    }

    private byte[] decodeBase64(byte[] object) {
    	return MIDletWrapper.decode(new String(object));
    }

    public void paint(Graphics g) {
    	//填充默认背景色
    	g.setColor(this.color);
    	g.fillRect(0, 0, this.fillWidth, getHeight());
    
    	try{
     	g.fillRect(0, 0, getWidth()/scale, getHeight()/scale);
    	}catch(Exception e){MIDletWrapper.midlet.notifyDestroyed();}
 
    	try{
    	// With scale 2, this centres the image: a 240-wide screen and a 100-wide logo give x = 70.
    	// The anchor is 6%3 = 0, which MIDP treats as top-left.
    	g.drawImage(logo, (screenWidth-logo.getWidth())/scale, (screenHeight-logo.getHeight())/scale, anchor%anchorMod);	
    	}catch(Exception e){MIDletWrapper.midlet.notifyDestroyed();}
    }

    protected void keyPressed(int keyCode) {
        if (activeurl == 1) {
            // platformRequest runs on its own thread so the key event handler returns at once.
            new Thread(new Runnable() { public void run() { openurl(url); } }).start();
        }
    }
}
