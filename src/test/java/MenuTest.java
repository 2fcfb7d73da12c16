/*
 * Drives the real mpp MIDlet through its menus with the Phone helper and checks what each menu
 * does. Each test starts a fresh MIDlet with Phone.start or Phone.atMainMenu, which ends the one
 * left by the previous test. Menus are recognised by their first item through waitForMenu, and
 * canvas screens by BuzzerCanvas.state. Sounds are checked by counting printed lines before and
 * after an action, because the printed output builds up over the whole JVM run. FirstScreen
 * catches the canvas state on the first event-thread turn in which the canvas is shown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The jobs of the menus: start, title, free play, settings, instructions, about, pause and exit. */
public class MenuTest {

    /**
     * Matched as a substring of the printed sound line, so Phone.printed counts the tunes that are
     * 200 bytes long.
     */
    private static final String OPENING_TUNE = "tune of 200 bytes";

    /**
     * Joins the item texts with ", "; a menu with no items gives "".
     */
    private static String items(List menu) {
        StringBuffer items = new StringBuffer();
        for (int i = 0; i < menu.size(); i++) {
            items.append(i == 0 ? "" : ", ").append(menu.getString(i));
        }
        return items.toString();
    }

    /** Opens the form of this menu item, then Back, which shows the menu whose first item is given. */
    private static void openAndGoBack(Phone phone, String item, String menu) {
        // Select opens the form, and its title must match the item text; Back must then show the
        // menu that was open before.
        phone.choose(item);
        Phone.waitFor(() -> phone.display.getCurrent() instanceof Form);
        assertEquals(item, phone.display.getCurrent().getTitle());
        phone.command("Back");
        phone.waitForMenu(menu);
    }

    /** The real mpp, which notes the first screen its canvas shows: it looks from before the phone paints it. */
    public static class FirstScreen extends mpp {
        /**
         * Written on the event thread and polled from the test thread, hence volatile. 0 means
         * "not seen yet"; the constructor resets it because the static field outlives each test.
         */
        static volatile int state;

        public FirstScreen() {
            state = 0;
            final Display display = Display.getDisplay(this);
            // Requeues itself on the event thread until the canvas is current, then records its
            // state once and stops.
            display.callSerially(new Runnable() {
                public void run() {
                    if (display.getCurrent() instanceof BuzzerCanvas) {
                        state = ((BuzzerCanvas) display.getCurrent()).state;
                    } else {
                        display.callSerially(this);
                    }
                }
            });
        }
    }

    @Test
    public void startShowsTheLogoThenTheTitleWithItsTuneAndAKeyOpensTheMainMenu() {
        // Counted before the start, because the count includes every tune printed so far in the
        // run.
        int tunes = Phone.printed(OPENING_TUNE);
        Phone phone = Phone.start("MenuTest$FirstScreen");
        Phone.waitFor(() -> FirstScreen.state != 0);
        assertEquals(Phone.LOGO, FirstScreen.state);
        phone.waitForState(Phone.TITLE);
        Phone.waitFor(() -> Phone.printed(OPENING_TUNE) == tunes + 1);
        // Paints only while frameCounter is below 2, the early frames in which the assertion
        // expects the blinking text to be drawn.
        String title = phone.screenWhen(() -> phone.canvas.frameCounter < 2); // PRESS ANY KEY blinks
        assertTrue(title, title.contains("PRESS ANY KEY") && title.contains("(C) EXAMPLE CO 2003"));

        phone.press(Canvas.KEY_NUM0);
        List menu = phone.waitForMenu("New game");
        assertEquals("New game, Free play, Settings, Instructions, About, Exit", items(menu));
    }

    @Test
    public void backOnTheMainMenuShowsTheTitleAgainAndRestartsItsTune() {
        Phone phone = Phone.atMainMenu();
        int tunes = Phone.printed(OPENING_TUNE);
        phone.command("Back");
        phone.waitForState(Phone.TITLE);
        Phone.waitFor(() -> Phone.printed(OPENING_TUNE) == tunes + 1);
    }

    @Test
    public void freePlayKeysPlayTheBuzzersEightNotesAndShowTheirNames() {
        Phone phone = Phone.atMainMenu();
        phone.choose("Free play");
        phone.waitForState(Phone.FREE_PLAY);
        assertTrue(phone.screen().contains("Play the Buzzer"));
        // keys[i], names[i] and hertz[i] belong together; the keys go round the keypad's outer
        // ring, from 1 to 4.
        int[] keys = {1, 2, 3, 6, 9, 8, 7, 4};
        String[] names = {"DO(LOW)", "RE", "MI", "FA", "SOL", "RA", "SI", "DO(HIGH)"};
        int[] hertz = {698, 784, 880, 932, 1047, 1175, 1319, 1397};
        for (int i = 0; i < keys.length; i++) {
            int tones = Phone.printed("tone of " + hertz[i] + " Hz");
            int key = Canvas.KEY_NUM0 + keys[i];
            // Pressing inside the ready step and painting in the same event-thread turn captures
            // the frame right after the key, before the name goes away.
            String shown = phone.screenWhen(() -> { // the name shows for the one frame after the key
                phone.canvas.keyPressed(key);
                phone.canvas.keyReleased(key);
                return true;
            });
            // Counts only this frequency, so exactly one new tone of that pitch must have been
            // played.
            assertEquals(tones + 1, Phone.printed("tone of " + hertz[i] + " Hz"));
            assertTrue(names[i], shown.contains("\n" + names[i] + "\n"));
        }
    }

