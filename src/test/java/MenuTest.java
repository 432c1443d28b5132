import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

/** From the start to every menu screen and back, with the phone's key codes. */
@RunWith(GameHarness.class)
public class MenuTest {
    private GameScreen screen;
    private GameManager game;

    @After
    public void tearDown() {
        GameHarness.stop();
    }

    /** The start job up to the main menu; soft is the answer to "是否开启音效" (-6 yes, -7 no). */
    private void toMenu(int soft) throws Exception {
        GameHarness.start();
        GameHarness.waitState(1, 10000);
        Field world = GameCanvas.class.getDeclaredField("world");
        world.setAccessible(true);
        screen = (GameScreen) world.get(GameHarness.current());
        game = screen.progress;
        for (int i = 0; i < 30 && game.stateTicks < 20; i++) {
            GameHarness.paint();       // the game logo's 20 frames
        }
        keyTo(soft, 25);
        press(53);
        GameHarness.waitState(5, 5000);
    }

    /** Paints (as the phone's repaints do, only faster) until the state is reached. */
    private static void paintUntil(int state) {
        for (int i = 0; i < 600 && GameManager.currentState != state; i++) {
            GameHarness.paint();
        }
        GameHarness.waitState(state, 3000);
    }

    private static void paintToFrame(CgScreen cg, int frame) {
        for (int i = 0; i < 400 && cg.anim.getFrame() != frame; i++) {
            GameHarness.paint();
        }
        assertEquals(frame, cg.anim.getFrame());
    }

    /** A short key press: the menus act on the key going down. */
    private static void press(int key) {
        GameHarness.hold(key, 40);
    }

    private static void keyTo(int key, int state) {
        press(key);
        GameHarness.waitState(state, 3000);
    }

    /** A record the game reads, as a former run left it. */
    private static void store(String name, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        if (rs.getNumRecords() == 0) {
            rs.addRecord(data, 0, data.length);
        } else {
            rs.setRecord(1, data, 0, data.length);
        }
        rs.closeRecordStore();
    }

