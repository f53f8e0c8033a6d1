/*
 * Runs the game's screens as one state machine driven by integer screen states. enter sets up a
 * state and leave tears down the current one; both are driven by commands posted with postCommand.
 * A background thread running run() loops: dispatchCommand, then, unless that returns true,
 * updateScreen and repaintFrame, then a 25 ms sleep. Startup passes through states 33 and 34
 * (timed intro images) and then state 0, which loads images and builds menus one loadStep per tick
 * until step 36 posts state 1. Menu choices come back as item IDs through handleItem and
 * itemSelected. Play runs in state 13 through boardView, either stepped locally or in lockstep
 * with a NetworkSession peer; state 26 loads a level while counting the bonus into the score, and
 * state 27 pauses on the round result. Score, bonus, unlocks and the saved run live in the shared
 * Main.recordManager.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas is also the Runnable, so run() below is the body of gameThread. It is the
 * MenuListener that the menu strips call back with item IDs.
 */
public class MarbleGameCanvas extends CommandCanvas implements BaseScreen, MenuListener, Runnable {
    /**
     * Stays null on devices without touch; every attach and detach call checks
     * DeviceConfig.hasTouch first, so it is only used when it was created.
     */
    public Command actionCommand;

    /**
     * Only touch devices get this command, a BACK command with priority 1.
     */
    public void setActionLabel(String paramString) {
        if (!DeviceConfig.hasTouch)
            return;
        // Built from StringTable.strings[17] in the constructor, so the string table has to be
        // loaded before this runs.
        this.actionCommand = new Command(paramString, Command.BACK, 1);
    }

    /**
     * Used when entering state 0 and paired with detachActionCommand when leaving it. The listener
     * is cleared while the command is added and set back to this canvas afterwards.
     */
    public void attachActionCommand() {
        if (!DeviceConfig.hasTouch)
            return;
        setCommandListener(null);
        addCommand(this.actionCommand);
        setCommandListener(this);
    }

    public void detachActionCommand() {
        if (!DeviceConfig.hasTouch)
            return;
        // After detaching, the listener stays null until an attach method sets it again.
        setCommandListener(null);
        removeCommand(this.actionCommand);
    }

    /**
     * Fills the screen with colour paramInt1, centres paramImage1 (anchor 3 is HCENTER|VCENTER)
     * and puts paramImage2 at the top centre (17 is TOP|HCENTER). It then draws a progress bar of
     * paramInt2 out of paramInt3 along the bottom edge. paramInt4 is the colour of the 6 px frame
     * and paramInt5 the colour of the 4 px fill. State 0 passes loadStep out of 36.
     */
    public void drawProgressScreen(Graphics paramGraphics, Image paramImage1, Image paramImage2, Image paramImage3, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5) {
        paramGraphics.setColor(paramInt1);
        paramGraphics.fillRect(0, 0, DeviceConfig.screenWidth, DeviceConfig.screenHeight);
        paramGraphics.drawImage(paramImage1, DeviceConfig.screenWidth / 2, DeviceConfig.screenHeight / 2, 3);
        paramGraphics.drawImage(paramImage2, DeviceConfig.screenWidth / 2, 0, 17);
        // Clamps the value to 0..paramInt3, so the fill never runs past the frame, whatever the
        // caller passes.
        if (paramInt2 < 0)
            paramInt2 = 0;
        if (paramInt2 > paramInt3)
            paramInt2 = paramInt3;
        paramGraphics.setColor(paramInt4);
        paramGraphics.fillRect(1, DeviceConfig.screenHeight - 7, DeviceConfig.screenWidth - 2, 6);
        paramGraphics.setColor(paramInt5);
        // The fill starts at x=2 and is 2 + value*(width-6)/max wide. On a 176 px screen at
        // loadStep 18 of 36 that is 2 + 18*170/36 = 87 px. At full it is width-4 wide, ending 2 px
        // inside the right edge.
        paramGraphics.fillRect(2, DeviceConfig.screenHeight - 6, 2 + (paramInt2 * (DeviceConfig.screenWidth - 6)) / paramInt3, 4);
    }

  /**
   * Result code of the last round. startCountdown stores its first argument here and finishRound
   * stores 2, 3, 4, 6 or 7. It is read by the state 24 caption, the state 27 message, the state 27
   * end check and advanceLevel, where 5 and 7 stop the run.
   */
  private int roundResult;
  /**
   * Set two seconds after entering a scrolling text state; drawScrollingList measures its scroll
   * offset from this time.
   */
  public long screenDeadline;
  public final int rowHeight = 56;
  /**
   * volatile so the loop test in run() sees a change made from another thread. enter creates and
   * starts it only while it is null, and run() keeps looping only while this field still names the
   * running thread.
   */
  public volatile Thread gameThread = null;
  /**
   * loadStep counts startup steps in state 0 (0 to 36). loadCount counts level-load stages in
   * state 26. levelNumber is the position in the levelSteps row for the current difficulty and is
   * -1 before the first level starts.
   */
  public int loadStep = 0, loadCount = 0, levelNumber = -1;
  /**
   * High-score slot taken by the last timed run, from Main.insertScore in enter(24). -1 means no
   * slot; any other value makes the results screen lead to name entry.
   */
  public int selectedSlot = -1;

  /**
   * One row per difficulty (0, 1, 2). Each entry is the levelIndex handed to LevelLoader.runStage,
   * and -1 ends the row. Row 2 is row 0 followed by row 1, so difficulty 2 at levelNumber 6 loads
   * levelIndex 7, the same as difficulty 1 at levelNumber 0.
   */
  public static final int[][] levelSteps =
  { { 1, 2, 3, 4, 5, 6, -1 }, { 7, 13, 15, 14, 11, -1 },
      { 1, 2, 3, 4, 5, 6, 7, 13, 15, 14, 11, -1 } };
  /**
   * Counts networked steps that were actually applied (message 11 received).
   */
  public int stepCount = 0;
  /**
   * Current state number; -1 until the first enter call.
   */
  public int screenState;
  /**
   * Read in state 19: on the non-server side a set flag is cleared and startLevel(2, pendingLevel)
   * is called.
   */
  public boolean startPending;
  public int pendingLevel = -1;
  /**
   * Read in state 19: when set, it is cleared and play (state 13) is posted.
   */
  public boolean peerReady = false;
  /**
   * True only after startLevel runs with difficulty 2; it selects stepNetworked over stepLocal in
   * state 13 and the peer role during loading.
   */
  public boolean networked = false;

  /**
   * Returns the same label that every postCommand call in this class passes with its state number.
   */
  public String getLabel() {
    return "S";
  }

    /**
     * Builds the three touch commands: STOP for the first label and SCREEN for the others. The
     * text is wrapped to the width minus 4 px margins on each side.
     */
    public void setupTextScreen(String paramString1, String paramString2, String paramString3, String paramString4) {
        if (DeviceConfig.hasTouch) {
            okCommand = new Command(paramString1, Command.STOP, 3);
            cancelCommand = new Command(paramString2, Command.SCREEN, 2);
            altCommand = new Command(paramString3, Command.SCREEN, 1);
        }
        // Initial capacity 10, growing by 10, filled by Main.wrapText and drawn by
        // drawSplashScreen in state 1.
        textLines = new Vector(10, 10);
        int i = DeviceConfig.screenWidth - 8;
        Main.wrapText(paramString4, plainFont, i, textLines);
    }

    /**
     * Used when entering state 1. Besides adding the three touch commands, it stamps
     * lastPaintTime, which drawSplashScreen uses to hold back the text for one second.
     */
    public void attachMenuCommands() {
        if (DeviceConfig.hasTouch) {
            setCommandListener(null);
            addCommand(okCommand);
            addCommand(cancelCommand);
            addCommand(altCommand);
            setCommandListener(this);
        }
        lastPaintTime = System.currentTimeMillis();
    }

    /**
     * Used when leaving state 1; like detachActionCommand it leaves the command listener null.
     */
    public void detachMenuCommands() {
        if (DeviceConfig.hasTouch) {
            setCommandListener(null);
            removeCommand(okCommand);
            removeCommand(cancelCommand);
            removeCommand(altCommand);
        }
    }

    /**
     * Draws the same background and images as drawProgressScreen, plus paramImage3 in the
     * bottom-right corner (anchor 40 is BOTTOM|RIGHT). From one second after attachMenuCommands,
     * it also draws textLines.
     */
    public void drawSplashScreen(Graphics paramGraphics, Image paramImage1, Image paramImage2, Image paramImage3, int paramInt1, int paramInt2, int paramInt3) {
        paramGraphics.setColor(paramInt1);
        paramGraphics.fillRect(0, 0, DeviceConfig.screenWidth, DeviceConfig.screenHeight);
        paramGraphics.drawImage(paramImage1, DeviceConfig.screenWidth / 2, DeviceConfig.screenHeight / 2, 3);
        paramGraphics.drawImage(paramImage2, DeviceConfig.screenWidth / 2, 0, 17);
        paramGraphics.drawImage(paramImage3, DeviceConfig.screenWidth - 2, DeviceConfig.screenHeight - 2, 40);
        // Centres the wrapped text block vertically: with 4 lines of a 12 px font on a 208 px
        // screen it starts at 104 - 24 = 80, 4 px from the left, wrapped to width-8.
        if (System.currentTimeMillis() - lastPaintTime > 1000L)
            Main.drawLines(paramGraphics, textLines, 4, DeviceConfig.screenHeight / 2 - (textLines.size() * plainFont.getHeight()) / 2, plainFont, DeviceConfig.screenWidth - 8, DeviceConfig.screenHeight);
    }

  /**
   * Returns 1 for every key, so in state 1 any key press posts state 2.
   */
  public int getKeyMode(int paramInt) {
    return 1;
  }

  /**
   * Set when the canvas is hidden during loading (state 26) or when the peer signals during
   * loading. enter(13) consumes it and posts state 14 at once. showNotify clears it, so it only
   * takes effect if loading reaches state 13 while the canvas is still hidden.
   */
  public boolean resumeOnShow;
  /**
   * Wrapped line lists for the scrolling text screens. buildMenu fills them with Main.wrapText at
   * width-8, and paintScreen chooses which list each state hands to drawScrollingList.
   */
  public Vector optionsText;
  public Vector hintText;
  public Vector highScoreText;
  public Vector infoText;
  public Vector controlsText;
  public Vector creditsText;
  public Vector tipsText;
  public Vector aboutText;
  /**
   * Touch-only commands built at loadStep 1 by setupTextScreen and added or removed around state
   * 1.
   */
  public Command okCommand;
  public Command cancelCommand;
  public Command altCommand;
  /**
   * Time state 33 or 34 was entered; updateScreen moves on after 3000 ms and 500 ms respectively.
   */
  public long splashStart;
  public Vector textLines;
  /**
   * Stamp from attachMenuCommands that drawSplashScreen compares with the clock.
   */
  public long lastPaintTime;
  /**
   * Menu strips for the different states. Most are built by buildMenu; the overlay strips used
   * around play (modeMenu, levelEndMenu, lostMenu, hintsMenu, retryMenu, confirmMenu, winMenu,
   * hudMenu) are built directly in the state 0 loading steps. releaseScreens nulls the front-end
   * ones while a level loads, and reloadMenus rebuilds them.
   */
  public MenuStrip mainMenu, modeMenu, gameMenu, endMenu, levelsMenu,
      statsMenu, scoreMenu, optionsMenu, instructionsMenu, settingsMenu,
      scoresMenu, tipsMenu, aboutMenu, creditsMenu, rankingMenu,
      hintMenu, hudMenu, levelEndMenu, lostMenu, retryMenu, hintsMenu, confirmMenu,
      winMenu;
  /**
   * Choice rows in the settings menu; handleItem reads their selected index for items 68 and 71.
   */
  public OptionItem qualityChoice, soundChoice, vibrateChoice;
  /**
   * level1Item to level5Item are enabled according to Main.recordManager.levelsUnlocked, and
   * sec1Item to sec5Item according to advancedUnlocked. backItem and exitItem swap labels between
   * the normal and chase flows.
   */
  public TextButton level1Item, level2Item, level3Item, level4Item,
      level5Item, backItem, sec1Item, sec2Item, sec3Item, sec4Item, sec5Item,
      exitItem;
  /**
   * resumeItem is greyed while no run is saved. mapItem is highlighted by startLevel only for
   * timed runs outside difficulty 2. hudItem is the single button of the results strip.
   */
  public TextButton resumeItem, mapItem, hudItem;
  /**
   * Its text and ID are switched between 107 and 108 by enter(25), according to difficulty.
   */
  public TextButton startItem;
  /**
   * Touch-only play commands created at loadStep 13.
   */
  public Command startCommand, retryCommand, quitCommand, helpCommand;
  /**
   * The constructor loads part of these and loadStep 0 loads the sky, cloud, tile and timer
   * images. boardImage is a full-screen image that holds a snapshot of the board, drawn behind the
   * overlay states. offscreenImage is created only in J2ME mode.
   */
  public Image titleImage, headerImage, backgroundImage, tileImage,
      offscreenImage, boardImage, introImage, footerImage, arrowImage,
      logoImage, hintImage, abcImage, pauseImage, iconImage, ballImage,
      shadowImage, marbleImage, cursorImage, panelImage, buttonImage, skyImage,
      cloudImage, timerImage;
  /**
   * Clock for the scrolling sky in drawBackground. It is refreshed on every background draw except
   * in state 26, so the sky stands still while a level loads.
   */
  public long animTime;
  /**
   * The editable row created by buildScoreMenu for the slot being named; itemSelected 26/27 reads
   * its text.
   */
  public NameInputRow selectedScore;
  public NetworkSession session;
  /**
   * 0 outside a networked game; startLevel sets 1 on the server side and 2 on the other side.
   */
  public int networkRole;
  /**
   * Obtained once in the constructor; repaintFrame paints into it and then calls flushGraphics.
   */
  public Graphics screenGraphics;
  /**
   * 0, 1 or 2, used as the row of levelSteps and the high-score table. Difficulty 2 is the
   * networked chase mode.
   */
  public int difficulty;
  /**
   * The value from levelSteps that state 26 passes to LevelLoader.runStage.
   */
  public int levelIndex;
  /**
   * Time of the last board step. enter(13) resets it so the first step after a pause measures from
   * the return to play, not from before it.
   */
  private long lastTickTime;
  /**
   * timedRun marks a run that moves from level to level (item 106 or a resumed save); advanceLevel
   * returns false without it. freshStart is set by startLevel and cleared by advanceLevel, and
   * decides whether the loading screen shows the tally panel.
   */
  public boolean timedRun, freshStart;
  /**
   * Set when a saved run is restored; it stops startLevel from zeroing score and bonus, and is
   * cleared on entering state 7.
   */
  private boolean resumed;
  /**
   * passCount and failCount are tallied by finishRound. levelStartScore and levelStartBonus are
   * taken when a load completes and are what saveProgress stores. remainingBonus and the displayed
   * values drive the count-up animation during loading.
   */
  private int passCount, failCount, levelStartScore, levelStartBonus, displayedScore,
      remainingBonus, displayedBonus, displayedBonusScore;
  public Font boldFont;
  public Font plainFont;
  /**
   * Set to the most recently constructed canvas.
   */
  public static MarbleGameCanvas instance;
  /**
   * Defaults to 15 MiB; loadStep 1 replaces it with another fixed value when DeviceConfig.deviceId
   * is 6.
   */
  public static int memoryBudget = 15 * 1048576;
  public static boolean fastPath = true;

