package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

import com.welbeno.random.BoundedRandom;

/** Play, level up, game over, game complete, and the bounded random numbers. */
public class PlayTest {

    static FruitMatchGame game;

    @BeforeClass
    public static void boot() throws Exception {
        game = Phone.boot();
    }

    /** A new game as a player starts one (back to the menu from the pause menu, PLAY, 5), then run at the given speed. */
    private static void newGame(int speed) throws Exception {
        set(game, "speed", 10);
        game.setState(1);
        press(game, '*');
        press(game, '4');
        press(game, '5');
        assertEquals("the next game starts at the first level", 25, get(game, "speed"));
        set(game, "speed", speed);
        game.setMenuIndex(0);
        // The first '5' opens name entry, state 9; the second starts play.
        press(game, '5');
        press(game, '5');
        assertEquals(1, game.getState());
    }

    private static Sprite cell(int column, int row) throws Exception {
        // The grid is indexed by column first, then row.
        return ((Sprite[][]) get(game, "grid"))[column][row];
    }

    /** Sets the fruits of the cells at the given column and row, by rows. */
    private static void fruits(int column, int row, int[][] frames) throws Exception {
        for (int r = 0; r < frames.length; r++) {
            for (int c = 0; c < frames[r].length; c++) {
                cell(column + c, row + r).setFrame(frames[r][c]);
            }
        }
    }

    private static String square(int column, int row) throws Exception {
        // Frames as "top-left top-right/bottom-left bottom-right", for example "13/02".
        return "" + cell(column, row).getFrame() + cell(column + 1, row).getFrame() + "/"
                + cell(column, row + 1).getFrame() + cell(column + 1, row + 1).getFrame();
    }

    /** The high score saved under the name, or -1. */
    private static int savedScore(String name) throws Exception {
        String[] names = (String[]) get(game, "highNames");
        for (int i = 0; i < names.length; i++) {
            if (name.equals(names[i])) {
                return ((int[]) get(game, "highScores"))[i];
            }
        }
        return -1;
    }

    /** Makes one 2x2 match at the bottom left and lets it clear. */
    private static void match() throws Exception {
        fruits(0, 4, new int[][] { { 5, 5 }, { 5, 5 } });
        ticks(game, 1);
    }

    @Test
    public void playMovesTheCursorTurnsFruitsAndClearsMatches() throws Exception {
        newGame(25);
        // The cursor stops at 0 0 and, after six moves each way, at 4 4, the top-left cell of the
        // bottom-right 2x2 of the six columns.
        press(game, '4');
        action(game, UP);
        assertEquals("0 0", get(game, "cursorRow") + " " + get(game, "cursorCol"));
        for (int i = 0; i < 6; i++) {
            press(game, '6');
            action(game, DOWN);
        }
        assertEquals("4 4", get(game, "cursorRow") + " " + get(game, "cursorCol"));
        fruits(4, 4, new int[][] { { 0, 1 }, { 2, 3 } });
        // The turn takes 3 ticks: 01/23 becomes 13/02, each fruit moving one place round the
        // square.
        press(game, '5');
        ticks(game, 3);
        assertEquals("13/02", square(4, 4));

        fruits(0, 4, new int[][] { { 4, 4 }, { 4, 4 } });
        // One 2x2 of a single fruit scores 10.
        ticks(game, 1);
        assertEquals(10, get(game, "score"));
        ticks(game, 20);
        assertEquals("99/99", square(0, 4));
        assertEquals(Player.STARTED, ((Player) get(game, "matchSound")).getState());

        newGame(25);
        boolean dropped = false;
        // Up to 100 ticks; a frame below 7 in row 1 counts as a fruit having fallen there.
        for (int i = 0; i < 100 && !dropped; i++) {
            game.tick();
            for (int column = 0; column < 6; column++) {
                dropped |= cell(column, 1).getFrame() < 7;
            }
        }
        assertTrue("a fruit dropped and fell", dropped);
        game.render(Image.createImage(240, 320).getGraphics());
    }

    @Test
    public void leftAndRightTurnsMoveTheFourFruitsOppositeWays() throws Exception {
        newGame(25);
        for (int i = 0; i < 4; i++) {
            press(game, '8');
        }
        fruits(0, 4, new int[][] { { 0, 1 }, { 2, 3 } });
        // '1' turns as '5' does; '3' turns the other way.
        press(game, '1');
        ticks(game, 3);
        assertEquals("13/02", square(0, 4));
        press(game, '3');
        ticks(game, 3);
        press(game, '3');
        ticks(game, 3);
        // Two '3' turns from 13/02 give 20/31; FIRE then turns as '1' does, back to 01/23.
        assertEquals("20/31", square(0, 4));
        action(game, FIRE);
        ticks(game, 3);
        assertEquals("01/23", square(0, 4));
    }

