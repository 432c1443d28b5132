package com;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// 程序入口：首次启动时显示门户闪屏，随后交给子类的init()；暂停后再启动时调用STARTAPP()
public abstract class MIDletWrapper extends MIDlet {

    public static MIDlet midlet;
    private boolean started;

    public abstract void init();

    protected abstract void STARTAPP();

    protected void startApp() {
        if (started) {
            STARTAPP();
            return;
        }
        started = true;
        midlet = this;
        final LogoCanvas logo = new LogoCanvas();
        Display.getDisplay(this).setCurrent(logo);
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(logo.time);
                } catch (InterruptedException e) {
                }
                init();
            }
        }).start();
    }

    // Base64解码（门户资源中的网址与图片）
    public static byte[] decode(String s) {
        String table = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        int len = s.length();
        while (len > 0 && s.charAt(len - 1) == '=') {
            len--;
        }
        byte[] out = new byte[len * 3 / 4];
        int bits = 0, count = 0, j = 0;
        for (int i = 0; i < len; i++) {
            bits = (bits << 6) | table.indexOf(s.charAt(i));
            count += 6;
            if (count >= 8) {
                count -= 8;
                out[j++] = (byte) (bits >> count);
            }
        }
        return out;
    }
}