  /**
   * Loads the first set of images and the string table before anything that reads
   * StringTable.strings, since setActionLabel at the end uses strings[17]. An exception inside the
   * try leaves the images after the failing one null and skips the string loading, and
   * construction carries on.
   */
  public MarbleGameCanvas() {
    super(false);
    try {
      titleImage = Main.loadImage(2);
      headerImage = Main.loadImage(18);
      footerImage = Main.loadImage(14);
      arrowImage = Main.loadImage(11);
      logoImage = Main.loadImage(12);
      hintImage = Main.loadImage(15);
      abcImage = Main.loadImage(9);
      backgroundImage = Main.loadImage(0);

      // Reads the table named after DeviceConfig.locale plus ".txt" from Main's class resources;
      // when StringTable.load returns false, en.txt is loaded instead.
      if (!StringTable.load(Class
          .forName("Main")
          .getResourceAsStream(
              new StringBuffer().append(DeviceConfig.locale).append(".txt")
                  .toString()))) {
        StringTable.load(Class.forName("Main").getResourceAsStream("en.txt"));
      }

    } catch (Exception e) {

    }
    instance = this;
    // screenState starts at -1 so leave, if called before the first enter, matches none of its
    // cases.
    screenGraphics = this.getGraphics();
    screenState = -1;
    resumeOnShow = false;
    startPending = false;
    pendingLevel = -1;
    peerReady = false;
    networked = false;
    networkRole = 0;

    // Both fonts are the small system face; boldFont is used for headings and shadowed captions,
    // plainFont for body text and line heights.
    boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    setActionLabel(StringTable.strings[17]);
  }

  /**
   * Enters state mode. In J2ME mode the offscreen buffer is created once, the canvas becomes
   * current if needed, and the game thread starts on the first call only.
   */
  public void enter(int mode, BaseScreen previous) {
    // The offscreen buffer is created on the first enter only; later calls reuse it.
    if ((DeviceConfig.j2meMode) && (offscreenImage == null))
      offscreenImage = Image.createImage(DeviceConfig.screenWidth,
          DeviceConfig.screenHeight);
    screenState = mode;
    // Makes this canvas current if another Displayable is showing, so the newly entered state is
    // visible.
    if (Main.display.getCurrent() != this)
      Main.display.setCurrent(this);
    switch (screenState) {
    case 33:
      // States 33 and 34 each load their own intro image and stamp splashStart for the timers in
      // updateScreen.
      introImage = Main.loadImage(5);
      splashStart = now();
      break;
    case 34:
      introImage = Main.loadImage(4);
      splashStart = now();
      break;
    case 0:
      // State 0 sets up records and sounds, starts sound 0 and resets loadStep, so updateScreen
      // runs the startup steps from step 0.
      Main.initRecords();
      Main.initSounds();
      Main.ignoreSoundEvent(0, -1);
      Main.playSound(0);
      if (Main.recordManager.resultCode > 0) {

      }
      loadStep = 0;
      attachActionCommand();

      repaintFrame();
      break;

    case 1:
      attachMenuCommands();
      repaintFrame();
      break;

    case 2:
      // The main menu drops the title image and any network state. session was built at loadStep
      // 15, before step 36 posts state 1, so it exists by the time state 2 is entered.
      titleImage = null;
      timedRun = false;
      networked = false;
      networkRole = 0;
      session.reset();
      mainMenu.show(now(), this);
      break;

    case 3:
      optionsMenu.show(now(), this);
      // Scrolling text states start their two-second hold from here; see drawScrollingList.
      screenDeadline = (now() + 2000L);
      break;

    case 4:
      creditsMenu.show(now(), this);
      screenDeadline = (now() + 2000L);
      break;

    case 5:
      scoreMenu.show(now(), this);
      break;
    case 6:
      modeMenu.show(now(), this);
      break;

    case 7:
      // Entering the game menu clears resumed, so the next startLevel zeroes score and bonus
      // unless a save is restored again.
      networked = false;
      networkRole = 0;
      session.reset();
      resumed = false;
      gameMenu.show(now(), this);
      break;

    case 8:
      // States 8, 9 and 10 rebuild the shared scoreMenu for tables 0, 1 and 2 with no editable
      // row.
      buildScoreMenu(8, -1);
      scoreMenu.show(now(), this);
      break;

    case 9:
      buildScoreMenu(9, -1);
      scoreMenu.show(now(), this);
      break;

    case 10:
      buildScoreMenu(10, -1);
      scoreMenu.show(now(), this);
      break;

    case 11:
      instructionsMenu.show(now(), this);
      screenDeadline = (now() + 2000L);
      break;

    case 12:
      scoresMenu.show(now(), this);
      screenDeadline = (now() + 2000L);
      break;

    case 13:
      updateLevelAnim();
      // Initialises the board only when boardView reports needsInit; lastTickTime is then reset so
      // stepping measures from now.
      if (boardView.needsInit) {
        boardView.init();
      }
      lastTickTime = now();

      // When the canvas was hidden or the peer signalled during loading, play is left for the
      // level-end menu right away.
      if (resumeOnShow) {
        resumeOnShow = false;
        postCommand("S", 14);
      }
      break;

    case 14:
      // Renders the current board into boardImage so the overlay menu is drawn over a still copy
      // instead of a live board.
      if (boardImage != null)
        boardView.render(boardImage.getGraphics());
      levelEndMenu.show(now(), this);
      break;

    case 15:
      lostMenu.show(now(), this);
      break;

    case 16:
      hintsMenu.show(now(), this);
      break;

    case 17:
      retryMenu.show(now(), this);
      break;

    case 18:
      // Resets the network session before the confirm menu shows.
      session.reset();
      confirmMenu.show(now(), this);
      break;

    case 19:
      winMenu.show(now(), this);
      break;

    case 28:
      tipsMenu.show(now(), this);
      screenDeadline = (now() + 2000L);
      break;

    case 29:
      aboutMenu.show(now(), this);
      screenDeadline = (now() + 2000L);
      break;

    case 30:
      rankingMenu.show(now(), this);
      screenDeadline = (now() + 2000L);
      break;

    case 31:
      hintMenu.show(now(), this);
      screenDeadline = (now() + 2000L);
      break;
    case 32:
    case 35:
      modeMenu.show(now(), this);
      break;

    case 21:
      settingsMenu.show(now(), this);
      break;

    case 22:
      levelsMenu.show(now(), this);
      break;

    case 23:
      statsMenu.show(now(), this);
      break;

    case 24:
      // Only timed runs insert the score; the returned slot, or -1, later decides whether name
      // entry follows. The caption is then chosen: a timed run outside difficulty 2 uses
      // strings[110] for result 1 and [111] otherwise. A timed chase uses [124] for result 7, else
      // [122] when passCount >= failCount (3 passes, 2 fails gives 122), else [123]. Untimed runs
      // use [112] below 4, [114] at 4 and [113] above 4.
      if (timedRun) {
        selectedSlot = Main.insertScore(difficulty,
            Main.recordManager.playerName, Main.recordManager.score);
      }
      // Restarts sound 0 unless it is already playing; startLevel stops it when a level begins.
      if (!Main.isSoundPlaying(0))
        Main.playSound(0);
      if ((timedRun) && (difficulty != 2))
        if (roundResult == 1) {
          hudMenu.caption = StringTable.strings[110];
        } else {
          hudMenu.caption = StringTable.strings[111];
        }
      else if ((timedRun) && (difficulty == 2))
        if (roundResult == 7) {
          hudMenu.caption = StringTable.strings[124];
        } else if (passCount >= failCount) {
          hudMenu.caption = StringTable.strings[122];
        } else {
          hudMenu.caption = StringTable.strings[123];
        }
      else if (roundResult < 4)
        hudMenu.caption = StringTable.strings[112];
      else if (roundResult == 4)
        hudMenu.caption = StringTable.strings[114];
      else if (roundResult > 4) {
        hudMenu.caption = StringTable.strings[113];
      }
      hudMenu.show(now(), this);
      break;

    case 25:
      // The start button's text and ID follow the current difficulty: 108 for difficulty 2, 107
      // otherwise.
      if (difficulty == 2) {
        startItem.setText(StringTable.strings[108], 108);
      } else {
        startItem.setText(StringTable.strings[107], 107);
      }

      endMenu.show(now(), this);
      break;

    case 26:
      // Restarts the stage counter so updateScreen runs LevelLoader stages from 0.
      loadCount = 0;
      prepareLoading();
      repaintFrame();
      break;

    case 27:
      // Snapshots the board into boardImage behind the result message of state 27.
      if (boardImage != null)
        boardView.render(boardImage.getGraphics());
      break;
    }

    // The thread is started only on the first enter; later states reuse it.
    if (gameThread == null) {
      gameThread = new Thread(this);
      gameThread.start();
    }
  }

  /**
   * Tears down whatever screenState is current, mostly by hiding that state's menu strip with the
   * current time. The arguments are not read.
   */
  public void leave(BaseScreen next, int mode) {
    switch (screenState) {
    case 1:
      detachMenuCommands();
      // Leaving state 1 drops the background image and asks for garbage collection before the main
      // menu.
      backgroundImage = null;
      System.gc();
      break;

    case 0:
      detachActionCommand();
      break;

    case 2:
      mainMenu.hide(now(), this);
      break;

    case 3:
      optionsMenu.hide(now(), this);
      break;

    case 4:
      creditsMenu.hide(now(), this);
      break;

    case 28:
      tipsMenu.hide(now(), this);
      break;

    case 29:
      aboutMenu.hide(now(), this);
      break;

    case 30:
      rankingMenu.hide(now(), this);
      break;

    case 31:
      hintMenu.hide(now(), this);
      break;
    case 5:
    case 8:
    case 9:
    case 10:
      scoreMenu.hide(now(), this);
      break;

    case 32:
    case 35:
      modeMenu.hide(now(), this);
      break;

    case 11:
      instructionsMenu.hide(now(), this);
      break;

    case 12:
      scoresMenu.hide(now(), this);
      break;

    case 6:
      modeMenu.hide(now(), this);
      break;

    case 7:
      gameMenu.hide(now(), this);
      break;

    case 13:
      hideLevel();
      break;

    case 14:
      levelEndMenu.hide(now(), this);
      if (Main.recordManager.resultCode == 1)
        ;
      break;

    case 15:
      lostMenu.hide(now(), this);
      break;

    case 16:
      hintsMenu.hide(now(), this);
      break;

    case 17:
      retryMenu.hide(now(), this);
      break;

    case 18:
      confirmMenu.hide(now(), this);
      break;

    case 19:
      winMenu.hide(now(), this);
      break;

    case 21:
      settingsMenu.hide(now(), this);
      break;

    case 22:
      levelsMenu.hide(now(), this);
      break;

    case 23:
      statsMenu.hide(now(), this);
      break;

    case 24:
      hudMenu.hide(now(), this);
      break;

    case 25:
      // Sends a sync to the peer only while the session is open.
      if (!session.isClosed())
        session.sendSync();
      endMenu.hide(now(), this);
      break;

    case 26:
      // Leaving the loading state frees the front-end menus and images; reloadMenus rebuilds them
      // when play is left for the menus.
      releaseScreens();
      resetLevel();
      break;

    case 27:
      // Adds a tenth of the bonus to the score on leaving the result pause. A bonus of 2500
      // adds 250.
      Main.recordManager.score += Main.recordManager.bonus / 10;
      // Runs after the tenth of the bonus has been added, so the stage sees the updated score.
      boardView.updateStage();
      break;

    case 34:
      // The intro and logo images are dropped only after the last intro state.
      introImage = null;
      logoImage = null;
      break;
    }
  }
  
    /**
     * Scrolls at 10 px/s measured from screenDeadline. enter sets that two seconds ahead, so the
     * negative value clamps to 0 and the text holds still for the first two seconds.
     */
    public void drawScrollingList(Graphics graphics, Vector lines, MenuStrip menuStrip) {
        // Five seconds after entering, now - screenDeadline is 3000, giving 30000 / 1000 = 30 px.
        // The cast applies before the multiplication.
        int scroll = (int) (now() - screenDeadline) * 10;
        scroll /= 1000;
        int heightList = lines.size() * plainFont.getHeight();
        // Caps the offset so the last line stops at the bottom of the 90 px window: 20 lines of 13
        // px give 260, so at most 170. A list shorter than 90 px makes the cap negative, and the
        // clamp below sets it to 0.
        if (scroll > heightList - 90)
            scroll = heightList - 90;
        if (scroll < 0)
            scroll = 0;
        // The text window starts below the header image plus one button face and 3 px.
        int titleY = headerImage.getHeight() + Widget.buttonFaceImage.getHeight() + 3;
        drawHeader(graphics);
        // Clips the text to the 90 px window below the header and a button height. The full clip is
        // restored before the strip renders.
        graphics.setClip(4, titleY, DeviceConfig.screenWidth, 90);

        // Lines are drawn at titleY minus the offset, so a larger offset moves them up into the
        // clipped window.
        Main.drawLines(graphics, lines, 4, titleY - scroll, plainFont, DeviceConfig.screenWidth - 8, heightList);
        graphics.setClip(0, 0, DeviceConfig.screenWidth, DeviceConfig.screenHeight);
        menuStrip.render(graphics, 0);
    }

