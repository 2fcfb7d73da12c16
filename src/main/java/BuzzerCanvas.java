/*
 * Runs a keypad rhythm game on a full-screen canvas. A background thread asks for a repaint every
 * FRAME_DELAY_MS, and paint hands each frame to one draw method per screen, chosen by the state
 * field; several of those methods also change state after a fixed number of frames. Key presses
 * drive the other transitions. During play, a press sounds a tone and grades it against the moving
 * notes through checkHit, while drawPlay spawns notes from SONG_PATTERNS, moves them, charges
 * misses and works out the stage score. Images and tunes are loaded per state through
 * loadStateImages and readResource. The midlet shows the menus and comes back through setState,
 * setSoundEnabled and setDifficulty, and all of these share fields such as frameCounter and
 * scanIndex with the paint and key code.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runnable lets the same object serve as the repaint thread's body, while keyPressed, keyReleased
 * and hideNotify arrive as canvas events and write the same fields that paint reads.
 */
public class BuzzerCanvas extends FullCanvas implements Runnable {
    
    /**
     * Owning midlet. keyPressed and hideNotify hand control to it through showMainMenu or
     * showContinueMenu, each time after setting running to false.
     */
    mpp midlet;
    /**
     * Sleep between repaint requests in run; frame counts below turn into time through it, e.g.
     * the ending's 140 frames last at least 16.8 s.
     */
    private static final int FRAME_DELAY_MS = 120;
    /**
     * Stage mark out of 100 needed to clear a stage. drawPlay picks the clear or fail tune and
     * panel by it, and keyPressed in STATE_RESULT advances the stage only at or above it.
     */
    private static final int PASS_SCORE = 60;
    /**
     * Spawn interval on easy: drawPlay spawns when beatTimer reaches speed and then zeroes it, so
     * 4 gives one pattern entry every 5 frames.
     */
    private static final int SPEED_EASY = 4;
    /**
     * Row count of notes. noteCount indexes both notes and the current SONG_PATTERNS row, and
     * resetStage marks every one of these rows as flying (status 6).
     */
    private static final int MAX_NOTES = 81;
    
    /**
     * Screen states held in state: paint draws per state, and keyPressed, the draw methods and
     * setState move between them. The package-visible ones are the three values setState acts on.
     */
    private static final int STATE_LOGO = 1;
    static final int STATE_TITLE = 2;
    private static final int STATE_MENU = 3;
    static final int STATE_MODE_FREE = 6;
    static final int STATE_MODE_STORY = 8;
    /**
     * Transient state: the next paint resets the stage counters and moves straight to
     * STATE_COUNTDOWN without drawing anything.
     */
    private static final int STATE_STAGE_INIT = 10;
    private static final int STATE_COUNTDOWN = 11;
    private static final int STATE_PLAY = 12;
    private static final int STATE_RESULT = 13;
    private static final int STATE_FINAL_SCORE = 14;
    private static final int STATE_ENDING = 15;
    
    /**
     * Anchor bits with the same values as the Graphics constants HCENTER (1), VCENTER (2), LEFT
     * (4), RIGHT (8) and TOP (16), combined with | for drawImage and drawString.
     */
    private static final int VCENTER = 2;
    private static final int HCENTER = 1;
    private static final int TOP = 16;
    private static final int RIGHT = 8;
    private static final int LEFT = 4;
    /**
     * Powers of ten indexed by digit position for drawDigits, so it can split numbers of at most
     * six digits.
     */
    private static final int[] PLACE_VALUES = {1, 10, 100, 1000, 10000, 100000};
    /**
     * One row per selectable song, read in order by drawPlay at index noteCount. Values 0 to 7 are
     * scale steps in NOTE_NAMES order, and each one is sent to a fixed key so the steps go round
     * the keypad: 0→1, 1→2, 2→3, 3→6, 4→9, 5→8, 6→7, 7→4. Value 8 is a rest placed on key 5.
     * Spawning stops once SONG_TARGETS non-rest entries have been sent, so entries after that
     * point are not read.
     */
    private static final int[][] SONG_PATTERNS={
        {0,0,4,4,5,5,4,8,3,3,2,2,1,1,0,8,4,4,3,3,2,2,1,8,4,4,3,3,2,2,1,8,0,0,4,4,5,5,4,8,3,3,2,2,1,1,0,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8},
        {0,1,2,0,2,0,2,8,1,2,3,3,2,1,3,8,8,2,3,4,2,4,2,4,8,3,4,5,5,4,3,5,8,8,4,0,1,2,3,4,5,8,5,1,2,3,4,5,6,8,6,2,3,4,5,6,7,8,7,6,5,3,6,4,2,1,0,0,1,2,3,4,5,6,7,4,7,8,8,8,8},
        {0,2,4,0,2,4,5,5,5,4,8,3,3,3,2,2,2,1,1,1,0,8,4,4,4,3,3,3,2,2,2,1,8,0,2,4,0,2,4,5,5,5,4,8,3,3,3,2,2,2,1,1,1,0,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8},
        {0,3,3,4,4,5,7,5,3,0,8,3,3,4,4,5,3,8,8,0,3,3,4,4,5,7,5,3,0,8,7,4,5,3,3,8,8,0,3,3,4,4,5,7,5,3,0,8,3,3,4,4,5,3,8,8,0,3,3,4,4,5,7,5,3,0,8,7,4,5,3,3,8,8,8,8,8,8,8,8,8},
        {0,1,2,3,4,7,5,7,4,8,3,3,4,2,0,1,1,0,8,0,1,2,3,4,7,8,5,7,4,8,7,5,4,8,0,1,2,3,2,1,0,8,7,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8},
        {6,6,7,7,7,8,2,2,7,7,6,6,5,4,8,6,8,5,5,5,4,3,8,3,2,3,4,2,8,5,5,5,4,4,4,8,3,2,3,4,2,8,0,0,1,2,2,2,8,1,0,1,2,0,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8},
        {4,5,4,3,2,3,4,8,1,2,3,8,2,3,4,8,4,5,4,3,2,3,4,8,1,4,2,0,8,4,5,4,3,2,3,4,8,1,2,3,8,2,3,4,8,4,5,4,3,2,3,4,8,1,4,2,0,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8},
        {2,3,4,8,0,5,4,3,2,3,8,8,1,2,3,8,1,4,3,2,1,2,8,8,2,3,4,8,0,5,4,3,2,3,8,8,1,2,3,8,1,4,3,2,1,0,8,8,4,3,2,8,5,4,3,8,1,2,3,8,2,1,2,8,8,4,3,2,8,5,4,3,8,1,2,3,8,2,1,0,8},
        {0,0,0,1,2,2,2,8,8,1,0,1,2,0,8,8,2,2,2,3,4,4,4,8,8,3,2,3,4,2,8,8,5,5,5,4,4,4,8,8,3,2,3,4,2,8,8,0,0,0,1,2,2,2,8,1,0,1,2,0,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8},
        {3,3,4,5,5,8,4,3,4,5,3,0,8,3,3,4,5,5,8,4,4,4,7,8,3,3,4,5,5,8,4,3,4,5,3,0,8,5,5,7,7,4,5,3,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8}
    };
    /**
     * Per song, the number of non-rest notes to spawn (remainingNotes starts here) and the divisor
     * of every stage-score term; with 42, 42 very good hits give 42*100/42 = 100.
     */
    private static final int[] SONG_TARGETS = {42, 68, 50, 62, 37, 46, 48, 60, 47, 38};
    /**
     * Names shown in free play, indexed by lastKeyIndex - 1: index 0 is the tone on key 1 and
     * index 7 the tone on key 4.
     */
    private static final String[] NOTE_NAMES = {"DO(LOW)","RE", "MI", "FA", "SOL", "RA", "SI", "DO(HIGH)"};
    
    
    // 게임 진행 다루는 변수
    
    int state;
    /**
     * Shared loop index written by checkHit, drawDigits, drawPlay, resetStage and the
     * flag-clearing loops. Because all of them overwrite it, none of them may be called from
     * inside another's loop over it.
     */
    int scanIndex;
    /**
     * Canvas midpoint, taken once in the constructor. Every position is an offset from it, and
     * most drawing is clipped to the 120x120 square around it.
     */
    int centerX;
    int centerY;
    /**
     * Level last given to setDifficulty (0, 1 or 2). Only speed affects play, and the resets in
     * keyPressed and setState write 0 here without touching speed.
     */
    int difficulty;
    /**
     * Spawn interval: drawPlay spawns when beatTimer >= speed and then zeroes beatTimer, so one
     * entry comes every speed + 1 frames (5 on easy, 3 on normal, 2 on hard).
     */
    int speed;
    /**
     * Frame counter reused by each screen: logo steps, title blink, the free-play name flash,
     * countdown, result timing in play, and the ending. Transitions that need a fresh count zero
     * it, and drawResult uses it as a scratch tile index.
     */
    int frameCounter;
    /**
     * Values 1 very good, 2 good, 3 bad, 4 very bad, 0 none; drawPlay shows the matching sprite
     * and clears it after five frames.
     */
    int hitGrade; //grade of the last hit
    /**
     * Frames since the last spawn. resetStage starts it at speed, so the first play frame spawns
     * at once.
     */
    int beatTimer;
    /**
     * Number of pattern entries spawned so far, rests included. It is the next SONG_PATTERNS
     * column and notes row to use, and the bound of the move and hit loops.
     */
    int noteCount;
    int stageTick;
    /**
     * Stage being played, from 1 to 10. A clear at stage 10 raises it to 11 and opens the ending;
     * a song-select press at 11 also goes there.
     */
    int stageNumber;
    /**
     * Running score across stages: +5, +3, -1 or -2 per graded hit and -3 per note that flies off,
     * clamped at 0 each play frame. It is shown in the HUD and, times ten, on the final screen.
     */
    int score;
    /**
     * Stage mark out of 100, computed 22 frames after the last note spawns; it decides clear or
     * fail.
     */
    int finalScore;
    /**
     * Hits per grade counted by checkHit this stage; together with SONG_TARGETS they give
     * missingCount and the four score terms.
     */
    int veryGoodCount;
    int goodCount;
    int badCount;
    int veryBadCount;
    /**
     * Notes still to spawn this stage; rests do not count. At zero drawPlay stops spawning and
     * starts timing the result in frameCounter.
     */
    int remainingNotes;
    /**
     * Frames the current hitGrade has been shown. Points are added only while it is 0, so a hit
     * scores once even though its sprite stays up for five frames.
     */
    int hitDelay;
    /**
     * Target notes that got no grade, whether they flew off or were never hit; each one costs 5
     * from finalScore.
     */
    int missingCount;
    /**
     * The four score terms of the last stage, each an integer share of 100 scaled by the song's
     * SONG_TARGETS entry.
     */
    int veryGoodScore;
    int goodScore;
    int badScore;
    int veryBadScore;
    int resetCounter;
    /**
     * Ranges from 0 to 9 and wraps in both directions on song select.
     */
    int songIndex; //song selected by index
    /**
     * In free play this is the tone's place in NOTE_NAMES plus one, not the key digit (key 9
     * stores 5); 0 means no tone key pressed yet.
     */
    int lastKeyIndex; //key pressed index
    
