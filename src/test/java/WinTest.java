import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

/**
 * Jobs "Winning", "Saving" and "Free play". A level is entered from the map with its keys, or with the calls
 * the map's fire key makes (cursor and level numbers, changeState(7)); it is won by placing the hero on its end board.
 * Only these tests' own calls set the paid state (GameManager.unlockedAll), which the purchase would set.
 */
@RunWith(GameHarness.class)
public class WinTest {
    private GameScreen game;
    private GameManager flow;

    @After
    public void tearDown() {
        GameHarness.stop();
    }

    @Test
    public void winningUnlocksTheNextLevelKeepsTheBestScoreAndBothSurviveARestart() {
        toMap();
        flow.unlockedAll = true; // paid: an unpaid player's win of 1-1 goes to the purchase (49)
        enterByKeys(0);
        assertTrue("1-2 locked before", flow.levelLocked[0][1]);
        win(150, 9);
        int best = best();
        assertFalse("1-2 unlocked", flow.levelLocked[0][1]);
        assertEquals("map cursor on 1-2", 1, flow.levelIndex);
        assertTrue(best > 0 && best == game.score);
        boolean[][] unlocked = flow.levelLocked.clone();
        for (int i = 0; i < 4; i++) {
            unlocked[i] = unlocked[i].clone();
        }

        GameHarness.restart();
        toMap(); // continue reads baseDataAlways back
        assertTrue("same unlocked levels", Arrays.deepEquals(unlocked, flow.levelLocked));
        assertEquals("best score read back", best, best());
        flow.unlockedAll = true;
        enterByKeys(0);
        win(185, 9); // the camera one board higher: a lower score
        assertTrue(game.score < best);
        assertEquals("the best score is kept", best, best());
    }

    @Test
    public void bossLevelsTalkFightDropTheKeyThenOpenTheNextSeasonOrTheEnding() {
        toMap();
        enterByCalls(1, 3);
        beatBoss(game.bossHeadSummerImage);
        fireUntil(() -> GameManager.currentState == 9); // firing on, as players do, through the key and the banner
        assertFalse("3-1 unlocked", flow.levelLocked[2][0]);
        assertFalse("autumn opened", flow.chapterLocked[2]);
        assertEquals("map cursor on autumn", 2, flow.mapIndex);

        enterByCalls(1, 3); // again (as after a lost fight): the talk was seen, the fight starts at once
        beatBoss(null);
        fireUntil(() -> GameManager.currentState == 9);

        enterByCalls(3, 3);
        beatBoss(game.bossHeadWinterImage);
        GameHarness.waitState(33, 20000); // the ending pages
        assertFalse(flow.levelLocked[3][3]);
    }

    /** The goods' weapons against a boss: a homing bullet's hit and the shield's touch take one life each. */
    @Test
    public void homingAndShieldHitsTakeOneBossLifeEach() {
        toMap();
        enterByCalls(1, 3);
        reachEnd(150);
        until(() -> game.stage.bossActive && LevelRunner.phase == 1, 10000);
        Sprite boss;
        try {
            Field bossSprite = LevelRunner.class.getDeclaredField("bossSprite");
            bossSprite.setAccessible(true);
            boss = (Sprite) bossSprite.get(game.stage);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        int[] lives = new int[4];
        GameHarness.onEventThread(() -> {
            LevelRunner.attackMode = 1;            // as picking up the homing goods sets it
            game.stage.fire();
            game.stage.homingBullets[0].setPosition(boss.getX(), boss.getY() - boss.getHeight() / 2); // flown in
            lives[0] = game.stage.bossLives;
            frames(1);
            lives[1] = game.stage.bossLives;
            game.player.frozen = true;
            game.heroSprite.setPosition(boss.getX(), boss.getY()); // the shield on the boss, whatever the items
            LevelRunner.attackMode = 2;
            lives[2] = game.stage.bossLives;
            frames(2);
            lives[3] = game.stage.bossLives;
        });
        assertEquals("a homing hit takes one life", lives[0] - 1, lives[1]);
        assertEquals("two frames of the shield on the boss: one life", lives[2] - 1, lives[3]);
    }

    /** Game frames painted on the event thread, where no other frame comes between them. */
    private static void frames(int count) {
        Image frame = Image.createImage(240, 320);
        for (int i = 0; i < count; i++) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().paint(frame.getGraphics());
        }
    }

