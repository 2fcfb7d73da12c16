import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.IntBinaryOperator;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Story mode and the ending: the stages, their grades and points, results and final score. */
public class StoryTest {

    /** Sets the hard level (the quickest stages) in Settings, then starts a new game. */
    private static Phone newGame() {
        Phone phone = Phone.atMainMenu();
        phone.choose("Settings");
        // Change moves Easy to Normal, then on the renamed item Normal to Hard.
        phone.choose("Easy level", "Change");
        phone.choose("Normal level", "Change");
        phone.command("Back");
        phone.choose("New game");
        phone.waitForState(Phone.SONG_SELECT);
        return phone;
    }

    /**
     * Plays the stage started: the key of note i (counted from the first) is pressed when the
     * note stands early(i, key) pixels before its button (0: on it; negative: never), once per
     * frame. When the stage's result is in, a key opens the result screen.
     */
    private static void play(Phone phone, IntBinaryOperator early) {
        BuzzerCanvas game = phone.canvas;
        phone.repeat(() -> {
            // Checked first in each step: once the result is in, one key opens its screen and the
            // loop ends.
            if (game.resultShown) {
                game.keyPressed(Canvas.KEY_NUM5);
                game.keyReleased(Canvas.KEY_NUM5);
                return false;
            }
            for (int i = 0; i < game.noteCount; i++) {
                int key = game.notes[i][1];
                // Notes toward keys 2 and 8 move on the y axis, the rest on x.
                int axis = key == 2 || key == 8 ? 1 : 0;
                // Travel is the note's distance from the centre on that axis.
                int travel = Math.abs(game.notes[i][2 + axis] - (axis == 0 ? game.centerX : game.centerY));
                // Keys are pressed only in PLAY, only for notes whose first field is 6 and never
                // toward key 5.
                boolean flying = game.state == Phone.PLAY && game.notes[i][0] == 6 && key != 5;
                // The button is taken as 40 px from the centre: early 4 presses at travel 36,
                // early 0 at 40.
                if (flying && travel == 40 - early.applyAsInt(i, key)) {
                    game.keyPressed(Canvas.KEY_NUM0 + key);
                    game.keyReleased(Canvas.KEY_NUM0 + key);
                }
            }
            return true;
        });
        phone.waitForState(Phone.RESULT);
    }

    private static void assertGrades(BuzzerCanvas game, int veryGood, int good, int bad, int veryBad, int missing) {
        assertEquals("VeryGood", veryGood, game.veryGoodCount);
        assertEquals("Good", good, game.goodCount);
        assertEquals("Bad", bad, game.badCount);
        assertEquals("VeryBad", veryBad, game.veryBadCount);
        assertEquals("Missing", missing, game.missingCount);
    }

    @Test
    public void aStageClearedOnEveryNoteLeadsToTheNextSong() {
        Phone phone = newGame();
        // Moves along the song list to the teapot song before starting it.
        for (int i = 0; i < 4; i++) {
            phone.press(Canvas.KEY_NUM6);
        }
        phone.press(Canvas.KEY_NUM4);
        phone.press(-4);
        assertTrue(phone.screen().contains("teapot"));
        int clearTunes = Phone.printed("tune of 122 bytes");
        // -5 is the code Phone calls FIRE.
        phone.press(-5);
        play(phone, (note, key) -> 0);

        assertEquals(clearTunes + 1, Phone.printed("tune of 122 bytes"));
        String result = phone.screen();
        // Drawn texts end in newlines, so 100 must be a whole text.
        assertTrue(result, result.contains("STAGE CLEAR") && result.contains("\n100\n"));
        // All 37 notes of this song graded very good; at 5 points each that gives 185.
        assertGrades(phone.canvas, 37, 0, 0, 0, 0);
        assertEquals(37 * 5, phone.canvas.score);

        phone.press(Canvas.KEY_NUM5);
        phone.waitForState(Phone.SONG_SELECT);
        assertEquals(2, phone.canvas.stageNumber);
        phone.press(Canvas.KEY_NUM5); // a cleared song is not played again
        assertEquals(Phone.SONG_SELECT, phone.canvas.state);
        phone.press(Canvas.KEY_NUM6);
        phone.press(Canvas.KEY_NUM5);
        phone.waitForState(Phone.PLAY);
        assertEquals(5, phone.canvas.songIndex);
    }