    /**
     * Paints only while this canvas is current and shown. In J2ME mode the frame goes to
     * offscreenImage and is copied to the real Graphics at the end; otherwise it is drawn straight
     * into the given Graphics.
     */
    public void paintScreen(Graphics graphics) {
        if (Main.display.getCurrent() != this || !isShown())
            return;
        Graphics graphics2 = graphics;
        // graphics2 is the drawing target for the whole method; every state below draws into it.
        if (offscreenImage != null && DeviceConfig.j2meMode)
            graphics2 = offscreenImage.getGraphics();
        // Set when the current strip's findFlaggedIndex is not -1; it adds arrowImage in the
        // bottom-right corner at the end.
        boolean needsFooter = false;
        switch (screenState) {
            case 33:
            case 34:
                graphics2.setColor(0xffffff);
                graphics2.fillRect(0, 0, DeviceConfig.screenWidth, DeviceConfig.screenHeight);
                graphics2.drawImage(introImage, DeviceConfig.screenWidth / 2, DeviceConfig.screenHeight / 2, 3);

                graphics2.drawImage(logoImage, DeviceConfig.screenWidth - 6, DeviceConfig.screenHeight - 2, 40);
                break;
            case 0:
                // Progress runs over 36 steps, the step at which state 0 posts state 1.
                drawProgressScreen(graphics2, titleImage, headerImage, backgroundImage, 0x0, loadStep, 36, 0x0, 0x6797D9);
                break;

            case 1:
                drawSplashScreen(graphics2, titleImage, headerImage, backgroundImage, 0x0, 0, 0x00FFFFFF);
                break;

            case 2:
                drawHeader(graphics2);
                if (mainMenu.findFlaggedIndex() != -1) {
                    needsFooter = true;
                }
                mainMenu.render(graphics2, 0);
                break;

            case 3:
                if (optionsMenu.findFlaggedIndex() != -1) {
                    needsFooter = true;
                }
                drawScrollingList(graphics2, optionsText, optionsMenu);
                break;

            case 4:
                if (creditsMenu.findFlaggedIndex() != -1) {
                    needsFooter = true;
                }
                drawScrollingList(graphics2, creditsText, creditsMenu);
                break;

            case 28:
                if (tipsMenu.findFlaggedIndex() != -1) {
                    needsFooter = true;
                }
                drawScrollingList(graphics2, infoText, tipsMenu);
                break;

            case 29:
                if (aboutMenu.findFlaggedIndex() != -1) {
                    needsFooter = true;
                }
                drawScrollingList(graphics2, controlsText, aboutMenu);
                break;

            case 30:
                if (rankingMenu.findFlaggedIndex() != -1) {
                    needsFooter = true;
                }
                drawScrollingList(graphics2, tipsText, rankingMenu);
                break;

            case 31:
                if (hintMenu.findFlaggedIndex() != -1) {
                    needsFooter = true;
                }
                drawScrollingList(graphics2, aboutText, hintMenu);
                break;
            case 5:
                drawHeader(graphics2);
                // True only when the flagged item is the last one, the action button below the
                // rows. The letter-case hint is then drawn top-right at y 56 (anchor 24 is
                // TOP|RIGHT) with abcImage in the bottom-right corner.
                boolean needsActionBtn = scoreMenu.findFlaggedIndex() == scoreMenu.items.size() - 1;
                scoreMenu.render(graphics2, 0);

                if (needsActionBtn) {
                    if (NameInputRow.uppercase)
                        graphics2.drawString("ABC", DeviceConfig.screenWidth - 3, 56, 24);
                    else
                        graphics2.drawString("abc", DeviceConfig.screenWidth - 3, 56, 24);
                    graphics2.drawImage(abcImage, DeviceConfig.screenWidth - 6, DeviceConfig.screenHeight - 2, 40);
                }
                break;
            case 6:
                drawHeader(graphics2);
                if (modeMenu.findFlaggedIndex() != -1) {
                    needsFooter = true;
                }
                modeMenu.render(graphics2, 0);
                break;

            case 7:
                drawHeader(graphics2);
                if (gameMenu.findFlaggedIndex() != -1) {
                    needsFooter = true;
                }
                gameMenu.render(graphics2, 0);
                break;
            case 8:
            case 9:
            case 10:
                drawHeader(graphics2);
                if (scoreMenu.findFlaggedIndex() != -1) {
                    needsFooter = true;
                }
                scoreMenu.render(graphics2, 0);
                break;

            case 11:
                if (instructionsMenu.findFlaggedIndex() != -1) {
                    needsFooter = true;
                }
                drawScrollingList(graphics2, hintText, instructionsMenu);
                break;

            case 12:
                if (scoresMenu.findFlaggedIndex() != -1) {
                    needsFooter = true;
                }
                drawScrollingList(graphics2, highScoreText, scoresMenu);
                break;

            // Play draws the live board directly, with no strip or footer.
            case 13:
                boardView.render(graphics2);
                break;

            case 14: {
                // Falls back to a live render when boardImage could not be created.
                if (boardImage != null)
                    graphics2.drawImage(boardImage, 0, 0, 20);
                else
                    boardView.render(graphics2);

                // tileImage is laid over the whole board, under the strip.
                tileBackground(graphics2);
                levelEndMenu.render(graphics2, 0);
                if (levelEndMenu.findFlaggedIndex() != -1) {
                    needsFooter = true;
                }
                String result = "";
                // Picks one of six captions by timedRun and difficulty and appends the 1-based
                // level number: levelNumber 2 shows as 3. The text is uppercased and drawn
                // bottom-left (anchor 36 is BOTTOM|LEFT).
                if (!timedRun) {
                    if (difficulty == 0) {
                        result = new StringBuffer().append(StringTable.strings[136]).append(" ").append(levelNumber + 1)
                                .toString();
                    } else if (difficulty == 1) {
                        result = new StringBuffer().append(StringTable.strings[137]).append(" ").append(levelNumber + 1)
                                .toString();
                    } else if (difficulty == 2) {
                        result = new StringBuffer().append(StringTable.strings[138]).append(" ").append(levelNumber + 1)
                                .toString();
                    }
                } else if (difficulty == 0) {
                    result = new StringBuffer().append(StringTable.strings[133]).append(" ").append(levelNumber + 1)
                            .toString();
                } else if (difficulty == 1) {
                    result = new StringBuffer().append(StringTable.strings[134]).append(" ").append(levelNumber + 1)
                            .toString();
                } else if (difficulty == 2) {
                    result = new StringBuffer().append(StringTable.strings[135]).append(" ").append(levelNumber + 1)
                            .toString();
                }
                String text = result.toUpperCase();
                graphics2.setFont(boldFont);
                graphics2.setColor(0x000000);
                // Black copy 1 px right and down, then the white copy on top, giving a shadow.
                graphics2.drawString(text, 2, DeviceConfig.screenHeight - 17, 36);
                graphics2.setColor(0x00FFFFFF);
                graphics2.drawString(text, 1, DeviceConfig.screenHeight - 18, 36);
                break;
            }
            case 15:
                drawHeader(graphics2);
                if (lostMenu.findFlaggedIndex() != -1) {
                    needsFooter = true;
                }
                lostMenu.render(graphics2, 0);
                break;

            case 16:
                drawHeader(graphics2);
                if (hintsMenu.findFlaggedIndex() != -1) {
                    needsFooter = true;
                }
                hintsMenu.render(graphics2, 0);
                break;

            case 17:
                drawHeader(graphics2);
                if (retryMenu.findFlaggedIndex() != -1) {
                    needsFooter = true;
                }
                retryMenu.render(graphics2, 0);
                break;

            case 18:
                drawHeader(graphics2);
                if (confirmMenu.findFlaggedIndex() != -1) {
                    needsFooter = true;
                }
                confirmMenu.render(graphics2, 0);
                break;

            case 19:
                drawHeader(graphics2);
                if (winMenu.findFlaggedIndex() != -1) {
                    needsFooter = true;
                }
                winMenu.render(graphics2, 0);
                break;

            case 21:
                drawHeader(graphics2);
                settingsMenu.render(graphics2, 0);
                if (settingsMenu.findFlaggedIndex() != -1) {
                    needsFooter = true;
                }
                break;

            case 22:
                drawHeader(graphics2);
                if (levelsMenu.findFlaggedIndex() != -1) {
                    needsFooter = true;
                }
                levelsMenu.render(graphics2, 0);
                break;

            case 23:
                drawHeader(graphics2);
                if (statsMenu.findFlaggedIndex() != -1) {
                    needsFooter = true;
                }
                statsMenu.render(graphics2, 0);
                break;

            case 24:
            case 26:
                drawStatsScreen(graphics2);
                break;

            case 25:
                drawHeader(graphics2);
                if (endMenu.findFlaggedIndex() != -1) {
                    needsFooter = true;
                }
                endMenu.render(graphics2, 0);
                break;

            // States 32 and 35 show modeMenu over the still board, the same way state 14 shows the
            // level-end menu.
            case 32:
            case 35:
                if (boardImage != null)
                    graphics2.drawImage(boardImage, 0, 0, 20);
                else
                    boardView.render(graphics2);

                tileBackground(graphics2);
                modeMenu.render(graphics2, 0);
                if (modeMenu.findFlaggedIndex() != -1) {
                    needsFooter = true;
                }
                break;

            case 27: {
                // Half the screen width, for the centred result message (anchor 33 is
                // BOTTOM|HCENTER).
                int i = DeviceConfig.screenWidth >> 1;
                if (boardImage != null)
                    graphics2.drawImage(boardImage, 0, 0, 20);
                else
                    boardView.render(graphics2);

                tileBackground(graphics2);
                graphics2.setFont(boldFont);
                // Results 1, 2 and 4 show strings[53]; every other result shows strings[54]. The
                // shadow sits 2 px right and 1 px down.
                if ((roundResult == 1) || (roundResult == 2)
                        || (roundResult == 4)) {
                    graphics2.setColor(0x000000);
                    graphics2.drawString(StringTable.strings[53], i + 2,
                            DeviceConfig.screenHeight / 2 + 1, 33);
                    graphics2.setColor(0x00FFFFFF);
                    graphics2.drawString(StringTable.strings[53], i,
                            DeviceConfig.screenHeight / 2, 33);

                } else {
                    graphics2.setColor(0x000000);
                    graphics2.drawString(StringTable.strings[54], i + 2,
                            DeviceConfig.screenHeight / 2 + 1, 33);
                    graphics2.setColor(0x00FFFFFF);
                    graphics2.drawString(StringTable.strings[54], i,
                            DeviceConfig.screenHeight / 2, 33);
                }
                break;
            }
            default:
                break;
        }
        // The footer image is drawn for menu states only; loading, play, result pause, results,
        // startup and intro states are left out.
        if ((screenState != 26) && (screenState != 13) && (screenState != 27)
                && (screenState != 24) && (screenState != 0) && (screenState != 1)
                && (screenState != 33) && (screenState != 34)) {
            graphics2.drawImage(footerImage, 6, DeviceConfig.screenHeight - 1,
                    36);
        }
        // Play gets hintImage in the same bottom-left spot instead of the footer.
        if (screenState == 13) {
            graphics2.drawImage(hintImage, 6, DeviceConfig.screenHeight - 1, 36);
        }
        if (needsFooter) {
            graphics2.drawImage(arrowImage, DeviceConfig.screenWidth - 6,
                    DeviceConfig.screenHeight, 40);
        }
        // Copies the finished frame to the real Graphics at the top-left (anchor 20 is TOP|LEFT).
        if ((DeviceConfig.j2meMode) && (offscreenImage != null)) {
            graphics.drawImage(offscreenImage, 0, 0, 20);
        }
    }
  
    /**
     * Tiles from (0,0) rightwards and downwards until the screen is covered; the last row and
     * column may extend past the edge. tileImage must have a non-zero size, or the step never
     * grows.
     */
    public void tileBackground(Graphics graphics) {
        int y = 0;
        while (y < DeviceConfig.screenHeight) {
            int x = 0;
            while (x < DeviceConfig.screenWidth) {
                graphics.drawImage(tileImage, x, y, 20);

                x += tileImage.getWidth();
            }

            y += tileImage.getHeight();
        }
    }