    /**
     * Centre of each keypad button, indexed by key digit minus one, on a 40-pixel grid around the
     * screen centre; row 4 (key 5) stays at 0,0. checkHit measures timing against these, and
     * drawPlay clips hit bursts to them.
     */
    int buttonPositions[][] = new int[9][2];
    /**
     * One row per spawned entry: [0] status, [1] key digit, [2] x, [3] y. Status 6 means flying, 5
     * down to 1 counts the frames of the hit burst, and 0 means finished, either hit out or flown
     * off screen.
     */
    int notes[][] = new int[MAX_NOTES][4];
    
    /**
     * paint draws only while this is set; the constructor, keyPressed and setState set it.
     */
    boolean needsRepaint;
    /**
     * Set on entering the title. The next drawTitle loads its image and starts the tune, and title
     * key presses are ignored until then so the menu cannot open first.
     */
    boolean titleMusicPending;
    /**
     * Set once the stage mark is known; from then on, a key press in STATE_PLAY skips straight to
     * the result screen instead of grading.
     */
    boolean resultShown;
    /**
     * Gates every tone and tune; the midlet sets it through setSoundEnabled.
     */
    boolean soundEnabled;
    boolean freePlayPending;
    /**
     * Debounce flag: cleared on each handled press and set again on release, so a held key acts
     * only once.
     */
    boolean keyReady;
    /**
     * Flips every play frame so each flying note alternates between two small detail sprites.
     */
    boolean animPhase;
    /**
     * Cleared before handing control to a midlet menu. hideNotify calls showContinueMenu only
     * while it is true, and setState sets it again.
     */
    boolean running = true; //true-running, false-paused
    /**
     * Songs already picked in this run, indexed like songIndex. A picked song, passed or not,
     * cannot be chosen again and is drawn in black on song select.
     */
    boolean[] songCleared = new boolean[10];

    private Thread animThread;
    private Image logoImage;
    private Image titleImage;
    private Image grassLandImage;
    private Image messageBoxImage;
    private Image noteSpriteSheet;
    private Image songPanelImage;
    private Image endingImage;
    private Sound soundF5;   //DO(LOW)
    private Sound soundG5;   //RE
    private Sound soundA5;   //MI
    private Sound soundBb5;  //FA
    private Sound soundC6;   //SOL
    private Sound soundD6;   //RA
    private Sound soundE6;   //SI
    private Sound soundF6;   //DO(HIGH)
    /**
     * Each tune builds a fresh Sound here from the bytes returned by readResource.
     */
    private Sound songPlayer; //for background music

    /**
     * Uses the canvas size as the play-field centre, lays out the keypad grid, starts the repaint
     * thread and builds the eight fixed-pitch tones, ending in STATE_LOGO.
     */
    public BuzzerCanvas(mpp midlet) {
        this.midlet = midlet;
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;
        stageNumber = 1;
        speed = SPEED_EASY;
        resetCounter = 0;
        soundEnabled = false;
        
        // button positions
        buttonPositions[0][0] = centerX - 40; // 1-key
        buttonPositions[0][1] = centerY - 40; // 1-key
        buttonPositions[1][0] = centerX - 0; // 2-key
        buttonPositions[1][1] = centerY - 40; // 2-key
        buttonPositions[2][0] = centerX + 40; // 3-key
        buttonPositions[2][1] = centerY - 40; // 3-key
        buttonPositions[3][0] = centerX - 40; // 4-key
        buttonPositions[3][1] = centerY - 0; // 4-key
        buttonPositions[5][0] = centerX + 40; // 6-key
        buttonPositions[5][1] = centerY - 0; // 6-key
        buttonPositions[6][0] = centerX - 40; // 7-key
        buttonPositions[6][1] = centerY + 40; // 7-key
        buttonPositions[7][0] = centerX - 0; // 8-key
        buttonPositions[7][1] = centerY + 40; // 8-key
        buttonPositions[8][0] = centerX + 40; // 9-key
        buttonPositions[8][1] = centerY + 40; // 9-key

        // Key presses and drawing are switched on before the thread begins its repaint loop.
        needsRepaint = true;
        keyReady = true;
        soundEnabled = true;
        // The thread runs run(), which requests a repaint every FRAME_DELAY_MS for as long as it
        // lives.
        animThread = new Thread(this);
        animThread.start();
        // Set after the thread starts; until then state is 0, which has no case in paint, so any
        // early repaint draws nothing.
        state = STATE_LOGO;
        
        
        // Each tone is a Sound of one frequency in hertz lasting 2000 ms, one per keypad button;
        // keyPressed plays them, and the countdown uses the lowest and highest as beeps.
        soundF5 = new Sound(698, 2000L);
        soundG5 = new Sound(784, 2000L);
        soundA5 = new Sound(880, 2000L);
        soundBb5 = new Sound(932, 2000L);
        soundC6 = new Sound(1047, 2000L);
        soundD6 = new Sound(1175, 2000L);
        soundE6 = new Sound(1319, 2000L);
        soundF6 = new Sound(1397, 2000L);

        // 255 is the top of the Sound gain range.
        soundF5.setGain(255);
        soundG5.setGain(255);
        soundA5.setGain(255);
        soundBb5.setGain(255);
        soundC6.setGain(255);
        soundD6.setGain(255);
        soundE6.setGain(255);
        soundF6.setGain(255);
        
        
    }

