import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job "Start": the portal splash, the game canvas (state 1), the left soft key, the title (25), the menu (5). */
@RunWith(GameHarness.class)
public class StartTest {
    @After
    public void tearDown() {
        GameHarness.stop();
    }

    @Test
    public void splashThenSoundQuestionThenTitleThenMenu() {
        GameHarness.start();
        assertTrue(GameHarness.current() instanceof com.LogoCanvas);
        GameHarness.waitState(1, 10000);       // the game logo, then "是否开启音效"
        GameHarness.pressUntil(-6, 25, 10000); // yes (keys count once the logo has shown)
        assertTrue(GameHarness.current() instanceof GameCanvas);
        GameHarness.press(53);                 // "按任意键继续"
        GameHarness.waitState(5, 5000);
        assertNotEquals(0, GameHarness.pixel(GameHarness.paint(), 120, 160));
    }
}