    /** Saved progress with spring 1 and 2 open (the rest locked), then "continue" from the menu to the map. */
    private static void continueToMap() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(3);               // lives, then the seasons' and levels' locks (false: open)
        for (int i = 0; i < 20; i++) {
            out.writeBoolean(i > 0 && i != 4 && i != 5);
        }
        out.write(new byte[160 + 64 + 8]);     // tutorial flags, best scores, map cursor
        store("baseDataAlways", bytes.toByteArray());
        press(-2);
        keyTo(53, 7);
        paintUntil(9);
    }

    @Test
    public void mainMenuChoosesWithFireOr5() throws Exception {
        toMenu(-7);
        assertEquals(6, game.optionCount);
        press(-2);
        press(56);                     // 8 moves down too
        assertEquals(2, game.selection);
        keyTo(-5, 35);                 // fire: the ranking
        keyTo(-7, 5);
        keyTo(53, 37);                 // 5 on the first item: start game
    }

    @Test
    public void newGameStoryLoadingTutorialThenMap() throws Exception {
        toMenu(-7);
        keyTo(53, 37);                 // story
        keyTo(53, 38);                 // "重新开始将覆盖原存档"
        keyTo(-6, 3);
        CgScreen cg = game.cgScreen;
        paintToFrame(cg, 176);         // the first dialog: grandpa's portrait
        assertEquals(0, game.pageIndex);
        press(53);
        assertEquals(1, game.pageIndex);
        paintToFrame(cg, 293);         // the fox's page waits for a key
        press(-5);
        assertEquals(2, game.pageIndex);
        press(-7);                     // the right soft key skips the rest
        paintUntil(7);                 // the loading screen
        paintUntil(22);                // "是否开启教程"
        keyTo(-6, 23);
        assertEquals(10, game.pageCount);
        for (int page = 1; page <= 10; page++) {
            press(53);
            assertEquals(page, game.attempts);
            GameHarness.paint();
            assertTrue(page == 10 || screen.anim.getFrame() > 4); // each page its own animation
        }
        GameHarness.paint();
        assertTrue(screen.waitingChoice);      // "听明白了" / "再听一次"
        press(53);                     // understood: "祝您游戏愉快!"
        press(53);
        paintUntil(7);
        paintUntil(9);
        keyTo(-7, 5);                  // once more, without the tutorial: straight to the map
        keyTo(53, 37);
        keyTo(53, 38);
        keyTo(-6, 3);
        press(-7);
        paintUntil(7);
        paintUntil(22);
        keyTo(-7, 7);
        paintUntil(9);
    }

    @Test
    public void levelMapMovesAndEntersAnOpenLevel() throws Exception {
        toMenu(-7);
        continueToMap();
        for (int season = 1; season <= 4; season++) {
            press(-4);
            assertEquals(season % 4, game.mapIndex);
        }
        press(53);                     // spring's levels
        press(-2);
        assertEquals(1, game.levelIndex);
        keyTo(53, 7);
        assertEquals(0, game.chapterNumber);
        assertEquals(1, game.levelNumber);
        paintUntil(11);
    }

    @Test
    public void menusWrapButLockedItemsAreRefused() throws Exception {
        toMenu(-7);
        press(-1);                     // up from the first item: the last (exit)
        assertEquals(5, game.selection);
        press(-2);                     // down from the last: the first
        assertEquals(0, game.selection);
        press(-1);
        press(-1);
        keyTo(53, 39);                 // two items: both ways wrap
        press(-1);
        assertEquals(1, game.selection);
        press(-2);
        assertEquals(0, game.selection);
        keyTo(-7, 5);
        keyTo(53, 37);                 // free play stays locked before the purchase
        press(-2);
        press(-1);
        assertEquals(0, game.selection);
        keyTo(-7, 5);
        continueToMap();
        press(-2);                     // summer: locked
        press(53);
        press(53);
        press(54);
        press(53);
        assertEquals(9, GameManager.currentState);
        press(-7);                     // out of the level choice
        press(-1);
        press(53);                     // spring
        press(-2);
        press(-2);                     // spring 3 locked: the cursor stays on 2
        assertEquals(1, game.levelIndex);
        press(-1);
        press(-1);                     // nor wraps from 1 to the locked spring 4
        assertEquals(0, game.levelIndex);
    }

    @Test
    public void soundMenuTurnsTheMusicOnAndOff() throws Exception {
        toMenu(-7);                    // "否": sound off, no music
        assertFalse(game.musicOn || game.effectsOn);
        assertNull(game.musicPlayer);
        press(50);
        press(50);
        press(50);
        keyTo(53, 27);
        press(53);                     // on
        assertTrue(game.musicOn && game.effectsOn);
        assertEquals(Player.STARTED, game.musicPlayer.getState());
        press(-2);
        press(53);                     // off
        assertFalse(game.musicOn || game.effectsOn);
        assertNull(game.musicPlayer);
        keyTo(-7, 5);
        assertEquals(3, game.selection);       // back on "sound"
    }

    @Test
    public void helpAndAboutPagesScrollAndGoBack() throws Exception {
        toMenu(-7);
        press(-1);
        press(-1);
        keyTo(53, 39);
        keyTo(53, 29);
        assertEquals("按键说明：", game.pageLines[0][0]);
        int step = game.boxHeight - GameCanvas.lineHeight;
        press(-2);
        assertEquals(step, game.stepIndex);
        press(-2);                     // the end of the page
        assertEquals(step, game.stepIndex);
        press(-1);
        assertEquals(0, game.stepIndex);
        keyTo(-7, 39);
        press(-2);
        keyTo(53, 31);
        assertEquals("关于游戏：", game.pageLines[0][0]);
        GameHarness.paint();
        keyTo(-7, 39);
        keyTo(-7, 5);
    }

    /** The rules the text pages rest on: a line ends at its newline, each line takes a character, equal tags. */
    @Test(timeout = 60000)
    public void textPagesWrapAtNewlinesAndWidthAndCutBetweenTags() {
        GameHarness.start();
        GameHarness.waitState(1, 10000); // the game canvas and its font
        assertArrayEquals(new String[] {"按键", "说明"}, GameUtil.wrapText("按键\n说明", GameCanvas.font, 200));
        assertArrayEquals(new String[] {"按", "键"}, GameUtil.wrapText("按键", GameCanvas.font, 1));
        assertEquals("关于", GameUtil.extractBetween("\"关于\"", "\"", "\"", 0));
    }

    @Test
    public void rankingShowsTheFiveScoresOfTheRecordStore() throws Exception {
        toMenu(-7);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int[] scores = {12345, 900, 80, 7, 0};
        for (int score : scores) {
            out.writeInt(score);
        }
        store("baseDataScore", bytes.toByteArray());
        press(-2);
        press(-2);
        keyTo(53, 35);
        assertArrayEquals(scores, game.scores);
        Image page = GameHarness.paint();      // 12345 reaches further left than 0
        assertNotEquals(GameHarness.pixel(page, 130, 103), GameHarness.pixel(page, 130, 223));
        keyTo(-7, 5);
    }

    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        toMenu(-7);
        press(-1);
        keyTo(53, 40);
        keyTo(-7, 5);                  // "否"
        press(-1);
        keyTo(53, 40);
        javax.microedition.midlet.MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(-6); // "是"
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            GameHarness.sleep(20);
        }
        assertFalse(_Project.running); // destroyApp -> quit: the game loop ends
        assertNull(_Project.instance);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet()); // notifyDestroyed: the emulator left the game
    }

    @Test
    public void hiddenGameStopsTheMusicUntil5() throws Exception {
        toMenu(-6);
        assertEquals(Player.STARTED, game.musicPlayer.getState());
        MIDletBridge.getMIDletAccess().pauseApp(); // the phone hides the game, then shows it again
        MIDletBridge.getMIDletAccess().startApp();
        assertTrue(screen.suspended);
        assertEquals(Player.PREFETCHED, game.musicPlayer.getState());
        Image hint = GameHarness.paint();      // "5键继续游戏" on black
        assertEquals(0, GameHarness.pixel(hint, 10, 10));
        press(-6);                     // only 5 or fire resumes
        assertTrue(screen.suspended);
        press(53);
        assertFalse(screen.suspended);
        assertEquals(Player.STARTED, game.musicPlayer.getState());
        assertEquals(5, GameManager.currentState);
    }
}