    /**
     * Draws the loading screen (state 26) and the results screen (state 24). The label column is
     * truncated at colX and the values are right-aligned 5 px from the right edge.
     */
    public void drawStatsScreen(Graphics graphics) {
        // On a 176 px screen: 2*176/3 = 117, minus 6 gives 111 px for labels.
        int colX = (2 * DeviceConfig.screenWidth) / 3 - 5 - 1;
        // A fresh small bold system font for the labels.
        Font hudFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        drawHeader(graphics);

        // Treats the value as milliseconds and formats it as m:ss: 65000 gives 65 s, shown as
        // "1:05", with the zero added below 10 seconds.
        int runSeconds = displayedBonus / 1000 % 60;
        String bonusSecondsText;
        if (runSeconds < 10) {
            bonusSecondsText = new StringBuffer()
                    .append(displayedBonus / 1000 / 60).append(":").append("0")
                    .append(runSeconds).toString();
        } else {
            bonusSecondsText = new StringBuffer()
                    .append(displayedBonus / 1000 / 60).append(":")
                    .append(runSeconds).toString();
        }

        int bestSeconds = remainingBonus / 1000 % 60;
        String bestSecondsText;
        if (bestSeconds < 10) {
            bestSecondsText = new StringBuffer()
                    .append(remainingBonus / 1000 / 60).append(":").append("0")
                    .append(bestSeconds).toString();
        } else {
            bestSecondsText = new StringBuffer()
                    .append(remainingBonus / 1000 / 60).append(":").append("")
                    .append(bestSeconds).toString();
        }

        // The loading bar has six stages: loadCount 3 on a 120 px timerImage fills 60 px and reads
        // 50%. The timer image is drawn in full and the unfilled part to its right is painted over
        // in solid colour.
        if (screenState == 26) {
            int barWidth = timerImage.getWidth();
            int barHeight = timerImage.getHeight();
            int barY = DeviceConfig.screenHeight - barHeight - 5;
            int titleY = barY - 5;
            int barX = (DeviceConfig.screenWidth - barWidth) / 2;
            int fillWidth = (barWidth * loadCount) / 6;
            // After a level that was not the first of the run, a panel with the previous round's
            // tallies is shown above the bar. A fresh start skips the panel and moves the title to
            // y 80 and the bar to y 105.
            if (!freshStart) {
                // Subtraction binds tighter than >>, so this is (screen width - panel width) / 2,
                // centring the panel.
                graphics.drawImage(Widget.panelImage,
                        DeviceConfig.screenWidth - Widget.panelImage.getWidth() >> 1,
                        headerImage.getHeight(), 20);
                graphics.setColor(0x00FFFFFF);
                graphics.setFont(hudFont);
                String re = Main.truncateText(StringTable.strings[9], hudFont, Widget.panelImage.getWidth() - 4);
                graphics.drawString(re, DeviceConfig.screenWidth >> 1,
                        headerImage.getHeight() + 2, 17);
                if (difficulty != 2) {
                    drawShadowText(graphics, Main.truncateText(StringTable.strings[102], hudFont, colX), 5, 73, 36);
                    drawShadowText(graphics, bestSecondsText, DeviceConfig.screenWidth - 5, 73, 40);

                    drawShadowText(graphics, Main.truncateText(StringTable.strings[103], hudFont, colX), 5, 90, 36);
                    drawShadowText(graphics, "" + displayedBonusScore, DeviceConfig.screenWidth - 5, 90, 40);

                    drawShadowText(graphics, Main.truncateText(StringTable.strings[104], hudFont, colX), 5, 107, 36);
                    drawShadowText(graphics, bonusSecondsText, DeviceConfig.screenWidth - 5, 107, 40);

                    drawShadowText(graphics, Main.truncateText(StringTable.strings[105], hudFont, colX), 5, 132, 36);
                    drawShadowText(graphics, "" + displayedScore, DeviceConfig.screenWidth - 5, 132, 40);
                } else {
                    drawShadowText(graphics, Main.truncateText(StringTable.strings[120], hudFont, colX), 5, 73, 36);
                    drawShadowText(graphics, "" + passCount, DeviceConfig.screenWidth - 5, 73, 40);
                    drawShadowText(graphics, Main.truncateText(StringTable.strings[121], hudFont, colX), 5, 90, 36);
                    drawShadowText(graphics, "" + failCount, DeviceConfig.screenWidth - 5, 90, 40);
                    drawShadowText(graphics, Main.truncateText(StringTable.strings[118], hudFont, colX), 5, 112, 36);

                    drawShadowText(graphics, "" + session.peerScore, DeviceConfig.screenWidth - 5, 112, 40);

                    drawShadowText(graphics, Main.truncateText(StringTable.strings[119], hudFont, colX), 5, 132, 36);
                    drawShadowText(graphics, "" + Main.recordManager.score, DeviceConfig.screenWidth - 5, 132, 40);
                }
            } else {
                titleY = 80;
                barY = 105;
            }
            graphics.setFont(boldFont);
            drawShadowText(graphics, StringTable.strings[51], DeviceConfig.screenWidth / 2, titleY, 33);
            graphics.drawImage(timerImage, barX, barY, 20);
            graphics.setColor(0x5D314B);
            graphics.drawRect(barX - 1, barY - 1, barWidth + 1, barHeight + 1);
            graphics.setColor(0xDB68B6);
            graphics.fillRect(barX + fillWidth, barY, barWidth - fillWidth,
                    barHeight);
            graphics.setColor(0x00FFFFFF);
            // loadCount goes past 6 while the last stages run, so the percentage is capped at 100.
            int percent = (100 * loadCount) / 6;
            if (percent > 100)
                percent = 100;
            graphics.drawString("" + percent + "%", DeviceConfig.screenWidth / 2, barY + 1, 17);
        } else {
            // Results layout depends on timedRun and whether difficulty is 2; each of the four
            // cases shows its own rows, and hudMenu is drawn over them.
            if ((timedRun) && (difficulty != 2)) {
                Vector name1Lines = new Vector(10, 10);
                // Result 1 shows strings[116]. Otherwise the message names the 1-based level and
                // ends with strings[142] when a high-score slot was taken, or [141] when none was.
                if (roundResult == 1) {
                    Main.wrapText(StringTable.strings[116], boldFont,
                            DeviceConfig.screenWidth - 8, name1Lines);
                } else if (selectedSlot > -1) {
                    Main.wrapText(new StringBuffer()
                            .append(StringTable.strings[139])
                            .append((levelNumber + 1))
                            .append(StringTable.strings[140])
                            .append(StringTable.strings[142]).toString(), boldFont,
                            DeviceConfig.screenWidth - 8, name1Lines);
                } else {
                    Main.wrapText(new StringBuffer()
                            .append(StringTable.strings[139])
                            .append((levelNumber + 1))
                            .append(StringTable.strings[140])
                            .append(StringTable.strings[141]).toString(), boldFont,
                            DeviceConfig.screenWidth - 8, name1Lines);
                }
                drawShadowText(graphics, Main.truncateText(StringTable.strings[105], hudFont, colX), 5, 132, 36);
                drawShadowText(graphics, "" + Main.recordManager.score, DeviceConfig.screenWidth - 5, 132, 40);
                // The wrapped message is drawn from y 63 at the left edge, limited to height 122.
                Main.drawLines(graphics, name1Lines, 0, 63, boldFont, DeviceConfig.screenWidth - 8, 122);
            } else if ((timedRun) && (difficulty == 2)) {
                drawShadowText(graphics, Main.truncateText(StringTable.strings[120], hudFont, colX), 5, 73, 36);
                drawShadowText(graphics, "" + passCount, DeviceConfig.screenWidth - 5, 73, 40);
                drawShadowText(graphics, Main.truncateText(StringTable.strings[121], hudFont, colX), 5, 90, 36);
                drawShadowText(graphics, "" + failCount, DeviceConfig.screenWidth - 5, 90, 40);

                drawShadowText(graphics, Main.truncateText(StringTable.strings[118], hudFont, colX), 5, 112, 36);
                drawShadowText(graphics, "" + session.peerScore, DeviceConfig.screenWidth - 5, 112, 40);

                drawShadowText(graphics, Main.truncateText(StringTable.strings[119], hudFont, colX), 5, 132, 36);
                drawShadowText(graphics, "" + Main.recordManager.score, DeviceConfig.screenWidth - 5, 132, 40);
            } else if ((!timedRun) && (difficulty == 2)) {
                drawShadowText(graphics, Main.truncateText(StringTable.strings[118], hudFont, colX), 5, 92, 36);
                drawShadowText(graphics, "" + session.peerScore, DeviceConfig.screenWidth - 5, 92, 40);
                drawShadowText(graphics, Main.truncateText(StringTable.strings[119], hudFont, colX), 5, 132, 36);
                drawShadowText(graphics, "" + Main.recordManager.score, DeviceConfig.screenWidth - 5, 132, 40);
            } else if ((!timedRun) && (difficulty != 2)) {
                drawShadowText(graphics, Main.truncateText(StringTable.strings[102], hudFont, colX), 5, 73, 36);
                drawShadowText(graphics, bestSecondsText, DeviceConfig.screenWidth - 5, 73, 40);
                drawShadowText(graphics, Main.truncateText(StringTable.strings[103], hudFont, colX), 5, 90, 36);
                // Untimed runs outside difficulty 2 show the bonus divided by 10 straight from the
                // record, not an animated value.
                drawShadowText(graphics, "" + Main.recordManager.bonus / 10, DeviceConfig.screenWidth - 5, 90, 40);
                drawShadowText(graphics, Main.truncateText(StringTable.strings[105], hudFont, colX), 5, 132, 36);
                drawShadowText(graphics, "" + Main.recordManager.score, DeviceConfig.screenWidth - 5, 132, 40);
            }
            hudMenu.render(graphics, 0);
        }
    }

    /**
     * Draws the string in black 1 px right and down, then in white at (x, y); the Graphics colour
     * is left white.
     */
    public void drawShadowText(Graphics graphics, String string, int x, int y, int anchor) {
        graphics.setColor(0x000000);
        graphics.drawString(string, x + 1, y + 1, anchor);
        graphics.setColor(0x00FFFFFF);
        graphics.drawString(string, x, y, anchor);
    }