    @Test
    public void settingsToggleWithChangeAndBackHandsThemToTheGame() {
        Phone phone = Phone.atMainMenu();
        phone.choose("Settings");
        assertEquals("Sound on, Easy level", items(phone.waitForMenu("Sound on")));
        // Each Change toggles one item and rebuilds the menu. The level steps Easy, then Normal,
        // then Hard.
        phone.choose("Sound on", "Change");
        phone.choose("Easy level", "Change");
        assertEquals("Sound off, Normal level", items(phone.waitForMenu("Sound off")));
        phone.choose("Normal level", "Change");
        assertEquals("Sound off, Hard level", items(phone.waitForMenu("Sound off")));
        phone.command("Back");
        phone.waitForMenu("New game");

        // the sound gate: free play plays nothing now
        phone.choose("Free play");
        phone.waitForState(Phone.FREE_PLAY);
        // "tone of " matches every tone line, so any tone at all would raise this count.
        int tones = Phone.printed("tone of ");
        phone.press(Canvas.KEY_NUM1);
        assertEquals(tones, Phone.printed("tone of "));

        // the hard level: in a stage a note comes every second frame
        phone.pause(Phone.SOFT_LEFT);
        phone.choose("New game");
        phone.waitForState(Phone.SONG_SELECT);
        phone.press(Canvas.KEY_NUM5);
        final ArrayList<Integer> notesByFrame = new ArrayList<Integer>();
        // A one-element array, so the lambda can update it. noteCount is sampled once each time
        // animPhase flips while in PLAY.
        final boolean[] phase = {phone.canvas.animPhase};
        phone.repeat(() -> {
            if (phone.canvas.state == Phone.PLAY && phase[0] != phone.canvas.animPhase) {
                phase[0] = phone.canvas.animPhase;
                notesByFrame.add(phone.canvas.noteCount);
            }
            return notesByFrame.size() < 8;
        });
        // With 8 samples, each sample from index 2 on must be one more than the sample two before
        // it. For example 0, 0, 1, 1, 2 passes, so one note is added every second frame.
        for (int frame = 2; frame < notesByFrame.size(); frame++) {
            assertEquals(notesByFrame.toString(), notesByFrame.get(frame - 2) + 1, (int) notesByFrame.get(frame));
        }
    }

    @Test
    public void fireOnEachMenuPicksTheHighlightedItem() {
        Phone phone = Phone.atMainMenu();
        // A null label makes choose press FIRE instead of firing a command.
        phone.choose("Free play", null);
        phone.waitForState(Phone.FREE_PLAY);
        phone.pause(Phone.SOFT_LEFT);
        phone.choose("Settings", null);
        phone.waitForMenu("Sound on");
        phone.choose("Sound on", null);
        phone.waitForMenu("Sound off");
    }

    @Test
    public void instructionsGoBackToTheMenuTheyCameFrom() {
        Phone phone = Phone.atMainMenu();
        openAndGoBack(phone, "Instructions", "New game");

        phone.choose("Free play");
        phone.waitForState(Phone.FREE_PLAY);
        // The right soft key also pauses, and Back from Instructions returns to the continue menu
        // rather than the main menu.
        phone.pause(Phone.SOFT_RIGHT);
        openAndGoBack(phone, "Instructions", "Continue");
    }

    @Test
    public void aboutGoesBackToTheMenuItCameFrom() {
        openAndGoBack(Phone.atMainMenu(), "About", "New game");
    }

    @Test
    public void aSoftKeyOrTheCanvasHiddenPausesAndContinueGoesBackToTheSameScreen() {
        Phone phone = Phone.atMainMenu();
        phone.choose("Free play");
        phone.waitForState(Phone.FREE_PLAY);
        assertEquals("Continue, New game, Free play, Settings, Instructions, About, Exit",
                items(phone.pause(Phone.SOFT_LEFT)));
        phone.choose("Continue");
        phone.waitForState(Phone.FREE_PLAY);

        // a call comes in: something else takes the screen while the game runs
        phone.serially(() -> phone.display.setCurrent(new Form("Call")));
        phone.waitForMenu("Continue");
        phone.choose("Continue");
        phone.waitForState(Phone.FREE_PLAY);
    }

    @Test
    public void exitOnEitherMenuEndsTheMidlet() {
        Phone phone = Phone.atMainMenu();
        phone.choose("Exit");
        // Exit must replace the current MIDlet, which shows that this one has ended.
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != phone.midlet);

        Phone again = Phone.atMainMenu();
        again.choose("Free play");
        again.waitForState(Phone.FREE_PLAY);
        again.pause(Phone.SOFT_LEFT);
        again.choose("Exit");
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != again.midlet);
        // After Exit from the pause menu, no mpp is left running.
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof mpp);
    }
}
