import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Runs the real mpp on MicroEmulator's headless device, in this JVM, and drives it as the
 * phone does: keys and menu commands reach the MIDlet on the phone's event thread.
 */
class Phone {

    /**
     * Soft key codes as the full-screen canvas gets them in keyPressed.
     */
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    /**
     * Sent to the display as the fire key when choose has no command label.
     */
    static final int FIRE = -5;
    /** BuzzerCanvas's states. */
    static final int LOGO = 1, TITLE = 2, FREE_PLAY = 6, SONG_SELECT = 8, STAGE_INIT = 10, PLAY = 12, RESULT = 13,
            FINAL_SCORE = 14, ENDING = 15;

    /** What the game printed (the buzzer stand-in prints each sound it is asked for). */
    private static final StringBuffer OUT = new StringBuffer();

    static {
        // Tees System.out: the console still gets everything and OUT keeps a copy for printed. Set
        // once per JVM, so OUT grows across tests.
        final PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                console.write(b);
                // One char per byte, so the stub's ASCII lines read back unchanged.
                OUT.append((char) b);
            }
        }, true));
    }

    final mpp midlet;
    final Display display;
    final BuzzerCanvas canvas;

    private Phone(mpp midlet) {
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
        // Taken once: start returns only when a BuzzerCanvas is current, and later waits compare
        // the current screen with it.
        canvas = (BuzzerCanvas) display.getCurrent();
    }

    /** Ends the game left by the last test, if any, and starts this class of mpp afresh. */
    static Phone start(String midletClass) {
        // The previous game is ended first, so only one mpp runs.
        final MIDlet last = MIDletBridge.getCurrentMIDlet();
        if (last instanceof mpp) {
            ((mpp) last).exitApp();
        }
        // Loads the MIDlet through the system class loader, so its statics, such as
        // FirstScreen.state, are the ones the test reads.
        Headless.main(new String[] {"--usesystemclassloader", midletClass});
        // Must be a new instance: the previous one may still be current for a while after exitApp.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof mpp && MIDletBridge.getCurrentMIDlet() != last);
        final mpp midlet = (mpp) MIDletBridge.getCurrentMIDlet();
        waitFor(() -> Display.getDisplay(midlet).getCurrent() instanceof BuzzerCanvas);
        return new Phone(midlet);
    }

    /** Starts the MIDlet and waits for the main menu, as a player who presses a key on the title. */
    static Phone atMainMenu() {
        Phone phone = start("mpp");
        phone.waitForState(TITLE);
        // The key waits until the title tune is no longer pending, so a late title tune is not
        // counted by a later check.
        waitFor(() -> !phone.canvas.titleMusicPending);
        phone.press(Canvas.KEY_NUM5);
        phone.waitForMenu("New game");
        return phone;
    }

    static void waitFor(BooleanSupplier condition) {
        // Polls every 10 ms for up to 120 s; a timeout or an interrupt fails the test.
        long end = System.currentTimeMillis() + 120000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    void waitForState(int state) {
        // The canvas must be current too: a menu shown over it keeps the canvas's state.
        waitFor(() -> display.getCurrent() == canvas && canvas.state == state);
    }

    /** Waits for a menu whose first item is the one given. */
    List waitForMenu(String first) {
        // getString(0) on an empty List throws, which fails the wait rather than waiting on.
        waitFor(() -> display.getCurrent() instanceof List && ((List) display.getCurrent()).getString(0).equals(first));
        return (List) display.getCurrent();
    }

    /**
     * Runs the step on the phone's event thread, between two frames, and again after every
     * event the phone handles (so at least once between any two frames) until it returns false.
     */
    void repeat(BooleanSupplier step) {
        final CountDownLatch done = new CountDownLatch(1);
        final Throwable[] failure = new Throwable[1];
        display.callSerially(new Runnable() {
            public void run() {
                try {
                    if (step.getAsBoolean()) {
                        // A short sleep between runs keeps the re-queue from spinning the event
                        // thread.
                        Thread.sleep(1);
                        display.callSerially(this);
                        return;
                    }
                } catch (Throwable e) {
                    failure[0] = e;
                }
                // Reached when the step returns false or throws; either one ends the wait.
                done.countDown();
            }
        });
        try {
            if (!done.await(150, TimeUnit.SECONDS)) {
                throw new AssertionError("timed out");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (failure[0] != null) {
            // Rethrown on the test thread, since a failure on the event thread would not fail the
            // test.
            throw new AssertionError(failure[0]);
        }
    }

    void serially(Runnable action) {
        repeat(() -> {
            action.run();
            return false;
        });
    }

    void press(int keyCode) {
        serially(() -> {
            // Press and release in one step, so the game sees a whole tap between two frames.
            canvas.keyPressed(keyCode);
            canvas.keyReleased(keyCode);
        });
    }

    /** Presses a soft key in the game and waits for the continue menu it opens. */
    List pause(int softKey) {
        press(softKey);
        return waitForMenu("Continue");
    }

    /** Fires the command with this label on the screen shown. */
    void command(String label) {
        choose(null, label);
    }

    /** Highlights the item on the menu shown and fires its command with this label, or with none presses fire. */
    void choose(String item, String label) {
        serially(() -> {
            Displayable shown = display.getCurrent();
            if (item != null) {
                List menu = (List) shown;
                int index = 0;
                // An item that is not on the menu ends in getString throwing, which fails the
                // step.
                while (!menu.getString(index).equals(item)) {
                    index++;
                }
                // Highlighted first, so the command acts on this item.
                menu.setSelectedIndex(index, true);
            }
            DisplayAccess access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
            if (label == null) {
                // Fire goes through the device's key path, as a real press, and the menu picks its
                // highlighted item itself.
                access.keyPressed(FIRE);
                return;
            }
            Enumeration commands = access.getCurrentUI().getCommandsUI().elements();
            Command command;
            do {
                // A label that is not among the screen's commands ends in nextElement throwing.
                command = ((CommandUI) commands.nextElement()).getCommand();
            } while (!command.getLabel().equals(label));
            // Fired on the screen read at the start of this step.
            access.commandAction(command, shown);
        });
        // After Exit this MIDlet is no longer current, and no further step is queued on its
        // display.
        if (MIDletBridge.getCurrentMIDlet() == midlet) {
            serially(() -> { }); // the screen the command asked for is shown by then
        }
    }

    void choose(String item) {
        choose(item, "Select");
    }

    /**
     * Waits on the phone's event thread until ready (which may act too) holds, then, in the same
     * step, paints the canvas as the phone does, and gives the texts it drew.
     */
    String screenWhen(BooleanSupplier ready) {
        final StringBuffer text = new StringBuffer();
        // Records only drawString, each text ending in a newline so tests can match whole texts;
        // the other calls draw nothing.
        final Graphics recorder = new Graphics() {
            public void drawString(String str, int x, int y, int anchor) {
                text.append(str).append('\n');
            }

            public void drawImage(Image img, int x, int y, int anchor) {
            }

            public void fillRect(int x, int y, int width, int height) {
            }

            public void setClip(int x, int y, int width, int height) {
            }

            public void setColor(int rgb) {
            }

            public void setFont(Font font) {
            }
        };
        repeat(() -> {
            if (!ready.getAsBoolean()) {
                return true;
            }
            // Painted in the same step that found ready true, so no frame passes between the check
            // and the paint.
            canvas.paint(recorder);
            return false;
        });
        return text.toString();
    }

    String screen() {
        return screenWhen(() -> true);
    }

    /** How many times the game has printed this so far. */
    static int printed(String text) {
        String out = OUT.toString();
        int count = 0;
        // Searching on from at + 1 counts overlapping matches too.
        for (int at = out.indexOf(text); at >= 0; at = out.indexOf(text, at + 1)) {
            count++;
        }
        return count;
    }
}