    /**
     * Handles one press per release (keyReady) and routes it by state: the title opens the main
     * menu, free play sounds a tone, song select moves and picks, play sounds a tone and grades
     * it, and the result screens advance. Soft keys -6 and -7 leave for the continue menu from
     * free play, song select, play, result and final score. Changes made here are drawn by the
     * next paint on the repaint thread.
     */
    protected void keyPressed(int keyCode) {
        if (keyReady) {
            needsRepaint = true;
            keyReady = false;
            switch (state) {
                default:
                    break;

                case STATE_LOGO:
                    break;

                // Ignored until drawTitle has started the tune. After that it frees the title
                // image, resets run progress, stops the tune and hands over to the midlet's main
                // menu with running cleared.
                case STATE_TITLE: // Main menu/Shows game screen
                    if (!titleMusicPending) {
                        titleImage = null;
                        System.gc();
                        frameCounter = 0;
                        difficulty = 0;
                        score = 0;
                        songIndex = 0;
                        lastKeyIndex = 0;
                        // Clearing songCleared lets every song be picked again in the next story
                        // run.
                        for (scanIndex = 0; scanIndex < 10; scanIndex++) {
                            songCleared[scanIndex] = false;
                        }
                        hitDelay = 0;
                        state = STATE_MENU;
                        songPlayer.stop();
                        running = false;               
                        midlet.showMainMenu();

                        
                    }
                    break;
                // frameCounter = 5 makes the next drawFreePlay show the tone name; after that it
                // counts down.
                case STATE_MODE_FREE: // Play the Buzzer
                    frameCounter = 5;                                        
                    try{
                        // Keys map to tones round the keypad: 1, 2, 3, 6, 9, 8, 7, 4 play the
                        // lowest to highest tone in that order, and lastKeyIndex records the
                        // tone's position plus one. Key 5 and any other code fall through with
                        // only the name flash set.
                        switch (keyCode) {
                        	case -7:
                        	case -6:
                                // soft key pressed: return to the menu
                        		frameCounter = 0;
                                difficulty = 0;
                                score = 0;
                                songIndex = 0;
                                lastKeyIndex = 0;
                                hitDelay = 0;
                                for (scanIndex = 0; scanIndex < 10; scanIndex++) {
                                    songCleared[scanIndex] = false;
                                }
                                running = false;                                                                            
                                midlet.showContinueMenu();
                                break;
                           
                            case Canvas.KEY_NUM1:
                                if (soundEnabled) {
                                    soundF5.play(1);                                    
                                }
                                lastKeyIndex = 1;
                                break;
                            case Canvas.KEY_NUM2:
                                if (soundEnabled) { 
                                    soundG5.play(1);}
                                lastKeyIndex = 2;
                                break;
                            case Canvas.KEY_NUM3:
                                if (soundEnabled) {
                                    soundA5.play(1);}
                                lastKeyIndex = 3;
                                break;
                            case Canvas.KEY_NUM4:
                                if (soundEnabled) {
                                    soundF6.play(1);}
                                lastKeyIndex = 8;
                                break;
                            case Canvas.KEY_NUM6:
                                if (soundEnabled) {
                                    soundBb5.play(1);}
                                lastKeyIndex = 4;
                                break;
                            case Canvas.KEY_NUM7:
                                if (soundEnabled) {
                                    soundE6.play(1);}
                                lastKeyIndex = 7;
                                break;
                            case Canvas.KEY_NUM8:
                                if (soundEnabled) {
                                    soundD6.play(1);}
                                lastKeyIndex = 6;
                                break;
                            case Canvas.KEY_NUM9:
                                if (soundEnabled) {
                                    soundC6.play(1);}
                                lastKeyIndex = 5;
                                break;
                            
                        }
                    }catch(java.lang.IllegalStateException ilstex){
                        
                    }
                    
                    break;
                // Song select: 4 or -3 and 6 or -4 step songIndex with wrap-around (left from 0
                // goes to 9, right from 9 goes to 0). 5 or -5 starts the song unless it was picked
                // already, and at stage 11 the same press opens the ending.
                case STATE_MODE_STORY: // Select song
                    switch (keyCode) {
                        case -7:
                        case -6:
                        	// soft key pressed: return to the menu
                                running = false;                                                                            
                                midlet.showContinueMenu();   
                        break;

                        case Canvas.KEY_NUM4:
                        case -3:
                            if (songIndex != 0) {
                                songIndex = songIndex - 1;
                            } else {
                                songIndex = 9;
                            }
                            break;
                            
                        case -5:
                        case Canvas.KEY_NUM5:
                            // A song can be played once per run: picking it marks it, and a later
                            // press on a marked song does nothing.
                            if (stageNumber != 11) {
                                if (!songCleared[songIndex]) {
                                    songCleared[songIndex] = true;
                                    freePlayPending = false;
                                    // STATE_STAGE_INIT makes the next paint reset the stage and
                                    // start the countdown.
                                    state = STATE_STAGE_INIT;
                                }
                            } else {
                                // The ending needs its images and, with sound on, the ending tune
                                // read from its resource.
                                state = STATE_ENDING;
                                loadStateImages();
                                if (soundEnabled) {
                                    songPlayer = null;
                                    songPlayer = new Sound(readResource("Ending.ott", 215), 1);                                    
                                    try{
                                        songPlayer.play(1);
                                    }catch(java.lang.IllegalStateException ilstex){
                                        
                                    }
                                }
                            }                           
                            break;
                        case Canvas.KEY_NUM6:
                        case -4:
                            if (songIndex != 9) {
                                songIndex = songIndex + 1;
                            } else {
                                songIndex = 0;
                            }
                            break;                           
                    }
                    break;
                // While the stage is live, each tone key plays its tone and passes its digit to
                // checkHit; once resultShown is set, any key jumps to the result screen.
                case STATE_PLAY:
                    if (!resultShown) {
                        try{
                            switch (keyCode) {
                                case -7:
                                case -6:
                                	// soft key pressed: return to the menu
                                        running = false;                                                                            
                                        midlet.showContinueMenu();   
                                break;
    
                                case Canvas.KEY_NUM1:
                                    if (soundEnabled) {
                                        soundF5.play(1);
                                        
                                    }
                                    checkHit(1);
                                    break;
                                case Canvas.KEY_NUM2:
                                    if (soundEnabled) {
                                        soundG5.play(1);
                                    }
                                    checkHit(2);
                                    break;
                                case Canvas.KEY_NUM3:
                                    if (soundEnabled) {
                                        soundA5.play(1);
                                    }
                                    checkHit(3);
                                    break;
                                case Canvas.KEY_NUM4:
                                    if (soundEnabled) {
                                        soundF6.play(1);
                                    }
                                    checkHit(4);
                                    break;
                                case Canvas.KEY_NUM6:
                                    if (soundEnabled) {
                                        
                                        soundBb5.play(1);
                                    }
                                    
                                    checkHit(6);
                                    break;
                                case Canvas.KEY_NUM7:
                                    if (soundEnabled) {
                                        soundE6.play(1);
                                    }
                                    checkHit(7);
                                    break;
                                case Canvas.KEY_NUM8:
                                    if (soundEnabled) {
                                        soundD6.play(1);
                                    }
                                    checkHit(8);
                                    break;
                                case Canvas.KEY_NUM9:
                                    if (soundEnabled) {
                                        soundC6.play(1);
                                        
                                    }                                    
                                  
                                    checkHit(9);
                                    break;
                            }
                        }catch(java.lang.IllegalStateException ilstex){
                        }
                    } else {
                        // drawPlay would reach the result screen on its own at frame 60; this
                        // branch lets the player skip the wait.
                        resultShown = false;
                        state = STATE_RESULT;
                        loadStateImages();                        
                    }                    
                    break;
                // A clear advances stageNumber: after stages 1 to 9 play returns to song select,
                // and the clear of stage 10 starts the ending with its tune. A fail ends the run
                // on the final score screen. loadStateImages then loads what the new state draws.
                case STATE_RESULT: // Stage result
                    if(keyCode == -6 ||
                    		keyCode == -7){
                        running = false;
                        midlet.showContinueMenu();
                    }else if (finalScore >= PASS_SCORE) {
                        if (++stageNumber < 11) {
                            state = STATE_MODE_STORY;
                        } else {
                            state = STATE_ENDING;
                            loadStateImages();
                            if (soundEnabled) {
                                 
                                songPlayer = null;
                                songPlayer = new Sound(readResource("Ending.ott", 215), 1);
                                try{
                                    songPlayer.play(1);
                                }catch(java.lang.IllegalStateException ilstex){
                                    
                                }
                            }
                        }
                        loadStateImages();
                    } else {
                        state = STATE_FINAL_SCORE;
                    }
                    // The next screen counts its frames from zero.
                    frameCounter = 0;
                    break;
                // Any key other than the soft keys returns to the title and restarts the title
                // tune here. titleMusicPending stays false, so drawTitle does not start the tune a
                // second time.
                case STATE_FINAL_SCORE: // Back to title                    
                    if(keyCode == -6 ||
                    		keyCode == -7){
                        running = false;
                        midlet.showContinueMenu();
                    }else{
                        state = STATE_TITLE;
                        loadStateImages();
                        if (soundEnabled) {                                                                                                                                       
                            
                            songPlayer = null;
                            songPlayer = new Sound(readResource("Openning.ott", 188), 1);
                            songPlayer.setGain(255);
                            try{
                                songPlayer.play(1);
                            }catch(java.lang.IllegalStateException ilstex){
                                
                            }
                        }
                    }
                    frameCounter = 0;
                    break;
                case STATE_ENDING: // Congratulations
                    break;

            } // end switch (state)
        }
    }

    /**
     * Re-arms keyPressed. Any release counts, not only the release of the key that was pressed.
     */
    protected void keyReleased(int keyCode) {
        keyReady = true;
    }

    /**
     * Called when the canvas leaves the screen. During a session it pauses into the continue menu;
     * the running check stops this from happening again once the canvas has already handed over.
     * Exceptions from the midlet are dropped.
     */
    protected void hideNotify() {
        try {
            if(running){        	
        	running = false;
        	midlet.showContinueMenu();        	
            }
        } catch (Exception e) {
        }
    }

    /**
     * Repaint loop for the thread's whole life: each pass waits FRAME_DELAY_MS and requests a
     * repaint of a fixed 176x208 area, so frame pacing is the sleep plus the time paint takes. An
     * interrupt only cuts one sleep short.
     */
    public void run() {
        while (true) {
            try {
                Thread.sleep(FRAME_DELAY_MS);
            } catch (InterruptedException irptex) {
            }
            repaint(0, 0, 176, 208);
        }
    }

    /**
     * Draws one frame per call by dispatching on state to the screen's draw method, which may also
     * advance counters and change state. STATE_STAGE_INIT draws nothing: it resets the stage and
     * moves on, so the countdown's frame 1 comes on the following paint.
     */
    protected void paint(Graphics g) {        
        if (needsRepaint) {
            switch (state) {
                default:
                    break;

                case STATE_LOGO:
                    drawLogo(g);
                    break;

                case STATE_TITLE:
                    drawTitle(g);
                    break;
                case STATE_MODE_FREE:
                    drawFreePlay(g);
                    break;
                case STATE_MODE_STORY:
                    drawSongSelect(g);
                    break;
                case STATE_STAGE_INIT:
                    resetStage(g);
                    state = STATE_COUNTDOWN;
                    loadStateImages();
                    break;
                case STATE_COUNTDOWN:
                    drawCountdown(g);
                    break;
                case STATE_PLAY:
                    drawPlay(g);
                    break;
                case STATE_RESULT:
                    drawResult(g);
                    break;
                case STATE_FINAL_SCORE:
                    // loadStateImages runs on every frame here, but it loads the message box only
                    // while that field is null.
                    loadStateImages();
                    drawFinalScore(g);
                    break;
                case STATE_ENDING:
                    drawEnding(g);
                    break;
            }
        }
    }

    /**
     * Grades a press of key against the first flying note (status 6) for that key whose position
     * lies strictly within 10 pixels of the button. The position is measured on y for keys 2 and 8
     * and on x for the rest. The note becomes status 5 (burst), hitDelay is zeroed so drawPlay
     * scores it once, and the grade goes to hitGrade and its counter. A press with no note in
     * range changes nothing.
     */
    private void checkHit(int key) {
        // notes for keys 2 and 8 move vertically, so their y is compared; the rest compare x
        int axis = 0;
        if(key == 2 || key == 8){
            axis = 1;
        }
        scanIndex = 0;
        while(scanIndex<noteCount){            
            if ((notes[scanIndex][1] == key) && (notes[scanIndex][0] == 6)) {
                // Window check: key 1's button x is centerX - 40, so notes at x from centerX - 49
                // to centerX - 31 qualify.
                if ((notes[scanIndex][axis+2] > (buttonPositions[key - 1][axis] - 10))) {
                    if ((notes[scanIndex][axis+2] < (buttonPositions[key - 1][axis] + 10))) {
                        hitDelay = 0;
                        notes[scanIndex][0] = 5;
                        if (notes[scanIndex][axis+2] > (buttonPositions[key - 1][axis] - 10)) {
                            if (notes[scanIndex][axis+2] < (buttonPositions[key - 1][axis] + 10)) {
                                // Notes move 4 pixels per frame from the centre and buttons sit 40
                                // pixels out, so the offsets that can fall in the window are -8,
                                // -4, 0, 4 and 8: 0 is very good, ±4 (inside ±6) is good and ±8 is
                                // bad.
                                if (notes[scanIndex][axis+2] > (buttonPositions[key - 1][axis] - 6)) {
                                    if (notes[scanIndex][axis+2] < (buttonPositions[key - 1][axis] + 6)) {
                                        if (notes[scanIndex][axis+2] == buttonPositions[key - 1][axis]) {
                                            veryGoodCount = veryGoodCount + 1;
                                            hitGrade = 1;
                                        } else {
                                            goodCount = goodCount + 1;
                                            hitGrade = 2;
                                        }
                                    } else {
                                        badCount = badCount + 1;
                                        hitGrade = 3;
                                    }
                                } else {
                                    badCount = badCount + 1;
                                    hitGrade = 3;
                                }
                            } else {
                                veryBadCount = veryBadCount + 1;
                                hitGrade = 4;
                            }
                        } else {
                            veryBadCount = veryBadCount + 1;
                            hitGrade = 4;
                        }
                        // Stopping at the first match means one press grades at most one note, the
                        // earliest spawned in range.
                        break;
                    }
                }
            }
            scanIndex++;
        }
    }