    @Test
    public void hitsAreGradedByTheirDistanceFromTheButton() {
        Phone phone = newGame();
        phone.press(Canvas.KEY_NUM5);
        // the first note on its button, the second 4 pixels short of it, the third 8
        play(phone, (note, key) -> note < 3 ? note * 4 : 0);

        // On the button grades very good, 4 px short good, 8 px short bad: 40 + 1 + 1 = 42 notes.
        assertGrades(phone.canvas, 40, 1, 1, 0, 0);
        // Good adds 3 and bad takes 1: 200 + 3 - 1 = 202.
        assertEquals(40 * 5 + 3 - 1, phone.canvas.score);
        // Each term is divided by the 42 notes on its own, so truncation is per term: 95 + 1 + 0 =
        // 96.
        assertEquals(4000 / 42 + 60 / 42 + 40 / 42, phone.canvas.finalScore);
    }

    @Test
    public void missedNotesCostThreeAndAFailedStageEndsAtTheFinalScoreThenTheTitle() {
        Phone phone = newGame();
        phone.press(Canvas.KEY_NUM4);
        phone.press(Canvas.KEY_NUM4);
        int failTunes = Phone.printed("tune of 90 bytes");
        phone.press(Canvas.KEY_NUM5);
        // song 9: 31 notes toward keys 1, 2, 3, 4 and 7 are hit, the 16 toward 6, 8 and 9 missed
        play(phone, (note, key) -> key == 6 || key == 8 || key == 9 ? -1 : 0);

        assertEquals(failTunes + 1, Phone.printed("tune of 90 bytes"));
        assertGrades(phone.canvas, 31, 0, 0, 0, 16);
        // Hits give 5 and misses cost 3: 155 - 48 = 107.
        assertEquals(31 * 5 - 16 * 3, phone.canvas.score);
        assertTrue(phone.screen().contains("STAGE FAIL"));

        // Pausing on the result and continuing must come back to the result.
        phone.pause(Phone.SOFT_LEFT);
        phone.choose("Continue");
        phone.waitForState(Phone.RESULT);
        phone.press(Canvas.KEY_NUM5);
        phone.waitForState(Phone.FINAL_SCORE);
        String finalScore = phone.screen();
        // The screen shows the points with a 0 after them: 107 reads 1070.
        assertTrue(finalScore, finalScore.contains("Final Score\n1070\n"));

        phone.pause(Phone.SOFT_RIGHT);
        phone.choose("Continue");
        phone.waitForState(Phone.FINAL_SCORE);
        int titleTunes = Phone.printed("tune of 188 bytes");
        phone.press(Canvas.KEY_NUM5);
        phone.waitForState(Phone.TITLE);
        assertEquals(titleTunes + 1, Phone.printed("tune of 188 bytes"));
    }

    @Test
    public void clearingTheTenthStagePlaysTheEndingThenTheFinalScoreAndANewGameStartsAtStageOne() {
        Phone phone = newGame();
        phone.serially(() -> phone.canvas.stageNumber = 10); // nine stages cleared before
        phone.press(Canvas.KEY_NUM5);
        play(phone, (note, key) -> 0);
        int endingTunes = Phone.printed("tune of 215 bytes");
        phone.press(Canvas.KEY_NUM5);
        phone.waitForState(Phone.ENDING);
        assertEquals(endingTunes + 1, Phone.printed("tune of 215 bytes"));

        assertTrue(phone.screenWhen(() -> phone.canvas.frameCounter >= 90).contains("Congratulations"));
        phone.waitForState(Phone.FINAL_SCORE);
        // 42 notes at 5 points give 210, shown as 2100.
        assertTrue(phone.screen().contains("Final Score\n" + 42 * 5 + "0\n"));

        // a new game after the ending starts again at the first stage
        phone.press(Canvas.KEY_NUM5);
        phone.waitForState(Phone.TITLE);
        phone.press(Canvas.KEY_NUM5);
        phone.waitForMenu("New game");
        phone.choose("New game");
        phone.waitForState(Phone.SONG_SELECT);
        assertEquals(1, phone.canvas.stageNumber);
        phone.press(Canvas.KEY_NUM5);
        int state = phone.canvas.state;
        assertTrue("state " + state, state >= Phone.STAGE_INIT && state <= Phone.PLAY); // stage init, countdown or play
    }
}
