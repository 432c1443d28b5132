import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The level, the pause menu and losing, then the rules they rest on: landing on a board, a
 * breaking board, a monster hit costing a heart and the heart board giving it back. Level 1-1 is entered through the
 * menus (continue, map, fire); other levels through the map's own calls (its cursor fields and changeState(7), as its
 * fire key does), since they are locked in a new game. The upward level 2-2 has no tutorial and its camera follows
 * the hero up, so the rule tests climb it board by board with the up and side keys.
 */
@RunWith(GameHarness.class)
public class PlayTest {
    private static GameScreen game;
    private static int held;

    @After
    public void tearDown() throws IOException {
        GameHarness.stop();
        Path stores = Paths.get(System.getProperty("user.home"), ".microemulator"); // a fresh phone for the next test
        if (Files.exists(stores)) {
            try (Stream<Path> files = Files.walk(stores)) {
                files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
        }
    }

    @Test
    public void levelOneIntroThenTutorialPanelsMovingAndFiring() {
        toMap();
        GameHarness.press(53);
        GameHarness.press(53); // level 1-1, the only one open
        GameHarness.waitState(11, 10000);
        assertEquals("the hero drops in", 7, game.heroSprite.getAction());
        assertTrue(game.stage.enabled && game.player.frozen && LevelRunner.phase == 3);
        waitFor(() -> game.progress.attempts == 1, 8000); // landed: the 1-2-3 countdown
        assertTrue(game.heroSprite.getY() > game.scrollY + 150);
        waitFor(() -> LevelRunner.phase == 2, 8000); // intro over, the first tutorial panel on board 0
        assertTrue(game.stage.cleared && !game.stage.enabled);
        assertEquals(0, game.player.platformIndex);
        assertEquals(4, game.progress.pageCount);
        waitFor(() -> game.stage.stepCount > 2, 2000); // the panel has opened
        int panel = GameHarness.pixel(GameHarness.paint(), 120, 40);
        for (int page = 0; page < 4; page++) {
            GameHarness.press(53);
        }
        waitFor(() -> LevelRunner.phase == 1, 2000);
        assertNotEquals("panel gone", panel, GameHarness.pixel(GameHarness.paint(), 120, 40));
        assertFalse("the weather falls", Effects.needsInit);

        int x = game.heroSprite.getX();
        key(54);
        waitFor(() -> LevelRunner.phase == 2, 3000); // near the board's edge: the edge warning panel
        key(0);
        assertTrue(game.heroSprite.getX() >= x + 20);
        assertEquals(1, game.stage.tutorialId);
        GameHarness.press(53);
        waitFor(() -> LevelRunner.phase == 1, 2000);

        GameHarness.press(53); // fire: the straight shot goes out four ways
        assertFalse(game.stage.fireReady);
        Sprite up = game.stage.playerBullets[0][0];
        Sprite left = game.stage.playerBullets[2][0];
        int upY = up.getY();
        int leftX = left.getX();
        GameHarness.sleep(250);
        assertTrue(up.getY() < upY && left.getX() < leftX);
        waitFor(() -> game.stage.fireReady, 4000);
    }

    @Test
    public void pauseMenuContinuesSoundThenBackToMainMenuThroughConfirm() {
        toMap();
        GameHarness.press(53);
        GameHarness.press(53);
        GameHarness.waitState(11, 10000);
        waitFor(() -> LevelRunner.phase == 2, 12000);
        while (LevelRunner.phase == 2) {
            GameHarness.press(53);
        }
        GameHarness.press(-7); // the quick pause: "5 to continue"
        assertTrue(LevelRunner.phase == 4 && game.stage.transitioning && game.player.frozen);
        GameHarness.press(53);
        assertTrue(LevelRunner.phase == 1 && !game.stage.transitioning);
        LevelRunner level = game.stage;
        GameHarness.press(-6);
        GameHarness.waitState(43, 3000);
        assertEquals(5, game.progress.optionCount);
        GameHarness.press(53); // continue
        GameHarness.waitState(11, 3000);
        assertSame("the same level goes on", level, game.stage);

        GameHarness.press(-6);
        GameHarness.waitState(43, 3000);
        GameHarness.press(-2);
        GameHarness.press(-2);
        GameHarness.press(53); // sound
        GameHarness.waitState(27, 3000);
        GameHarness.press(53); // on
        assertTrue(game.progress.musicOn && game.progress.effectsOn);
        GameHarness.press(-7);
        GameHarness.waitState(43, 3000);
        assertEquals("back on sound", 2, game.progress.selection);
        GameHarness.press(-2);
        GameHarness.press(-2);
        GameHarness.press(53); // back to the main menu: the confirm
        GameHarness.waitState(44, 3000);
        GameHarness.press(-7); // no
        GameHarness.waitState(43, 3000);
        assertSame(level, game.stage);
        GameHarness.press(-1);
        GameHarness.press(53);
        GameHarness.waitState(44, 3000);
        GameHarness.press(53); // yes
        GameHarness.waitState(5, 3000);
        assertNull(game.stage);
    }

    @Test
    public void livesLostOneByOneThenGameOverLeadsToTheMainMenu() {
        enterLevel(1, 1);
        int x = game.heroSprite.getX();
        key(54); // off the start board: nothing below it
        waitFor(() -> game.heroSprite.getX() > x, 500); // at once, though the last key went up on the menus
        waitFor(() -> game.stage.lifeLost, 5000);
        key(0);
        assertEquals(2, game.progress.lives);
        waitFor(() -> game.progress.frameCounter > 8, 3000); // the lives screen
        int[] life = new int[1];
        game.lifeImage.getRGB(life, 0, 1, 0, 0, 1, 1);
        assertEquals(life[0] & 0xFFFFFF, GameHarness.pixel(GameHarness.paint(), 120, 70));
        waitFor(() -> game.progress.attempts == 1, 3000);
        assertEquals("the hero drops back in", 8, game.heroSprite.getAction());
        waitFor(() -> LevelRunner.phase == 5, 5000); // then flies a while
        key(52);
        waitFor(() -> game.heroSprite.getX() > 200, 3000); // wrapped at the left edge
        key(-2); // dives off the bottom
        waitFor(() -> game.progress.lives == 1, 5000);
        key(0);
        waitFor(() -> LevelRunner.phase == 5, 9000);
        key(-2);
        waitFor(() -> game.stage.gameOver, 5000); // the last life
        key(0);
        assertEquals(1, game.progress.lives);
        GameHarness.waitState(5, 8000); // game over, then the main menu
    }

    @Test
    public void aBreakingBoardBreaksOnceTheHeroLandsOnIt() {
        enterLevel(1, 1); // summer 2 has breaking boards (type 2)
        int k = 1;
        while (game.stage.tileTypes[k] != 2) {
            k++;
        }
        Sprite tile = game.stage.tileSprites[k];
        GameHarness.onEventThread(() -> game.player.frozen = true);
        GameHarness.sleep(250); // a frame without hero moves
        GameHarness.onEventThread(() -> {
            game.scrollY = tile.getY() - 200;
            game.heroSprite.setPosition(tile.getX(), tile.getY() - tile.getHeight() + 3);
            game.player.reset();
            game.player.frozen = false;
        });
        assertTrue(tile.isVisible());
        waitFor(() -> !tile.isVisible(), 3000); // it breaks
    }

    /** A sprite file cut short (here a frame's rectangle) stops the load instead of giving a half-filled table. */
    @Test
    public void aSpriteFileCutShortIsRefused() {
        GameHarness.start();
        try {
            new DataTable("/sprite/truncated.sprite", null);
            fail("a half-filled table");
        } catch (RuntimeException expected) {
            assertTrue(expected.toString(), String.valueOf(expected.getMessage()).contains("EOFException"));
        }
    }

    // --- getting there

    private static void toMap() {
        GameHarness.start();
        GameHarness.waitState(1, 10000);
        GameHarness.pressUntil(-7, 25, 10000); // no sound
        GameHarness.press(53);
        GameHarness.waitState(5, 5000);
        GameHarness.press(-2);
        GameHarness.press(53); // continue
        GameHarness.waitState(9, 8000);
        game = (GameScreen) read(GameHarness.current(), "world");
    }

    /** What the map's fire key does with its cursor, for a level a new game keeps locked. */
    private static void enterLevel(int chapter, int level) {
        toMap();
        GameHarness.onEventThread(() -> {
            game.progress.mapIndex = game.progress.chapterNumber = chapter;
            game.progress.levelIndex = game.progress.levelNumber = level;
            game.changeState((byte) 7);
        });
        GameHarness.waitState(11, 10000);
        waitFor(() -> LevelRunner.phase == 1, 8000);
    }

    private static void key(int k) {
        if (held != 0) {
            display().keyReleased(held);
            GameHarness.onEventThread(() -> { });
        }
        held = k;
        if (k != 0) {
            down(k);
        }
    }

    private static void down(int k) {
        display().keyPressed(k);
        GameHarness.onEventThread(() -> { });
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    private static void waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            assertTrue("not in " + ms + " ms; state " + GameManager.currentState + ", phase " + LevelRunner.phase,
                    System.currentTimeMillis() < end);
            GameHarness.sleep(10);
        }
    }

    private static Object read(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
