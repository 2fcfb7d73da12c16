/*
 * Starts on the game canvas and builds each menu or info screen from scratch when asked, with this
 * object as its command listener. Each show method makes its screen current and then sets
 * screenState, and commandAction uses that field to decide what a command or list index means.
 * menuIsBasic records whether the main or the continue list was shown last, so Back from a
 * sub-screen rebuilds that same list, and lastSelection restores the highlighted entry on it.
 * Sound and difficulty are copied from the canvas into local fields, edited there, and written
 * back only when the settings screen is left.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet: shows the menus and hands control to the game canvas.
 */
public class mpp extends MIDlet implements CommandListener {

  /**
   * Screen state: the main menu.
   */
  private final static int STATE_MAIN_MENU = 3;
  /**
   * Screen state: the instructions.
   */
  private final static int STATE_INSTRUCTIONS = 5;
  /**
   * Screen state: the continue menu.
   */
  private final static int STATE_CONTINUE_MENU = 12;
  /**
   * Screen state: the settings menu.
   */
  private final static int STATE_SETTINGS = 16;
  /**
   * Screen state: the about form.
   */
  private final static int STATE_ABOUT = 17;

  /**
   * Display.
   */
  private Display display;
  /**
   * Game canvas.
   */
  private BuzzerCanvas gameCanvas;

  /**
   * Selection menu.
   */
  private List menuList;
  /**
   * Info form.
   */
  private Form infoForm;

  /**
   * Select command.
   */
  private Command selectCommand;
  /**
   * Back command.
   */
  private Command backCommand;

  /**
   * Current state.
   */
  private int screenState = 0;
  /**
   * Last menu selection.
   */
  private int lastSelection;

  /**
   * Difficulty level.
   */
  private int level;

  /**
   * Set by the main and continue menus just before opening settings, so showSettings reads the
   * canvas values once; redraws after a toggle see it cleared and keep the local edits.
   */
  private boolean reloadSettings;
  /**
   * Local copy of the sound setting, pushed to the canvas only when settings are left with a
   * command other than Change.
   */
  private boolean soundOn;
  /**
   * True after showMainMenu and false after showContinueMenu; picks which list the Back handlers
   * of the sub-screens rebuild.
   */
  private boolean menuIsBasic;

  /**
   * Initializes the game.
   */
  public mpp() {
    display = Display.getDisplay(this);
    // The canvas is built once and kept for the MIDlet's life, so its state survives trips through
    // the menus.
    gameCanvas = new BuzzerCanvas(this);
  }

  /**
   * Starts the game.
   */
  public void startApp() {
    // Runs on first start and again after a pause, and each time it shows the canvas rather than
    // any menu that was open.
    display.setCurrent(gameCanvas);
  }

  /**
   * Pause the app.
   */
  public void pauseApp() {
  }

  /**
   * Called when the MIDlet is destroyed; nothing to release.
   * @param unconditional no-op
   */
  public void destroyApp(final boolean unconditional) {
  }

  /**
   * Resume menu.
   */
  protected void resumeMenu() {
    // Uses the continue list, whose extra first entry shifts every other item down by one index.
    showContinueMenu();
  }

  //----------------------------------------------------------------
  //                          Menu methods
  //----------------------------------------------------------------

  /**
   * Main menu.
   */
  public void showMainMenu() {
    // Dropping the old list and commands before requesting collection leaves them unreferenced, so
    // the previous screen can be reclaimed before the new one is made.
    menuList = null;
    selectCommand = null;
    backCommand = null;
    System.gc();

    // An IMPLICIT list fires List.SELECT_COMMAND when an entry is chosen, which commandAction
    // treats the same as selectCommand.
    menuList = new List("Music Pang Pang", Choice.IMPLICIT);
    selectCommand
        = new Command("Select", Command.OK, 1);
    backCommand = new Command("Back", Command.BACK, 2);

    // Entry order must match cases 0 to 5 of the main menu branch in commandAction.
    menuList.append("New game", null);
    menuList.append("Free play", null);
    menuList.append("Settings", null);
    menuList.append("Instructions", null);
    menuList.append("About", null);
    menuList.append("Exit", null);
    menuList.addCommand(selectCommand);
    menuList.addCommand(backCommand);
    menuList.setCommandListener(this);

    display.setCurrent(menuList);
    screenState = STATE_MAIN_MENU;
    menuIsBasic = true;
  }