    @Test
    public void aBlockClearsWithItsSameFruitNeighboursAndAMixedOneDoesNot() throws Exception {
        newGame(25);
        // Three of one fruit and one other make no match, so the score stays 0.
        fruits(2, 4, new int[][] { { 3, 3 }, { 3, 6 } });
        ticks(game, 1);
        assertEquals("33/36", square(2, 4));
        assertEquals(0, get(game, "score"));

        // The 2x2 of fruit 2 at columns 1-2 scores 10 and its same-fruit neighbour at column 0 row
        // 4 adds 15; fruit 0 below stays, and the whole counts as one match.
        fruits(0, 4, new int[][] { { 2, 2, 2 }, { 0, 2, 2 } });
        ticks(game, 1);
        assertEquals(10 + 15, get(game, "score"));
        assertEquals(7, cell(0, 4).getFrame());
        assertEquals(0, cell(0, 5).getFrame());
        assertEquals(1, get(game, "matchCount"));

        newGame(25);
        fruits(0, 2, new int[][] { { 2, 2, 2, 2 }, { 2, 2, 9, 2 }, { 9, 2, 9, 9 } });
        ticks(game, 1);
        assertEquals("block, the cells beside it and the chain from them", 10 + 15 + 10 + 10 + 15, get(game, "score"));
    }

    @Test
    public void levelUpSpeedsUpAndResetsTheBoardWithTheEvenSpeedGoal() throws Exception {
        newGame(25);
        set(game, "matchCount", 9);
        // A marked cell that must come back as 9 shows the board is reset at level-up.
        fruits(3, 0, new int[][] { { 1 } });
        match();
        // Phase 1 lasts through 20 ticks, then play resumes in phase 0 at speed 24.
        assertEquals(1, get(game, "phase"));
        ticks(game, 20);
        assertEquals(24, get(game, "speed"));
        assertEquals(0, get(game, "phase"));
        assertEquals(9, cell(3, 0).getFrame());
        // At speed 24 the goal is 5 and buttons[1][0] is hidden; at 23 the goal is 10 and it shows
        // again.
        assertEquals(5, get(game, "matchGoal"));
        Sprite[][] buttons = (Sprite[][]) get(game, "buttons");
        assertFalse(buttons[1][0].isVisible());
        assertTrue(buttons[0][0].isVisible());

        set(game, "matchCount", 4);
        match();
        ticks(game, 20);
        assertEquals(23, get(game, "speed"));
        assertEquals(10, get(game, "matchGoal"));
        assertTrue(buttons[1][0].isVisible());
    }

    @Test
    public void aFullColumnCountsDownToGameOverAndTheScoreIsSaved() throws Exception {
        newGame(20);
        set(game, "score", 70);
        char[] name = (char[]) get(game, "playerName");
        name[0] = 'Q';
        // Column 5 filled top to bottom with alternating fruits; up to 300 ticks for the countdown
        // to reach phase 3.
        fruits(5, 0, new int[][] { { 0 }, { 1 }, { 0 }, { 1 }, { 0 }, { 1 } });
        for (int i = 0; i < 300 && !get(game, "phase").equals(Integer.valueOf(3)); i++) {
            game.tick();
        }
        assertEquals(3, get(game, "phase"));
        assertEquals(Player.STARTED, ((Player) get(game, "deadMusic")).getState());
        game.render(Image.createImage(240, 320).getGraphics());
        // '5' leads to state 8, a second '5' saves 70 and shows the high scores, and the speed is
        // back at 25.
        press(game, '5');
        assertEquals(8, game.getState());
        press(game, '5');
        assertEquals(2, game.getState());
        assertEquals(70, savedScore("Q"));
        assertEquals(25, get(game, "speed"));
    }

    @Test
    public void theLastLevelEndsInTheCompletionScreenAndSavesTheScore() throws Exception {
        // Speed 6 is the last level, so reaching its goal ends the game in state 10 instead of
        // levelling up.
        newGame(6);
        ((char[]) get(game, "playerName"))[0] = 'W';
        set(game, "matchCount", 9);
        set(game, "score", 500);
        match();
        ticks(game, 21);
        assertEquals(10, game.getState());
        game.render(Image.createImage(240, 320).getGraphics());
        press(game, '5');
        assertEquals(2, game.getState());
        // 500 plus 10 for the match.
        assertEquals(510, savedScore("W"));
        assertEquals(25, get(game, "speed"));
    }

    @Test
    public void nextBoundedIsUniformBelowItsBoundAndRefusesNoBound() {
        BoundedRandom random = new BoundedRandom();
        // 8000 draws per bound; each value must land within a quarter of its share: for 6, 1333 ±
        // 333, for 8, 1000 ± 250.
        for (int bound = 6; bound <= 8; bound += 2) { // 8 takes the power-of-two path
            int[] counts = new int[bound];
            for (int i = 0; i < 8000; i++) {
                counts[random.nextBounded(bound)]++;
            }
            for (int value = 0; value < bound; value++) {
                assertTrue(bound + ": " + value, Math.abs(counts[value] - 8000 / bound) < 8000 / bound / 4);
            }
        }
        // Bounds 0 and -1 must each throw IllegalArgumentException.
        for (int bound = 0; bound >= -1; bound--) {
            try {
                random.nextBounded(bound);
                fail("bound " + bound);
            } catch (IllegalArgumentException e) {
            }
        }
    }
}
