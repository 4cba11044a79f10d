package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.BeforeClass;
import org.junit.Test;

/** Start, menu, name entry, pause, high scores, help and about, volume, exit. */
public class GameScreenTest {

    static FruitMatchGame game;

    static int musicAtStart;

    @BeforeClass
    public static void boot() throws Exception {
        game = Phone.boot();
        // Read right after boot, before any test changes the music, since this class fixes no test
        // order.
        musicAtStart = ((Player) get(game, "bgMusic")).getState();
    }

    private static void toMenu() {
        // State 0 is the main menu.
        game.setState(0);
        game.setMenuIndex(0);
    }

    private static void render() {
        // A 240×320 off-screen image: rendering is run only to show it throws nothing, and no
        // pixel is checked.
        game.render(Image.createImage(240, 320).getGraphics());
    }

    @Test
    public void startShowsTheMainMenuWithItsMusic() throws Exception {
        assertNotNull(game);
        assertEquals(0, game.getState());
        assertEquals(Player.STARTED, musicAtStart);
        render();
    }

    @Test
    public void menuMovesWithinItsSixItemsAndOpensEach() {
        toMenu();
        // '2' at the top item leaves the index at 0, and seven DOWNs stop at 5: the menu does not
        // wrap.
        press(game, '2');
        assertEquals(0, game.getMenuIndex());
        for (int i = 0; i < 7; i++) {
            action(game, DOWN);
        }
        assertEquals(5, game.getMenuIndex());
        action(game, UP);
        press(game, '8');
        assertEquals(5, game.getMenuIndex());
        // States opened by items 0 to 4; item 5 is exit, left to exitEndsTheMidlet since it ends
        // the MIDlet.
        int[] states = { 9, 2, 3, 4, 5 };
        for (int item = 0; item < states.length; item++) {
            toMenu();
            game.setMenuIndex(item);
            // Even items open with '5' and odd ones with FIRE, so both keys are covered.
            if (item % 2 == 0) {
                press(game, '5');
            } else {
                action(game, FIRE);
            }
            assertEquals(states[item], game.getState());
            render();
        }
    }

    @Test
    public void nameEntryChangesLettersAndWrapsAlongTheName() throws Exception {
        game.resetNameEntry();
        game.setState(9);
        press(game, '2');
        press(game, '6');
        press(game, '8');
        press(game, '8');
        // trim() drops the blanks after the entered letters.
        assertEquals("ZA", new String((char[]) get(game, "playerName")).trim());
        // From position 1 two presses of '4' go 1, 0, 9: the cursor wraps to the end, and '6'
        // wraps it back to 0.
        press(game, '4');
        press(game, '4');
        assertEquals(9, get(game, "nameCursor"));
        press(game, '6');
        assertEquals(0, get(game, "nameCursor"));
        render();
        // '5' confirms the name and starts play, state 1.
        press(game, '5');
        assertEquals(1, game.getState());
    }

    @Test
    public void pauseResumesOrGoesBackToTheMenu() throws Exception {
        game.setState(1);
        // '#' pauses (7); in pause '*' resumes, while in play '*' opens state 6.
        press(game, '#');
        assertEquals(7, game.getState());
        render();
        press(game, '*');
        assertEquals(1, game.getState());
        press(game, '*');
        assertEquals(6, game.getState());
        // RIGHT then '5' resumes; later '4' then '5' goes back to the menu and clears the score.
        action(game, RIGHT);
        press(game, '5');
        assertEquals(1, game.getState());
        set(game, "score", 40);
        press(game, '*');
        press(game, '4');
        render();
        press(game, '5');
        assertEquals(0, game.getState());
        assertEquals(0, get(game, "score"));
    }

    @Test
    public void highScoresAreKeptBestFirstAndOutlastARestart() throws Exception {
        // Six scores for five places: the lowest, 10, falls out, and 60, entered sixth of six by
        // 'E' (i = 4), comes first.
        int[] scores = { 20, 50, 10, 30, 60, 40 };
        for (int i = 0; i < scores.length; i++) {
            // In state 8, '5' saves the score under playerName and shows the high scores, state 2.
            game.setState(8);
            ((char[]) get(game, "playerName"))[0] = (char) ('A' + i);
            set(game, "score", scores[i]);
            press(game, '5');
            assertEquals(2, game.getState());
        }
        // A new game that loads the scores from storage shows they outlast a restart.
        FruitMatchGame restarted = new FruitMatchGame((TP) get(game, "midlet"));
        restarted.loadHighScores();
        int[] best = (int[]) get(restarted, "highScores");
        String[] names = (String[]) get(restarted, "highNames");
        assertEquals(5, get(restarted, "highCount"));
        assertEquals("60 50 40 30 20", best[0] + " " + best[1] + " " + best[2] + " " + best[3] + " " + best[4]);
        assertEquals("E", names[0]);
        render();
        press(game, '5');
        assertEquals(0, game.getState());
    }

    @Test
    public void helpAndAboutShowTheirTextAndGoBack() throws Exception {
        assertEquals("TURN RIGHT", ((String[]) get(game, "controlsText"))[11]);
        assertEquals("Tropical Punch", ((String[]) get(game, "aboutText"))[0]);
        for (int state = 3; state <= 5; state += 2) {
            game.setState(state);
            render();
            render();
            action(game, FIRE);
            assertEquals(0, game.getState());
        }
    }

    @Test
    public void volumeStepsByTwentyWithinItsBoundsOnEverySound() throws Exception {
        // A one-element array lets the anonymous control record the last level set on it.
        final int[] level = new int[1];
        VolumeControl recorder = new VolumeControl() {
            public int setLevel(int l) { return level[0] = l; }
            public int getLevel() { return level[0]; }
            public void setMute(boolean mute) { }
            public boolean isMuted() { return false; }
        };
        String[] controls = { "bgMusicVolume", "deadMusicVolume", "matchSoundVolume", "leftSoundVolume", "rightSoundVolume" };
        game.setState(4);
        press(game, '6');
        assertEquals(100, game.getVolume());
        // Each step is checked on the newly swapped-in control: five steps give 80, 60, 40, 20, 0.
        for (int i = 0; i < controls.length; i++) {
            set(game, controls[i], recorder);
            // -1 shows whether the step called setLevel at all.
            level[0] = -1;
            if (i == 0) {
                action(game, LEFT);
            } else {
                press(game, '4');
            }
            assertEquals(100 - 20 * (i + 1), level[0]);
        }
        // At 0 another step down keeps 0, and RIGHT then steps up to 20.
        press(game, '4');
        assertEquals(0, game.getVolume());
        assertEquals(0, level[0]);
        action(game, RIGHT);
        assertEquals(20, level[0]);
        render();
        press(game, '5');
        assertEquals(0, game.getState());
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        assertFalse(VservAgent.endInstanceAlreadyRunning);
        toMenu();
        // Item 5 is exit: it starts the agent's end report and closes the music.
        game.setMenuIndex(5);
        press(game, '5');
        assertTrue(VservAgent.endInstanceAlreadyRunning);
        assertEquals(Player.CLOSED, ((Player) get(game, "bgMusic")).getState());
    }
}