  /**
   * Continue menu.
   */
  public void showContinueMenu() {
    menuList = null;
    selectCommand = null;
    backCommand = null;
    System.gc();

    menuList = new List("Music Pang Pang", Choice.IMPLICIT);
    selectCommand
        = new Command("Select", Command.OK, 1);
    backCommand = new Command("Back", Command.BACK, 2);

    // Entry order must match cases 0 to 6 of the continue menu branch; "New game" is index 1 here
    // but index 0 on the main menu.
    menuList.append("Continue", null);
    menuList.append("New game", null);
    menuList.append("Free play", null);
    menuList.append("Settings", null);
    menuList.append("Instructions", null);
    menuList.append("About", null);
    menuList.append("Exit", null);
    menuList.addCommand(selectCommand);
    menuList.addCommand(backCommand);
    menuList.setCommandListener(this);

    display.setCurrent(menuList);
    screenState = STATE_CONTINUE_MENU;
    menuIsBasic = false;
  }

  /**
   * Settings menu.
   */
  public void showSettings() {
    menuList = null;
    selectCommand = null;
    backCommand = null;
    System.gc();

    menuList = new List("Settings", Choice.IMPLICIT);
    selectCommand
        = new Command("Change", Command.OK, 1);
    backCommand = new Command("Back", Command.BACK, 2);

    // Example: choosing Settings sets the flag, so values come from the canvas; toggling sound
    // then calls this again with the flag cleared, so the flipped soundOn is shown instead of the
    // canvas value.
    if (reloadSettings) {
      soundOn = gameCanvas.isSoundEnabled();
      level = gameCanvas.getDifficulty();
      reloadSettings = false;
    }
    // Sound
    if (soundOn) {
      menuList.append("Sound on", null);
    } else {
      menuList.append("Sound off", null);
    }
    // Level
    switch (level) {
      case 0:
        menuList.append("Easy level", null);
        break;
      case 1:
        menuList.append("Normal level", null);
        break;
      case 2:
        menuList.append("Hard level", null);
        break;
    }
    menuList.addCommand(selectCommand);
    menuList.addCommand(backCommand);
    menuList.setCommandListener(this);

    display.setCurrent(menuList);
    screenState = STATE_SETTINGS;
  }

  /**
   * Instructions menu.
   */
  public void showInstructions() {
    // Only the form and back command are replaced; menuList keeps the old list until Back rebuilds
    // a menu.
    infoForm = null;
    backCommand = null;
    System.gc();

    infoForm = new Form("Instructions");
    backCommand = new Command("Back", Command.BACK, 2);

    infoForm.append("You can release the curse from the wizard and change "
      + "back from a frog by a kiss from the princess. Make sure you catch "
      + "the heart of princess by a beautiful music.");
    infoForm.append("\nChoose a song and an instrument and off you go. All "
      + "you need to do is to follow the tunes movements on the screen and "
      + "push the correct buttons. \nGood luck... :)");
    infoForm.addCommand(backCommand);
    infoForm.setCommandListener(this);

    display.setCurrent(infoForm);
    screenState = STATE_INSTRUCTIONS;
  }

  /**
   * About menu.
   */
  public void showAbout() {
    infoForm = null;
    backCommand = null;
    System.gc();

    infoForm = new Form("About");
    backCommand = new Command("Back", Command.BACK, 2);

    infoForm.append("Music Pang Pang\nVersion 1.0.1\n\n[Developer]\n(C)Example Studio"
      + "\n\n[Publisher]\n(C)Sample Publishing");
    infoForm.addCommand(backCommand);
    infoForm.setCommandListener(this);

    display.setCurrent(infoForm);
    screenState = STATE_ABOUT;
  }

  /**
   * Exit application.
   */
  public void exitApp() {
    // destroyApp releases nothing, so notifyDestroyed is what actually ends the MIDlet.
    destroyApp(false);
    notifyDestroyed();
  }