    /**
     * Routes each key to whatever the current state uses. State 1 moves on with any key, states 33
     * and 34 skip ahead only on the right soft key, play goes to boardView, and menu states pass
     * the key to their strip with the current time.
     */
    public void keyPressed(int keyCode) {
        switch (screenState) {
            case 1:
                switch (getKeyMode(keyCode)) {
                    case 1:
                        postCommand("S", 2);
                        return;
                    default:
                        return;
                }

            case 13:
                boardView.onKeyPressed(keyCode);
                break;

            case 2:
                mainMenu.handleKey(keyCode, now(), this);
                break;

            case 3:
                optionsMenu.handleKey(keyCode, now(), this);
                break;

            case 4:
                creditsMenu.handleKey(keyCode, now(), this);
                break;

            case 28:
                tipsMenu.handleKey(keyCode, now(), this);
                break;

            case 29:
                aboutMenu.handleKey(keyCode, now(), this);
                break;

            case 30:
                rankingMenu.handleKey(keyCode, now(), this);
                break;

            case 31:
                hintMenu.handleKey(keyCode, now(), this);
                break;
            case 5:
            case 8:
            case 9:
            case 10:
                scoreMenu.handleKey(keyCode, now(), this);
                break;
            case 6:
                modeMenu.handleKey(keyCode, now(), this);
                break;
            case 32:
            case 35:
                modeMenu.handleKey(keyCode, now(), this);
                break;

            case 7:
                gameMenu.handleKey(keyCode, now(), this);
                break;

            case 11:
                instructionsMenu.handleKey(keyCode, now(), this);
                break;

            case 12:
                scoresMenu.handleKey(keyCode, now(), this);
                break;


            case 14:
                levelEndMenu.handleKey(keyCode, now(), this);
                break;

            case 15:
                lostMenu.handleKey(keyCode, now(), this);
                break;

            case 16:
                hintsMenu.handleKey(keyCode, now(), this);
                break;

            case 17:
                retryMenu.handleKey(keyCode, now(), this);
                break;

            case 18:
                confirmMenu.handleKey(keyCode, now(), this);
                break;

            case 19:
                winMenu.handleKey(keyCode, now(), this);
                break;

            case 21:
                settingsMenu.handleKey(keyCode, now(), this);
                break;

            case 22:
                levelsMenu.handleKey(keyCode, now(), this);
                break;

            case 23:
                statsMenu.handleKey(keyCode, now(), this);
                break;

            case 24:
                hudMenu.handleKey(keyCode, now(), this);
                break;

            case 25:
                endMenu.handleKey(keyCode, now(), this);
                break;
            case 33:
                if (keyCode == DeviceConfig.keySoftRight) {
                    postCommand("S", 34);
                }
                break;
            case 34:
                if (keyCode == DeviceConfig.keySoftRight) {
                    postCommand("S", 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only play handles releases: the left soft key leaves the level through exitLevel and any
     * other key goes to boardView.
     */
    public void keyReleased(int keyCode) {
        switch (screenState) {
            case 13:
                if (keyCode == DeviceConfig.keySoftLeft)
                    exitLevel();
                else
                    boardView.onKeyReleased(keyCode);
                break;
            default:

                break;
        }
    }

    public void run() {
        // Ends when gameThread is set to another thread or null.
        while (gameThread == Thread.currentThread()) {
            try {
                // When dispatchCommand returns true, this tick skips the update and repaint.
                boolean skip = false;
                try {
                    // Each call has its own try, so an exception in dispatch, update or repaint
                    // does not stop the others or end the loop.
                    skip = dispatchCommand();
                } catch (Exception ee) {
                }

                if (!skip) {
                    try {
                        updateScreen();
                    } catch (Exception ee) {
                    }

                    try {
                        repaintFrame();
                    } catch (Exception ee) {
                    }

                }

                try {
                    // The 25 ms sleep caps the loop at about 40 ticks a second, less the time the
                    // work takes.
                    Thread.sleep(25);
                } catch (Exception ex) {
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * One tick of per-state work: menu states advance their strip's animation with the current
     * time, while the play, loading, result, intro and startup states run their own logic below.
     */
    public void updateScreen() {
        switch (screenState) {

            case 2:
                mainMenu.update(now());
                break;

            case 3:
                optionsMenu.update(now());
                break;

            case 4:
                creditsMenu.update(now());
                break;

            case 28:
                tipsMenu.update(now());
                break;

            case 29:
                aboutMenu.update(now());
                break;

            case 30:
                rankingMenu.update(now());
                break;

            case 31:
                hintMenu.update(now());
                break;
            case 5:
            case 8:
            case 9:
            case 10:
                scoreMenu.update(now());
                break;
            case 6:
                modeMenu.update(now());
                break;

            case 32:
            case 35:
                modeMenu.update(now());
                break;
            case 7:
                gameMenu.update(now());
                break;

            case 11:
                instructionsMenu.update(now());
                break;

            case 12:
                scoresMenu.update(now());
                break;

            case 13:
                if (networked)
                    stepNetworked();
                else
                    stepLocal();
                break;

            case 14:
                // A networked level-end menu goes back to play when the peer's next message is 26;
                // readMessage is only called after hasMessage is true.
                if ((networked) && (session.hasMessage())
                        && (session.readMessage() == 26)) {
                    postCommand("S", 13);
                }
                levelEndMenu.update(now());
                break;

            case 15:
                lostMenu.update(now());
                break;

            case 16:
                hintsMenu.update(now());
                break;

            case 17:
                retryMenu.update(now());
                break;

            case 18:
                confirmMenu.update(now());
                break;

            case 19:
                // Reads and discards one waiting message per tick.
                if ((session.hasMessage())) {
                    session.readMessage();
                }
                // Only the non-server side starts a pending level here; the server side starts its
                // level from startLevel when it sends the start message.
                if ((startPending) && (!session.isServerMode())) {
                    startPending = false;
                    startLevel(2, pendingLevel);
                }
                if (peerReady) {
                    peerReady = false;
                    postCommand("S", 13);
                }
                winMenu.update(now());
                break;

            case 21:
                settingsMenu.update(now());
                break;

            case 22:
                levelsMenu.update(now());
                break;

            case 23:
                statsMenu.update(now());
                break;

            case 24:
                hudMenu.update(now());
                break;

            case 25:
                endMenu.update(now());
                break;

            case 26: {
                // Stages run with the session role when networked, and with 0 otherwise.
                int role = networked ? session.role : 0;
                try {
                    // Runs stage loadCount of the level; the call is made on every tick of state
                    // 26, while loadCount keeps rising.
                    LevelLoader.runStage(levelIndex, level, this,
                            loadCount, role);
                } catch (Exception e) {

                }

                loadCount++;
                // During the first six stages the bonus counts into the displayed score.
                // remainingBonus + displayedBonus stays equal to the bonus, so each step moves one
                // fifth of it. With a bonus of 5000: 4000/1000, 3000/2000, 2000/3000, 1000/4000,
                // and on the fifth tick 1000 is not greater than 1000, so the final values are
                // set. A zero bonus jumps to the final values on the first tick.
                if (loadCount <= 6) {
                    int adjust = (remainingBonus + displayedBonus) / 5;
                    if (remainingBonus > adjust) {
                        remainingBonus -= adjust;
                        displayedBonus += adjust;
                        displayedBonusScore += adjust / 10;
                        displayedScore += adjust / 10;
                    } else {
                        // The final values come from the record, so the display ends on the exact
                        // totals whatever the rounding of the steps.
                        remainingBonus = 0;
                        displayedBonus = Main.recordManager.bonus;
                        displayedBonusScore = Main.recordManager.bonus / 10;
                        displayedScore = Main.recordManager.score;
                    }
                }
                // After the sixth stage the full bar is held for 750 ms on the game thread; the
                // next tick finishes the load.
                if (loadCount == 7) {
                    try {
                        Thread.sleep(750L);
                    } catch (Exception ex) {
                    }
                } else if (loadCount > 6) {
                    // The score and bonus at this point are what saveProgress stores for a later
                    // resume.
                    roundResult = 0;
                    levelStartScore = Main.recordManager.score;
                    levelStartBonus = Main.recordManager.bonus;
                    // The networked side sets up both marbles, tells the peer it is ready and
                    // waits in state 19; the local side goes straight to play.
                    if (networked) {
                        // The peer's skill level moves timeLimit by ten either way. Skill 1
                        // leaves it unchanged. The shift is added to the current value on every
                        // load.
                        if (session.skill == 0)
                            level.timeLimit += 10;
                        if (session.skill == 2)
                            level.timeLimit -= 10;
                        level.playerSprite.score = Main.recordManager.score;
                        // Rounds the bonus down to a whole thousand before adding it. With bonus
                        // 2345 and timeLimit 10, timeLeft is 2010.
                        level.playerSprite.timeLeft = level.timeLimit + Main.recordManager.bonus
                                - (Main.recordManager.bonus % 1000);

                        level.secondSprite.score = session.peerScore;
                        // The second sprite uses the peer's values, peerTime rounded down to a
                        // thousand in the same way as the bonus above.
                        level.secondSprite.timeLeft = level.timeLimit + session.peerTime
                                - (session.peerTime % 1000);

                        // State 19 starts play once peerReady is set.
                        session.sendReady();
                        postCommand("S", 19);
                    } else {
                        // Same skill shift as the networked case, but taken from the stored skill
                        // level.
                        if (Main.recordManager.skillLevel == 0)
                            level.timeLimit += 10;
                        if (Main.recordManager.skillLevel == 2)
                            level.timeLimit -= 10;
                        level.playerSprite.score = Main.recordManager.score;
                        level.playerSprite.timeLeft = level.timeLimit + Main.recordManager.bonus
                                - (Main.recordManager.bonus % 1000);
                        // The board is initialised here before play, so enter(13) finds it ready.
                        boardView.init();
                        postCommand("S", 13);
                    }
                }
                break;
            }

            case 27:
                // Holds the result message for 1.5 s after roundStartTime. advanceLevel is tried
                // first and posts the next load when it succeeds. When it fails, or the result is
                // above 4 but not 6, the run ends on the results screen with networking switched
                // off.
                if (now() - roundStartTime > 1500L) {
                    if ((!advanceLevel())
                            || ((roundResult > 4) && (roundResult != 6))) {
                        networked = false;
                        networkRole = 0;
                        postCommand("S", 24);
                    }
                }
                break;

            case 33:

                // The first intro image shows for 3 s, the second for 0.5 s.
                if (now() > splashStart + 3000L) {
                    postCommand("S", 34);
                }
                break;

            case 34:

                if (now() > splashStart + 500L) {
                    postCommand("S", 0);
                }

                break;

            case 0:
                try {
                    // Runs one startup step per tick, then loadStep is advanced and the progress
                    // bar repainted, so the 36 steps fill the bar over 36 ticks. A step that
                    // throws is skipped and loading still moves on.
                    switch (loadStep) {
                        case 0:
                            try {
                                // Step 0 loads the images that the background and loading screens
                                // draw, and the board snapshot buffer.
                                tileImage = Main.loadImage(1);
                                skyImage = Main.loadImage(6);
                                cloudImage = Main.loadImage(7);
                                timerImage = Main.loadImage(3);
                                boardImage = Image.createImage(DeviceConfig.screenWidth,
                                        DeviceConfig.screenHeight);
                            } catch (Exception ex) {

                            }
                            break;

                        case 1:
                            if (DeviceConfig.deviceId == 6) {
                                memoryBudget = 0xFF0000;
                            }
                            // Command labels come from strings 17, 16 and 15, and the screen text
                            // from strings[0].
                            setupTextScreen(StringTable.strings[17],
                                    StringTable.strings[16],
                                    StringTable.strings[15],
                                    StringTable.strings[0]);

                            // Starts the sky animation clock.
                            animTime = now();
                            break;

                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 21:
                        case 22:
                        case 23:
                        case 25:
                        case 27:
                        case 28:
                        case 29:
                        case 30:
                        case 31:
                        case 32:
                        case 35:
                            // buildMenu builds only the numbers it has a case for (2, 3, 4, 5, 7,
                            // 11, 12, 21, 22, 23, 25, 30 and 31); the other listed steps build
                            // nothing.
                            buildMenu(loadStep);
                            break;

                        case 6:
                            // modeMenu serves states 6, 32 and 35; items 19 and 20 mean different
                            // things per state in handleItem and itemSelected.
                            modeMenu = new MenuStrip(
                                    this,
                                    headerImage.getHeight(),
                                    DeviceConfig.screenHeight
                                            - headerImage.getHeight(),
                                    StringTable.strings[18],
                                    (DeviceConfig.screenWidth - Widget.panelImage
                                            .getWidth()) / 2,
                                    headerImage.getHeight(), 1, false);
                            modeMenu
                                    .addItem(new TextButton(
                                            StringTable.strings[19], 19, false));

                            modeMenu
                                    .addItem(new TextButton(
                                            StringTable.strings[20], 20, false));
                            break;

                        case 13:

                            // The board and its GameState are created here. They must exist before
                            // step 15, because NetworkSession takes the level, and before any
                            // startLevel call.
                            boardView = new GameScreen(this);
                            level = boardView.getStage();
                            // Shared sprite images and the marble sheet are loaded once here and
                            // reused by every level.
                            level.graphics.loadGeneralImages();
                            level.spriteBank.loadSheet("sprite_marble.pcf");

                            level.playerSprite = new PlayerSprite(level, 1);

                            if (DeviceConfig.hasTouch) {
                                startCommand = new Command(
                                        StringTable.strings[48], Command.SCREEN, 2);
                                retryCommand = new Command(
                                        StringTable.strings[49], Command.SCREEN, 2);
                                quitCommand = new Command(
                                        StringTable.strings[50], Command.SCREEN, 2);
                                helpCommand = new Command(
                                        StringTable.strings[52], Command.SCREEN, 2);
                            }

                            break;

                        case 14:
                            // A full-screen strip with no title. Item 45 resumes play, 46 opens
                            // state 35 and 47 opens state 32.
                            levelEndMenu = new MenuStrip(this, 0,
                                    DeviceConfig.screenHeight, null, 0, 0, 1, true);
                            levelEndMenu.addItem(new TextButton(
                                    StringTable.strings[45], 45));
                            // Kept in a field so startLevel can enable it only for timed runs
                            // outside difficulty 2.
                            mapItem = new TextButton(StringTable.strings[46], 46);
                            levelEndMenu.addItem(mapItem);
                            levelEndMenu.addItem(new TextButton(
                                    StringTable.strings[47], 47));
                            break;

                        case 15:
                            // The session is created here, after the level it is given.
                            session = new NetworkSession(this, level);
                            lostMenu = new MenuStrip(
                                    this,
                                    0,
                                    DeviceConfig.screenHeight,
                                    StringTable.strings[55],
                                    (DeviceConfig.screenWidth - Widget.panelImage
                                            .getWidth()) / 2,
                                    headerImage.getHeight(), 1, false);
                            // An empty spacer widget made eight default heights tall, pushing the
                            // buttons down below the title.
                            Widget lo = new Widget(true);
                            lo.height *= 8;
                            lostMenu.addItem(lo);
                            // Item 56 starts the server side and 57 the client side; 60 cancels.
                            lostMenu.addItem(new TextButton(
                                    StringTable.strings[56], 56, false));
                            lostMenu.addItem(new TextButton(
                                    StringTable.strings[57], 57, false));
                            lostMenu.addItem(new TextButton(
                                    StringTable.strings[60], 60, false, true));
                            break;

                        case 16:
                            hintsMenu = new MenuStrip(
                                    this,
                                    0,
                                    DeviceConfig.screenHeight,
                                    StringTable.strings[58],
                                    (DeviceConfig.screenWidth - Widget.panelImage
                                            .getWidth()) / 2,
                                    headerImage.getHeight(), 1, false);
                            Widget lo3 = new Widget(true);
                            lo3.height *= 6;
                            hintsMenu.addItem(lo3);
                            hintsMenu.addItem(new TextButton(
                                    StringTable.strings[60], 60, false, true));
                            break;

                        case 17:
                            retryMenu = new MenuStrip(
                                    this,
                                    0,
                                    DeviceConfig.screenHeight,
                                    StringTable.strings[59],
                                    (DeviceConfig.screenWidth - Widget.panelImage
                                            .getWidth()) / 2,
                                    headerImage.getHeight(), 1, false);
                            Widget lo4 = new Widget(true);
                            lo4.height *= 6;
                            retryMenu.addItem(lo4);
                            retryMenu.addItem(new TextButton(
                                    StringTable.strings[60], 60, false, true));
                            break;

                        case 18:
                            confirmMenu = new MenuStrip(
                                    this,
                                    0,
                                    DeviceConfig.screenHeight,
                                    StringTable.strings[64],
                                    (DeviceConfig.screenWidth - Widget.panelImage
                                            .getWidth()) / 2,
                                    headerImage.getHeight(), 1, false);
                            Widget lo5 = new Widget(true);
                            lo5.height *= 6;
                            confirmMenu.addItem(lo5);
                            confirmMenu.addItem(new TextButton(
                                    StringTable.strings[61], 61, false, true));
                            break;

                        case 19:
                            winMenu = new MenuStrip(this, 0,
                                    DeviceConfig.screenHeight,
                                    StringTable.strings[65],
                                    (DeviceConfig.screenWidth - Widget.panelImage
                                            .getWidth()) / 2,
                                    headerImage.getHeight(), 1, false);
                            winMenu.addItem(new TextButton(
                                    StringTable.strings[60], 60, false, true));
                            break;

                        case 24:
                            // The results strip is offset 5 px right of centre; its only button is
                            // hudItem (item 16).
                            hudMenu = new MenuStrip(
                                    this,
                                    1,
                                    DeviceConfig.screenHeight,
                                    StringTable.strings[26],
                                    (DeviceConfig.screenWidth - Widget.panelImage
                                            .getWidth())
                                            / 2 + 5, headerImage.getHeight(), 1, false);
                            Widget lo2 = new Widget(true);
                            // The spacer height is tied to the button face, so the layout follows
                            // the button size.
                            lo2.height = (Widget.buttonFaceImage.getHeight() * 8);
                            hudMenu.addItem(lo2);
                            hudItem = new TextButton(StringTable.strings[16], 16);
                            hudMenu.addItem(hudItem);
                            break;

                        case 36:
                            // The last step leaves the loading screen for state 1; loadStep still
                            // increments afterwards.
                            postCommand("S", 1);
                            break;
                    }

                } catch (Exception e) {
                }

                loadStep++;
                repaintFrame();
                break;
        }
    }
  

  /**
   * Called when leaving the loading state. It drops the front-end menus, their settings rows and
   * several images, and keeps the play overlays (modeMenu, levelEndMenu, lostMenu, hintsMenu,
   * retryMenu, confirmMenu, winMenu, hudMenu). The menu item fields such as resumeItem, levelNItem
   * and secNItem still hold their buttons, so advanceLevel can still update them.
   */
  private void releaseScreens() {
    mainMenu = null;
    optionsMenu = null;
    pauseImage = null;
    instructionsMenu = null;
    iconImage = null;
    scoresMenu = null;
    ballImage = null;
    tipsMenu = null;
    shadowImage = null;
    aboutMenu = null;
    marbleImage = null;
    creditsMenu = null;
    cursorImage = null;
    rankingMenu = null;
    panelImage = null;
    hintMenu = null;
    buttonImage = null;
    settingsMenu = null;
    qualityChoice = null;
    soundChoice = null;
    vibrateChoice = null;
    scoreMenu = null;
    gameMenu = null;
    endMenu = null;
    levelsMenu = null;
    statsMenu = null;
    backgroundImage = null;
    System.gc();
  }

  /**
   * Reloads the background image, restarts sound 0 if it is not playing and calls buildMenu for
   * every number from 0 to 35. buildMenu ignores numbers without a case, so each front-end menu is
   * rebuilt once with the current record values, such as unlock highlights and whether a save
   * exists.
   */
  private void reloadMenus() {
    try {
      backgroundImage = Main.loadImage(0);
      if (!Main.isSoundPlaying(0))
        Main.playSound(0);
    } catch (Exception ex) {
    }

    // A throw here is not caught inside this method, so a menu that fails to build stops the rest
    // of the rebuild.
    for (int s = 0; s < 36; s++)
      buildMenu(s);
  }

  /**
   * Builds the front-end strip for one state number; every strip spans from below the header to
   * the bottom, centred on the panel image width. Needs headerImage, Widget.panelImage,
   * Widget.buttonFaceImage and the record manager to be ready.
   */
  private void buildMenu(int paramInt) {
    Widget lo = null;

    switch (paramInt) {
    case 2:
      mainMenu = new MenuStrip(this, headerImage.getHeight(),
          DeviceConfig.screenHeight - headerImage.getHeight(), null,
          (DeviceConfig.screenWidth - Widget.panelImage.getWidth()) / 2,
          headerImage.getHeight(), 1, true);
      mainMenu.addItem(new TextButton(StringTable.strings[1], 1));
      // Resume is greyed when no run is saved; handleItem item 2 restores the saved run.
      resumeItem = new TextButton(StringTable.strings[2], 2);
      if (!Main.recordManager.hasSaved) {
        resumeItem.setHighlighted(false);
      }
      mainMenu.addItem(resumeItem);
      mainMenu.addItem(new TextButton(StringTable.strings[3], 3));
      mainMenu.addItem(new TextButton(StringTable.strings[4], 4));
      mainMenu.addItem(new TextButton(StringTable.strings[5], 5));
      mainMenu.addItem(new TextButton(StringTable.strings[67], 67));
      mainMenu.addItem(new TextButton(StringTable.strings[6], 6));
      break;

    case 3:
      optionsMenu = new MenuStrip(this, headerImage.getHeight(),
          DeviceConfig.screenHeight - headerImage.getHeight(),
          StringTable.strings[34],
          (DeviceConfig.screenWidth - Widget.panelImage.getWidth()) / 2,
          headerImage.getHeight(), 0, false);

      // Text screens reserve five button faces of empty space at the top and a double spacer above
      // the button; drawScrollingList draws the wrapped text in that gap.
      lo = new Widget(true);
      lo.height = (Widget.buttonFaceImage.getHeight() * 5);
      optionsMenu.addItem(lo);

      optionsText = new Vector(10, 10);
      int width = DeviceConfig.screenWidth - 8;
      Main.wrapText(StringTable.strings[36], plainFont, width, optionsText);
      // A fresh Widget has its default height, which this doubles.
      lo = new Widget(true);
      lo.height *= 2;
      optionsMenu.addItem(lo);
      optionsMenu.addItem(new TextButton(StringTable.strings[35], 35, false));
      break;

    case 4:
      creditsMenu = new MenuStrip(this, headerImage.getHeight(),
          DeviceConfig.screenHeight - headerImage.getHeight(),
          StringTable.strings[43],
          (DeviceConfig.screenWidth - Widget.panelImage.getWidth()) / 2,
          headerImage.getHeight(), 0, false);
      lo = new Widget(true);
      lo.height = (Widget.buttonFaceImage.getHeight() * 5);
      creditsMenu.addItem(lo);

      // Wrapped once at build time; the text is fixed in code rather than read from the string
      // table.
      creditsText = new Vector(10, 10);
      int width1 = DeviceConfig.screenWidth - 8;
      Main.wrapText(
          "Marble Madness\n"
              + "\u00ae \u00a9 1984, 2005 Acme Games West Inc. All rights reserved. Acme and the Acme logos are registered trademarks of Acme Amusement Games, LLC. Used by permission. Distributed under license by Globex Wireless. Developed by pixelworks. pixelworks and its logo are trademarks of pixelworks GmbH. Globex, Globex Wireless, and their respective logos are trademarks and/or registered trademarks of Globex Inc. All Rights Reserved. All other trademarks, logos and copyrights are property of their respective owners.",
          plainFont, width1, creditsText);
      lo = new Widget(true);
      lo.height *= 2;
      creditsMenu.addItem(lo);
      creditsMenu.addItem(new TextButton(StringTable.strings[44], 44, false));
      break;
    case 5:
      // Left empty; buildScoreMenu clears it and adds rows before each score screen.
      scoreMenu = new MenuStrip(this, headerImage.getHeight(),
          DeviceConfig.screenHeight - headerImage.getHeight(),
          StringTable.strings[31],
          (DeviceConfig.screenWidth - Widget.panelImage.getWidth()) / 2,
          headerImage.getHeight(), 0, false);
      break;

    case 7:
      gameMenu = new MenuStrip(this, headerImage.getHeight(),
          DeviceConfig.screenHeight - headerImage.getHeight(),
          StringTable.strings[21],
          (DeviceConfig.screenWidth - Widget.panelImage.getWidth()) / 2,
          headerImage.getHeight(), 1, false);
      gameMenu.addItem(new TextButton(StringTable.strings[22], 22, false));
      gameMenu.addItem(new TextButton(StringTable.strings[23], 23, false));
      gameMenu.addItem(new TextButton(StringTable.strings[24], 24, false));
      // The fourth constructor argument marks this button differently from the plain ones; other
      // strips use it on their last button too.
      gameMenu.addItem(new TextButton(StringTable.strings[25], 25, false, true));
      break;

    case 11:
      instructionsMenu = new MenuStrip(this, headerImage.getHeight(),
          DeviceConfig.screenHeight - headerImage.getHeight(),
          StringTable.strings[37],
          (DeviceConfig.screenWidth - Widget.panelImage.getWidth()) / 2,
          headerImage.getHeight(), 0, false);

      lo = new Widget(true);
      lo.height = (Widget.buttonFaceImage.getHeight() * 5);
      instructionsMenu.addItem(lo);

      hintText = new Vector(10, 10);
      int width2 = DeviceConfig.screenWidth - 8;
      Main.wrapText(StringTable.strings[39], plainFont, width2, hintText);
      lo = new Widget(true);
      lo.height *= 2;
      instructionsMenu.addItem(lo);
      instructionsMenu.addItem(new TextButton(StringTable.strings[38], 38,
          false));
      break;

    case 12:
      scoresMenu = new MenuStrip(this, headerImage.getHeight(),
          DeviceConfig.screenHeight - headerImage.getHeight(),
          StringTable.strings[40],
          (DeviceConfig.screenWidth - Widget.panelImage.getWidth()) / 2,
          headerImage.getHeight(), 0, false);

      lo = new Widget(true);
      lo.height = (Widget.buttonFaceImage.getHeight() * 5);
      scoresMenu.addItem(lo);

      highScoreText = new Vector(10, 10);
      int width3 = DeviceConfig.screenWidth - 8;
      Main.wrapText(StringTable.strings[42], plainFont, width3, highScoreText);
      lo = new Widget(true);
      lo.height *= 2;
      scoresMenu.addItem(lo);
      scoresMenu.addItem(new TextButton(StringTable.strings[41], 41, false,
          true));
      break;

    case 21:
      settingsMenu = new MenuStrip(this, headerImage.getHeight(),
          DeviceConfig.screenHeight - headerImage.getHeight(),
          StringTable.strings[67],
          (DeviceConfig.screenWidth - Widget.panelImage.getWidth()) / 2,
          headerImage.getHeight(), 1, false);

      // Each choice offers two labelled options; handleItem writes the chosen index back to the
      // record and saves it.
      String[] soundOptions = { StringTable.strings[69], StringTable.strings[70] };

      soundChoice = new OptionItem(StringTable.strings[68], soundOptions,
          Main.recordManager.soundIndex == 1 ? 0 : 1, 68);
      settingsMenu.addItem(soundChoice);

      String[] vibrateOptions = { StringTable.strings[72], StringTable.strings[73] };
      vibrateChoice = new OptionItem(StringTable.strings[71], vibrateOptions,
          Main.recordManager.vibrateIndex == 1 ? 0 : 1, 71);
      settingsMenu.addItem(vibrateChoice);

      // A spacer seven default heights tall separates the choices from the back button.
      Widget lo6 = new Widget(true);
      lo6.height *= 7;
      settingsMenu.addItem(lo6);

      settingsMenu.addItem(new TextButton(StringTable.strings[74], 74, false,
          true));
      break;

    case 22:
      // Level list: item 76 (the first level) is always selectable. Items 77 to 80 and 101 are
      // enabled once levelsUnlocked reaches 1 to 5; with levelsUnlocked 2, items 77 and 78 are
      // available.
      levelsMenu = new MenuStrip(this, headerImage.getHeight() / 2,
          DeviceConfig.screenHeight, StringTable.strings[75], (DeviceConfig.screenWidth - Widget.panelImage
              .getWidth()) / 2 + 5, headerImage.getHeight(), 1, false);

      levelsMenu.addItem(new TextButton(StringTable.strings[76], 76, false));

      level1Item = new TextButton(StringTable.strings[77], 77, false);
      if (Main.recordManager.levelsUnlocked >= 1) {
        level1Item.setHighlighted(true);
      } else {
        level1Item.setHighlighted(false);
      }
      levelsMenu.addItem(level1Item);

      level2Item = new TextButton(StringTable.strings[78], 78, false);
      if (Main.recordManager.levelsUnlocked >= 2) {
        level2Item.setHighlighted(true);
      } else {
        level2Item.setHighlighted(false);
      }
      levelsMenu.addItem(level2Item);

      level3Item = new TextButton(StringTable.strings[79], 79, false);
      if (Main.recordManager.levelsUnlocked >= 3) {
        level3Item.setHighlighted(true);
      } else {
        level3Item.setHighlighted(false);
      }
      levelsMenu.addItem(level3Item);

      level4Item = new TextButton(StringTable.strings[80], 80, false);
      if (Main.recordManager.levelsUnlocked >= 4) {
        level4Item.setHighlighted(true);
      } else {
        level4Item.setHighlighted(false);
      }
      levelsMenu.addItem(level4Item);

      level5Item = new TextButton(StringTable.strings[101], 101, false);
      if (Main.recordManager.levelsUnlocked >= 5) {
        level5Item.setHighlighted(true);
      } else {
        level5Item.setHighlighted(false);
      }
      levelsMenu.addItem(level5Item);

      backItem = new TextButton(StringTable.strings[81], 81, false, true);
      levelsMenu.addItem(backItem);
      break;
    case 23:
      // The advanced list works like the level list using advancedUnlocked. Rows 4 and 5 are added
      // only when Main.lastIndex1 is at least 5 and 6 respectively.
      statsMenu = new MenuStrip(this, headerImage.getHeight() / 2,
          DeviceConfig.screenHeight, StringTable.strings[82], (DeviceConfig.screenWidth - Widget.panelImage
              .getWidth()) / 2 + 5, headerImage.getHeight(), 1, false);

      statsMenu.addItem(new TextButton(StringTable.strings[83], 83, false));

      sec1Item = new TextButton(StringTable.strings[84], 84, false);
      if (Main.recordManager.advancedUnlocked >= 1) {
        sec1Item.setHighlighted(true);
      } else {
        sec1Item.setHighlighted(false);
      }
      statsMenu.addItem(sec1Item);

      sec2Item = new TextButton(StringTable.strings[85], 85, false);
      if (Main.recordManager.advancedUnlocked >= 2) {
        sec2Item.setHighlighted(true);
      } else {
        sec2Item.setHighlighted(false);
      }
      statsMenu.addItem(sec2Item);

      sec3Item = new TextButton(StringTable.strings[86], 86, false);
      if (Main.recordManager.advancedUnlocked >= 3) {
        sec3Item.setHighlighted(true);
      } else {
        sec3Item.setHighlighted(false);
      }
      statsMenu.addItem(sec3Item);
      if (Main.lastIndex1 >= 5) {
        sec4Item = new TextButton(StringTable.strings[87], 87, false);
        if (Main.recordManager.advancedUnlocked >= 4) {
          sec4Item.setHighlighted(true);
        } else {
          sec4Item.setHighlighted(false);
        }
        statsMenu.addItem(sec4Item);
      }
      if (Main.lastIndex1 >= 6) {
        sec5Item = new TextButton(StringTable.strings[62], 62, false);
        if (Main.recordManager.advancedUnlocked >= 5) {
          sec5Item.setHighlighted(true);
        } else {
          sec5Item.setHighlighted(false);
        }
        statsMenu.addItem(sec5Item);
      }

      // Item 88 goes back to state 25; in the chase flow item 108 relabels it to 99 so it opens
      // the level list instead.
      exitItem = new TextButton(StringTable.strings[88], 88, false, true);
      statsMenu.addItem(exitItem);
      break;

    case 25:
      endMenu = new MenuStrip(this, headerImage.getHeight(),
          DeviceConfig.screenHeight - headerImage.getHeight(),
          StringTable.strings[7],
          (DeviceConfig.screenWidth - Widget.panelImage.getWidth()) / 2,
          headerImage.getHeight(), 1, false);
      // Item 106 starts a timed run from level 0, and item 109 goes back to the game menu.
      endMenu.addItem(new TextButton(StringTable.strings[106].toUpperCase(),
          106, false));

      // The start label is fixed when this menu is built. enter(25) sets it again each time,
      // because difficulty can change in between.
      if (difficulty != 2) {
        startItem = new TextButton(StringTable.strings[107].toUpperCase(), 107,
            false);
      } else {
        startItem = new TextButton(StringTable.strings[108].toUpperCase(), 108,
            false);
      }
      endMenu.addItem(startItem);
      endMenu.addItem(new TextButton(StringTable.strings[109], 109, false,
          true));
      break;

    case 30:
      rankingMenu = new MenuStrip(this, headerImage.getHeight(),
          DeviceConfig.screenHeight - headerImage.getHeight(),
          StringTable.strings[125],
          (DeviceConfig.screenWidth - Widget.panelImage.getWidth()) / 2,
          headerImage.getHeight(), 0, false);

      lo = new Widget(true);
      lo.height = (Widget.buttonFaceImage.getHeight() * 5);
      rankingMenu.addItem(lo);

      tipsText = new Vector(10, 10);
      int width4 = DeviceConfig.screenWidth - 8;
      Main.wrapText(StringTable.strings[127], plainFont, width4, tipsText);
      lo = new Widget(true);
      lo.height *= 2;
      rankingMenu.addItem(lo);
      rankingMenu
          .addItem(new TextButton(StringTable.strings[126], 126, false));
      break;

    case 31:
      hintMenu = new MenuStrip(this, headerImage.getHeight(),
          DeviceConfig.screenHeight - headerImage.getHeight(),
          StringTable.strings[128],
          (DeviceConfig.screenWidth - Widget.panelImage.getWidth()) / 2,
          headerImage.getHeight(), 0, false);

      lo = new Widget(true);
      lo.height = (Widget.buttonFaceImage.getHeight() * 5);
      hintMenu.addItem(lo);

      aboutText = new Vector(10, 10);
      int width5 = DeviceConfig.screenWidth - 8;
      Main.wrapText(StringTable.strings[130], plainFont, width5, aboutText);
      lo = new Widget(true);
      lo.height *= 2;
      hintMenu.addItem(lo);
      hintMenu.addItem(new TextButton(StringTable.strings[129], 129, false,
          true));
      break;
    }
  }


  /**
   * Leaves play for the level-end menu, notifying the peer when a networked
   * game is active.
   */
  public void exitLevel() {
    if (networked)
      session.sendDone();
    // Play is left for the level-end menu after the peer is told.
    postCommand("S", 14);
  }

  /**
   * Called when the peer's message 25 arrives. In play the level is left at once; during loading
   * the exit is deferred until state 13 is entered.
   */
  public void onPlayerAction() {
    switch (screenState) {
    case 13:
      exitLevel();
      break;
    case 26:
      resumeOnShow = true;
      break;
    }
  }

  public void pointerDragged(int paramInt1, int paramInt2) {
  }

  public void pointerPressed(int paramInt1, int paramInt2) {
  }

  public void commandAction(Command paramCommand, Displayable paramDisplayable) {
  }

  /**
   * Saves the current session progress to record storage and returns to the
   * main menu.
   */
  public void saveProgress() {
    // Difficulty 2 runs are not saved. The stored score and bonus are the ones taken when the
    // level finished loading, so a resumed run restarts that level with the totals it began with.
    if (difficulty != 2) {
      Main.recordManager.hasSaved = true;
      Main.recordManager.savedDifficulty = difficulty;
      Main.recordManager.savedLevel = levelNumber;
      Main.recordManager.savedScore = levelStartScore;
      Main.recordManager.storedBonus = levelStartBonus;
      // The record is written back at once, and resumeItem is enabled to match.
      Main.resetRecordStore("MarbleMadnessInfo");
      resumeItem.setHighlighted(true);
    }
    boardView.updateStage();
    // The front-end menus were released during loading and are rebuilt before the main menu shows.
    reloadMenus();
    postCommand("S", 2);
  }

  /**
   * Stops the networked session without saving and returns to the main menu.
   */
  public void abortLevel() {
    // Reached from item 19 in state 32. Networking is switched off and the peer sent a sync before
    // the session is reset and the menus are rebuilt.
    networked = false;
    networkRole = 0;
    session.sendSync();
    session.reset();
    reloadMenus();
    postCommand("S", 2);
  }

  /**
   * Paints the whole current state into the canvas Graphics and pushes it to the screen; called
   * each tick by run() and directly by some enter cases.
   */
  public void repaintFrame() {
    paintScreen(screenGraphics);
    flushGraphics();
  }

  /**
   * Asks the main application to quit.
   */
  public void exitGame() {
    Main.instance.quit();
  }

  public void showNotify() {
    // Only a canvas still in play resumes the board; the flag is cleared in every case.
    if (screenState == 13) {
      boardView.resume();
    }
    resumeOnShow = false;
  }

  public void hideNotify() {
    // Being hidden during play leaves the level for the level-end menu and pauses the board.
    if (screenState == 13) {
      exitLevel();
      boardView.pause();
    }
    // Stops whichever sound is recorded as playing.
    Main.stopSound(Main.playingSound);
    // Hidden during loading: the level-end menu is shown as soon as play would start, unless
    // showNotify clears the flag first.
    if (screenState == 26) {
      resumeOnShow = true;
    }
    System.gc();
  }

  /**
   * Maps a selected menu item ID to the next state or action. Most items just post a state; the
   * others start levels, change difficulty, save or abort, or save a high-score name.
   */
  public void itemSelected(int paramInt) {
    switch (paramInt) {
    case 1:
      postCommand("S", 7);
      break;
    case 3:
      postCommand("S", 8);
      break;
    case 4:
      postCommand("S", 3);
      break;
    case 5:
      postCommand("S", 4);
      break;
    case 6:
      postCommand("S", 6);
      break;
    case 16:
      // The results button rebuilds the menus first. Untimed runs go back to their level list (23
      // for difficulty 1, 22 for 0) or, for difficulty 2, to the game menu.
      reloadMenus();
      if (!timedRun) {
        if (difficulty == 1) {
          postCommand("S", 23);
          break;
        }
        if (difficulty == 0) {
          postCommand("S", 22);
          break;
        }
        postCommand("S", 7);
        break;
      }
      // A timed run restores the normal back and exit labels, which item 108 may have changed for
      // the chase flow.
      backItem.setText(StringTable.strings[81], 81);
      exitItem.setText(StringTable.strings[88], 88);
      // A resumed non-chase run, once it reaches results, clears hasSaved and greys Resume so it
      // cannot be resumed twice.
      if (difficulty != 2 && resumed) {
        Main.recordManager.hasSaved = false;
        resumeItem.setHighlighted(false);
      }
      // The record is saved after the results, then name entry follows when a high-score slot was
      // taken; otherwise it returns to the game menu.
      Main.resetRecordStore("MarbleMadnessInfo");
      if (selectedSlot > -1) {
        buildScoreMenu(5, selectedSlot);
        postCommand("S", 5);
        break;
      }
      postCommand("S", 7);
      break;
    case 19:
      // In state 32 item 19 aborts the networked game; in 35 it saves and quits to the main menu.
      // In state 6 handleItem exits the game instead.
      switch (screenState) {
      case 32:
        abortLevel();
        break;
      case 35:
        saveProgress();
        break;
      default:
        break;
      }
      break;
    // Item 20 is the other modeMenu button: back to the main menu from state 6, or back to the
    // level-end menu from 32 and 35.
    case 20:
      switch (screenState) {
      case 6:
        postCommand("S", 2);
        break;
      case 32:
      case 35:
        postCommand("S", 14);
        break;
      default:
        break;
      }
      break;
    case 22:
      difficulty = 0;
      postCommand("S", 25);
      break;
    case 23:
      difficulty = 1;
      postCommand("S", 25);
      break;
    case 24:
      // Difficulty 2 goes to the server/client choice in state 15 instead of the mode menu.
      difficulty = 2;
      postCommand("S", 15);
      break;
    case 25:
      postCommand("S", 2);
      break;
    case 26:
    case 27:
      // Confirming a name writes it into the chosen slot of the current difficulty's table and
      // saves that table. The table name is chosen by difficulty 0, 1 or otherwise. Without a
      // slot, the button leads back to the main menu.
      if (selectedSlot > -1) {
        ((PlayerRecord) Main.highScores[difficulty].elementAt(selectedSlot)).name = selectedScore.getText();
        Main.resetScores(difficulty == 0 ? "MarbleMadnessScoreGold"
            : difficulty == 1 ? "MarbleMadnessScorePlatinum" : "MarbleMadnessScoreChase");
        selectedSlot = -1;
        postCommand("S", 7);
        break;
      }
      postCommand("S", 2);
      break;
    case 28:
      postCommand("S", 9);
      break;
    case 29:
      postCommand("S", 10);
      break;
    case 35:
      postCommand("S", 11);
      break;
    case 38:
      postCommand("S", 12);
      break;
    case 41:
      postCommand("S", 2);
      break;
    case 44:
      postCommand("S", 30);
      break;
    case 45:
      if (networked) {
        session.sendResume();
      }
      postCommand("S", 13);
      break;
    case 46:
      postCommand("S", 35);
      break;
    case 47:
      postCommand("S", 32);
      break;
    case 56:
      // Item 56 starts the server and shows state 16; item 57 starts the client and shows state
      // 17.
      session.startServer();
      postCommand("S", 16);
      break;
    case 57:
      session.startClient();
      postCommand("S", 17);
      break;
    case 60:
    case 61:
      // Cancelling sends the peer a sync unless already in the confirm state 18, then rebuilds the
      // menus, posts the game menu and resets the session.
      if (screenState != 18) {
        session.sendSync();
      }
      reloadMenus();
      postCommand("S", 7);
      session.reset();
      break;
    case 62:
      // Advanced items start levels 0 to 5 through startLevel with mode 1. In difficulty 2 the
      // number is offset by Main.lastIndex0: with lastIndex0 6, item 84 picks number 7, which row
      // 2 of levelSteps maps to levelIndex 13.
      if (difficulty != 2) {
        startLevel(1, 5);
        break;
      }
      startLevel(1, Main.lastIndex0 + 5);
      break;
    case 67:
      postCommand("S", 21);
      break;
    case 74:
      postCommand("S", 2);
      break;
    // startLevel looks up the row by the difficulty field, not its mode argument. In difficulty 2
    // these numbers index row 2, whose first six entries equal row 0.
    case 76:
      startLevel(0, 0);
      break;
    case 77:
      startLevel(0, 1);
      break;
    case 78:
      startLevel(0, 2);
      break;
    case 79:
      startLevel(0, 3);
      break;
    case 80:
      startLevel(0, 4);
      break;
    case 81:
      postCommand("S", 25);
      break;
    case 83:
      if (difficulty != 2) {
        startLevel(1, 0);
        break;
      }
      startLevel(1, Main.lastIndex0 + 0);
      break;
    case 84:
      if (difficulty != 2) {
        startLevel(1, 1);
        break;
      }
      startLevel(1, Main.lastIndex0 + 1);
      break;
    case 85:
      if (difficulty != 2) {
        startLevel(1, 2);
        break;
      }
      startLevel(1, Main.lastIndex0 + 2);
      break;
    case 86:
      if (difficulty != 2) {
        startLevel(1, 3);
        break;
      }
      startLevel(1, Main.lastIndex0 + 3);
      break;
    case 87:
      if (difficulty != 2) {
        startLevel(1, 4);
        break;
      }
      startLevel(1, Main.lastIndex0 + 4);
      break;
    case 88:
      postCommand("S", 25);
      break;
    case 99:
      postCommand("S", 22);
      break;
    case 100:
      postCommand("S", 23);
      break;
    case 101:
      startLevel(0, 5);
      break;
    case 106:
      // A timed run always begins from level 0 of the current difficulty.
      timedRun = true;
      startLevel(difficulty, 0);
      break;
    case 107:
      timedRun = false;
      if (difficulty == 0) {
        postCommand("S", 22);
        break;
      }
      postCommand("S", 23);
      break;
    case 108:
      timedRun = false;
      // The chase flow relabels the level list's back and exit buttons to items 100 and 99, which
      // move between the two level lists (states 23 and 22).
      backItem.setText(StringTable.strings[100], 100);
      exitItem.setText(StringTable.strings[99], 99);
      postCommand("S", 22);
      break;
    case 109:
      postCommand("S", 7);
      break;
    case 126:
      postCommand("S", 31);
      break;
    case 129:
      postCommand("S", 2);
      break;
    default:
      break;
    }
  }

  /**
   * Handles items that act immediately; returns true when the item was
   * consumed here.
   */
  public boolean handleItem(int paramInt) {
    // Items 2, 68 and 71 always return true; item 19 returns true only in state 6. Every other ID,
    // including 19 in other states, returns false.
    switch (paramInt) {
    // Restores a saved run and marks it resumed, so startLevel keeps the restored score and
    // bonus. Returns true even when nothing was saved.
    case 2:
      Main.loadRecord("MarbleMadnessInfo");
      if (Main.recordManager.hasSaved) {
        difficulty = Main.recordManager.savedDifficulty;
        levelNumber = Main.recordManager.savedLevel;
        Main.recordManager.score = Main.recordManager.savedScore;
        Main.recordManager.bonus = Main.recordManager.storedBonus;
        resumed = true;
        timedRun = true;
        startLevel(difficulty, levelNumber);
      }
      return true;
    case 19:
      // In states other than 6, item 19 returns false here; itemSelected has its cases for states
      // 32 and 35.
      if (screenState == 6) {
        exitGame();
        return true;
      }
      break;
    case 68:
      // Option 0 stores sound index 0 and stops sound 0. Any other option stores 1 and starts
      // it. Each change is persisted at once.
      if (soundChoice.getSelectedIndex() == 0) {
        Main.recordManager.soundIndex = 0;
        Main.stopSound(0);
      } else {
        Main.recordManager.soundIndex = 1;
        Main.playSound(0);
      }
      Main.resetRecordStore("MarbleMadnessInfo");
      return true;
    case 71:
      if (vibrateChoice.getSelectedIndex() == 0) {
        Main.recordManager.vibrateIndex = 0;
      } else {
        Main.recordManager.vibrateIndex = 1;
        // Turning vibration on gives a 120 ms vibration straight away.
        Main.display.vibrate(120);
      }
      Main.resetRecordStore("MarbleMadnessInfo");
      return true;
    default:
      break;
    }
    return false;
  }

  /**
   * Sky, clouds, then the header image centred at the top.
   */
  public void drawHeader(Graphics graphics) {
    drawBackground(graphics);
    graphics.drawImage(headerImage, DeviceConfig.screenWidth / 2, 0, 17);
  }

  public void drawBackground(Graphics graphics) {
    // The sky image is tiled with a moving offset.
    int width = skyImage.getWidth();
    int height = skyImage.getHeight();
    // The clock is frozen during loading, so the sky stops while a level loads.
    if (screenState != 26) {
      animTime = now();
    }
    // scrolling offsets derived from the animation clock
    int offsetX = -(((int) (140L * animTime) >> 13) % width);
    // 140/8192 px per millisecond, about 17 px/s, to the left and 97/8192, about 12 px/s, down,
    // each wrapped into one tile. The loops start one tile before each edge and run one tile past,
    // so an offset of either sign still covers the screen.
    int offsetY = ((int) (97L * animTime) >> 13) % height;
    for (int x = -width - 2; x <= DeviceConfig.screenWidth + width; x += width) {
      for (int y = -height; y <= DeviceConfig.screenHeight + height; y += height) {
        graphics.drawImage(skyImage, x + offsetX, y + offsetY, 20);
      }
    }
    // The cloud image is drawn once at the top-left over the sky.
    graphics.drawImage(cloudImage, 0, 0, 20);
  }

  public long now() {
    return System.currentTimeMillis();
  }

  /**
   * Rebuilds the shared score strip for one high-score table. paramInt1 picks the table, caption
   * and bottom button; paramInt2 is the slot to make editable, or -1.
   */
  public void buildScoreMenu(int paramInt1, int paramInt2) {
    int table = 0;
    int action = 27;
    switch (paramInt1) {
    // State 5 shows the current difficulty's table with button 26, which saves the typed name.
    // States 8 and 9 use buttons 28 and 29, which open states 9 and 10; state 10 keeps the default
    // 27, which leads to the main menu when no slot is selected. The three tables are therefore
    // viewed in turn: 8, 9, 10, then the main menu.
    case 5:
      table = difficulty;
      scoreMenu.caption = StringTable.strings[table == 0 ? 31 : table == 1 ? 32 : 33];
      action = 26;
      break;
    case 8:
      table = 0;
      action = 28;
      scoreMenu.caption = StringTable.strings[31];
      break;
    case 9:
      table = 1;
      action = 29;
      scoreMenu.caption = StringTable.strings[32];
      break;
    case 10:
      table = 2;
      scoreMenu.caption = StringTable.strings[33];
      break;
    default:
      break;
    }
    String label = StringTable.strings[action];
    // Clears the rows from any earlier build before adding new ones.
    scoreMenu.clear();
    scoreMenu.caption = scoreMenu.caption.toUpperCase();
    Widget top = new Widget(true);
    top.height = 5;
    scoreMenu.addItem(top);
    // Up to five rows. A table with fewer than five entries throws in elementAt, and that row is
    // skipped.
    for (int i = 0; i < 5; i++) {
      try {
        PlayerRecord entry = (PlayerRecord) Main.highScores[table].elementAt(i);
        NameInputRow row;
        // Only the row at paramInt2 gets action 26 and is kept in selectedScore for itemSelected.
        if (i == paramInt2) {
          row = new NameInputRow(entry, 26, table, i, true);
          selectedScore = row;
        } else {
          row = new NameInputRow(entry, -1, table, i, false);
        }
        scoreMenu.addItem(row);
      } catch (Exception e) {
      }
    }
    Widget bottom = new Widget(true);
    // The bottom spacer is 10 px shorter than a button face.
    bottom.height = Widget.buttonFaceImage.getHeight() - 10;
    scoreMenu.addItem(bottom);
    // The last argument is true only for the name-saving button.
    scoreMenu.addItem(new TextButton(label, action, false, action == 26));
  }

  public void updateLevelAnim() {
  }

  public void hideLevel() {
  }

  public void prepareLoading() {
  }

  public void resetLevel() {
  }

  /**
   * Start of the result pause; state 27 waits 1.5 s from it.
   */
  private long roundStartTime;
  /**
   * The board is created at loadStep 13 and shared by play, loading and the level-end screens.
   */
  public GameScreen boardView;
  public GameState level;

  /**
   * Stores the round result and score, keeping paramInt2 as bonus only when the result is 1 and
   * the value is positive. It then sets up the count-up: with (1, 3000, 500) the bonus is 3000,
   * remainingBonus 3000 and the displayed bonus 0. Leaving state 27 later adds 300 to the score.
   */
  public void startCountdown(int paramInt1, int paramInt2, int paramInt3) {
    roundStartTime = now();
    roundResult = paramInt1;
    Main.recordManager.score = paramInt3;
    if ((paramInt1 == 1) && (paramInt2 > 0)) {
      Main.recordManager.bonus = paramInt2;
    } else {
      Main.recordManager.bonus = 0;
    }
    displayedScore = Main.recordManager.score;
    remainingBonus = Main.recordManager.bonus;
    displayedBonus = 0;
    displayedBonusScore = 0;
    // The result pause starts now.
    postCommand("S", 27);
  }

    public void finishRound(int leftScore, int rightScore, int bonus, int elapsed, int moves, int delta) {
        // Tally for a chase round: (10, -1) gives 3 and a pass, (-1, 5) gives 6 and a fail, (-1,
        // -1) gives 7 with neither, (3, 8) gives 2 and a pass, and (8, 3) or equal values give 4
        // and a fail.
        if (leftScore > 0 && rightScore == -1) {
            roundResult = 3;
            passCount++;
        } else if (leftScore == -1 && rightScore > 0) {
            roundResult = 6;
            failCount++;
        } else if (leftScore == -1 && rightScore == -1) {
            roundResult = 7;
        } else if (leftScore < rightScore) {
            roundResult = 2;
            passCount++;
        } else {
            roundResult = 4;
            failCount++;
        }
        // The bonus is kept only when leftScore is not -1 and the value is positive.
        if (leftScore != -1 && bonus > 0)
            Main.recordManager.bonus = bonus;
        else
            Main.recordManager.bonus = 0;
        if (elapsed < 0)
            elapsed = 0;
        // A negative elapsed is clamped to 0 first. With elapsed 1234 and delta 5, peerScore
        // becomes 128 and peerTime 1234.
        session.peerScore = delta + (elapsed / 10);
        session.peerTime = elapsed;
        // The score is replaced by the moves argument, not added to.
        Main.recordManager.score = moves;
        roundStartTime = now();
        postCommand("S", 27);
    }

  /**
   * Advances the board by the real time since the last tick, capped at 200 ms, so a stall of one
   * second moves the board by 200 ms only. A zero gap skips the update, and the tick time is
   * stamped in either case.
   */
  public void stepLocal() {
    long now = now();
    int elapsed = (int) (now - lastTickTime);
    if (elapsed > 200)
      elapsed = 200;
    try {
      if (elapsed > 0) {
        boardView.update(elapsed, boardView.keyFlags, 0);
      }
    } catch (Exception ex1) {
    }
    lastTickTime = now;
  }

  public void stepNetworked() {
    long now = now();
    int elapsed = (int) (now - lastTickTime);
    int itemCode;
    // The local key flags are both sent to the peer and used as this side's input.
    itemCode = boardView.keyFlags;

    if (elapsed > 200)
      elapsed = 200;
    // Sends this side's capped elapsed time and keys, then polls for the peer's reply.
    session.sendPair(elapsed, itemCode);
    // waits for the peer, giving up after five seconds
    while (!session.hasMessage()) {
      // The five seconds count from this tick's start; on timeout state 18 is posted and
      // lastTickTime is left alone.
      if (now + 5000L < now()) {
        postCommand("S", 18);
        return;
      }
    }
    int msg = session.readMessage();
    // Message 11 carries the step to apply. The non-server side steps by session.peerElapsed
    // instead of its own measured time, and both sides use peerKeys as the third update argument.
    if (msg == 11) {
      if (!session.isServerMode()) {
        elapsed = session.peerElapsed;
      }
      try {
        stepCount++;
        boardView.update(elapsed, itemCode, session.peerKeys);
      } catch (Exception ex1) {
      }
      // Only an applied step moves lastTickTime. After any other message, the next tick's elapsed
      // time includes this one's, still capped at 200 ms.
      lastTickTime = now;
    } else if (msg == 25) {
      // Message 25 makes this side leave the level as well.
      onPlayerAction();
    }
  }

  /**
   * Score and bonus counters reset unless a saved game is being resumed (resumed). Win and
   * fail counts always reset. The levelSteps row comes from the difficulty field, and number must
   * stay inside that row or the lookup throws.
   */
  public boolean startLevel(int mode, int number) {
    // Any earlier save is kept as it is; only the score and bonus are left alone on resume.
    if (!resumed) {
      Main.recordManager.score = 0;
      Main.recordManager.bonus = 0;
    }
    failCount = 0;
    passCount = 0;
    // Marks this as the first level of the run, so the loading screen leaves out the tally panel.
    freshStart = true;
    if ((timedRun) && (difficulty != 2)) {
      mapItem.setHighlighted(true);
    } else {
      mapItem.setHighlighted(false);
    }
    // A -1 entry returns false before levelNumber changes: difficulty 0 with number 6 hits the -1
    // that ends row 0.
    if (MarbleGameCanvas.levelSteps[this.difficulty][number] == -1)
      return false;
    // Music stops while a level plays; the results screen starts it again.
    if (Main.isSoundPlaying(0))
      Main.stopSound(0);
    levelNumber = number;
    roundResult = 0;
    // A chase's second marble would stay in later runs; chase loads make a new one.
    level.secondSprite = null;
    // levelIndex is what the loading stages load, e.g. difficulty 1, number 2 gives 15.
    levelIndex = MarbleGameCanvas.levelSteps[difficulty][levelNumber];
    // Chase mode (difficulty 2) is networked. The server sends the start parameters, including a
    // random boolean from level.random. The other side only records networkRole 2.
    if (difficulty == 2) {
      networked = true;
      if (session.isServerMode()) {
        networkRole = 1;
        // Sends the level number, timedRun, the stored skill level and a random boolean; the
        // random draw is made only on the server side.
        session.sendStart(levelNumber, timedRun,
            Main.recordManager.skillLevel, level.random.nextInt(2) == 1);
      } else {
        networkRole = 2;
      }
    }
    // No load is posted over a pending move to 18 (a failed sendStart). The level fields are
    // still updated.
    if (pendingArg != 18) {
      // Starts loading; leave(26) then frees the front-end menus.
      postCommand("S", 26);
    }
    return true;
  }

  /**
   * Moves a timed run to its next level. It returns false for untimed runs, for results 5 and 7,
   * and when the row of levelSteps has ended, which makes state 27 show the results.
   */
  public boolean advanceLevel() {
    if (!timedRun) {
      return false;
    }

    if ((MarbleGameCanvas.this.roundResult != 5)
        && (MarbleGameCanvas.this.roundResult != 7)) {
      // levelNumber is raised before the end-of-row check, so it may end up pointing at the -1
      // terminator.
      levelNumber += 1;
      freshStart = false;
      // Difficulty 1 unlocks advanced levels only when the new number is above the stored count
      // and below Main.lastIndex1. With advancedUnlocked 1, finishing level 1 raises it to 2 and
      // enables sec2Item.
      if ((difficulty == 1) && (levelNumber > Main.recordManager.advancedUnlocked)
          && (levelNumber < Main.lastIndex1)) {
        Main.recordManager.advancedUnlocked = levelNumber;
        if (Main.recordManager.advancedUnlocked >= 1)
          sec1Item.setHighlighted(true);
        if (Main.recordManager.advancedUnlocked >= 2)
          sec2Item.setHighlighted(true);
        if (Main.recordManager.advancedUnlocked >= 3)
          sec3Item.setHighlighted(true);
        if ((Main.lastIndex1 >= 4) && (Main.recordManager.advancedUnlocked >= 4))
          sec4Item.setHighlighted(true);
        if ((Main.lastIndex1 >= 5) && (Main.recordManager.advancedUnlocked >= 5))
          sec5Item.setHighlighted(true);
        // The raised unlock count is saved at once.
        Main.resetRecordStore("MarbleMadnessInfo");
      } else if ((difficulty == 0)
          && (levelNumber > Main.recordManager.levelsUnlocked)
          && (levelNumber < Main.lastIndex0)) {
        // Difficulty 0 does the same with levelsUnlocked and Main.lastIndex0; difficulty 2 unlocks
        // nothing.
        Main.recordManager.levelsUnlocked = levelNumber;
        if (Main.recordManager.levelsUnlocked >= 1) {
          level1Item.setHighlighted(true);
        }
        if (Main.recordManager.levelsUnlocked >= 2) {
          level2Item.setHighlighted(true);
        }
        if (Main.recordManager.levelsUnlocked >= 3) {
          level3Item.setHighlighted(true);
        }
        if (Main.recordManager.levelsUnlocked >= 4) {
          level4Item.setHighlighted(true);
        }
        if (Main.recordManager.levelsUnlocked >= 5) {
          level5Item.setHighlighted(true);
        }
        Main.resetRecordStore("MarbleMadnessInfo");
      }
      // Reaching -1 ends the run even after an unlock was saved above.
      if (MarbleGameCanvas.levelSteps[difficulty][levelNumber] == -1)
        return false;
      levelIndex = MarbleGameCanvas.levelSteps[difficulty][levelNumber];
      // Loads the next level; freshStart is now false, so the loading screen shows the previous
      // round's tallies.
      postCommand("S", 26);
      return true;
    }
    return false;
  }

}