    /**
     * Loads the images the current state draws and drops those it does not, calling System.gc()
     * before loading so the freed ones can be reclaimed. Each image loads only while its field is
     * null, so repeated calls are cheap. States with no case here keep whatever the previous call
     * left, and a failed load is swallowed, leaving the field null.
     */
    private void loadStateImages() {
        try {
            switch (state) {
                default:
                    break;
                case STATE_TITLE:
                    
                    noteSpriteSheet = null;                    
                    songPanelImage = null;
                    endingImage = null;
                    grassLandImage = null;
                    messageBoxImage = null;
                    System.gc();
                    if (titleImage == null) {
                        titleImage = Image.createImage("/Openning.png");
                    }
                    break;



                case STATE_MODE_FREE:
                    
                    titleImage = null;                    
                    System.gc();
                    if (grassLandImage == null) {
                        grassLandImage = Image.createImage("/GrassLand.png");
                    }
                    break;
                // Song select, countdown, play and result all draw from these two sheets, which
                // stay loaded through the stage because those later states have no case here.
                case STATE_MODE_STORY:
                    titleImage = null;
                    System.gc();
                    if (noteSpriteSheet == null) {
                        noteSpriteSheet = Image.createImage("/Two.png");
                    }
                    if (songPanelImage == null) {
                        songPanelImage = Image.createImage("/Three.png");
                    }
                    break;
                
                case STATE_FINAL_SCORE:
                    
                    noteSpriteSheet = null;
                    songPanelImage = null;
                    endingImage = null;
                    System.gc();
                    if (messageBoxImage == null) {
                        messageBoxImage = Image.createImage("/MessageBox.png");
                    }
                    break;
                // The ending keeps or loads grassLandImage and adds the ending picture.
                case STATE_ENDING:
                    
                    noteSpriteSheet = null;
                    songPanelImage = null;
                    System.gc();
                    if (grassLandImage == null) {
                        grassLandImage = Image.createImage("/GrassLand.png");
                    }
                    if (endingImage == null) {
                        endingImage = Image.createImage("/Ending.png");
                    }
                    break;
                
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Reads up to length bytes of a bundled resource, named without its leading slash, into a new
     * array of exactly that size for a Sound tune. It uses a single read call, so bytes not
     * delivered stay zero. On any exception it returns the array allocated so far, or null if
     * allocation was not reached.
     */
    public byte[] readResource(String resourceId, int length) {
        InputStream inputStream = null;
        byte[] buffer = null;
        try {
            inputStream = getClass().getResourceAsStream("/" + resourceId);
            buffer = new byte[length];
            inputStream.read(buffer, 0, length);
            inputStream.close();
        } catch (Exception exception) {
        }
        return buffer;
    }

    /**
     * Logo sequence, one step per paint: frame 1 clears to white; frame 5 loads, draws and at once
     * releases the logo; frame 11 clears again; frame 12 moves to the title with its tune pending.
     * That is about 1.4 s at the frame delay.
     */
    private void drawLogo(Graphics g) {
        frameCounter++;
        switch (frameCounter) {
            default:
                break;
            case 1:
                g.setColor(0xffffff);
                g.fillRect(0, 0, 130, 130);
                break;
            case 5:
                try {
                    logoImage = Image.createImage("/MnoriLogo.png");
                } catch (Exception exception) {
                }
                g.drawImage(logoImage, centerX, centerY, HCENTER | VCENTER);
                logoImage = null;
                System.gc();
                break;
            case 11:
                g.setColor(0xffffff);
                g.fillRect(0, 0, 130, 130);
                break;
            case 12:
                state = STATE_TITLE;
                titleMusicPending = true;                
                break;                            
        }
    }

    /**
     * On the first paint after entry it loads the title image, starts the title tune and zeroes
     * frameCounter. Every paint then redraws the picture and the notice. frameCounter cycles from
     * 0 to 4 and the prompt shows while it is below 2, so it is on for 2 of every 5 frames.
     */
    private void drawTitle(Graphics g) {
        if (titleMusicPending) {
            loadStateImages();
            if (soundEnabled) {
                songPlayer =null;
                System.gc();
                // The tune bytes are read fresh each time the title is entered; the previous
                // player is dropped and collected first.
                songPlayer = new Sound(readResource("Openning.ott", 200), 1);
                songPlayer.setGain(255);
                try{
                    songPlayer.play(1);
                }catch(java.lang.IllegalStateException ilstex){
                   
                }                
            }            
            frameCounter = 0;
            titleMusicPending = false;
        }
        g.drawImage(titleImage, centerX, centerY, HCENTER | VCENTER);
        g.setColor(0xffffff);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        drawOutlinedText("(C) EXAMPLE CO 2003", centerX, centerY + 44, HCENTER | TOP, 0xff0000, 0xffffff, g);
        if (frameCounter < 2) {
            drawOutlinedText("PRESS ANY KEY", centerX, centerY, HCENTER | TOP, 0x0000ff, 0xffffff, g);
        }
        frameCounter++;
        if (frameCounter > 4) {
            frameCounter = 0;
        }

    }

    /**
     * Free-play screen: background and headings, plus the tone name from NOTE_NAMES on the paint
     * where frameCounter still equals 5, the first one after a tone key. frameCounter then counts
     * down and stops at 0.
     */
    private void drawFreePlay(Graphics g) {
        g.setClip(centerX - 60, centerY - 60, 120, 120);
        g.drawImage(grassLandImage, centerX, centerY, HCENTER | VCENTER);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        drawOutlinedText("FREE PLAY", centerX, centerY - 48, HCENTER | TOP, 0xffffff, 0xff0000, g);
        if (frameCounter == 5) {
        	// lastKeyIndex 0 means no tone key yet, and the index lastKeyIndex - 1 would be -1.
        	if(lastKeyIndex != 0){
        		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
        		drawOutlinedText(NOTE_NAMES[lastKeyIndex-1], centerX, centerY - 18, HCENTER | TOP, 0xffffff, 0x007700, g);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        	}
        }
        drawOutlinedText("Play the Buzzer", centerX, centerY + 36, HCENTER | TOP, 0xffffff, 0x0000ff, g);
        if (frameCounter != 0) {
            frameCounter--;
        }
    }

    /**
     * Draws value as digitCount zero-padded digits, most significant first, each blitted from the
     * sprite sheet into a clip 13 pixels further right. Digits are taken off with PLACE_VALUES:
     * for 1234 over 5 digits, 1234/10000 = 0, then 1234/1000 = 1 (1000 taken off), 234/100 = 2,
     * 34/10 = 3, 4/1 = 4. Glyphs 0 to 5 come from one strip and 6 to 9 from the row 12 pixels
     * below. It leaves the clip on the last digit and overwrites scanIndex.
     */
    private void drawDigits(Graphics g, int x, int y, int digitCount, int value) {
        int xOffset = 0;
        int placeAmount=0;
        int digit=0;        
        scanIndex = digitCount - 1;
        while (scanIndex >= 0) {
            digit = ((value - placeAmount) / PLACE_VALUES[scanIndex]);
            placeAmount += digit * PLACE_VALUES[scanIndex];
            switch (digit) {
                // A leading quotient above 9, when value has more digits than digitCount, matches
                // no case and draws nothing.
                default:
                    break;
                case 0:
                    g.setClip(x + 13 * xOffset, y, 11, 12);
                    g.drawImage(noteSpriteSheet, x - 120 + 13 * xOffset, y - 63, TOP | LEFT);
                    break;
                case 1:
                    g.setClip(x + 2 + 13 * xOffset, y, 7, 12);
                    g.drawImage(noteSpriteSheet, x - 129 + 13 * xOffset, y - 63, TOP | LEFT);
                    break;
                case 2:
                    g.setClip(x + 13 * xOffset, y, 10, 12);
                    g.drawImage(noteSpriteSheet, x - 138 + 13 * xOffset, y - 63, TOP | LEFT);
                    break;
                case 3:
                    g.setClip(x + 13 * xOffset, y, 10, 12);
                    g.drawImage(noteSpriteSheet, x - 148 + 13 * xOffset, y - 63, TOP | LEFT);
                    break;
                case 4:
                    g.setClip(x + 13 * xOffset, y, 12, 12);
                    g.drawImage(noteSpriteSheet, x - 158 + 13 * xOffset, y - 63, TOP | LEFT);
                    break;
                case 5:
                    g.setClip(x + 13 * xOffset, y, 10, 12);
                    g.drawImage(noteSpriteSheet, x - 170 + 13 * xOffset, y - 63, TOP | LEFT);
                    break;
                case 6:
                    g.setClip(x + 13 * xOffset, y, 11, 12);
                    g.drawImage(noteSpriteSheet, x - 120 + 13 * xOffset, y - 75, TOP | LEFT);
                    break;
                case 7:
                    g.setClip(x + 13 * xOffset, y, 10, 12);
                    g.drawImage(noteSpriteSheet, x - 131 + 13 * xOffset, y - 75, TOP | LEFT);
                    break;
                case 8:
                    g.setClip(x + 13 * xOffset, y, 11, 12);
                    g.drawImage(noteSpriteSheet, x - 141 + 13 * xOffset, y - 75, TOP | LEFT);
                    break;
                case 9:
                    g.setClip(x + 13 * xOffset, y, 11, 12);
                    g.drawImage(noteSpriteSheet, x - 152 + 13 * xOffset, y - 75, TOP | LEFT);
                    break;
            }
            scanIndex--;
            xOffset++;
        }
    }

    /**
     * Draws the HUD labels from the sprite sheet, then the score (5 digits), stage (2 digits) and
     * notes left (2 digits) through drawDigits. Each number is also drawn with drawString while
     * the last digit's clip is still set. Every step sets its own clip, so callers that draw after
     * it must set the clip again.
     */
    private void drawHud(Graphics g) {
        g.setClip(centerX - 57, centerY - 57, 33, 12);
        g.drawImage(noteSpriteSheet, centerX - 177, centerY - 144, TOP | LEFT);
        g.setClip(centerX - 57, centerY + 45, 33, 12);
        g.drawImage(noteSpriteSheet, centerX - 210, centerY - 42, TOP | LEFT);
        g.setClip(centerX + 6, centerY + 45, 23, 12);
        g.drawImage(noteSpriteSheet, centerX - 156, centerY + 15, TOP | LEFT);
        g.setColor(0xff0000);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));        
        drawDigits(g, centerX - 20, centerY - 57, 5, score);
        g.drawString("" + score, centerX - 27, centerY - 57, RIGHT | TOP);
        g.setClip(centerX + 45, centerY - 57, 11, 12);
        g.drawImage(noteSpriteSheet, centerX - 75, centerY - 120, TOP | LEFT);
        drawDigits(g, centerX - 20, centerY + 45, 2, stageNumber);
        g.drawString("" + stageNumber, centerX - 27, centerY + 45, RIGHT | TOP);
        drawDigits(g, centerX + 32, centerY + 45, 2, remainingNotes);
        g.drawString("" + remainingNotes, centerX + 36, centerY + 45, RIGHT | TOP);
    }

    /**
     * Song-select screen: background and HUD, then the song panel and the selected song's title on
     * two lines. A song already picked this run is drawn in black and the others in light red; a
     * songIndex outside 0 to 9 draws no title.
     */
    private void drawSongSelect(Graphics g) {
        g.setClip(centerX - 60, centerY - 60, 120, 120);
        g.drawImage(noteSpriteSheet, centerX - 60, centerY - 60, TOP | LEFT);
        drawHud(g);
        g.setClip(centerX - 37, centerY - 40, 75, 80);
        g.drawImage(songPanelImage, centerX - 37, centerY - 79, TOP | LEFT);
        g.setClip(centerX + 8, centerY + 20, 24, 10);
        g.drawImage(songPanelImage, centerX - 67, centerY - 19, TOP | LEFT);
        g.setClip(centerX - 37, centerY - 40, 75, 80);
        g.setColor(0xffffff);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.drawString("Song", centerX + 1, centerY - 36, HCENTER | TOP);
        if (songCleared[songIndex]) {
            g.setColor(0);
        } else {
            g.setColor(0xff5555);
        }
        switch (songIndex) {
            default:
                break;
            case 0:
                g.drawString("twinkle t. ", centerX + 1, centerY - 12, HCENTER | TOP);
                g.drawString("little star", centerX + 1, centerY, HCENTER | TOP);
                break;
            case 1:
                g.drawString("do re mi", centerX + 1, centerY - 12, HCENTER | TOP);
                g.drawString("song", centerX + 1, centerY, HCENTER | TOP);
                break;
            case 2:
                g.drawString("same", centerX + 1, centerY - 12, HCENTER | TOP);
                g.drawString("same", centerX + 1, centerY, HCENTER | TOP);
                break;
            case 3:
                g.drawString("pop goes", centerX + 1, centerY - 12, HCENTER | TOP);
                g.drawString("the weasel", centerX + 1, centerY, HCENTER | TOP);
                break;
            case 4:
                g.drawString("i'm a little", centerX + 1, centerY - 12, HCENTER | TOP);
                g.drawString("teapot", centerX + 1, centerY, HCENTER | TOP);
                break;
            case 5:
                g.drawString("if you're ", centerX + 1, centerY - 12, HCENTER | TOP);
                g.drawString("happy...", centerX + 1, centerY, HCENTER | TOP);                                
                break;
            case 6:
                g.drawString("london", centerX + 1, centerY - 12, HCENTER | TOP);
                g.drawString("bridge", centerX + 1, centerY, HCENTER | TOP);
                break;
            case 7:
                g.drawString("pang pang", centerX + 1, centerY - 12, HCENTER | TOP);
                g.drawString("song", centerX + 1, centerY, HCENTER | TOP);
                break;
            case 8:
                g.drawString("the itsy", centerX + 1, centerY - 12, HCENTER | TOP);
                g.drawString("bitsy spi...", centerX + 1, centerY, HCENTER | TOP);
                break;
            case 9:
                g.drawString("down by", centerX + 1, centerY - 12, HCENTER | TOP);
                g.drawString("the sta...", centerX + 1, centerY, HCENTER | TOP);
                break;
        }
    }

    /**
     * Zeroes the per-stage counters and score terms, sets remainingNotes to the song's target,
     * primes beatTimer so the first play frame spawns, and marks every notes row as status 6. The
     * running score carried between stages is left alone.
     */
    private void resetStage(Graphics g) {
        stageTick = 0;
        noteCount = 0;
        finalScore = 0;
        frameCounter = 0;
        veryGoodCount = 0;
        goodCount = 0;
        badCount = 0;
        veryBadCount = 0;
        missingCount = 0;
        veryGoodScore = 0;
        goodScore = 0;
        badScore = 0;
        veryBadScore = 0;
        resultShown = false;
        beatTimer = speed;
        hitGrade = 0;
        remainingNotes = SONG_TARGETS[songIndex];
        for (scanIndex = 0; scanIndex < MAX_NOTES; scanIndex++) {
            notes[scanIndex][0] = 6;
        }
    }

    /**
     * Countdown before play, one step per paint: low-tone beeps on frames 1, 5 and 9 with the
     * first banner; the field is cleared on 11; a second banner and the high tone come on 13; the
     * field is cleared again on 21; and frame 23 switches to STATE_PLAY with frameCounter zeroed.
     * The HUD is redrawn on every frame, and the whole sequence lasts about 2.8 s.
     */
    private void drawCountdown(Graphics g) {        
        frameCounter++; 
        switch (frameCounter) {
            default:
                break;
            case 1:
                g.setClip(centerX - 60, centerY - 60, 120, 120);
                g.drawImage(noteSpriteSheet, centerX - 60, centerY - 60, TOP | LEFT);
                g.setClip(centerX - 25, centerY - 13, 51, 26);
                g.drawImage(noteSpriteSheet, centerX - 25, centerY - 133, TOP | LEFT);
                try{
                    if (soundEnabled) {                    
                        soundF5.play(1);                    
                    }
                }catch(java.lang.IllegalStateException ilstex){
                         
                }
                break;
            case 5:
                try{
                    if (soundEnabled) {                    
                        soundF5.play(1);                    
                    }
                }catch(java.lang.IllegalStateException ilstex){
                         
                }
                break;
            case 9:
                try{
                    if (soundEnabled) {
                        soundF5.play(1);                        
                    }                    
                }catch(java.lang.IllegalStateException ilstex){
                         
                }
                break;
            case 11:
                g.setClip(centerX - 60, centerY - 60, 120, 120);
                g.drawImage(noteSpriteSheet, centerX - 60, centerY - 60, TOP | LEFT);
                break;
            case 21:
                g.setClip(centerX - 60, centerY - 60, 120, 120);
                g.drawImage(noteSpriteSheet, centerX - 60, centerY - 60, TOP | LEFT);
                break;
            case 13:
                g.setClip(centerX - 22, centerY - 14, 45, 24);
                g.drawImage(noteSpriteSheet, centerX - 73, centerY - 134, TOP | LEFT);                
                try{
                    if (soundEnabled) {                    
                        soundF6.play(1);                    
                    }
                }catch(java.lang.IllegalStateException ilstex){
                         
                }
                break;
            case 23:
                state = STATE_PLAY;
                frameCounter = 0;
                break;
        }
        drawHud(g);
    }

    /**
     * One play frame, in order: redraw the field; show the last hit's grade and score it once;
     * spawn the next pattern entry when beatTimer allows; move each flying note outward and charge
     * 3 points for any that pass 70 pixels from the centre; step the hit bursts; and, once all
     * notes have spawned, time the stage result. The score is then clamped at 0 and the HUD drawn
     * last.
     */
    private void drawPlay(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, 130, 130);
        g.setClip(centerX - 60, centerY - 60, 120, 120);
        g.drawImage(noteSpriteSheet, centerX - 60, centerY - 60, TOP | LEFT);
        // Sprite and points per grade: very good +5, good +3, bad -1, very bad -2, added only on
        // the frame where hitDelay is 0.
        if (hitGrade != 0) {
            switch (hitGrade) {
                default:
                    break;

                case 1: // very Good
                    g.setClip(centerX - 26, centerY - 13, 52, 27);
                    g.drawImage(noteSpriteSheet, centerX - 26, centerY - 160, TOP | LEFT);
                    if (hitDelay == 0) {
                        score += 5;
                    }
                    break;

                case 2: // Good
                    g.setClip(centerX - 23, centerY - 11, 47, 22);
                    g.drawImage(noteSpriteSheet, centerX - 75, centerY - 160, TOP | LEFT);
                    if (hitDelay == 0) {
                        score += 3;
                    }
                    break;

                case 3: // Bad
                    g.setClip(centerX - 21, centerY - 12, 42, 25);
                    g.drawImage(noteSpriteSheet, centerX - 119, centerY - 161, TOP | LEFT);
                    if (hitDelay == 0) {
                        score--;
                    }
                    break;

                case 4: // VeryBad
                    g.setClip(centerX - 27, centerY - 13, 53, 27);
                    g.drawImage(noteSpriteSheet, centerX - 167, centerY - 160, TOP | LEFT);
                    if (hitDelay == 0) {
                        score -= 2;
                    }
                    break;
            }
	//hitDelay: 스코어에 동일 점수 부여되는 것 방지
            if (hitDelay > 3) {
                hitGrade = 0; //reset hit result, hitGrade type
                hitDelay = 0; // reset hit count flag
            } else {
                hitDelay++;
            }
        }                   
        // A new entry spawns every speed + 1 frames while notes remain; on easy (4) that is play
        // frames 0, 5, 10 and so on, each adding one row at the centre.
        if(beatTimer >= speed){
            if (remainingNotes != 0) {
                // pattern value 8 is a rest: it sits on the 5-key and is not counted
                switch (SONG_PATTERNS[songIndex][noteCount]) {
                    default:
                        break;
                    case 0:
                        notes[noteCount][1] = 1;
                        notes[noteCount][2] = centerX;
                        notes[noteCount][3] = centerY;
                        remainingNotes--;                        
                        break;
                    case 1:
                        notes[noteCount][1] = 2;
                        notes[noteCount][2] = centerX;
                        notes[noteCount][3] = centerY;
                        remainingNotes--;
                        break;
                    case 2:
                        notes[noteCount][1] = 3;
                        notes[noteCount][2] = centerX;
                        notes[noteCount][3] = centerY;
                        remainingNotes--;
                        break;
                    case 3:
                        notes[noteCount][1] = 6;
                        notes[noteCount][2] = centerX;
                        notes[noteCount][3] = centerY;
                        remainingNotes--;
                        break;
                    case 4:
                        notes[noteCount][1] = 9;
                        notes[noteCount][2] = centerX;
                        notes[noteCount][3] = centerY;
                        remainingNotes--;
                        break;
                    case 5:
                        notes[noteCount][1] = 8;
                        notes[noteCount][2] = centerX;
                        notes[noteCount][3] = centerY;
                        remainingNotes--;
                        break;
                    case 6:
                        notes[noteCount][1] = 7;
                        notes[noteCount][2] = centerX;
                        notes[noteCount][3] = centerY;
                        remainingNotes--;
                        break;
                    case 7:
                        notes[noteCount][1] = 4;
                        notes[noteCount][2] = centerX;
                        notes[noteCount][3] = centerY;
                        remainingNotes--;
                        break;
                    case 8:
                        notes[noteCount][1] = 5;
                        notes[noteCount][2] = centerX;
                        notes[noteCount][3] = centerY;
                        break;
                }
                // Rests advance noteCount too, so each rest takes a notes row that keeps status 6
                // at the centre. The move switch has no case 5, so a rest is neither drawn nor
                // retired.
                noteCount++;
            }
            // Zeroing rather than subtracting keeps the interval at exactly speed + 1 frames.
            beatTimer = 0;
        }else{
            beatTimer++;
        }
        scanIndex = 0;
        while (scanIndex < noteCount) {
            // A flying note moves 4 pixels per frame along its row, column or diagonal, so its
            // button, 40 pixels out, is reached after 10 frames. Once a note is beyond 70 pixels
            // (at 72, after 18 moves) it is retired with a 3-point loss.
            if (notes[scanIndex][0] == 6) {
                switch (notes[scanIndex][1]) {
                    default:
                        break;

                    case 1:
                        // Each case draws the note body from a 21x21 clip of the sheet and then a
                        // small detail whose sprite offset depends on animPhase.
                        if (notes[scanIndex][2] <= (centerX - 70) || notes[scanIndex][3] >= ( centerY + 70)) {
                            notes[scanIndex][0] = 0;
                            score -= 3;} 
                        else{
                            notes[scanIndex][2] -= 4;
                            notes[scanIndex][3] -= 4;
                            g.setClip(notes[scanIndex][2] - 10, notes[scanIndex][3] - 10, 21, 21);
                            g.drawImage(noteSpriteSheet, notes[scanIndex][2] - 130, notes[scanIndex][3] - 10, TOP | LEFT);                         
                            if (animPhase) {                            
                                g.setClip(notes[scanIndex][2]+7, notes[scanIndex][3]+7, 3, 5);
                                g.drawImage(noteSpriteSheet, notes[scanIndex][2] - 155, notes[scanIndex][3] - 14, TOP | LEFT);
                            } else {
                                g.setClip(notes[scanIndex][2]+7, notes[scanIndex][3]+7, 5, 3);
                                g.drawImage(noteSpriteSheet, notes[scanIndex][2] - 158, notes[scanIndex][3] - 14, TOP | LEFT);                            
                            }
                        }
                        break;

                    case 2:
                        if (notes[scanIndex][3] <=(centerY - 70)){
                            notes[scanIndex][0] = 0;
                            score -= 3;
                        }else {
                            notes[scanIndex][3] -= 4;
                            g.setClip(notes[scanIndex][2] - 10, notes[scanIndex][3] - 10, 21, 21);
                            g.drawImage(noteSpriteSheet, notes[scanIndex][2] - 151, notes[scanIndex][3] - 10, TOP | LEFT);                         
                            if (animPhase) {                                
                                g.setClip(notes[scanIndex][2] - 2, notes[scanIndex][3] + 11, 4, 4);
                                g.drawImage(noteSpriteSheet, notes[scanIndex][2] - 165, notes[scanIndex][3] - 64, TOP | LEFT);
                                
                            } else {
                                g.setClip(notes[scanIndex][2] - 1, notes[scanIndex][3] + 11, 4, 4);
                                g.drawImage(noteSpriteSheet, notes[scanIndex][2] - 167, notes[scanIndex][3] - 64, TOP | LEFT);                            
                            }
                        }
                        break;

                    case 3:
                        if (notes[scanIndex][2] <= (centerX - 70) || notes[scanIndex][3] <= (centerY - 70)) {
                            notes[scanIndex][0] = 0;
                            score -= 3;
                        } else {
                            notes[scanIndex][2] += 4;
                            notes[scanIndex][3] -= 4;
                            g.setClip(notes[scanIndex][2] - 10, notes[scanIndex][3] - 10, 21, 21);
                            g.drawImage(noteSpriteSheet, notes[scanIndex][2] - 172, notes[scanIndex][3] - 10, TOP | LEFT);                         
                        
                            if (animPhase) {
                            
                                g.setClip(notes[scanIndex][2] - 10, notes[scanIndex][3] + 7, 5, 3);
                                g.drawImage(noteSpriteSheet, notes[scanIndex][2] - 179, notes[scanIndex][3] - 14, TOP | LEFT);
                            } else {
                            
                                g.setClip(notes[scanIndex][2] - 9, notes[scanIndex][3] + 7, 3, 5);
                                g.drawImage(noteSpriteSheet, notes[scanIndex][2] - 183, notes[scanIndex][3] - 14, TOP | LEFT);                            
                            }
                        }
                        break;

                    case 4:
                        if (notes[scanIndex][2] <= (centerX - 70)) {
                            notes[scanIndex][0] = 0;
                            score -= 3;
                        } else {
                            notes[scanIndex][2] -= 4;
                            g.setClip(notes[scanIndex][2] - 10, notes[scanIndex][3] - 10, 21, 21);
                            g.drawImage(noteSpriteSheet, notes[scanIndex][2] - 130, notes[scanIndex][3] - 31, TOP | LEFT);                         
                            if (animPhase) {
                            
                                g.setClip(notes[scanIndex][2] + 11, notes[scanIndex][3] - 1, 4, 4);
                                g.drawImage(noteSpriteSheet, notes[scanIndex][2] - 152, notes[scanIndex][3] - 83, TOP | LEFT);
                        
                            } else {
                            
                                g.setClip(notes[scanIndex][2] + 11, notes[scanIndex][3] - 2, 4, 4);
                                g.drawImage(noteSpriteSheet, notes[scanIndex][2] - 152, notes[scanIndex][3] - 81, TOP | LEFT);                            
                            }
                        }
                        break;

                    case 6:
                        if (notes[scanIndex][2] >= (centerX + 70)) {
                            notes[scanIndex][0] = 0;
                            score -= 3;
                        } else {
                            notes[scanIndex][2] += 4;
                            g.setClip(notes[scanIndex][2] - 10, notes[scanIndex][3] - 10, 21, 21);
                            g.drawImage(noteSpriteSheet, notes[scanIndex][2] - 151, notes[scanIndex][3] - 31, TOP | LEFT);                         
                            if (animPhase) {
                            
                                g.setClip(notes[scanIndex][2] - 14, notes[scanIndex][3] - 2, 4, 4);
                                g.drawImage(noteSpriteSheet, notes[scanIndex][2] - 180, notes[scanIndex][3] - 81, TOP | LEFT);
                            
                            } else {
                            
                                g.setClip(notes[scanIndex][2] - 14, notes[scanIndex][3] - 1, 4, 4);
                                g.drawImage(noteSpriteSheet, notes[scanIndex][2] - 180, notes[scanIndex][3] - 83, TOP | LEFT);                            
                            }
                        }
                        break;
					
					case 7:
                        if (notes[scanIndex][2] <= (centerX - 70) || notes[scanIndex][3] <= (centerY - 70)) {
                            notes[scanIndex][0] = 0;
                            score -= 3;
                        } else {
                            notes[scanIndex][2] -= 4;
                            notes[scanIndex][3] += 4;
                            g.setClip(notes[scanIndex][2] - 10, notes[scanIndex][3] - 10, 21, 21);
                            g.drawImage(noteSpriteSheet, notes[scanIndex][2] - 130, notes[scanIndex][3] - 52, TOP | LEFT);                         
      
                            if (animPhase) {                            
                            
                                g.setClip(notes[scanIndex][2] + 7, notes[scanIndex][3] - 10, 3, 5);
                                g.drawImage(noteSpriteSheet, notes[scanIndex][2] - 155, notes[scanIndex][3] - 35, TOP | LEFT);
                            } else {                            
                            
                                g.setClip(notes[scanIndex][2] + 7, notes[scanIndex][3] - 9, 5, 3);
                                g.drawImage(noteSpriteSheet, notes[scanIndex][2] - 158, notes[scanIndex][3] - 36, TOP | LEFT);                            
                            }
                        }
                        break;

                    case 8:
                        if (notes[scanIndex][3] >= ( centerY + 70)){
                            notes[scanIndex][0] = 0;
                            score -= 3;
                        }else {
                            
                            notes[scanIndex][3] += 4;
                            g.setClip(notes[scanIndex][2] - 10, notes[scanIndex][3] - 10, 21, 21);
                            g.drawImage(noteSpriteSheet, notes[scanIndex][2] - 151, notes[scanIndex][3] - 52, TOP | LEFT);                         
                            
                            if (animPhase) {
                                
                                g.setClip(notes[scanIndex][2] - 2, notes[scanIndex][3] - 14, 4, 4);
                                g.drawImage(noteSpriteSheet, notes[scanIndex][2] - 172, notes[scanIndex][3] - 89, TOP | LEFT);
                            } else {
                                
                                g.setClip(notes[scanIndex][2] - 1, notes[scanIndex][3] - 14, 4, 4);
                                g.drawImage(noteSpriteSheet, notes[scanIndex][2] - 174, notes[scanIndex][3] - 89, TOP | LEFT);                            
                            }
                        }
                        break;
					
					case 9:
						if (notes[scanIndex][2] >= (centerX + 70) || notes[scanIndex][3] >= (centerY + 70)){
                            notes[scanIndex][0] = 0;
                            score -= 3;
                        }else {
                            
                            notes[scanIndex][2] += 4;
                            notes[scanIndex][3] += 4;
                            g.setClip(notes[scanIndex][2] - 10, notes[scanIndex][3] - 10, 21, 21);
                            g.drawImage(noteSpriteSheet, notes[scanIndex][2] - 172, notes[scanIndex][3] - 52, TOP | LEFT);                         
                            if (animPhase) {
                            
                                g.setClip(notes[scanIndex][2] - 9, notes[scanIndex][3] - 11, 3, 5);
                                g.drawImage(noteSpriteSheet, notes[scanIndex][2] - 183, notes[scanIndex][3] - 36, TOP | LEFT);
                            
                            } else {

                                g.setClip(notes[scanIndex][2] - 10, notes[scanIndex][3] - 9, 5, 3);
                                g.drawImage(noteSpriteSheet, notes[scanIndex][2] - 179, notes[scanIndex][3] - 36, TOP | LEFT);                            
                            }
                        }
                        break;							
                }
            } else if (notes[scanIndex][0] > 0) {
                g.setClip(buttonPositions[notes[scanIndex][1] - 1][0] - 10, buttonPositions[notes[scanIndex][1] - 1][1] - 10, 21, 21);
                switch (notes[scanIndex][1]) {
                    default:
                        break;
                    case 1:
                        if (notes[scanIndex][0] > 2) {
                            g.drawImage(noteSpriteSheet, centerX - 170, centerY - 50, TOP | LEFT);
                        }
                        g.setClip(centerX - 53, centerY - 53, 27, 27);
                        if (notes[scanIndex][0] > 2) {
                            g.drawImage(noteSpriteSheet, centerX - 201 + (notes[scanIndex][0] - 3) * 26, centerY - 173, TOP | LEFT);
                        } else if (notes[scanIndex][0] == 2) {
                            g.drawImage(noteSpriteSheet, centerX - 201 + (notes[scanIndex][0] - 1) * 26, centerY - 173, TOP | LEFT);
                        } else {
                            g.drawImage(noteSpriteSheet, centerX - 201 + (notes[scanIndex][0] + 1) * 26, centerY - 173, TOP | LEFT);
                        }
                        break;
                    case 2:
                        if (notes[scanIndex][0] > 2) {
                            g.drawImage(noteSpriteSheet, centerX - 151, centerY - 50, TOP | LEFT);
                        }
                        g.setClip(centerX - 13, centerY - 53, 27, 27);
                        if (notes[scanIndex][0] > 2) {
                            g.drawImage(noteSpriteSheet, centerX - 161 + (notes[scanIndex][0] - 3) * 26, centerY - 173, TOP | LEFT);
                        } else if (notes[scanIndex][0] == 2) {
                            g.drawImage(noteSpriteSheet, centerX - 161 + (notes[scanIndex][0] - 1) * 26, centerY - 173, TOP | LEFT);
                        } else {
                            g.drawImage(noteSpriteSheet, centerX - 161 + (notes[scanIndex][0] + 1) * 26, centerY - 173, TOP | LEFT);
                        }
                        break;
                    case 3:
                        if (notes[scanIndex][0] > 2) {
                            g.drawImage(noteSpriteSheet, centerX - 132, centerY - 50, TOP | LEFT);
                        }
                        g.setClip(centerX + 27, centerY - 53, 27, 27);
                        if (notes[scanIndex][0] > 2) {
                            g.drawImage(noteSpriteSheet, centerX - 121 + (notes[scanIndex][0] - 3) * 26, centerY - 173, TOP | LEFT);
                        } else if (notes[scanIndex][0] == 2) {
                            g.drawImage(noteSpriteSheet, centerX - 121 + (notes[scanIndex][0] - 1) * 26, centerY - 173, TOP | LEFT);
                        } else {
                            g.drawImage(noteSpriteSheet, centerX - 121 + (notes[scanIndex][0] + 1) * 26, centerY - 173, TOP | LEFT);
                        }
                        break;

                    case 4:
                        if (notes[scanIndex][0] > 2) {
                            g.drawImage(noteSpriteSheet, centerX - 170, centerY - 31, TOP | LEFT);
                        }
                        g.setClip(centerX - 53, centerY - 13, 27, 27);
                        if (notes[scanIndex][0] > 2) {
                            g.drawImage(noteSpriteSheet, centerX - 201 + (notes[scanIndex][0] - 3) * 26, centerY - 133, TOP | LEFT);
                        } else if (notes[scanIndex][0] == 2) {
                            g.drawImage(noteSpriteSheet, centerX - 201 + (notes[scanIndex][0] - 1) * 26, centerY - 133, TOP | LEFT);
                        } else {
                            g.drawImage(noteSpriteSheet, centerX - 201 + (notes[scanIndex][0] + 1) * 26, centerY - 133, TOP | LEFT);
                        }
                        break;

                    case 6:
                        if (notes[scanIndex][0] > 2) {
                            g.drawImage(noteSpriteSheet, centerX - 111, centerY - 31, TOP | LEFT);
                        }
                        g.setClip(centerX + 27, centerY - 13, 27, 27);
                        if (notes[scanIndex][0] > 2) {
                            g.drawImage(noteSpriteSheet, centerX - 121 + (notes[scanIndex][0] - 3) * 26, centerY - 133, TOP | LEFT);
                        } else if (notes[scanIndex][0] == 2) {
                            g.drawImage(noteSpriteSheet, centerX - 121 + (notes[scanIndex][0] - 1) * 26, centerY - 133, TOP | LEFT);
                        } else {
                            g.drawImage(noteSpriteSheet, centerX - 121 + (notes[scanIndex][0] + 1) * 26, centerY - 133, TOP | LEFT);
                        }
                        break;

                    case 7:
                        if (notes[scanIndex][0] > 2) {
                            g.drawImage(noteSpriteSheet, centerX - 170, centerY - 12, TOP | LEFT);
                        }
                        g.setClip(centerX - 53, centerY + 27, 27, 27);
                        if (notes[scanIndex][0] > 2) {
                            g.drawImage(noteSpriteSheet, centerX - 201 + (notes[scanIndex][0] - 3) * 26, centerY - 93, TOP | LEFT);
                        } else if (notes[scanIndex][0] == 2) {
                            g.drawImage(noteSpriteSheet, centerX - 201 + (notes[scanIndex][0] - 1) * 26, centerY - 93, TOP | LEFT);
                        } else {
                            g.drawImage(noteSpriteSheet, centerX - 201 + (notes[scanIndex][0] + 1) * 26, centerY - 93, TOP | LEFT);
                        }
                        break;

                    case 8:
                        if (notes[scanIndex][0] > 2) {
                            g.drawImage(noteSpriteSheet, centerX - 151, centerY - 12, TOP | LEFT);
                        }
                        g.setClip(centerX - 13, centerY + 27, 27, 27);
                        if (notes[scanIndex][0] > 2) {
                            g.drawImage(noteSpriteSheet, centerX - 161 + (notes[scanIndex][0] - 3) * 26, centerY - 93, TOP | LEFT);
                        } else if (notes[scanIndex][0] == 2) {
                            g.drawImage(noteSpriteSheet, centerX - 161 + (notes[scanIndex][0] - 1) * 26, centerY - 93, TOP | LEFT);
                        } else {
                            g.drawImage(noteSpriteSheet, centerX - 161 + (notes[scanIndex][0] + 1) * 26, centerY - 93, TOP | LEFT);
                        }
                        break;

                    case 9:
                        if (notes[scanIndex][0] > 2) {
                            g.drawImage(noteSpriteSheet, centerX - 132, centerY - 12, TOP | LEFT);
                        }
                        g.setClip(centerX + 27, centerY + 27, 27, 27);
                        if (notes[scanIndex][0] > 2) {
                            g.drawImage(noteSpriteSheet, centerX - 121 + (notes[scanIndex][0] - 3) * 26, centerY - 93, TOP | LEFT);
                        } else if (notes[scanIndex][0] == 2) {
                            g.drawImage(noteSpriteSheet, centerX - 121 + (notes[scanIndex][0] - 1) * 26, centerY - 93, TOP | LEFT);
                        } else {
                            g.drawImage(noteSpriteSheet, centerX - 121 + (notes[scanIndex][0] + 1) * 26, centerY - 93, TOP | LEFT);
                        }
                        break;
                }
                // After status 1 the row reaches 0 and is skipped from then on.
                notes[scanIndex][0] = notes[scanIndex][0] - 1;
            }
            scanIndex++;
        } // end of while(scanIndex < noteCount)
        animPhase = !animPhase;
        // Here frameCounter counts frames since the last note spawned. Grading waits until frame
        // 22, which gives the last note time to be hit or to fly past 70 pixels (18 moves).
        if (remainingNotes == 0) {
            if (frameCounter == 22) {
            	// Worked example with target 42: 30 very good, 10 good, no bad and 2 missing give
            	// 3000/42 = 71, 600/42 = 14, 0, 0 and -10, so finalScore is 75 and the stage is
            	// cleared. All 42 very good gives exactly 100.
            	missingCount = SONG_TARGETS[songIndex] - (veryGoodCount + goodCount + badCount + veryBadCount);
                veryGoodScore = (veryGoodCount * 100) / SONG_TARGETS[songIndex];
                goodScore = (3 * goodCount * 20) / SONG_TARGETS[songIndex];
                badScore = (2 * badCount * 20) / SONG_TARGETS[songIndex];
                veryBadScore = (veryBadCount * 20) / SONG_TARGETS[songIndex];
                finalScore = veryGoodScore + goodScore + badScore 
                			+ veryBadScore - (missingCount * 5);
                g.setColor(0);
                g.setClip(centerX - 60, centerY - 60, 120, 100);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
                resultShown = true;
                // The clear or fail tune is read and started once, on frame 22.
                if (finalScore >= PASS_SCORE) {
                    if (soundEnabled) {            
                            songPlayer = null;
                            songPlayer = new Sound(readResource("StageClear.ott", 122), 1);
                            try{
                                songPlayer.play(1);
                            }catch(java.lang.IllegalStateException ilstex){
                               
                            }                        
                    }
                } else if (soundEnabled) {
                    
                    songPlayer = null;
                    songPlayer = new Sound(readResource("StageFail.ott", 90), 1);
                    try{
                        songPlayer.play(1);
                    }catch(java.lang.IllegalStateException ilstex){
                        
                    }
                }
            }
            // From frame 23 the clear or fail panel is drawn on each frame; frame 60 moves to the
            // result screen unless a key press has already done so.
            if (frameCounter > 22) {
                if (finalScore >= PASS_SCORE) {
                    g.setClip(centerX - 53, centerY - 19, 106, 39);
                    g.drawImage(songPanelImage, centerX - 53, centerY - 19, TOP | LEFT);
                } else {
                    g.setClip(centerX - 43, centerY - 19, 87, 39);
                    g.drawImage(songPanelImage, centerX - 150, centerY - 19, TOP | LEFT);
                }
                if (frameCounter == 60) {
                    resultShown = false;
                    state = STATE_RESULT;
                    loadStateImages();
                }
            }
            frameCounter++;
        }
        // Clamping after all of this frame's penalties means the HUD shows no negative score.
        if (score < 0) {
            score = 0;
        }
        drawHud(g);
    }