  //----------------------------------------------------------------
  //                          Actions
  //----------------------------------------------------------------

  /**
   * Handles the menu commands.
   * @param c pressed command
   * @param d current displayable
   */
  public void commandAction(final Command c, final Displayable d) {
    int index;
    switch (screenState) {

      // MAIN MENU
      case STATE_MAIN_MENU:
        // Read before the command is checked, so Back also records the current highlight.
        lastSelection = menuList.getSelectedIndex();

        if (c == selectCommand || c == List.SELECT_COMMAND) {
          // Which menu layer
          switch (lastSelection) {
            case 0:
              gameCanvas.setState(BuzzerCanvas.STATE_MODE_STORY);
              display.setCurrent(gameCanvas);
              break;
            case 1:
              gameCanvas.setState(BuzzerCanvas.STATE_MODE_FREE);
              display.setCurrent(gameCanvas);
              break;
            case 2:
              reloadSettings = true;
              showSettings();
              break;
            case 3:
              showInstructions();
              break;
            case 4:
              showAbout();
              break;
            case 5:
              exitApp();
              break;
          }
        } else {
          // Any other command on the main menu, such as Back, returns the canvas to its title
          // state.
          gameCanvas.setState(BuzzerCanvas.STATE_TITLE);
          display.setCurrent(gameCanvas);
        }

        break;

      // INSTRUCTiONS
      case STATE_INSTRUCTIONS:
        if (c == backCommand) {
          if (menuIsBasic) {
            showMainMenu();
          } else {
            showContinueMenu();
          }
          // The rebuilt list is the same one lastSelection was read from, because menuIsBasic
          // tracks which list was shown last.
          menuList.setSelectedIndex(lastSelection, true);
        }
        break;

      // CONTINUE MENU
      case STATE_CONTINUE_MENU:
        lastSelection = menuList.getSelectedIndex();

        if (c == selectCommand || c == List.SELECT_COMMAND) {
          // Which menu layer
          switch (lastSelection) {
            case 0:
              gameCanvas.setState(12);
              display.setCurrent(gameCanvas);
              break;
            case 1:
              gameCanvas.setState(BuzzerCanvas.STATE_MODE_STORY);
              display.setCurrent(gameCanvas);
              break;
            case 2:
              gameCanvas.setState(BuzzerCanvas.STATE_MODE_FREE);
              display.setCurrent(gameCanvas);
              break;
            case 3:
              reloadSettings = true;
              showSettings();
              break;
            case 4:
              showInstructions();
              break;
            case 5:
              showAbout();
              break;
            case 6:
              exitApp();
              break;
          }
        } else {
          // Back from the continue menu shows the canvas again without changing its state.
          display.setCurrent(gameCanvas);
        }

        break;

      // SETTINGS
      case STATE_SETTINGS:
        // Kept so the same entry stays highlighted after the list is rebuilt to show its new
        // label.
        index = menuList.getSelectedIndex();

        if (c == selectCommand || c == List.SELECT_COMMAND) {
          switch (index) {
            case 0:
              soundOn = !soundOn;
              break;
            case 1:
              // Cycles Easy, Normal, Hard; example: level 2 becomes 3, which wraps to 0 (Easy).
              level++;
              if (level == 3) {
                level = 0;
              }
              break;
          }
          // Rebuilds with reloadSettings already cleared, so the new local value is what the label
          // shows.
          showSettings();
          menuList.setSelectedIndex(index, true);
        } else {
          // Any command other than Change commits both settings to the canvas; this is the only
          // place they are written back.
          gameCanvas.setSoundEnabled(soundOn);
          gameCanvas.setDifficulty(level);
          if (menuIsBasic) {
            showMainMenu();
          } else {
            showContinueMenu();
          }
          menuList.setSelectedIndex(lastSelection, true);
        }

        break;

      // ABOUT
      case STATE_ABOUT:
        if (c == backCommand) {
          if (menuIsBasic) {
            showMainMenu();
          } else {
            showContinueMenu();
          }
          // Restores the entry that was highlighted when About was opened.
          menuList.setSelectedIndex(lastSelection, true);
        }
        break;

      default:
        break;
    }
  }

}
