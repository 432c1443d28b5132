import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * The SMS purchase (state 49) after level 1-1. Level 1-1 is won by placing the hero on its end board (the last
 * board, scrolled into view); the game's own landing and win code does the rest. The first test needs the empty record
 * stores it starts with, so the order is fixed.
 */
@RunWith(GameHarness.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {
    @After
    public void tearDown() {
        GameHarness.stop();
    }

    /** 点播: 发送中, then 发送失败 (MicroEmulator delivers no SMS) and 第1条，共4条; 返回: the menu; levels, free play locked. */
    @Test
    public void jobLevelOneWonSendFailsBackToMenuAllStillLocked() {
        GameScreen gs = toMenu();
        GameManager gm = gs.progress;
        winLevelOne(gs);
        assertTrue(screen(gs, 0).texts.toString().endsWith("点播|返回|"));
        assertTrue(screen(gs, -6).texts.toString().startsWith("第1条，共4条|发送中|"));
        for (int i = 0; i < 50 && gm.payState != 3; i++) {
            GameHarness.sleep(100);
        }
        assertEquals(2, gm.smsSender.getStatus());
        assertTrue(screen(gs, 0).texts.toString().startsWith("第1条，共4条|发送失败|"));
        GameHarness.press(-7);                    // 返回
        GameHarness.waitState(5, 5000);
        GameHarness.press(-2);                    // continue: the saved progress, on the map
        GameHarness.press(53);
        GameHarness.waitState(9, 10000);
        GameHarness.press(53);                    // spring
        GameHarness.press(-4);                    // right: 1-2 is locked, the cursor stays on 1-1
        assertEquals(0, gm.levelIndex);
        assertEquals(6, screen(gs, 0).locks);     // over 1-2, 1-3, 1-4 and summer, autumn, winter
        GameHarness.press(-7);
        GameHarness.press(-7);
        GameHarness.waitState(5, 5000);
        GameHarness.press(53);                    // start game: free play keeps its lock and cannot be chosen
        GameHarness.waitState(37, 5000);
        assertEquals(1, screen(gs, 0).locks);
        GameHarness.press(-2);
        assertEquals(0, gm.selection);
        assertFalse(gm.unlockedAll);
    }

    /** The paid branch, reached only by the test's own call: every message counted as sent, then finishSms. */
    @Test
    public void paidBranchAllMessagesCountedUnlocksAndIsSaved() throws Exception {
        GameScreen gs = toMenu();
        GameManager gm = gs.progress;
        winLevelOne(gs);
        assertFalse(gm.unlockedAll);
        GameHarness.onEventThread(() -> {
            gm.progress[0] = gm.limits[0];
            gm.finishSms();
        });
        assertTrue(gm.unlockedAll);
        GameHarness.waitState(9, 15000);          // the win board ends on the map
        GameHarness.press(53);
        assertEquals(5, screen(gs, 0).locks);     // 1-2 open
        RecordStore pay = RecordStore.openRecordStore("baseDataPay", false);
        assertArrayEquals(new byte[] {1, 4}, pay.getRecord(1)); // unlockedAll, messages sent
        pay.closeRecordStore();
        GameHarness.press(-7);
        GameHarness.press(-7);
        GameHarness.waitState(5, 5000);
        GameHarness.press(53);
        GameHarness.waitState(37, 5000);
        assertEquals(0, screen(gs, 0).locks);
        GameHarness.press(-2);                    // free play can be chosen
        assertEquals(1, gm.selection);
    }

    private static GameScreen toMenu() {
        GameHarness.start();
        GameHarness.waitState(1, 10000);
        GameHarness.pressUntil(-7, 25, 10000);   // no sound
        GameHarness.press(53);
        GameHarness.waitState(5, 5000);
        return (GameScreen) field(GameHarness.current(), GameCanvas.class, "world");
    }

    /** From the menu: continue, the map, 1-1; after the intro (and any talk) the hero is put on the end board until the win shows 49. */
    private static void winLevelOne(GameScreen gs) {
        GameHarness.press(-2);
        GameHarness.press(53);
        GameHarness.waitState(9, 10000);
        GameHarness.press(53);
        GameHarness.press(53);
        GameHarness.waitState(11, 10000);
        for (int i = 0; i < 200 && LevelRunner.phase != 1; i++) {
            if (LevelRunner.phase == 2) {
                GameHarness.press(-6);            // past a tutorial talk
            } else {
                GameHarness.sleep(100);
            }
        }
        for (int i = 0; i < 300 && GameManager.currentState != 49; i++) {
            if (i % 10 == 0 && !gs.stage.levelComplete) { // again if a jump took the hero off
                GameHarness.onEventThread(() -> {
                    Sprite end = gs.stage.tileSprites[gs.stage.tileCount - 1];
                    gs.scrollY = end.getY() - 170;
                    gs.heroSprite.setPosition(end.getX(), end.getY() - end.getHeight() + 3);
                    gs.player.reset();
                });
            }
            GameHarness.sleep(100);
        }
        GameHarness.waitState(49, 0);
    }

    /** Presses key (if not 0) on the canvas, then at once paints, noting the texts and the lock images drawn. */
    private static Screen screen(GameScreen gs, int key) {
        GameCanvas canvas = (GameCanvas) GameHarness.current();
        Screen g = new Screen((Image) field(gs, GameScreen.class, "wordLockImage"));
        GameHarness.onEventThread(() -> {
            if (key != 0) {
                canvas.keyPressed(key);
                canvas.keyReleased(key);
            }
            canvas.paint(g);
        });
        return g;
    }

    /** Notes texts and lock images; draws nothing (MicroEmulator's bare Graphics logs every call it does not serve). */
    private static final class Screen extends Graphics {
        final StringBuilder texts = new StringBuilder();
        final Image lock;
        int locks;

        Screen(Image lock) {
            this.lock = lock;
        }

        public void drawString(String s, int x, int y, int anchor) {
            texts.append(s).append('|');
        }

        public void drawImage(Image img, int x, int y, int anchor) {
            locks += img == lock ? 1 : 0;
        }

        public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int anchor) {
            locks += img == lock ? 1 : 0;
        }

        public void setClip(int x, int y, int w, int h) { }
        public int getClipX() { return 0; }
        public int getClipY() { return 0; }
        public int getClipWidth() { return 240; }
        public int getClipHeight() { return 320; }
        public void setColor(int rgb) { }
        public void fillRect(int x, int y, int w, int h) { }
        public javax.microedition.lcdui.Font getFont() { return GameCanvas.font; }
    }

    private static Object field(Object o, Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