    /**
     * Result screen, redrawn on every paint: a 10x10 grid of 12-pixel tiles, the hit counts, the
     * missing count recomputed from SONG_TARGETS, and finalScore out of 100 with a clear or fail
     * banner. frameCounter is reused as the tile index, cycling from 0 to 5 per cell down each
     * column. For tile k the source offset works out to x = 120 + 12k and y = 99 on the sheet.
     */
    private void drawResult(Graphics g) {
        frameCounter = 0;
        for (int row = 0; row < 10; row++) {
            for (int column = 0; column < 10; column++) {
                g.setClip(centerX - 60 + 12 * row, centerY - 60 + 12 * column, 12, 12);
                g.drawImage(noteSpriteSheet, centerX - 180 + 12 * (row - frameCounter), centerY - 159 + 12 * column, TOP | LEFT);
                frameCounter++;
                if (frameCounter > 5) {
                    frameCounter = 0;
                }
            }
        }
        g.setClip(centerX - 60, centerY - 60, 120, 120);
        g.setColor(0);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.drawString("VeryGood(50) X ", centerX + 31, centerY - 34, RIGHT | TOP);
        g.drawString("    Good(30) X ", centerX + 31, centerY - 20, RIGHT | TOP);
        g.drawString("  Bad(-10) X ", centerX + 31, centerY - 6, RIGHT | TOP);
        g.drawString("VeryBad(-20) X ", centerX + 31, centerY + 8, RIGHT | TOP);
        g.drawString("Missing(-30) X ", centerX + 31, centerY + 22, RIGHT | TOP);
        g.drawString("" + veryGoodCount, centerX + 31, centerY - 34, LEFT | TOP);
        g.drawString("" + goodCount, centerX + 31, centerY - 20, LEFT | TOP);
        g.drawString("" + badCount, centerX + 31, centerY - 6, LEFT | TOP);
        g.drawString("" + veryBadCount, centerX + 31, centerY + 8, LEFT | TOP);
        
        missingCount = SONG_TARGETS[songIndex] - (veryGoodCount 
        					+ goodCount + badCount + veryBadCount);
        
        g.drawString("" + missingCount, centerX + 31, centerY + 22, LEFT | TOP);
        g.setColor(0x555555);
        g.drawString("SCORE", centerX - 40, centerY + 42, LEFT | TOP);
        g.drawString("/100", centerX + 17, centerY + 42, LEFT | TOP);
        // finalScore is clamped here before display: a value below 0 becomes 0, and a value above
        // 100 becomes 96. keyPressed in STATE_RESULT tests the clamped value.
        if (finalScore < 0){
            finalScore = 0;
        }else if (finalScore > 100){
            finalScore = 96;
        }
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.drawString("" + finalScore, centerX + 15, centerY + 42, RIGHT | TOP);
        if (finalScore >= PASS_SCORE) {
            g.setColor(0xff);
            g.drawString("STAGE CLEAR", centerX, centerY - 52, HCENTER | TOP);
        } else {
            g.setColor(0xff0000);
            g.drawString("STAGE FAIL", centerX, centerY - 52, HCENTER | TOP);
        }
    }