    @Test
    public void freePlayIsBehindThePurchaseAndItsScoreGoesToTheSavedRanking() {
        menu();
        GameHarness.press(53);
        GameHarness.waitState(37, 5000);
        GameHarness.press(-2);
        assertEquals("free play locked", 0, flow.selection);
        flow.unlockedAll = true; // the paid state
        GameHarness.press(-2);
        GameHarness.press(53);
        play();
        assertEquals(1, GameManager.fullVersion);
        win(150, 5);
        int score = game.score;
        assertTrue(score > 0);
        assertEquals("in the ranking, best first", score, flow.scores[0]);
        int[] ranking = flow.scores.clone();

        GameHarness.restart();
        menu();
        GameHarness.press(-2);
        GameHarness.press(-2);
        GameHarness.press(53);
        GameHarness.waitState(35, 5000); // the ranking reads baseDataScore back
        assertArrayEquals(ranking, flow.scores);
    }

    /** The end board: the talk with bossHead (if not seen), the fight (hits take lives), the boss down, the key. */
    private void beatBoss(Image bossHead) {
        reachEnd(150);
        if (bossHead != null) {
            until(() -> LevelRunner.phase == 2, 5000);
            assertEquals("the boss talk", 3, game.stage.tutorialId);
            assertSame(bossHead, game.rightPortrait);
        }
        until(() -> game.stage.bossActive && LevelRunner.phase == 1, 10000);
        int lives = game.stage.bossLives;
        fireUntil(() -> game.stage.bossLives < lives);
        assertEquals("a hit takes one life", lives - 1, game.stage.bossLives);
        game.stage.bossLives = 1; // the fight shortened: the next hit is the last
        fireUntil(() -> game.stage.exiting);
        Sprite key = game.stage.keySprite;
        until(() -> key.getY() - game.scrollY <= 220 && key.getX() >= 108 && key.getX() <= 120, 10000); // flown in
    }

    private void menu() {
        GameHarness.start();
        GameHarness.waitState(1, 10000);
        GameHarness.pressUntil(-7, 25, 10000);
        GameHarness.press(53);
        GameHarness.waitState(5, 5000);
        try {
            Field world = GameCanvas.class.getDeclaredField("world");
            world.setAccessible(true);
            game = (GameScreen) world.get(GameHarness.current());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        flow = game.progress;
    }

    /** Main menu, continue, the level map. */
    private void toMap() {
        menu();
        GameHarness.press(-2);
        GameHarness.press(53);
        GameHarness.waitState(9, 10000);
    }

    /** On the map: spring, its row, the level, fire. */
    private void enterByKeys(int level) {
        for (int i = 0; i < 4 && flow.mapIndex != 0; i++) {
            GameHarness.press(-3);
        }
        GameHarness.press(53);
        for (int i = 0; i < 4 && flow.levelIndex != level; i++) {
            GameHarness.press(-3);
        }
        GameHarness.press(53);
        play();
        assertEquals(level, flow.levelNumber);
    }

    private void enterByCalls(int chapter, int level) {
        GameHarness.onEventThread(() -> {
            flow.mapIndex = flow.chapterNumber = chapter;
            flow.levelIndex = flow.levelNumber = level;
            game.changeState((byte) 7);
        });
        play();
    }

    /** The level (11) after its intro (and first tutorial pages): the hero plays (phase 1). */
    private void play() {
        GameHarness.waitState(11, 15000);
        for (int calm = 0; calm < 3; calm = LevelRunner.phase == 1 && !game.stage.enabled ? calm + 1 : 0) {
            until(() -> LevelRunner.phase == 1 && !game.stage.enabled, 20000);
            GameHarness.sleep(150);
        }
    }

    /** Puts the hero on the end board, the camera 'above' pixels over it, and waits for the state after the win. */
    private void win(int above, int state) {
        reachEnd(above);
        until(() -> GameManager.currentState == state, 30000);
        GameHarness.waitState(state, 0);
    }

    private void reachEnd(int above) {
        GameHarness.onEventThread(() -> game.player.frozen = true);
        GameHarness.sleep(250); // a frame without hero moves
        GameHarness.onEventThread(() -> {
            boolean up = GameScreen.levelType == 2;
            Sprite end = game.stage.tileSprites[up ? 0 : game.stage.tileCount - 1];
            game.scrollY = up ? 115 - end.getY() + end.getHeight() : end.getY() - above;
            game.heroSprite.setPosition(end.getX(), end.getY() - end.getHeight() + 3);
            game.player.reset();
            game.player.frozen = false;
        });
    }

    /** Waits for the condition, paging on through dialogs (phase 2) with fire. */
    private static void until(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            assertTrue("timed out; state " + GameManager.currentState, System.currentTimeMillis() < end);
            if (LevelRunner.phase == 2) {
                GameHarness.press(53);
            } else {
                GameHarness.sleep(50);
            }
        }
    }

    private static void fireUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 25000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out firing; state " + GameManager.currentState, System.currentTimeMillis() < end);
            GameHarness.press(53);
        }
    }

    private int best() {
        try {
            Field best = GameManager.class.getDeclaredField("bestScores");
            best.setAccessible(true);
            return ((int[][]) best.get(flow))[0][0];
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