    /**
     * Run summary: the message box and the running score. Any nonzero score is shown with a 0
     * appended, so 37 displays as 370.
     */
    private void drawFinalScore(Graphics g) {
        g.setClip(centerX - 60, centerY - 60, 120, 120);
        g.drawImage(messageBoxImage, centerX, centerY, HCENTER | VCENTER);
        g.setColor(0xffffff);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.drawString("Final Score", centerX + 1, centerY - 36, HCENTER | TOP);
        g.setColor(0);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        if (score == 0) {
            g.drawString("" + score, centerX + 1, centerY - 6, HCENTER | TOP);
        } else {
            g.drawString("" + score + "0", centerX + 1, centerY - 6, HCENTER | TOP);
        }
    }

    /**
     * Ending sequence by frame: three picture arrangements from the ending sheet for frames 1–29,
     * 30–59 and 60–89, then the closing text from frame 90. At frame 140 it switches to the final
     * score screen, whose paint loads its own image. Key presses do nothing while it runs.
     */
    private void drawEnding(Graphics g) {
        frameCounter++;
        g.setClip(centerX - 60, centerY - 60, 120, 120);
        g.drawImage(grassLandImage, centerX, centerY, HCENTER | VCENTER);
        if (frameCounter < 30) {
            g.setClip(centerX - 56, centerY + 22, 48, 38);
            g.drawImage(endingImage, centerX - 56, centerY - 74, TOP | LEFT);
            g.setClip(centerX + 3, centerY - 38, 53, 97);
            g.drawImage(endingImage, centerX - 110, centerY - 38, TOP | LEFT);
            g.setClip(centerX + 12, centerY - 18, 18, 8);
            g.drawImage(endingImage, centerX - 36, centerY - 114, TOP | LEFT);
        } else if (frameCounter < 60) {
            g.setClip(centerX - 25, centerY - 38, 70, 96);
            g.drawImage(endingImage, centerX - 25, centerY - 38, TOP | LEFT);
        } else if (frameCounter < 90) {
            g.setClip(centerX - 56, centerY - 36, 42, 95);
            g.drawImage(endingImage, centerX - 126, centerY - 36, TOP | LEFT);
            g.setClip(centerX + 3, centerY - 38, 53, 97);
            g.drawImage(endingImage, centerX - 110, centerY - 38, TOP | LEFT);
        } else {
            g.setClip(centerX - 60, centerY - 60, 120, 120);
            g.setColor(0xff0000);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            g.drawString("Congratulations", centerX, centerY - 55, HCENTER | TOP);
            g.setColor(0);
            g.drawString("You have been ", centerX - 56, centerY - 39, LEFT | TOP);
            g.drawString("changed back from", centerX - 56, centerY - 25, LEFT | TOP);
            g.drawString("a converted frog to", centerX - 56, centerY - 11, LEFT | TOP);
            g.drawString("a prince by a kiss", centerX - 56, centerY + 3, LEFT | TOP);
            g.drawString("from a princess ", centerX - 56, centerY + 17, LEFT | TOP);
            g.drawString("and you lived", centerX - 56, centerY + 31, LEFT | TOP);
            g.drawString("happily ever after.", centerX - 56, centerY + 45, LEFT | TOP);
            if (frameCounter == 140) {
                state = STATE_FINAL_SCORE;
            }
        }
    }

    /**
     * Draws text eight times, offset by one pixel in each direction, in outlineColor, then once in
     * place in fillColor, which leaves a one-pixel outline. The graphics colour is left set to
     * fillColor.
     */
    private void drawOutlinedText(String text, int x, int y, int anchor, int outlineColor, int fillColor, Graphics g) {
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y - 1, anchor);
        g.drawString(text, x + 1, y - 1, anchor);
        g.drawString(text, x - 1, y + 1, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(fillColor);
        g.drawString(text, x, y, anchor);
    }
    
    /**
     * Entry point from the midlet menus. Title and free play switch state, load their images and
     * set the matching pending flag. Story mode also starts a new run at stage 1 with score 0 and
     * every song unpicked. For any value of st, keys, repainting and running are switched back on,
     * so a value with no case resumes the current state.
     */
    public void setState(int st) {
        switch(st){
                default:
                        break;
                case STATE_TITLE:
                case STATE_MODE_FREE:
                	
                	state = st;
                	loadStateImages();
                	
                	if(st == STATE_TITLE){
                		titleMusicPending = true;
                	}else{
                		freePlayPending = true;
                	}
                        
                	break;
	        
                case STATE_MODE_STORY:
                	state = st;
                	frameCounter = 0;
                difficulty = 0;
                score = 0;
                stageNumber = 1;
                songIndex = 0;
                lastKeyIndex = 0;
                for (scanIndex = 0; scanIndex < 10; scanIndex++) {
                    songCleared[scanIndex] = false;
                }
                hitDelay = 0;
                loadStateImages();
                
	        }
        keyReady=true;
	needsRepaint = true;
        running = true;
    }
    
    public boolean isSoundEnabled() {
        return soundEnabled;
    }
	
    public int getDifficulty() {
        return difficulty;
    }
	
    /**
     * Takes effect on the next tone or tune; a tune already playing is not stopped here.
     */
    public void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
    }
	
    /**
     * Stores the level and sets the spawn interval: 0 gives speed 4 (a note every 5 frames), 1
     * gives 2 (every 3) and 2 gives 1 (every 2); any other level keeps the previous speed.
     * drawPlay compares beatTimer with speed on every frame, so a change applies at once.
     */
    public void setDifficulty(int level) {
    	difficulty = level;
        switch(difficulty){
        	default:
        		break;
                case 0:
                        speed = SPEED_EASY;
                        break;
                case 1:
                        speed = 2; // normal
                        break;
                case 2:
                        speed = 1; // hard
                        break;

	}

    }
}
