/*
 * Drives every screen of the game from one object. changeState moves between numbered states: it
 * frees the images and sprites of the state being left, picks the dialog text set for the new
 * state, and loads that state's resources. paint draws the current state each frame, keyPressed
 * and keyReleased turn key codes into selection, paging, player input and further state changes,
 * and update advances tick counters, camera scrolling and the screen-wipe transition. Most of the
 * shared data sits in the GameManager held in progress and in static GameManager fields
 * (currentState, lastState, nextAction, fullVersion), so these methods talk to each other through
 * that shared state. A played level needs loadSeasonResources to run before changeState to state
 * 11, which the loading screen's paint branch does in that order.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Image and sprite fields are loaded when a state is entered and set to null when it is left,
 * following changeState's rules. A paint branch may therefore only use fields that its own state
 * loads or keeps, or fields that are never cleared here, such as menuCursor and the season hero
 * sprites.
 */
public final class GameScreen {

    /**
     * Replaced by the Graphics passed to each paint call. Every private draw method in this class
     * writes through this field instead of taking a parameter, so they only draw correctly while a
     * paint call is in progress.
     */
    public Graphics graphics;
    /**
     * Shared game manager. It holds the menu selection and optionCount, the dialog paging fields
     * (pageLines, pageIndex, pageCount, stepIndex, textTop, boxTop, boxHeight, textX), the music
     * flags, chapterNumber and levelNumber, the lock tables and the stateTicks counter that this
     * class reads and advances.
     */
    public GameManager progress;

    /**
     * Set to 0 for both level layouts when loadSeasonResources positions the camera.
     */
    public int startX;
    /**
     * Vertical camera position in a level. update adds scrollSpeed to it every tick, or pulls it
     * toward the hero so he stays at least 80 pixels below it. drawGame subtracts it from the
     * hero's y to place the bonus popup.
     */
    public int scrollY;
    /**
     * Camera step per level tick. It is -3 for layout 2, so the view moves toward smaller y, and 4
     * for layout 8. In endless mode (fullVersion 1) update raises the size to 5 and then 6 at
     * progress counts 100 and 150. keyReleased and the dialog-end key also copy it into the flying
     * player's vertical speed.
     */
    public int scrollSpeed;
    /**
     * Layout of the current level, either 2 or 8, set per chapter and level in
     * loadSeasonResources. It chooses the scroll direction, the start tile and camera, whether
     * jumping is allowed, and which way the progress bar fills. It is static, so it keeps the last
     * level's value until the next level is built.
     */
    public static int levelType;

    /**
     * Level runner used by the tutorial (state 23) and by a played level (state 11). It is built
     * anew for each, set to null when those states are left, and also cleared by the quit-to-menu
     * key. This is why update checks it for null before running level logic.
     */
    public LevelRunner stage;
    /**
     * Player controller holding velocity, frozen, flying, jump flags, state and the index of the
     * tile the hero stands on. This class never assigns the field; it only resets its values for
     * each level and reads them in key handling.
     */
    public PlayerController player;
    /**
     * Mover that plays whichever animation is current: the logo (state 21), the tutorial (state
     * 23) or a boss level's banner. Leaving states 21 and 23 sets it to null.
     */
    Mover anim;

    public Image heroImage;
    public Image bigNumberImage;
    public Image barImage;
    public Image numberMapTipImage;
    /**
     * Level HUD, background and weather images. loadSeasonResources loads them and leaving a level
     * frees most of them. backLayer2Image is only loaded for chapter 0, and only chapter 0's
     * branch in drawGame draws it.
     */
    private Image numberSmImage, choiceUiImage, backLayer0Image, backLayer1Image, backLayer2Image, gameUi00Image, scoreImage, weaponLightImage;
    private DataTable weaponLightSpriteData;
    /**
     * Three HUD icons that share one weapon_light sprite table. Icon i uses action i and is drawn
     * at x 180 + 20 * i, so the icons sit at 180, 200 and 220.
     */
    Sprite[] weaponSprites = new Sprite[3];
    private Sprite choiceUiSprite;
    private Image uiHeadImage;
    public Image dialogImage;
    private Image dandelionImage, rainImage, leafImage, snowImage, titleImage;
    public Image coverUi00Image, coverUi01Image;
    private Image coverUi02Image, coverUi03Image, coverUi04Image;
    public int backgroundOffset;
    public Image coverButtonImage;
    private Image wordLockImage, coverMusicImage, helpAboutImage, rankScoreImage, rankImage;
    private Image loadLeafImage, nestImage, cgBackImage, nestHeroImage;
    private Sprite nestHeroSprite;
    private DataTable loadLeafSpriteData;
    /**
     * Twelve leaves along the loading screen at 21-pixel spacing (x 0 to 231). Each one switches
     * to frame 1 once the moving cursor touches it, so the row fills in as the cursor crosses.
     */
    private Sprite[] loadLeafSprites = new Sprite[12];
    /**
     * Set only when the tutorial reaches its question page (attempts 10). From then on keyPressed
     * makes keys -2/56 and -1/50 move the selection, and the confirm keys answer the question
     * instead of paging. changeState clears it when the tutorial is restarted.
     */
    public boolean waitingChoice;
    /**
     * Set by the tutorial prompt (state 22) and by the answer to the tutorial question. When
     * leaving state 23 with it set, changeState keeps the tutorial's resources and rewinds its
     * pages. The loading screen reads it to choose between the tutorial (23) and the map (9).
     */
    private boolean teachAccepted;
    private Image bigMap00Image, bigMap01Image, bigMap02Image;
    private Sprite bigMapSprite;
    private DataTable bigMapSpriteData;
    /**
     * Four map markers, one per chapter, sharing the big_map_02 table; marker i uses action i.
     * Only the marker of the chapter under the cursor advances its frame.
     */
    private Sprite[] bigMapCellSprites = new Sprite[4];
    /**
     * False while the map cursor moves between the four chapters. True while one of the four
     * levels inside chapter mapIndex is being chosen.
     */
    private boolean mapSelecting;
    /**
     * Horizontal scroll of the map's description line. update lowers it by 2 per tick and puts it
     * back to 0 once the whole string has moved past its start. Any key press on the map also
     * resets it to 0.
     */
    private int textOffset;

    /**
     * One map description per chapter, indexed by mapIndex, drawn while no level is being chosen.
     * This class never fills it, so it must hold four strings before the map ticks or paints.
     */
    public String[] descriptions = new String[4];
    /**
     * Map text indexed [chapter][level], shown instead of descriptions while a level of an
     * unlocked chapter is being chosen.
     */
    public String[][] detailTexts = new String[4][4];

    public Image pauseImage;
    /**
     * Recomputed on every game frame as progressCount * 10 + totalScore. For example, 37 tiles of
     * progress and 250 bonus points give 620.
     */
    public int score;
    public Image successImage;
    public Sprite buttonSprite;
    private FrameTable wordAnim, logoAnim, teachAnim;
    private Image heartImage;
    private DataTable uiHeadSpriteData;
    /**
     * Only slots 1 to 3 are created and cleared in this class; slot 0 is never assigned here.
     */
    public Sprite[] headSprites = new Sprite[4];
    public Sprite heartSprite;
    private Image directionTipImage;
    public Sprite directionTipSprite;
    public Image countdownImage;
    public Sprite countdownSprite;
    private Image redFlashImage;
    /**
     * When true, drawGame runs a 35-tick red flash along both screen edges and blinks the top bar.
     * Nothing in this class sets it to true; drawGame clears it when the flash ends.
     */
    public boolean flashing = false;
    /**
     * flashTimer counts ticks of the current flash. flashOffset pushes the red strips one more
     * pixel outward on each tick from tick 7 to tick 34.
     */
    private int flashTimer, flashOffset;
    private Sprite freshPointSprite;
    public Image keyImage;
    public Image lifeImage;
    public Image heroHeadImage, huliHeadImage, bossHeadSpringImage, bossHeadSummerImage, bossHeadAutumnImage, bossHeadWinterImage;
    public Image leftPortrait;
    public Image rightPortrait;
    public Image bossImage;
    /**
     * Cursor sprite shared by every menu, the map and the loading screen. changeState gives it
     * action 1 for the menu group, 2 on the map and 0 on the loading screen. This class never
     * creates it, so it must already exist before any of those states is entered.
     */
    public Sprite menuCursor;
    /**
     * Season hero sprites that this class never creates. loadSeasonResources points heroSprite at
     * the one for progress.chapterNumber.
     */
    public Sprite heroSprite, springHeroSprite, summerHeroSprite, autumnHeroSprite, winterHeroSprite;
    private Image buttonImage;
    /**
     * Ends the opening cut scene. It is set when the scene's animation reaches its last frame or
     * key -7 is pressed, and the next paint then moves to the loading screen. Leaving state 3 sets
     * it back to false.
     */
    public boolean dialogDone;
    /**
     * Decides where key -7 leaves the help chooser (state 39). True returns to the main menu (5).
     * False returns to the in-game menu (43), which clears the flag before opening help, and the
     * flag is then set back to true.
     */
    private boolean helpFromMainMenu = true;
    private Sprite spareSprite;
    private Image arrowImage, exitBackImage, directionNumberImage;
    public Sprite directionNumberSprite;
    private Image tanHaoImage;
    public Sprite hintSprite;
    private Image logoImage, endImage0, endImage1, endImage2, endImage3;
    /**
     * Shape of the screen wipe drawn by drawTransition. Values 1 to 5 draw bands; update gives 6 a
     * length but no band sizes.
     */
    private byte pendingScene;
    /**
     * transitioning marks a running wipe. transitionReverse is false while the screen is being
     * covered and true while it is being uncovered.
     */
    private boolean transitioning, transitionReverse;
    /**
     * tileW and tileH are the band spacing, stepX and stepY the pixels a band grows per tick, and
     * transitionCounter the ticks elapsed, compared with transitionLength. update zeroes them all
     * at the end of a wipe.
     */
    private int transitionLength, tileW, tileH, stepX, stepY, transitionIdle, transitionCounter;
    /**
     * pendingKey is the code of the key being handled, cleared at the end of keyPressed.
     * pendingCommand is the last released key; keyReleased clears it in level phases 1 and 5, and
     * update clears it on the next level tick.
     */
    private int pendingKey, pendingCommand;
    /**
     * While true, paint draws only a black screen with one prompt and update does no work.
     * keyPressed accepts only key -5 or 53, which clears the flag and restarts the music and
     * effect players.
     */
    public boolean suspended;
    private boolean soundMuted = false;

    /**
     * Switches to newState in four steps. First it decides, from the state being left
     * (GameManager.currentState) and GameManager.nextAction, whether to free that state's
     * resources (doClear) and whether to load the new state's (doLoad). Second it nulls the
     * outgoing state's fields and runs the collector. Third it picks the text screen and dialog
     * position for the new state. Fourth it records the change with progress.changeState and loads
     * resources. The first two steps read currentState as the state being left, so
     * progress.changeState is called only after them.
     */
    public final void changeState(byte newState) {
        // Both flags start at 1, meaning free the old state and load the new one. The switch below
        // turns them off for pairs of states that share resources, so a screen can be reopened
        // without reloading.
        int doClear = 1, doLoad = 1;
        // Restarts the per-state tick counter, so timers such as the logo's 20-tick hold and the
        // blinking prompts begin at zero in the new state.
        this.progress.stateTicks = 0;
        switch (GameManager.currentState) {
            case 3:
                this.dialogDone = false;
                this.progress.clearScreen();
                break;
            // Leaving the main menu never frees its art, because the menu group of states shares
            // it. Loading happens only when nextAction is 40 or 7; moving to another menu of the
            // group otherwise reuses what is already loaded.
            case 5:
                doClear = 0;
                if (GameManager.nextAction == 40 || GameManager.nextAction == 7) {
                    doLoad = 1;
                } else {
                    doLoad = 0;
                }
                break;
            case 7:
                this.progress.clearScreen();
                break;
            // Leaving a level keeps its resources when nextAction is 43 or 49, so returning from
            // the in-game menu or the payment screen finds the runner and HUD still in place. In
            // fullVersion 0 the record is also saved with code 1 whenever a level is left.
            case 11:
                if (GameManager.nextAction == 43 || GameManager.nextAction == 49) {
                    doClear = 0;
                }
                if (GameManager.fullVersion == 0) {
                    this.progress.saveData((byte) 1);
                }
                break;
            // Leaving the tutorial with teachAccepted set keeps its resources and rewinds
            // pageIndex, stepIndex, attempts, stepCount and frameCounter, so it can run again from
            // its first page. Otherwise the screen is cleared and its resources are freed.
            case 23:
                if (this.teachAccepted) {
                    doClear = 0;
                    this.progress.pageIndex = 0;
                    this.progress.stepIndex = 0;
                    this.progress.attempts = 0;
                    this.stage.stepCount = 0;
                    this.progress.frameCounter = 0;
                    this.waitingChoice = false;
                } else {
                    doClear = 1;
                    this.progress.clearScreen();
                }
                break;
            // The sound, help and about screens draw with the menu art already loaded, so leaving
            // them neither frees nor loads anything.
            case 27:
                doClear = 0;
                doLoad = 0;
                break;
            case 29:
                doClear = 0;
                doLoad = 0;
                this.progress.clearScreen();
                break;
            case 31:
                doClear = 0;
                doLoad = 0;
                this.progress.clearScreen();
                break;
            // Case 39 has no break. After turning both flags off it falls into the case 37 test,
            // which can only set doClear to 0 again, so leaving state 39 never frees or loads.
            case 39:
                doClear = 0;
                doLoad = 0;
            // Leaving state 37 frees its art only when nextAction is 7, that is when the loading
            // screen follows; other moves keep it for the next menu.
            case 37:
                if (GameManager.nextAction != 7) {
                    doClear = 0;
                }
                break;
            // Leaving the restart prompt keeps the art when nextAction is 37. State 43 frees only
            // when nextAction is 11, returning to the level, and state 44 only when nextAction is
            // 5, going to the main menu.
            case 38:
                if (GameManager.nextAction == 37) {
                    doClear = 0;
                }
                break;
            case 43:
                if (GameManager.nextAction != 11) {
                    doClear = 0;
                }
                break;
            case 44:
                if (GameManager.nextAction != 5) {
                    doClear = 0;
                }
                break;
            // Going from the payment screen back to a level (nextAction 11) skips loading, so the
            // level resources kept by the clear rules are reused.
            case 49:
                if (GameManager.nextAction == 11) {
                    doLoad = 0;
                }
                this.progress.clearScreen();
                break;
            default:
                break;
        }
        // Frees the outgoing state's references. The fields nulled here should match what the same
        // state loads further down; anything left out stays in memory across screens.
        if (doClear != 0) {
            switch (GameManager.currentState) {
                case 1:
                    this.logoImage = null;
                    break;
                // Leaving the cut scene drops the CgScreen and the portraits, dialog and button
                // images loaded with it.
                case 3:
                    this.progress.cgScreen = null;
                    this.buttonSprite = null;
                    this.nestHeroSprite = null;
                    this.dialogImage = null;
                    this.bigNumberImage = null;
                    this.heroHeadImage = null;
                    this.huliHeadImage = null;
                    this.coverButtonImage = null;
                    break;
                case 7:
                    for (int idx = 0; idx < this.loadLeafSprites.length; idx++) {
                        this.loadLeafSprites[idx] = null;
                    }
                    this.nestHeroSprite = null;
                    this.nestHeroImage = null;
                    this.loadLeafImage = null;
                    this.nestImage = null;
                    this.cgBackImage = null;
                    break;
                // Leaving the map frees all of its art, including the shared dialogImage and
                // bigNumberImage. loadSeasonResources loads both again for a level.
                case 9:
                    this.bigMapSpriteData = null;
                    this.choiceUiSprite = null;
                    this.bigMap02Image = null;
                    this.dialogImage = null;
                    this.bigNumberImage = null;
                    this.successImage = null;
                    this.heartImage = null;
                    this.choiceUiImage = null;
                    this.choiceUiSprite = null;
                    this.bigMapSprite = null;
                    this.coverButtonImage = null;
                    this.wordLockImage = null;
                    this.bigMap00Image = null;
                    this.bigMap01Image = null;
                    this.bigMap02Image = null;
                    for (int idx = 0; idx < 4; idx++) {
                        this.bigMapCellSprites[idx] = null;
                    }
                    break;
                // Leaving a level, or the quit prompt opened from it, drops the runner and the
                // HUD, background, weather and portrait images loaded for that level. The season
                // hero sprites themselves are kept because this class never creates them.
                case 11:
                case 44:
                    this.stage = null;
                    this.heroSprite = null;
                    this.spareSprite = null;
                    this.heartSprite = null;
                    this.countdownSprite = null;
                    this.directionTipSprite = null;
                    this.freshPointSprite = null;
                    this.nestHeroSprite = null;
                    for (int idx = 1; idx <= 3; idx++) {
                        this.headSprites[idx] = null;
                    }
                    this.buttonSprite = null;
                    this.numberSmImage = null;
                    this.successImage = null;
                    this.dialogImage = null;
                    this.heartImage = null;
                    this.directionTipImage = null;
                    this.countdownImage = null;
                    this.redFlashImage = null;
                    this.gameUi00Image = null;
                    this.buttonImage = null;
                    this.barImage = null;
                    this.numberMapTipImage = null;
                    this.pauseImage = null;
                    this.coverUi01Image = null;
                    this.backLayer0Image = null;
                    this.backLayer1Image = null;
                    this.backLayer2Image = null;
                    this.bossImage = null;
                    this.keyImage = null;
                    this.dandelionImage = null;
                    this.rainImage = null;
                    this.leafImage = null;
                    this.snowImage = null;
                    this.huliHeadImage = null;
                    this.heroHeadImage = null;
                    this.bossHeadSpringImage = null;
                    this.bossHeadSummerImage = null;
                    this.bossHeadAutumnImage = null;
                    this.bossHeadWinterImage = null;
                    break;
                // The static ImageLoader.instance is cleared along with the animation that was
                // loaded through it, as in the tutorial case below.
                case 21:
                    this.logoAnim = null;
                    this.anim = null;
                    ImageLoader.instance = null;
                    break;
                case 23:
                    this.stage = null;
                    this.buttonSprite = null;
                    this.teachAnim = null;
                    this.anim = null;
                    ImageLoader.instance = null;
                    this.arrowImage = null;
                    this.dialogImage = null;
                    this.pauseImage = null;
                    this.rainImage = null;
                    this.backLayer0Image = null;
                    this.huliHeadImage = null;
                    break;
                case 25:
                    this.titleImage = null;
                    break;
                case 33:
                    this.endImage0 = null;
                    this.endImage1 = null;
                    this.endImage2 = null;
                    this.endImage3 = null;
                    break;
                case 37:
                    this.bigNumberImage = null;
                    this.choiceUiImage = null;
                    this.choiceUiSprite = null;
                    this.buttonSprite = null;
                    this.dialogImage = null;
                    this.coverUi00Image = null;
                    this.coverUi01Image = null;
                    this.coverUi02Image = null;
                    this.coverUi03Image = null;
                    this.coverUi04Image = null;
                    this.coverMusicImage = null;
                    this.coverButtonImage = null;
                    this.wordLockImage = null;
                    this.helpAboutImage = null;
                    this.rankScoreImage = null;
                    this.rankImage = null;
                    break;
                case 38:
                    this.buttonSprite = null;
                    this.choiceUiSprite = null;
                    this.coverUi00Image = null;
                    this.rankImage = null;
                    this.coverUi00Image = null;
                    this.coverUi01Image = null;
                    this.coverUi02Image = null;
                    this.coverUi03Image = null;
                    this.coverUi04Image = null;
                    this.coverMusicImage = null;
                    this.coverButtonImage = null;
                    this.wordLockImage = null;
                    this.helpAboutImage = null;
                    this.rankScoreImage = null;
                    this.bigNumberImage = null;
                    this.dialogImage = null;
                    this.choiceUiImage = null;
                    break;
                case 42:
                    this.exitBackImage = null;
                    break;
                default:
                    break;
            }
            // Runs the collector right after dropping references, so the freed images can be
            // reclaimed before the new state allocates its own.
            System.gc();
        }

        // Selects the text pages with setScreen and the dialog box position for the new state
        // before progress.changeState runs. dialogPosition 1 puts the box at y 225 in drawDialog
        // and 0 puts it at y 10.
        switch (newState) {
            case 3:
                this.progress.setScreen(11);
                this.progress.dialogPosition = 1;
                break;
            case 9:
                this.textOffset = 0;
                this.progress.setScreen(15);
                break;
            case 11:
                // Coming back to the level from state 47 or 49 reuses the kept resources, so
                // nothing is loaded.
                if (GameManager.currentState == 47 || GameManager.currentState == 49) {
                    doLoad = 0;
                }
                this.progress.setScreen(20);
                this.progress.dialogPosition = 0;
                break;
            case 23:
                this.progress.setScreen(12);
                this.progress.dialogPosition = 1;
                break;
            case 29:
                this.progress.setScreen(1);
                break;
            case 31:
                this.progress.setScreen(2);
                break;
            case 33:
                this.progress.setScreen(21);
                break;
            case 43:
                if (GameManager.nextAction == 11) {
                    doLoad = 0;
                }
                break;
            case 49:
                this.progress.setScreen(3);
                break;
            default:
                break;
        }

        // Records the new state. Every load branch below runs after this call.
        this.progress.changeState(newState);
        if (doLoad != 0) {
            // Collects again before allocating, so memory freed by the clear step is reclaimed
            // first.
            System.gc();
            switch (newState) {
                // Branches that return load everything their state needs. Branches that break go
                // on to the shared menu-art loading after the switch.
                case 1:
                    this.logoImage = GameUtil.loadImage("logo/logo_2");
                    return;
                case 3:
                    // Music is switched on player 1 by closing it, selecting a track and starting
                    // it. The second playSound argument differs by screen: 1 here, 2 for menus,
                    // the map and the tutorial, 3 for levels and 11 for the logo.
                    if (this.progress.musicOn) {
                        this.progress.closePlayer((byte) 1);
                        this.progress.playSound((byte) 1, (byte) 1);
                        this.progress.startPlayer((byte) 1);
                    }
                    // paint and keyPressed read this scene's tick, animation, portrait and strip
                    // images, and its screen and manager fields, on every frame.
                    this.progress.cgScreen = new CgScreen(this, this.progress);
                    this.dialogImage = GameUtil.loadImage("images/dialog");
                    this.coverButtonImage = GameUtil.loadImage("images/cover_button");
                    this.heroHeadImage = GameUtil.loadImage("images/head_hero");
                    this.huliHeadImage = GameUtil.loadImage("images/head_huli");
                    GameUtil.loadImage("images/head_yeye");
                    // The button sprite's frames come from the dialog image, so dialogImage must
                    // be loaded first; the same order appears in every place the button sprite is
                    // built.
                    this.buttonSprite = new Sprite(new DataTable("/sprite/button.sprite", this.dialogImage));
                    this.buttonSprite.setAction(4);
                    this.buttonSprite.setFrameIndex(0);
                    return;
                // States 5 and 37 reset progress and then fall into state 43's music check. All
                // three then break to the shared menu art. Track 2 is only restarted when it is
                // not already the current musicId, so moving between menus keeps the music
                // playing.
                case 5:
                case 37:
                    this.progress.resetProgress();
                case 43:
                    if (this.progress.musicOn && this.progress.musicId != 2) {
                        this.progress.closePlayer((byte) 1);
                        this.progress.playSound((byte) 1, (byte) 2);
                        this.progress.startPlayer((byte) 1);
                    }
                    this.backgroundOffset = 0;
                    break;
                // The loading screen stops both players and puts the cursor at (10, 240). paint
                // then moves it 8 pixels per frame, and it passes x 245 on the 30th frame (10 + 8
                // * 30 = 250), which ends the screen.
                case 7:
                    this.progress.closePlayer((byte) 1);
                    this.progress.closePlayer((byte) 2);
                    this.menuCursor.setAction(0);
                    this.menuCursor.setFrameIndex(0);
                    this.menuCursor.setPosition(10, 240);
                    this.loadLeafImage = GameUtil.loadImage("images/load_leaf");
                    this.nestImage = GameUtil.loadImage("images/nest");
                    this.cgBackImage = GameUtil.loadImage("cg/cg_back");
                    this.nestHeroImage = GameUtil.loadImage("images/nest_hero");
                    this.nestHeroSprite = new Sprite(new DataTable("/sprite/nest_hero.sprite", this.nestHeroImage));
                    this.nestHeroSprite.setAction(4);
                    this.nestHeroSprite.setFrameIndex(0);
                    // All twelve leaves share one sprite table and start on frame 0; paint
                    // switches each one to frame 1 when the cursor reaches it.
                    this.loadLeafSpriteData = new DataTable("/sprite/load_leaf.sprite", this.loadLeafImage);
                    for (int idx = 0; idx < this.loadLeafSprites.length; idx++) {
                        this.loadLeafSprites[idx] = new Sprite(this.loadLeafSpriteData);
                        this.loadLeafSprites[idx].setAction(0);
                        this.loadLeafSprites[idx].setFrameIndex(0);
                    }
                    return;
                // The map loads its own backdrop, marker and lock art plus dialogImage for the
                // description box border.
                case 9:
                    if (this.progress.musicOn) {
                        this.progress.closePlayer((byte) 1);
                        this.progress.playSound((byte) 1, (byte) 2);
                        this.progress.startPlayer((byte) 1);
                    }
                    this.backgroundOffset = 0;
                    this.choiceUiImage = GameUtil.loadImage("images/choice_ui");
                    this.choiceUiSprite = new Sprite(new DataTable("/sprite/choice_ui.sprite", this.choiceUiImage));
                    this.coverButtonImage = GameUtil.loadImage("images/cover_button");
                    this.wordLockImage = GameUtil.loadImage("images/word_lock");
                    this.bigMap00Image = GameUtil.loadImage("images/big_map_00");
                    this.bigMap01Image = GameUtil.loadImage("images/big_map_01");
                    this.bigMap02Image = GameUtil.loadImage("images/big_map_02");
                    this.bigMapSprite = new Sprite(new DataTable("/sprite/big_map_00.sprite", this.bigMap00Image));
                    this.bigMapSpriteData = new DataTable("/sprite/big_map_02.sprite", this.bigMap02Image);
                    for (int idx = 0; idx < 4; idx++) {
                        // Marker i takes action i from the shared big_map_02 table, giving one
                        // marker look per chapter.
                        this.bigMapCellSprites[idx] = new Sprite(this.bigMapSpriteData);
                        this.bigMapCellSprites[idx].setAction(idx);
                        this.bigMapCellSprites[idx].setFrameIndex(0);
                    }
                    this.menuCursor.setAction(2);
                    this.menuCursor.setFrameIndex(0);
                    this.dialogImage = GameUtil.loadImage("images/dialog");
                    return;
                // Entering a level only switches the music. Its runner, images and start position
                // were already built by loadSeasonResources, called just before this change.
                case 11:
                    if (this.progress.musicOn) {
                        this.progress.closePlayer((byte) 1);
                        this.progress.playSound((byte) 1, (byte) 3);
                        this.progress.startPlayer((byte) 1);
                        return;
                    }
                    return;
                case 21:
                    // The logo music is started without closing player 1 first, unlike the other
                    // branches.
                    if (this.progress.musicOn) {
                        this.progress.playSound((byte) 1, (byte) 11);
                        this.progress.startPlayer((byte) 1);
                    }
                    // If the animation fails to load, the error is printed and the exception is
                    // rethrown out of changeState. By then progress.changeState has already
                    // recorded state 21 and anim has not been set.
                    try {
                        this.logoAnim = AnimationLoader.loadAnimation("/anu/logo.anu", false,
                                ImageLoader.getInstance());
                    } catch (Exception ex) {
                        System.out.println("teachAnu error!");
                        throw ex;
                    }
                    // Centred with shifts: on a 240 by 320 screen the animation sits at (120,
                    // 160).
                    this.anim = new Mover(this.logoAnim, GameCanvas.screenWidth >> 1,
                            GameCanvas.screenHeight >> 1);
                    this.anim.load(0);
                    this.anim.setLoop(0);
                    return;
                // The tutorial builds its own LevelRunner and loads only the pieces it draws: the
                // arrow, dialog, pause, rain and spring back layer images, the button sprite, the
                // teach animation and the huli head.
                case 23:
                    if (this.progress.musicOn) {
                        this.progress.closePlayer((byte) 1);
                        this.progress.playSound((byte) 1, (byte) 2);
                        this.progress.startPlayer((byte) 1);
                    }
                    this.stage = new LevelRunner(this, this.progress);
                    this.arrowImage = GameUtil.loadImage("images/arrow");
                    this.dialogImage = GameUtil.loadImage("images/dialog");
                    this.pauseImage = GameUtil.loadImage("images/pause");
                    this.rainImage = GameUtil.loadImage("images/rain");
                    this.backLayer0Image = GameUtil.loadImage("images/back00_spring");
                    this.buttonSprite = new Sprite(new DataTable("/sprite/button.sprite", this.dialogImage));
                    this.buttonSprite.setAction(4);
                    this.buttonSprite.setFrameIndex(0);
                    try {
                        this.teachAnim = AnimationLoader.loadAnimation("/anu/teach.anu", false,
                                ImageLoader.getInstance());
                    } catch (Exception ex) {
                        System.out.println("teachAnu error!");
                        throw ex;
                    }
                    // The tutorial animation is placed at a fixed (120, 150) rather than at the
                    // screen centre.
                    this.anim = new Mover(this.teachAnim, 120, 150);
                    this.anim.load(0);
                    this.anim.setLoop(0);
                    this.huliHeadImage = GameUtil.loadImage("images/head_huli");
                    return;
                case 25:
                    if (this.progress.musicOn) {
                        this.progress.closePlayer((byte) 1);
                        this.progress.playSound((byte) 1, (byte) 2);
                        this.progress.startPlayer((byte) 1);
                    }
                    this.titleImage = GameUtil.loadImage("images/title");
                    return;
                // These menu states have no art of their own and break to the shared menu loading
                // below.
                case 27:
                case 29:
                case 31:
                case 35:
                case 39:
                    break;
                case 33:
                    this.endImage0 = GameUtil.loadImage("images/end_00");
                    this.endImage1 = GameUtil.loadImage("images/end_01");
                    this.endImage2 = GameUtil.loadImage("images/end_02");
                    this.endImage3 = GameUtil.loadImage("images/end_03");
                    return;
                case 42:
                    this.exitBackImage = GameUtil.loadImage("logo/exit_back");
                    return;
                default:
                    return;
            }
            // Resources shared by the cover, option and pause menus
            this.backgroundOffset = 0;
            // Loaded for every state that breaks out of the switch above. Because leaving a menu
            // of this group usually keeps these fields, most menu-to-menu moves load them only
            // once.
            this.coverUi00Image = GameUtil.loadImage("images/cover_ui_00");
            this.coverUi01Image = GameUtil.loadImage("images/cover_ui_01");
            this.coverUi02Image = GameUtil.loadImage("images/cover_ui_02");
            this.coverUi03Image = GameUtil.loadImage("images/cover_ui_03");
            this.coverUi04Image = GameUtil.loadImage("images/cover_ui_04");
            this.coverMusicImage = GameUtil.loadImage("images/cover_music");
            this.coverButtonImage = GameUtil.loadImage("images/cover_button");
            this.wordLockImage = GameUtil.loadImage("images/word_lock");
            this.helpAboutImage = GameUtil.loadImage("images/help_about");
            this.rankScoreImage = GameUtil.loadImage("images/rank_score");
            this.rankImage = GameUtil.loadImage("images/rank");
            this.bigNumberImage = GameUtil.loadImage("images/big_number");
            this.dialogImage = GameUtil.loadImage("images/dialog");
            this.buttonSprite = new Sprite(new DataTable("/sprite/button.sprite", this.dialogImage));
            this.buttonSprite.setAction(4);
            this.buttonSprite.setFrameIndex(0);
            this.choiceUiImage = GameUtil.loadImage("images/choice_ui");
            this.choiceUiSprite = new Sprite(new DataTable("/sprite/choice_ui.sprite", this.choiceUiImage));
            // Action 1 gives the cursor its menu-group look, in contrast to action 2 on the map
            // and action 0 on the loading screen.
            this.menuCursor.setAction(1);
            this.menuCursor.setFrameIndex(0);
        }
    }

    /**
     * Builds everything a played level needs. It loads the shared HUD images and sprites, creates
     * a fresh LevelRunner and resets the player, then loads the chapter's hero, backgrounds,
     * weather and button skin and the level's tile, monster and item sets, and finally places the
     * camera and hero for the level's layout. Chapter and level come from progress.chapterNumber
     * and levelNumber, each 0 to 3. Level 3 of each chapter also sets up boss lives and a banner
     * animation.
     */
    private void loadSeasonResources() {
        this.coverUi00Image = GameUtil.loadImage("images/cover_ui_00");
        this.coverUi01Image = GameUtil.loadImage("images/cover_ui_01");
        this.bigNumberImage = GameUtil.loadImage("images/big_number");
        this.keyImage = GameUtil.loadImage("images/key");
        this.lifeImage = GameUtil.loadImage("images/ui_life");
        this.numberSmImage = GameUtil.loadImage("images/number_sm");
        this.tanHaoImage = GameUtil.loadImage("images/tan_hao");
        this.hintSprite = new Sprite(new DataTable("/sprite/tan_hao.sprite", this.tanHaoImage));
        this.directionNumberImage = GameUtil.loadImage("images/direction_number");
        this.directionNumberSprite = new Sprite(new DataTable("/sprite/direction_number.sprite", this.directionNumberImage));
        this.dialogImage = GameUtil.loadImage("images/dialog");
        this.heartImage = GameUtil.loadImage("images/heart");
        this.heartSprite = new Sprite(new DataTable("/sprite/heart.sprite", this.heartImage));
        this.heartSprite.setAction(0);
        this.heartSprite.setFrameIndex(3);
        this.directionTipImage = GameUtil.loadImage("images/direction_tip");
        this.directionTipSprite = new Sprite(new DataTable("/sprite/direction_tip.sprite", this.directionTipImage));
        this.redFlashImage = GameUtil.loadImage("images/red_flash");
        this.gameUi00Image = GameUtil.loadImage("images/game_ui_00");
        this.scoreImage = GameUtil.loadImage("images/score");
        this.weaponLightImage = GameUtil.loadImage("images/weapon_light");
        this.weaponLightSpriteData = new DataTable("/sprite/weapon_light.sprite", this.weaponLightImage);

        // One weapon icon per slot. Each uses its slot number as its action, so the three icons
        // show different frames of the same image.
        for (int idx = 0; idx < this.weaponSprites.length; idx++) {
            this.weaponSprites[idx] = new Sprite(this.weaponLightSpriteData);
            this.weaponSprites[idx].setAction(idx);
            this.weaponSprites[idx].setFrameIndex(0);
        }

        GameUtil.loadImage("images/button_continue");
        this.barImage = GameUtil.loadImage("images/bar");
        this.numberMapTipImage = GameUtil.loadImage("images/number_map_tip");
        this.uiHeadImage = GameUtil.loadImage("images/ui_head");
        this.uiHeadSpriteData = new DataTable("/sprite/ui_head.sprite", this.uiHeadImage);

        // Slots 1 to 3 of headSprites each get their own Sprite over the shared ui_head table;
        // slot 0 is left as it is.
        for (int idx = 1; idx <= 3; idx++) {
            this.headSprites[idx] = new Sprite(this.uiHeadSpriteData);
        }

        // The progress-bar marker takes its frames from game_ui_00, the same image drawGame uses
        // for the flashing top bar and the bar's head marker.
        this.freshPointSprite = new Sprite(new DataTable("/sprite/fresh_point.sprite", this.gameUi00Image));
        this.buttonSprite = new Sprite(new DataTable("/sprite/button.sprite", this.dialogImage));
        this.buttonSprite.setAction(4);
        this.pauseImage = GameUtil.loadImage("images/pause");
        Effects.needsInit = true;
        // A new runner is built for every level, so no tiles, bullets or flags carry over from the
        // previous one. Everything set on stage below goes to this new object.
        this.stage = new LevelRunner(this, this.progress);
        this.progress.hearts = 3;
        LevelRunner.attackMode = 0;
        // Phase 3 is set before play. keyPressed only acts in phases 1, 2, 4 and 5, so level keys
        // do nothing until the phase is moved on elsewhere.
        LevelRunner.phase = 3;
        this.player.flying = false;
        this.player.wingTimer = 0;
        this.stage.idle = true;
        // -1 means the hero stands on no tile. The jump key in keyPressed refuses to jump while it
        // is -1.
        this.player.platformIndex = -1;
        this.heroHeadImage = GameUtil.loadImage("images/head_hero");
        this.huliHeadImage = GameUtil.loadImage("images/head_huli");

        // Each chapter loads its weather image, hero sprite, back layers and button skin, and then
        // the inner switch on levelNumber picks the level's size, layout and type lists.
        switch (this.progress.chapterNumber) {
            case 0:
                this.dandelionImage = GameUtil.loadImage("images/dandelion");
                this.progress.lives = 3;
                this.heroSprite = null;
                this.heroSprite = this.springHeroSprite;
                this.backLayer0Image = GameUtil.loadImage("images/back00_spring");
                this.backLayer1Image = GameUtil.loadImage("images/back01_spring");
                this.backLayer2Image = GameUtil.loadImage("images/back02_spring");
                this.buttonImage = GameUtil.loadImage("images/button_spring");

                switch (this.progress.levelNumber) {
                    case 0:
                        // In fullVersion 0, levels 0, 1 and 2 of every chapter are 50, 100 and 150
                        // tiles long; in the other mode they are 200. Boss levels (3) are always
                        // 200.
                        if (GameManager.fullVersion == 0) {
                            this.stage.tileCount = 50;
                        } else {
                            this.stage.tileCount = 200;
                        }

                        // Level 0 and the boss level of spring pass no monster list, so
                        // loadMonsterImages is not called for them.
                        levelType = 8;
                        int[] tileTypes0 = new int[]{4, 3, 6, 2, 0, 8, 12};
                        int[] itemTypes0 = new int[]{1};
                        this.stage.loadBoardImages(tileTypes0);
                        this.stage.setRandomTypes(itemTypes0);
                        this.stage.loadLevel();
                        break;
                    case 1:
                        if (GameManager.fullVersion == 0) {
                            this.stage.tileCount = 100;
                        } else {
                            this.stage.tileCount = 200;
                        }

                        levelType = 2;
                        int[] tileTypes1 = new int[]{0, 1, 2, 3, 4, 6, 8, 12};
                        int[] monsterTypes1 = new int[]{1, 2};
                        int[] itemTypes1 = new int[]{1, 2, 4};
                        this.stage.loadBoardImages(tileTypes1);
                        this.stage.loadMonsterImages(monsterTypes1);
                        this.stage.setRandomTypes(itemTypes1);
                        this.stage.loadLevel();
                        // Only some levels set goodsBullet's action, and always after loadLevel.
                        // Levels that do not set it keep whatever action the new runner gives it.
                        this.stage.goodsBullet.setAction(2);
                        this.stage.goodsBullet.setFrameIndex(0);
                        break;
                    case 2:
                        if (GameManager.fullVersion == 0) {
                            this.stage.tileCount = 150;
                        } else {
                            this.stage.tileCount = 200;
                        }

                        levelType = 2;
                        int[] tileTypes2 = new int[]{0, 1, 2, 3, 4, 6, 8, 12};
                        int[] monsterTypes2 = new int[]{1, 2};
                        int[] itemTypes2 = new int[]{1, 2, 3};
                        this.stage.loadBoardImages(tileTypes2);
                        this.stage.loadMonsterImages(monsterTypes2);
                        this.stage.setRandomTypes(itemTypes2);
                        this.stage.loadLevel();
                        break;
                    case 3:
                        // Boss level of spring: the boss head portrait, 200 tiles in every mode,
                        // boss lives 12 with the current lives filled to the maximum, and a banner
                        // animation looping from frame 0 at (screen centre, 190).
                        this.bossHeadSpringImage = GameUtil.loadImage("images/head_boss_spring");
                        this.stage.tileCount = 200;
                        levelType = 8;
                        int[] tileTypes3 = new int[]{0, 1, 2, 3, 4, 5, 6, 8, 12};
                        int[] itemTypes3 = new int[]{1, 3, 4};
                        this.stage.loadBoardImages(tileTypes3);
                        this.stage.setRandomTypes(itemTypes3);
                        this.stage.loadLevel();
                        this.stage.goodsBullet.setAction(2);
                        this.stage.goodsBullet.setFrameIndex(0);
                        this.stage.bossMaxLives = 12;
                        this.stage.bossLives = this.stage.bossMaxLives;

                        // A failed banner load is printed and rethrown, leaving the level half
                        // built with anim unchanged.
                        try {
                            this.wordAnim = AnimationLoader.loadAnimation("/anu/word_spring.anu", false,
                                    ImageLoader.getInstance());
                        } catch (Exception ex) {
                            System.out.println("wordAnu error!");
                            throw ex;
                        }

                        this.anim = new Mover(this.wordAnim, GameCanvas.screenWidth / 2, 190);
                        this.anim.load(0);
                        this.anim.setLoop(0);
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                // Summer uses rain and only two back layers. Every summer level has layout 2, so
                // the view always scrolls toward smaller y.
                this.rainImage = GameUtil.loadImage("images/rain");
                this.progress.lives = 3;
                this.heroSprite = this.summerHeroSprite;
                this.backLayer0Image = GameUtil.loadImage("images/back00_summer");
                this.backLayer1Image = GameUtil.loadImage("images/back01_summer");
                this.buttonImage = GameUtil.loadImage("images/button_summer");

                switch (this.progress.levelNumber) {
                    case 0:
                        if (GameManager.fullVersion == 0) {
                            this.stage.tileCount = 50;
                        } else {
                            this.stage.tileCount = 200;
                        }

                        // Summer level 0 has one monster type and two item types, the smallest
                        // sets of the chapter.
                        levelType = 2;
                        int[] tileTypesA0 = new int[]{0, 1, 6, 8, 12};
                        int[] monsterTypesA0 = new int[]{0};
                        int[] itemTypesA0 = new int[]{1, 2};
                        this.stage.loadBoardImages(tileTypesA0);
                        this.stage.loadMonsterImages(monsterTypesA0);
                        this.stage.setRandomTypes(itemTypesA0);
                        this.stage.loadLevel();
                        break;
                    case 1:
                        if (GameManager.fullVersion == 0) {
                            this.stage.tileCount = 100;
                        } else {
                            this.stage.tileCount = 200;
                        }

                        levelType = 2;
                        int[] tileTypesA1 = new int[]{0, 2, 6, 8, 12};
                        int[] monsterTypesA1 = new int[]{0, 1, 6};
                        int[] itemTypesA1 = new int[]{1, 2};
                        this.stage.loadBoardImages(tileTypesA1);
                        this.stage.loadMonsterImages(monsterTypesA1);
                        this.stage.setRandomTypes(itemTypesA1);
                        this.stage.loadLevel();
                        break;
                    case 2:
                        if (GameManager.fullVersion == 0) {
                            this.stage.tileCount = 150;
                        } else {
                            this.stage.tileCount = 200;
                        }

                        levelType = 2;
                        int[] tileTypesA2 = new int[]{0, 2, 6, 8, 12};
                        int[] monsterTypesA2 = new int[]{0, 5};
                        int[] itemTypesA2 = new int[]{1, 2, 4};
                        this.stage.loadBoardImages(tileTypesA2);
                        this.stage.loadMonsterImages(monsterTypesA2);
                        this.stage.setRandomTypes(itemTypesA2);
                        this.stage.loadLevel();
                        this.stage.goodsBullet.setAction(1);
                        this.stage.goodsBullet.setFrameIndex(0);
                        break;
                    case 3:
                        // Summer boss level: the same boss setup as spring with lives 12, but it
                        // keeps layout 2 and loads monster images as well.
                        this.bossHeadSummerImage = GameUtil.loadImage("images/head_boss_summer");
                        this.stage.tileCount = 200;
                        levelType = 2;
                        int[] tileTypesB = new int[]{0, 1, 2, 3, 4, 6, 8, 12};
                        int[] monsterTypesB = new int[]{0, 1, 6};
                        int[] itemTypesB = new int[]{1, 2, 3, 4};
                        this.stage.loadBoardImages(tileTypesB);
                        this.stage.loadMonsterImages(monsterTypesB);
                        this.stage.setRandomTypes(itemTypesB);
                        this.stage.loadLevel();
                        this.stage.goodsBullet.setAction(0);
                        this.stage.goodsBullet.setFrameIndex(0);
                        this.stage.bossMaxLives = 12;
                        this.stage.bossLives = this.stage.bossMaxLives;

                        try {
                            this.wordAnim = AnimationLoader.loadAnimation("/anu/word_summer.anu", false,
                                    ImageLoader.getInstance());
                        } catch (Exception ex) {
                            System.out.println("wordAnu error!");
                            throw ex;
                        }

                        this.anim = new Mover(this.wordAnim, GameCanvas.screenWidth / 2, 190);
                        this.anim.load(0);
                        this.anim.setLoop(0);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                // Autumn uses leaves and two back layers. Every autumn level has layout 8, so
                // jumping is disabled for the whole chapter.
                this.leafImage = GameUtil.loadImage("images/leaf");
                this.progress.lives = 3;
                this.heroSprite = null;
                this.heroSprite = this.autumnHeroSprite;
                this.backLayer0Image = GameUtil.loadImage("images/back00_autumn");
                this.backLayer1Image = GameUtil.loadImage("images/back01_autumn");
                this.buttonImage = GameUtil.loadImage("images/button_autumn");

                switch (this.progress.levelNumber) {
                    case 0:
                        if (GameManager.fullVersion == 0) {
                            this.stage.tileCount = 50;
                        } else {
                            this.stage.tileCount = 200;
                        }

                        levelType = 8;
                        int[] tileTypesB0 = new int[]{0, 2, 5, 6, 8, 11, 12};
                        int[] monsterTypesB0 = new int[]{2};
                        int[] itemTypesB0 = new int[]{1, 2};
                        this.stage.loadBoardImages(tileTypesB0);
                        this.stage.loadMonsterImages(monsterTypesB0);
                        this.stage.setRandomTypes(itemTypesB0);
                        this.stage.loadLevel();
                        break;
                    case 1:
                        if (GameManager.fullVersion == 0) {
                            this.stage.tileCount = 100;
                        } else {
                            this.stage.tileCount = 200;
                        }

                        levelType = 8;
                        int[] tileTypesB1 = new int[]{0, 1, 2, 3, 4, 5, 6, 8, 11, 12};
                        int[] monsterTypesB1 = new int[]{0, 5, 4};
                        int[] itemTypesB1 = new int[]{1, 2, 3};
                        this.stage.loadBoardImages(tileTypesB1);
                        this.stage.loadMonsterImages(monsterTypesB1);
                        this.stage.setRandomTypes(itemTypesB1);
                        this.stage.loadLevel();
                        break;
                    case 2:
                        if (GameManager.fullVersion == 0) {
                            this.stage.tileCount = 150;
                        } else {
                            this.stage.tileCount = 200;
                        }

                        levelType = 8;
                        int[] tileTypesB2 = new int[]{6, 0, 8, 11, 12};
                        int[] monsterTypesB2 = new int[]{5, 2};
                        int[] itemTypesB2 = new int[]{1, 2, 3, 4};
                        this.stage.loadBoardImages(tileTypesB2);
                        this.stage.loadMonsterImages(monsterTypesB2);
                        this.stage.setRandomTypes(itemTypesB2);
                        this.stage.loadLevel();
                        this.stage.goodsBullet.setAction(0);
                        this.stage.goodsBullet.setFrameIndex(0);
                        break;
                    case 3:
                        // Autumn boss level: lives 12 and the autumn banner, with goodsBullet set
                        // to action 1.
                        this.bossHeadAutumnImage = GameUtil.loadImage("images/head_boss_autumn");
                        this.stage.tileCount = 200;
                        levelType = 8;
                        int[] tileTypesC = new int[]{0, 1, 2, 3, 4, 6, 8, 11, 12};
                        int[] monsterTypesC = new int[]{0, 3, 4};
                        int[] itemTypesC = new int[]{1, 2, 3, 4};
                        this.stage.loadBoardImages(tileTypesC);
                        this.stage.loadMonsterImages(monsterTypesC);
                        this.stage.setRandomTypes(itemTypesC);
                        this.stage.loadLevel();
                        this.stage.goodsBullet.setAction(1);
                        this.stage.goodsBullet.setFrameIndex(0);
                        this.stage.bossMaxLives = 12;
                        this.stage.bossLives = this.stage.bossMaxLives;

                        try {
                            this.wordAnim = AnimationLoader.loadAnimation("/anu/word_autumn.anu", false,
                                    ImageLoader.getInstance());
                        } catch (Exception ex) {
                            System.out.println("wordAnu error!");
                            throw ex;
                        }

                        this.anim = new Mover(this.wordAnim, GameCanvas.screenWidth / 2, 190);
                        this.anim.load(0);
                        this.anim.setLoop(0);
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                // Winter uses snow and two back layers. Its levels alternate layouts: 2, 8, 2 and
                // then 8 for the boss.
                this.snowImage = GameUtil.loadImage("images/snow");
                this.progress.lives = 3;
                this.heroSprite = null;
                this.heroSprite = this.winterHeroSprite;
                this.backLayer0Image = GameUtil.loadImage("images/back00_winter");
                this.backLayer1Image = GameUtil.loadImage("images/back01_winter");
                this.buttonImage = GameUtil.loadImage("images/button_winter");

                switch (this.progress.levelNumber) {
                    case 0:
                        if (GameManager.fullVersion == 0) {
                            this.stage.tileCount = 50;
                        } else {
                            this.stage.tileCount = 200;
                        }

                        levelType = 2;
                        int[] tileTypesC0 = new int[]{0, 2, 6, 8, 9, 12};
                        int[] monsterTypesC0 = new int[]{3};
                        int[] itemTypesC0 = new int[]{1, 2};
                        this.stage.loadBoardImages(tileTypesC0);
                        this.stage.loadMonsterImages(monsterTypesC0);
                        this.stage.setRandomTypes(itemTypesC0);
                        this.stage.loadLevel();
                        break;
                    case 1:
                        if (GameManager.fullVersion == 0) {
                            this.stage.tileCount = 100;
                        } else {
                            this.stage.tileCount = 200;
                        }

                        levelType = 8;
                        int[] tileTypesC1 = new int[]{0, 1, 2, 5, 6, 8, 11, 12};
                        int[] monsterTypesC1 = new int[]{3, 4};
                        int[] itemTypesC1 = new int[]{1, 2, 3, 4};
                        this.stage.loadBoardImages(tileTypesC1);
                        this.stage.loadMonsterImages(monsterTypesC1);
                        this.stage.setRandomTypes(itemTypesC1);
                        this.stage.loadLevel();
                        this.stage.goodsBullet.setAction(2);
                        this.stage.goodsBullet.setFrameIndex(0);
                        break;
                    case 2:
                        if (GameManager.fullVersion == 0) {
                            this.stage.tileCount = 150;
                        } else {
                            this.stage.tileCount = 200;
                        }

                        levelType = 2;
                        int[] tileTypesC2 = new int[]{0, 1, 2, 6, 8, 9, 11, 12};
                        int[] monsterTypesC2 = new int[]{3, 5};
                        int[] itemTypesC2 = new int[]{1, 2, 3, 4};
                        this.stage.loadBoardImages(tileTypesC2);
                        this.stage.loadMonsterImages(monsterTypesC2);
                        this.stage.setRandomTypes(itemTypesC2);
                        this.stage.loadLevel();
                        this.stage.goodsBullet.setAction(1);
                        this.stage.goodsBullet.setFrameIndex(0);
                        break;
                    case 3:
                        // Winter boss level: a single monster type, lives 12 and the winter
                        // banner.
                        this.bossHeadWinterImage = GameUtil.loadImage("images/head_boss_winter");
                        this.stage.tileCount = 200;
                        levelType = 8;
                        int[] tileTypesD = new int[]{0, 1, 2, 5, 6, 8, 9, 11, 12};
                        int[] monsterTypesD = new int[]{6};
                        int[] itemTypesD = new int[]{1, 2, 3, 4};
                        this.stage.loadBoardImages(tileTypesD);
                        this.stage.loadMonsterImages(monsterTypesD);
                        this.stage.setRandomTypes(itemTypesD);
                        this.stage.loadLevel();
                        this.stage.goodsBullet.setAction(0);
                        this.stage.goodsBullet.setFrameIndex(0);
                        this.stage.bossMaxLives = 12;
                        this.stage.bossLives = this.stage.bossMaxLives;

                        try {
                            this.wordAnim = AnimationLoader.loadAnimation("/anu/word_winter.anu", false,
                                    ImageLoader.getInstance());
                        } catch (Exception ex) {
                            System.out.println("wordAnu error!");
                            throw ex;
                        }

                        this.anim = new Mover(this.wordAnim, GameCanvas.screenWidth / 2, 190);
                        this.anim.load(0);
                        this.anim.setLoop(0);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        // Every level starts with the runner in its transition state, no boss fire and not
        // cleared. Phase 3 is set again after the level-specific setup.
        this.stage.transitioning = true;
        this.stage.bossAttacking = false;
        this.stage.cleared = false;
        LevelRunner.phase = 3;
        switch (levelType) {
            case 2:
                // Upward level: the camera starts at the top tile
                this.scrollSpeed = -3;
                this.startX = 0;
                // The camera starts 200 pixels above the last tile's y. For example, a last tile
                // at y -5000 gives scrollY -5200.
                this.scrollY = this.stage.tileSprites[this.stage.tileCount - 1].getY() - 200;
                // Level 0 drops the hero in with action 7 at tile 0's x, 10 pixels below the
                // camera, with downward speed 5. Later levels stand him with action 9 on the last
                // tile, at its y minus its height plus 3.
                if (this.progress.levelNumber == 0) {
                    this.heroSprite.setAction(7);
                    this.heroSprite.setFrameIndex(0);
                    this.heroSprite.setPosition(this.stage.tileSprites[0].getX(), this.scrollY + 10);
                    this.player.velX = 0;
                    this.player.velY = 5;
                } else {
                    this.heroSprite.setAction(9);
                    this.heroSprite.setFrameIndex(0);
                    int tileX = this.stage.tileSprites[this.stage.tileCount - 1].getX();
                    int tileTop = this.stage.tileSprites[this.stage.tileCount - 1].getY()
                            - this.stage.tileSprites[this.stage.tileCount - 1].getHeight();
                    this.heroSprite.setPosition(tileX, tileTop + 3);
                    this.player.velX = 0;
                    this.player.velY = 0;
                }
                // The player stays frozen until keyPressed closes the level's last dialog page in
                // phase 2.
                this.player.frozen = true;
                // The direction tip uses action 1 for layout 2 and action 0 for layout 8.
                this.directionTipSprite.setAction(1);
                this.directionTipSprite.setFrameIndex(0);
                break;
            // Layout 8 starts the camera at 0 scrolling by +4 per tick, and places the hero on
            // tile 0 rather than on the last tile.
            case 8:
                this.scrollSpeed = 4;
                this.startX = 0;
                this.scrollY = 0;
                if (this.progress.levelNumber == 0) {
                    this.heroSprite.setAction(7);
                    this.heroSprite.setFrameIndex(0);
                    this.heroSprite.setPosition(this.stage.tileSprites[0].getX(), this.scrollY + 10);
                    this.player.velX = 0;
                    this.player.velY = 5;
                } else {
                    this.heroSprite.setAction(9);
                    this.heroSprite.setFrameIndex(0);
                    int tileX = this.stage.tileSprites[0].getX();
                    int tileTop = this.stage.tileSprites[0].getY() - this.stage.tileSprites[0].getHeight();
                    this.heroSprite.setPosition(tileX, tileTop + 3);
                    this.player.velX = 0;
                    this.player.velY = 0;
                }
                this.player.frozen = true;
                this.directionTipSprite.setAction(0);
                this.directionTipSprite.setFrameIndex(0);
                break;
            default:
                break;
        }
        // Jumping is allowed only on layout 2. keyPressed also tests levelType == 2, so both
        // guards must agree.
        if (levelType == 2) {
            this.player.jumpDisabled = false;
            return;
        }
        this.player.jumpDisabled = true;
    }

    /**
     * Resets the clip to the whole screen first, so the fill is not cut short by a clip left over
     * from an earlier draw, and then fills the screen with colour 0.
     */
    public final void clearScreen() {
        this.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        Painter.fillRect(this.graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
    }

    /**
     * Draws the current dialog page. On screen ids 11 and 20 (set for the cut scene and for
     * levels) it first places the box at y 10 or y 225 by dialogPosition and picks the speaker by
     * page parity. Other screens, such as the tutorial's 12, keep the textTop, boxTop and textX
     * already in progress. It then draws each line of pageLines[pageIndex] at textTop + lineHeight
     * * line - stepIndex, so raising stepIndex scrolls the page up.
     */
    public final void drawDialog(Image leftImage, Image rightImage) {
        switch (GameManager.screenId) {
            case 11:
            case 20:
                switch (this.progress.dialogPosition) {
                    case 0:
                        this.progress.textTop = 10;
                        this.progress.boxTop = 10;
                        break;
                    case 1:
                        this.progress.textTop = 225;
                        this.progress.boxTop = 225;
                        break;
                    default:
                        break;
                }
                // Even pages draw leftImage at x 10 with text from x 70; odd pages draw rightImage
                // at the right edge with text from x 15, so the speakers alternate page by page.
                switch (this.progress.pageIndex % 2) {
                    case 0:
                        this.progress.textX = 70;
                        if (leftImage != null) {
                            Painter.drawImage(this.graphics, leftImage, 10, this.progress.boxTop, 20);
                        }
                        break;
                    case 1:
                        this.progress.textX = 15;
                        if (rightImage != null) {
                            // The right portrait's x is screenWidth - width - textX. For example,
                            // a 50-pixel portrait on a 240 screen with textX 15 lands at x 175.
                            Painter.drawImage(this.graphics, rightImage,
                                    GameCanvas.screenWidth - rightImage.getWidth() - this.progress.textX,
                                    this.progress.boxTop, 20);
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        for (int line = 0; line < this.progress.pageLines[this.progress.pageIndex].length; line++) {
            int y = this.progress.textTop + GameCanvas.lineHeight * line - this.progress.stepIndex;
            // Only lines whose y lies between boxTop and boxTop + boxHeight - lineHeight are
            // drawn, so no line runs past the box bottom. With boxTop 225, boxHeight 80 and
            // lineHeight 16, lines at y 225 to 289 are shown.
            if (y >= this.progress.boxTop
                    && y <= this.progress.boxTop + this.progress.boxHeight - GameCanvas.lineHeight) {
                Painter.drawString(this.graphics, this.progress.pageLines[this.progress.pageIndex][line],
                        this.progress.textX, y, 12414248, 0);
            }
        }
    }

    /**
     * Draws the black bands of the screen wipe over whatever paint drew, using transitionCounter
     * and the tile and step sizes that update set for pendingScene. Covering (transitionReverse
     * false) grows each band from 0 by one step per tick; uncovering shrinks it from the full tile
     * size. Band counts and lengths use a fixed 240 by 320 area.
     */
    private void drawTransition() {
        if (this.transitioning) {
            switch (this.pendingScene) {
                case 1: {
                    // Shape 1 uses full-width horizontal bands, one per 16-pixel row, which makes
                    // 20 rows. With stepY 2 a band is 16 pixels high after 8 ticks, and the rows
                    // then meet.
                    int rows = 320 / this.tileH;
                    int barHeight;
                    if (this.transitionReverse) {
                        barHeight = this.tileH - this.transitionCounter * this.stepY;
                    } else {
                        barHeight = this.transitionCounter * this.stepY;
                    }
                    for (int row = 0; row < rows; row++) {
                        Painter.fillRect(this.graphics, 0, row * this.tileH, 240, barHeight, 0);
                    }
                    return;
                }
                // Shape 2 is the same as shape 1 but with vertical bands, 240 / 16 = 15 columns,
                // each growing in width.
                case 2: {
                    int cols = 240 / this.tileW;
                    int barWidth;
                    if (this.transitionReverse) {
                        barWidth = this.tileW - this.transitionCounter * this.stepX;
                    } else {
                        barWidth = this.transitionCounter * this.stepX;
                    }
                    for (int col = 0; col < cols; col++) {
                        Painter.fillRect(this.graphics, col * this.tileW, 0, barWidth, 320, 0);
                    }
                    return;
                }
                // Shape 3 staggers the rows: row r lags r ticks behind row 0. Covering starts at
                // the bottom row (centre 320 - tileH / 2) and sweeps upward; uncovering starts at
                // the top and shrinks downward. With tileH 16 and stepY 4 at tick 6, row 0 is 24
                // high, row 2 is 16 and row 5 is 4. Rows not yet reached get a negative size.
                case 3: {
                    int rows = 320 / this.tileH;
                    if (this.transitionReverse) {
                        int center = this.tileH / 2;
                        for (int row = 0; row < rows; row++) {
                            int size = this.tileH - (this.transitionCounter - row) * this.stepY;
                            Painter.fillRect(this.graphics, 0, center + row * this.tileH - size / 2, 240, size, 0);
                        }
                        break;
                    }
                    int center = 320 - this.tileH / 2;
                    for (int row = 0; row < rows; row++) {
                        int size = (this.transitionCounter - row) * this.stepY;
                        Painter.fillRect(this.graphics, 0, center - row * this.tileH - size / 2, 240, size, 0);
                    }
                    return;
                }
                // Shape 4 is shape 3 turned sideways: columns staggered from the right edge while
                // covering and from the left while uncovering.
                case 4: {
                    int cols = 240 / this.tileW;
                    if (this.transitionReverse) {
                        int center = this.tileW / 2;
                        for (int col = 0; col < cols; col++) {
                            int size = this.tileW - (this.transitionCounter - col) * this.stepX;
                            Painter.fillRect(this.graphics, center + col * this.tileW - size / 2, 0, size, 320, 0);
                        }
                        break;
                    }
                    int center = 240 - this.tileW / 2;
                    for (int col = 0; col < cols; col++) {
                        int size = (this.transitionCounter - col) * this.stepX;
                        Painter.fillRect(this.graphics, center - col * this.tileW - size / 2, 0, size, 320, 0);
                    }
                    return;
                }
                // Shape 5 draws a grid. Bands are centred on the lines at k * tile - 1, and cols +
                // 1 and rows + 1 of them are drawn, so the half-bands at the far edges are covered
                // too.
                case 5: {
                    int cols = 240 / this.tileW;
                    int rows = 320 / this.tileH;
                    int barWidth;
                    int barHeight;
                    if (this.transitionReverse) {
                        barWidth = this.tileW - this.transitionCounter * this.stepX;
                        barHeight = this.tileH - this.transitionCounter * this.stepY;
                    } else {
                        barWidth = this.transitionCounter * this.stepX;
                        barHeight = this.transitionCounter * this.stepY;
                    }
                    for (int col = 0; col < cols + 1; col++) {
                        Painter.fillRect(this.graphics, -1 + col * this.tileW - barWidth / 2, 0, barWidth, 320, 0);
                    }
                    for (int row = 0; row < rows + 1; row++) {
                        Painter.fillRect(this.graphics, 0, -1 + row * this.tileH - barHeight / 2, 240, barHeight, 0);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Draws one tutorial page, chosen by progress.attempts. Pages 0 to 9 draw the dialog box, the
     * page text and the huli head at (234, 295), and loop the animation inside that page's frame
     * range: 0-4, 5-9, 10-13, 14-27, 28-36, 37-46, 47-61, 62-68, then 69-85 for pages 8 onward.
     * Page 10 asks the question and sets waitingChoice, and page 11 shows a fixed closing line.
     * Any higher value resets the tutorial and opens the loading screen.
     */
    private void drawTeach() {
        Painter.drawImage(this.graphics, this.backLayer0Image, 0, -20, 20);
        this.anim.paint(this.graphics);
        // keyPressed raises attempts whenever a page's last line has been confirmed, so attempts
        // is both the page number and the animation segment.
        switch (this.progress.attempts) {
            case 0:
                this.progress.drawDialogBox();
                drawDialog(null, null);
                Painter.drawImage(this.graphics, this.huliHeadImage, 234, 295, 40);
                // For page 0, frames 0 to 3 advance and frame 4 wraps back to 0, giving a
                // five-frame loop. A frame outside 0 to 4 is left unchanged here, while pages 1 to
                // 11 jump to their range start in that case.
                if (this.anim.getFrame() >= 0 && this.anim.getFrame() <= 4) {
                    if (this.anim.getFrame() == 4) {
                        this.anim.setFrame(0);
                        return;
                    }
                    this.anim.nextFrame();
                    return;
                }
                break;
            case 1:
                this.progress.drawDialogBox();
                drawDialog(null, null);
                Painter.drawImage(this.graphics, this.huliHeadImage, 234, 295, 40);
                if (this.anim.getFrame() >= 5 && this.anim.getFrame() <= 9) {
                    if (this.anim.getFrame() == 9) {
                        this.anim.setFrame(5);
                        return;
                    }
                    this.anim.nextFrame();
                    return;
                }
                this.anim.setFrame(5);
                return;
            case 2:
                this.progress.drawDialogBox();
                drawDialog(null, null);
                Painter.drawImage(this.graphics, this.huliHeadImage, 234, 295, 40);
                if (this.anim.getFrame() >= 10 && this.anim.getFrame() <= 13) {
                    if (this.anim.getFrame() == 13) {
                        this.anim.setFrame(10);
                        return;
                    }
                    this.anim.nextFrame();
                    return;
                }
                this.anim.setFrame(10);
                return;
            case 3:
                this.progress.drawDialogBox();
                drawDialog(null, null);
                Painter.drawImage(this.graphics, this.huliHeadImage, 234, 295, 40);
                if (this.anim.getFrame() >= 14 && this.anim.getFrame() <= 27) {
                    if (this.anim.getFrame() == 27) {
                        this.anim.setFrame(14);
                        return;
                    }
                    this.anim.nextFrame();
                    return;
                }
                this.anim.setFrame(14);
                return;
            case 4:
                this.progress.drawDialogBox();
                drawDialog(null, null);
                Painter.drawImage(this.graphics, this.huliHeadImage, 234, 295, 40);
                if (this.anim.getFrame() >= 28 && this.anim.getFrame() <= 36) {
                    if (this.anim.getFrame() == 36) {
                        this.anim.setFrame(28);
                        return;
                    }
                    this.anim.nextFrame();
                    return;
                }
                this.anim.setFrame(28);
                return;
            case 5:
                this.progress.drawDialogBox();
                drawDialog(null, null);
                Painter.drawImage(this.graphics, this.huliHeadImage, 234, 295, 40);
                if (this.anim.getFrame() >= 37 && this.anim.getFrame() <= 46) {
                    if (this.anim.getFrame() == 46) {
                        this.anim.setFrame(37);
                        return;
                    }
                    this.anim.nextFrame();
                    return;
                }
                this.anim.setFrame(37);
                return;
            case 6:
                this.progress.drawDialogBox();
                drawDialog(null, null);
                Painter.drawImage(this.graphics, this.huliHeadImage, 234, 295, 40);
                if (this.anim.getFrame() >= 47 && this.anim.getFrame() <= 61) {
                    if (this.anim.getFrame() == 61) {
                        this.anim.setFrame(47);
                        return;
                    }
                    this.anim.nextFrame();
                    return;
                }
                this.anim.setFrame(47);
                return;
            case 7:
                this.progress.drawDialogBox();
                drawDialog(null, null);
                Painter.drawImage(this.graphics, this.huliHeadImage, 234, 295, 40);
                if (this.anim.getFrame() >= 62 && this.anim.getFrame() <= 68) {
                    if (this.anim.getFrame() == 68) {
                        this.anim.setFrame(62);
                        return;
                    }
                    this.anim.nextFrame();
                    return;
                }
                this.anim.setFrame(62);
                return;
            case 8:
                this.progress.drawDialogBox();
                drawDialog(null, null);
                Painter.drawImage(this.graphics, this.huliHeadImage, 234, 295, 40);
                if (this.anim.getFrame() >= 69 && this.anim.getFrame() <= 85) {
                    if (this.anim.getFrame() == 85) {
                        this.anim.setFrame(69);
                        return;
                    }
                    this.anim.nextFrame();
                    return;
                }
                this.anim.setFrame(69);
                return;
            case 9:
                this.progress.drawDialogBox();
                drawDialog(null, null);
                Painter.drawImage(this.graphics, this.huliHeadImage, 234, 295, 40);
                if (this.anim.getFrame() >= 69 && this.anim.getFrame() <= 85) {
                    if (this.anim.getFrame() == 85) {
                        this.anim.setFrame(69);
                        return;
                    }
                    this.anim.nextFrame();
                    return;
                }
                this.anim.setFrame(69);
                return;
            case 10:
                this.progress.drawDialogBox();
                // The only place that sets waitingChoice, which switches keyPressed in state 23
                // from paging to choosing.
                this.waitingChoice = true;
                Painter.drawImage(this.graphics, this.huliHeadImage, 234, 295, 40);
                Painter.drawString(this.graphics, "\u542c\u660e\u767d\u4e86", 80, 245, 5846562, 0);
                Painter.drawString(this.graphics, "\u518d\u542c\u4e00\u6b21", 80, 265, 5846562, 0);
                // Selection 0 puts the arrow at y 245 next to the first option; any other value
                // puts it at y 265.
                if (this.progress.selection == 0) {
                    Painter.drawImage(this.graphics, this.arrowImage, 50, 245, 20);
                } else {
                    Painter.drawImage(this.graphics, this.arrowImage, 50, 265, 20);
                }
                if (this.anim.getFrame() >= 69 && this.anim.getFrame() <= 85) {
                    if (this.anim.getFrame() == 85) {
                        this.anim.setFrame(69);
                        return;
                    }
                    this.anim.nextFrame();
                    return;
                }
                this.anim.setFrame(69);
                return;
            case 11:
                this.progress.drawDialogBox();
                Painter.drawString(this.graphics, "\u795d\u60a8\u6e38\u620f\u6109\u5feb!", 10, 245, 5846562, 0);
                Painter.drawImage(this.graphics, this.huliHeadImage, 234, 295, 40);
                if (this.anim.getFrame() >= 69 && this.anim.getFrame() <= 85) {
                    if (this.anim.getFrame() == 85) {
                        this.anim.setFrame(69);
                        return;
                    }
                    this.anim.nextFrame();
                    return;
                }
                this.anim.setFrame(69);
                return;
            // Past the last page: attempts and the animation frame go back to 0 and the loading
            // screen opens. teachAccepted, left false by choosing option 0, then sends loading to
            // the map.
            default:
                this.progress.drawDialogBox();
                Painter.drawString(this.graphics, "\u795d\u60a8\u6e38\u620f\u6109\u5feb!", 10, 245, 5846562, 0);
                Painter.drawImage(this.graphics, this.huliHeadImage, 234, 295, 40);
                if (this.anim.getFrame() >= 69 && this.anim.getFrame() <= 85 && this.anim.getFrame() != 85) {
                    this.anim.nextFrame();
                } else {
                    this.anim.setFrame(69);
                }
                this.progress.attempts = 0;
                this.anim.setFrame(0);
                changeState((byte) 7);
                break;
        }
    }

    /**
     * Draws one frame of a played level in a fixed order: background, tiles, hero movement, bonus
     * popup, bullets, intro dialog, season weather and foreground, top bar, score and weapon
     * icons, the progress bar in fullVersion 0, the red edge flash, the pause box, and last the
     * end-of-level checks, which may change state. Later layers cover earlier ones, so moving a
     * call changes what is drawn over what.
     */
    private void drawGame() {
        Painter.drawImage(this.graphics, this.backLayer0Image, 0, 0, 20);
        this.stage.drawTiles();
        // Hero movement is done here inside paint, so the hero moves once per frame drawn rather
        // than once per update.
        this.player.moveAndDraw();
        // The bonus popup shows for 9 frames (bonusTimer 1 to 9) above the hero, offset by scrollY
        // and jittered by random.nextInt() % 10, which ranges from -9 to 9. On the tenth frame the
        // timer and flag reset.
        if (this.stage.scoreChanged) {
            this.stage.bonusTimer++;
            if (this.stage.bonusTimer < 10) {
                Painter.drawString(this.graphics, new StringBuffer("+ ").append(this.stage.lastBonus).toString(),
                        this.heroSprite.getX(),
                        this.heroSprite.getY() - this.scrollY - 56 + this.progress.random.nextInt() % 10,
                        16777215, 17);
            } else {
                this.stage.bonusTimer = 0;
                this.stage.scoreChanged = false;
            }
        }
        if (this.stage.bossAttacking) {
            this.stage.drawBossBullets();
        }
        if (this.stage.cleared) {
            this.stage.drawPlayerBullets();
        }
        // While stage.enabled, the level intro dialog is drawn: drawFirstLevelIntro on level 0 and
        // drawLevelIntro on other levels.
        if (this.stage.enabled) {
            if (this.progress.levelNumber == 0) {
                this.progress.drawFirstLevelIntro();
            } else {
                this.progress.drawLevelIntro();
            }
        }
        int width = GameCanvas.screenWidth;
        int height = GameCanvas.screenHeight;
        // Weather and foreground come after the hero and tiles, so they pass in front of him. Each
        // season cuts its own regions from backLayer1Image and places them along the bottom left
        // and right with anchor values 36 and 40, which are BOTTOM|LEFT and BOTTOM|RIGHT in
        // Graphics terms.
        switch (this.progress.chapterNumber) {
            case 0:
                Effects.drawDandelions(this.graphics, this.dandelionImage, width, height);
                this.graphics.drawImage(this.backLayer2Image, 0, 0, 20);
                // Graphics anchor 36 is BOTTOM|LEFT, so this layer's bottom edge sits on the
                // screen bottom at any screen height.
                this.graphics.drawImage(this.backLayer1Image, 0, height, 36);
                break;
            case 1:
                Effects.drawRain(this.graphics, this.rainImage, width, height);
                Painter.drawRegion(this.graphics, this.backLayer1Image, 0, height - 51, 0, 3, 19, 51, (byte) 0, 36);
                Painter.drawRegion(this.graphics, this.backLayer1Image, width, height - 51, 261, 0, 20, 63, (byte) 0, 40);
                Painter.drawRegion(this.graphics, this.backLayer1Image, 0, height, 20, 0, 240, 51, (byte) 0, 36);
                break;
            case 2:
                Effects.drawLeaves(this.graphics, this.leafImage, width, height);
                Painter.drawRegion(this.graphics, this.backLayer1Image, 0, height - 38 - 48, 0, 0, 15, 61, (byte) 0, 36);
                Painter.drawRegion(this.graphics, this.backLayer1Image, width, height - 38 - 44, 15, 6, 37, 56, (byte) 0, 40);
                Painter.drawRegion(this.graphics, this.backLayer1Image, 0, height - 38, 91, 15, 48, 48, (byte) 0, 36);
                Painter.drawRegion(this.graphics, this.backLayer1Image, width, height - 38, 67, 17, 22, 46, (byte) 0, 40);
                Painter.drawRegion(this.graphics, this.backLayer1Image, 0, height, 0, 65, 139, 37, (byte) 0, 36);
                Painter.drawRegion(this.graphics, this.backLayer1Image, width, height, 0, 102, 100, 39, (byte) 0, 40);
                break;
            case 3:
                Effects.drawSnow(this.graphics, this.snowImage, width, height);
                Painter.drawRegion(this.graphics, this.backLayer1Image, 0, height, 0, 0, 132, 49, (byte) 0, 36);
                Painter.drawRegion(this.graphics, this.backLayer1Image, width, height, 133, 0, 34, 49, (byte) 0, 40);
                break;
            default:
                break;
        }
        // The two corner buttons are 36 by 26 regions of the season button image at x 16 and x 52,
        // placed 3 pixels in from each side and 6 pixels above the bottom.
        Painter.drawRegion(this.graphics, this.buttonImage, 3, height - 6, 16, 0, 36, 26, (byte) 0, 36);
        Painter.drawRegion(this.graphics, this.buttonImage, width - 3, height - 6, 52, 0, 36, 26, (byte) 0, 40);
        // Fifteen 16-pixel pieces cover a 240-pixel top bar. During a flash, on even ticks below
        // 14 (0, 2, ..., 12) the pieces come from game_ui_00 instead, so the bar blinks seven
        // times.
        for (int col = 0; col < 15; col++) {
            if (this.flashing && this.flashTimer < 14 && this.flashTimer % 2 == 0) {
                Painter.drawClip(this.graphics, this.gameUi00Image, 0 + col * 16, 0, 8, 0, 16, 26, 20);
            } else {
                Painter.drawClip(this.graphics, this.buttonImage, 0 + col * 16, 0, 0, 0, 16, 26, 20);
            }
        }
        this.player.updatePhase();
        // Score is rebuilt from the runner every frame, so changing progressCount or totalScore is
        // enough to update the display.
        this.score = this.stage.progressCount * 10 + this.stage.totalScore;
        Painter.drawImage(this.graphics, this.scoreImage, 90, 11, 20);
        Painter.drawNumber(this.graphics, this.numberSmImage, this.score, 130, 11, 5, 5, 0, false, 20);
        for (int idx = 0; idx < this.weaponSprites.length; idx++) {
            this.weaponSprites[idx].drawAt(this.graphics, 180 + idx * 20, 20);
        }
        if (GameManager.fullVersion == 0) {
            // Progress bar along the right edge
            Painter.drawClip(this.graphics, this.buttonImage, width - 20, 50, 88, 0, 9, 6, 20);
            for (int seg = 0; seg < 25; seg++) {
                Painter.drawClip(this.graphics, this.buttonImage, width - 20, 56 + (seg << 3), 88, 7, 9, 8, 20);
            }
            Painter.drawClip(this.graphics, this.buttonImage, width - 20, 256, 97, 9, 9, 7, 20);
            // barLength is the number of filled 8-pixel segments, 0 to 25: progressCount * 25 /
            // (tileCount - 10), so the bar is full 10 tiles before the end. With tileCount 100 and
            // progressCount 45 it is 45 * 25 / 90 = 12. Once it reaches 25 or more it is held at
            // 25. tileCount is at least 50 here.
            if (this.stage.barLength < 25) {
                this.stage.barLength = this.stage.progressCount * 25 / (this.stage.tileCount - 10);
            } else {
                this.stage.barLength = 25;
            }
            // Layout 2 fills from the bottom segment upward and puts the marker at the top end.
            // Layout 8 fills from the top down and puts the marker at the bottom, matching the
            // direction the camera moves.
            switch (levelType) {
                case 2:
                    for (int seg = 25 - this.stage.barLength; seg < 25; seg++) {
                        Painter.drawClip(this.graphics, this.buttonImage, width - 20, 56 + (seg << 3), 97, 0, 9, 8, 20);
                    }
                    this.freshPointSprite.drawAt(this.graphics, width - 20 + 4, 64);
                    this.freshPointSprite.nextFrame();
                    // The 15-pixel head marker sits just above the filled part: y = 56 + (25 -
                    // barLength) * 8 - 15. The minus binds before the shift, so barLength 12 gives
                    // 56 + 104 - 15 = 145.
                    Painter.drawClip(this.graphics, this.gameUi00Image, width - 17,
                            56 + (25 - this.stage.barLength << 3) - 15, 0, 0, 8, 15, 20);
                    break;
                case 8:
                    for (int seg = 0; seg < this.stage.barLength; seg++) {
                        Painter.drawClip(this.graphics, this.buttonImage, width - 20, 56 + (seg << 3), 97, 0, 9, 8, 20);
                    }
                    this.freshPointSprite.drawAt(this.graphics, width - 20 + 4, 256);
                    this.freshPointSprite.nextFrame();
                    // For layout 8 the head marker sits at the lower end of the fill: barLength 12
                    // gives 56 + 96 - 9 = 143.
                    Painter.drawClip(this.graphics, this.gameUi00Image, width - 17,
                            56 + (this.stage.barLength << 3) - 9, 0, 0, 8, 15, 20);
                    break;
                default:
                    break;
            }
        }
        // Ticks 0 to 6 draw full red strips down both edges only on ticks 0, 3 and 6, so they
        // blink. Ticks 7 to 34 draw them every tick, pushed one more pixel outward each time. At
        // tick 35 the timer resets and the flash ends.
        if (this.flashing) {
            if (this.flashTimer == 0) {
                this.flashOffset = 0;
            }
            if (this.flashTimer < 7) {
                if (this.flashTimer % 3 == 0) {
                    for (int row = 0; row < 15; row++) {
                        this.graphics.drawImage(this.redFlashImage, 0, 26 + row * this.redFlashImage.getHeight(), 20);
                        // The right-edge strip is the same image drawn with transform 2 and anchor
                        // 24 (TOP|RIGHT in Graphics terms), placed against the right edge.
                        Painter.drawRegion(this.graphics, this.redFlashImage, width,
                                26 + row * this.redFlashImage.getHeight(), 0, 0, this.redFlashImage.getWidth(),
                                this.redFlashImage.getHeight(), (byte) 2, 24);
                    }
                }
            } else if (this.flashTimer < 35) {
                for (int row = 0; row < 15; row++) {
                    this.graphics.drawImage(this.redFlashImage, 0 - this.flashOffset,
                            26 + row * this.redFlashImage.getHeight(), 20);
                    Painter.drawRegion(this.graphics, this.redFlashImage, width + this.flashOffset,
                            26 + row * this.redFlashImage.getHeight(), 0, 0, this.redFlashImage.getWidth(),
                            this.redFlashImage.getHeight(), (byte) 2, 24);
                }
                this.flashOffset++;
            }
            this.flashTimer++;
            if (this.flashTimer >= 35) {
                this.flashTimer = 0;
                this.flashing = false;
            }
        }
        // stage is tested for null after updateBossExit because the rest of this method uses it.
        if (this.stage.exiting) {
            this.progress.updateBossExit();
            if (this.stage == null) {
                return;
            }
        }
        // The pause box is drawn only while the runner is in its transition state with pauseMenu
        // set, which is what key -7 in phase 1 sets up.
        if (this.stage.transitioning && this.stage.pauseMenu) {
            Painter.drawRegion(this.graphics, this.pauseImage, width / 2, 110, 0, 34, 102, 35, (byte) 0, 17);
            Painter.drawRegion(this.graphics, this.pauseImage, width / 2, 150, 0, 69, 128, 20, (byte) 0, 17);
            this.buttonSprite.drawAt(this.graphics, width / 2 - 15, 170);
            this.buttonSprite.nextFrame();
        }
        this.stage.updateBullets();
        // At most one end-of-level handler runs per frame: level complete comes before game over,
        // and game over before a lost life.
        if (this.stage.levelComplete) {
            this.progress.updateWinScreen();
            return;
        }
        if (this.stage.gameOver) {
            this.progress.updateGameOver();
            return;
        }
        if (this.stage.lifeLost) {
            this.progress.updateLifeLost();
        }
    }

    /**
     * Ending slideshow stepped by progress.attempts, with frameCounter counting frames within a
     * step. Images 0 to 2 each stay for 21 frames and then move to the next text page. Image 3
     * stays for 16 frames and rewinds the page to 0. A black screen with two fixed lines then
     * stays for 31 frames before the main menu (5) opens.
     */
    private void drawEnding() {
        switch (this.progress.attempts) {
            case 0:
                Painter.drawImage(this.graphics, this.endImage0, 0, 20, 20);
                drawEndingText();
                this.progress.frameCounter++;
                // frameCounter is raised before the test, so the step changes on the 21st frame.
                if (this.progress.frameCounter > 20) {
                    this.progress.pageIndex++;
                    this.progress.frameCounter = 0;
                    this.progress.attempts++;
                    return;
                }
                break;
            case 1:
                Painter.drawImage(this.graphics, this.endImage1, 0, 20, 20);
                drawEndingText();
                this.progress.frameCounter++;
                if (this.progress.frameCounter > 20) {
                    this.progress.pageIndex++;
                    this.progress.frameCounter = 0;
                    this.progress.attempts++;
                    return;
                }
                break;
            case 2:
                Painter.drawImage(this.graphics, this.endImage2, 0, 20, 20);
                drawEndingText();
                this.progress.frameCounter++;
                if (this.progress.frameCounter > 20) {
                    this.progress.pageIndex++;
                    this.progress.frameCounter = 0;
                    this.progress.attempts++;
                    return;
                }
                break;
            case 3:
                Painter.drawImage(this.graphics, this.endImage3, 0, 20, 20);
                drawEndingText();
                this.progress.frameCounter++;
                if (this.progress.frameCounter > 15) {
                    this.progress.pageIndex = 0;
                    this.progress.frameCounter = 0;
                    this.progress.attempts++;
                    return;
                }
                break;
            case 4:
                clearScreen();
                Painter.drawString(this.graphics, "\u6e38\u620f\u7ed3\u675f", GameCanvas.screenWidth / 2, 145, 16777215, 17);
                Painter.drawString(this.graphics, "\u8c22\u8c22", GameCanvas.screenWidth / 2, 170, 16777215, 17);
                this.progress.frameCounter++;
                if (this.progress.frameCounter > 30) {
                    this.progress.frameCounter = 0;
                    this.progress.attempts = 0;
                    changeState((byte) 5);
                }
                break;
            default:
                break;
        }
    }

    // Draws the visible lines of the current page in white
    private void drawEndingText() {
        for (int line = 0; line < this.progress.pageLines[this.progress.pageIndex].length; line++) {
            // Uses the same visibility rule as drawDialog but never sets the box position or
            // speaker, so it uses whatever textTop, boxTop and textX progress already holds.
            int y = this.progress.textTop + GameCanvas.lineHeight * line - this.progress.stepIndex;
            if (y >= this.progress.boxTop
                    && y <= this.progress.boxTop + this.progress.boxHeight - GameCanvas.lineHeight) {
                Painter.drawString(this.graphics, this.progress.pageLines[this.progress.pageIndex][line],
                        this.progress.textX, y, 16777215, 0);
            }
        }
    }

    /**
     * Scrolling menu backdrop. A 5 by 3 grid of cover_ui_01 tiles sits 110 pixels apart across and
     * 120 down, with odd columns raised 33 pixels, all shifted by backgroundOffset. update takes
     * the offset from 0 down to -219 and then back to 0, which lines up with -220, two column
     * widths, so the raised and lowered columns keep their pattern across the wrap.
     */
    private void drawMenuBackground() {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 5; col++) {
                Painter.drawImage(this.graphics, this.coverUi01Image, this.backgroundOffset + col * 110,
                        col % 2 * -33 + row * 120, 20);
            }
        }
        for (int col = 0; col < 14; col++) {
            // Fourteen copies run along the top edge and along a strip starting 25 pixels above
            // the screen bottom.
            Painter.drawImage(this.graphics, this.coverUi00Image, col * this.coverUi00Image.getWidth(), 0, 20);
            Painter.drawImage(this.graphics, this.coverUi00Image, col * this.coverUi00Image.getWidth(),
                    GameCanvas.screenHeight - 25, 20);
        }
    }

    /**
     * Sound settings page (state 27). It draws the menu backdrop, title strip 2 of cover_ui_03
     * (the image is cut into ten equal strips), two option boxes at y 134 and 174 with icons cut
     * from cover_music, the two corner buttons, and the cursor beside the selected box.
     */
    private void drawSoundMenu() {
        this.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        this.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        Painter.fillRect(this.graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 15784126);
        drawMenuBackground();
        Painter.drawImage(this.graphics, this.coverUi02Image, 0, 0, 20);
        // Strip index k of cover_ui_03 starts at k * (height / 10). Here (height / 10) << 1
        // selects strip 2.
        Painter.drawClip(this.graphics, this.coverUi03Image, 5, 5, 0, this.coverUi03Image.getHeight() / 10 << 1,
                this.coverUi03Image.getWidth(), this.coverUi03Image.getHeight() / 10, 20);
        Painter.drawClip(this.graphics, this.coverMusicImage, (GameCanvas.screenWidth - 102) / 2, 88, 0, 0, 96, 25, 20);
        // Each option box is a 68 by 28 frame with a 62 by 22 fill inset 3 pixels, centred across
        // the screen.
        Painter.fillRect(this.graphics, (GameCanvas.screenWidth - 68) / 2, 134, 68, 28, 14460009);
        Painter.fillRect(this.graphics, (GameCanvas.screenWidth - 68) / 2 + 3, 137, 62, 22, 16776429);
        Painter.fillRect(this.graphics, (GameCanvas.screenWidth - 68) / 2, 174, 68, 28, 14460009);
        Painter.fillRect(this.graphics, (GameCanvas.screenWidth - 68) / 2 + 3, 177, 62, 22, 16776429);
        Painter.drawClip(this.graphics, this.coverMusicImage, (GameCanvas.screenWidth - 68) / 2 + 24, 137, 96, 0, 16, 25, 20);
        Painter.drawClip(this.graphics, this.coverMusicImage, (GameCanvas.screenWidth - 68) / 2 + 24, 177, 112, 0, 12, 25, 20);
        // The corner buttons are quarters of cover_button: its top-left quarter goes at the bottom
        // left, and its bottom-left quarter goes at the bottom right.
        Painter.drawRegion(this.graphics, this.coverButtonImage, 5, GameCanvas.screenHeight - 4, 0, 0,
                this.coverButtonImage.getWidth() / 2, this.coverButtonImage.getHeight() / 2, (byte) 0, 36);
        Painter.drawRegion(this.graphics, this.coverButtonImage, GameCanvas.screenWidth - 5, GameCanvas.screenHeight - 4,
                0, this.coverButtonImage.getHeight() / 2, this.coverButtonImage.getWidth() / 2,
                this.coverButtonImage.getHeight() / 2, (byte) 0, 40);
        switch (this.progress.selection) {
            case 0:
                this.menuCursor.drawAt(this.graphics, 55, 160);
                break;
            case 1:
                this.menuCursor.drawAt(this.graphics, 55, 200);
                break;
            default:
                break;
        }
        this.menuCursor.nextFrame();
    }

    /**
     * Help chooser (state 39): title strip 3, the two halves of help_about as options at y 112 and
     * 164, and the cursor at y 140 or 188 by selection.
     */
    private void drawHelpMenu() {
        this.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        Painter.fillRect(this.graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 15784126);
        drawMenuBackground();
        Painter.drawImage(this.graphics, this.coverUi02Image, 0, 0, 20);
        Painter.drawClip(this.graphics, this.coverUi03Image, 5, 4, 0, this.coverUi03Image.getHeight() / 10 * 3,
                this.coverUi03Image.getWidth(), this.coverUi03Image.getHeight() / 10, 20);
        Painter.drawRegion(this.graphics, this.coverButtonImage, 5, GameCanvas.screenHeight - 4, 0, 0,
                this.coverButtonImage.getWidth() / 2, this.coverButtonImage.getHeight() / 2, (byte) 0, 36);
        Painter.drawRegion(this.graphics, this.coverButtonImage, GameCanvas.screenWidth - 5, GameCanvas.screenHeight - 4,
                0, this.coverButtonImage.getHeight() / 2, this.coverButtonImage.getWidth() / 2,
                this.coverButtonImage.getHeight() / 2, (byte) 0, 40);
        Painter.drawClip(this.graphics, this.helpAboutImage, (GameCanvas.screenWidth - 60) / 2, 112, 0, 0,
                this.helpAboutImage.getWidth() / 2, this.helpAboutImage.getHeight(), 20);
        Painter.drawClip(this.graphics, this.helpAboutImage, (GameCanvas.screenWidth - 56) / 2, 164,
                this.helpAboutImage.getWidth() / 2, 0, this.helpAboutImage.getWidth() / 2,
                this.helpAboutImage.getHeight(), 20);
        switch (this.progress.selection) {
            case 0:
                this.menuCursor.drawAt(this.graphics, 60, 140);
                break;
            case 1:
                this.menuCursor.drawAt(this.graphics, 60, 188);
                break;
            default:
                break;
        }
        this.menuCursor.nextFrame();
    }

    /**
     * Scrollable help text (state 29). It draws only the right corner button and the current
     * dialog page, plus a button sprite near the bottom while more of the page lies below the box.
     */
    private void drawHelpText() {
        this.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        Painter.fillRect(this.graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 15784126);
        drawMenuBackground();
        Painter.drawRegion(this.graphics, this.coverButtonImage, GameCanvas.screenWidth - 5, GameCanvas.screenHeight - 4,
                0, this.coverButtonImage.getHeight() / 2, this.coverButtonImage.getWidth() / 2,
                this.coverButtonImage.getHeight() / 2, (byte) 0, 40);
        drawDialog(null, null);
        // More text remains while stepIndex is below the page height minus the box height. For
        // example, 10 lines of 16 pixels in a 96-pixel box leave 64 pixels to scroll.
        if (this.progress.stepIndex < this.progress.pageLines[this.progress.pageIndex].length * GameCanvas.lineHeight
                - this.progress.boxHeight) {
            this.buttonSprite.drawAt(this.graphics, GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 30);
            this.buttonSprite.nextFrame();
        }
    }

    /**
     * Same layout as drawHelpText for the about pages (state 31). The text differs only through
     * the setScreen call changeState makes on entry.
     */
    private void drawAboutText() {
        this.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        Painter.fillRect(this.graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 15784126);
        drawMenuBackground();
        Painter.drawRegion(this.graphics, this.coverButtonImage, GameCanvas.screenWidth - 5, GameCanvas.screenHeight - 4,
                0, this.coverButtonImage.getHeight() / 2, this.coverButtonImage.getWidth() / 2,
                this.coverButtonImage.getHeight() / 2, (byte) 0, 40);
        drawDialog(null, null);
        if (this.progress.stepIndex < this.progress.pageLines[this.progress.pageIndex].length * GameCanvas.lineHeight
                - this.progress.boxHeight) {
            this.buttonSprite.drawAt(this.graphics, GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 30);
            this.buttonSprite.nextFrame();
        }
    }

    /**
     * Payment screen (state 49), driven by progress.payState. In state 1 it shows the explanation
     * pages through drawDialog. In any other state it shows a count line built from progress[0]
     * and limits[0]; in state 2 it adds a sending line, and in state 3 a result line chosen by
     * smsSender.getStatus(), where 1 has its own text and 2 and 3 share another.
     */
    private void drawSms() {
        if (this.progress.payState == 1) {
            drawDialog(null, null);
        } else {
            // The count line is drawn two text lines above the centre; lineHeight 16 puts it at y
            // 128.
            Painter.drawString(this.graphics, new StringBuffer("\u7b2c").append(this.progress.progress[0])
                    .append("\u6761\uff0c\u5171").append(this.progress.limits[0]).append("\u6761").toString(),
                    120, 160 - (GameCanvas.lineHeight << 1), 12414248, 17);
            switch (this.progress.payState) {
                case 2:
                    Painter.drawString(this.graphics, "\u53d1\u9001\u4e2d", 120, 160, 12414248, 17);
                    break;
                case 3:
                    switch (this.progress.smsSender.getStatus()) {
                        case 1:
                            Painter.drawString(this.graphics, "\u53d1\u9001\u6210\u529f", 120, 160, 12414248, 17);
                            break;
                        case 2:
                        case 3:
                            Painter.drawString(this.graphics, "\u53d1\u9001\u5931\u8d25", 120, 160, 12414248, 17);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
        String leftLabel;
        // The left label changes once progress[0] reaches limits[0], matching keyPressed, which
        // finishes instead of sending at that point.
        if (this.progress.progress[0] < this.progress.limits[0]) {
            leftLabel = "\u70b9\u64ad";
        } else {
            leftLabel = "\u786e\u5b9a";
        }
        Painter.drawString(this.graphics, leftLabel, 8, GameCanvas.screenHeight - 4, 16777215, 36);
        Painter.drawString(this.graphics, "\u8fd4\u56de", GameCanvas.screenWidth - 8, GameCanvas.screenHeight - 4, 16777215, 40);
    }

    /**
     * Draws one frame. It installs the canvas font, then either draws the suspended screen, or
     * clears to black and draws the screen for GameManager.currentState, and finally draws the
     * wipe on top. Several branches change state from inside paint (cut scene end, loading screen
     * end, logo end, tutorial end, ending end), so the next frame already shows the new state.
     */
    public final void paint(Graphics g) {
        this.graphics = g;
        // The font is set only when it differs from the canvas font, so most frames skip the call.
        if (this.graphics.getFont() != GameCanvas.font) {
            this.graphics.setFont(GameCanvas.font);
        }
        if (this.suspended) {
            Painter.fillRect(this.graphics, 0, 0, 240, 320, 0);
            // The minus binds before the shift, so the y is (320 - lineHeight) / 2, centring one
            // text line; lineHeight 16 gives 152.
            Painter.drawStringBox(this.graphics, "5\u952e\u7ee7\u7eed\u6e38\u620f", 120, 320 - GameCanvas.lineHeight >> 1,
                    0, 0, 15856442, 8599592, 17);
            return;
        }
        clearScreen();
        int width = GameCanvas.screenWidth;
        int height = GameCanvas.screenHeight;
        switch (GameManager.currentState) {
            case 1:
                // The logo shows on white for the first 20 ticks, counted here in paint. The sound
                // prompt follows, and keyPressed ignores answers until stateTicks reaches 20.
                if (this.progress.stateTicks >= 0 && this.progress.stateTicks < 20) {
                    this.progress.stateTicks++;
                    Painter.fillRect(this.graphics, 0, 0, 240, 320, 16777215);
                    Painter.drawImage(this.graphics, this.logoImage, 120, 160, 3);
                    break;
                }
                Painter.drawString(this.graphics, "\u662f\u5426\u5f00\u542f\u97f3\u6548", width / 2, height / 3, 16777215, 17);
                Painter.drawString(this.graphics, "\u662f", 8, height - 4, 16777215, 36);
                Painter.drawString(this.graphics, "\u5426", width - 8, height - 4, 16777215, 40);
                break;
            // Opening cut scene, timed by cg.tick. Up to tick 66 the first colour fills the
            // screen. From 67 to 104 that fill slides left 6 pixels per tick while the striped
            // image slides in from the right at twice that speed; at tick 70 the fill is at x -24
            // and the stripes at width - 48. From tick 105 the second colour fills the screen. The
            // animation is drawn on top.
            case 3: {
                CgScreen cg = this.progress.cgScreen;
                if (!cg.screen.dialogDone) {
                    if (cg.tick <= 66) {
                        Painter.fillRect(cg.screen.graphics, 0, 0, width, height, 11329006);
                    }
                    if (cg.tick > 66 && cg.tick < 105) {
                        Painter.fillRect(cg.screen.graphics, -(cg.tick - 66) * 6, 0, width, height, 11329006);
                        for (int row = 0; row < height / 2; row++) {
                            Painter.drawClip(cg.screen.graphics, cg.stripImage, width - ((cg.tick - 66) * 6 << 1),
                                    row << 1, 7, 2, 240, 2, 20);
                        }
                        Painter.fillRect(cg.screen.graphics, width - ((cg.tick - 66) * 6 << 1) + 240, 0, width, height, 678533);
                    } else if (cg.tick >= 105) {
                        Painter.fillRect(cg.screen.graphics, 0, 0, width, height, 678533);
                    }
                    cg.anim.paint(cg.screen.graphics);
                    // At frames 176, 293, 298, 319 and 336 the scene stops on a dialog: the box,
                    // page text and a portrait are drawn, and the frame holds until keyPressed
                    // moves it on.
                    switch (cg.anim.getFrame()) {
                        case 176:
                            cg.manager.drawDialogBox();
                            cg.screen.drawDialog(null, null);
                            Painter.drawRegion(cg.screen.graphics, cg.leftPortraitImage, 60, 290, 13, 8, 44, 67, (byte) 0, 40);
                            break;
                        case 293:
                            cg.manager.drawDialogBox();
                            cg.screen.drawDialog(null, null);
                            Painter.drawRegion(cg.screen.graphics, cg.rightPortraitImage, width - 20, 240, 8, 4, 44, 59, (byte) 0, 24);
                            break;
                        case 298:
                            cg.manager.drawDialogBox();
                            cg.screen.drawDialog(null, null);
                            Painter.drawImage(cg.screen.graphics, cg.screen.heroHeadImage, 16, 240, 20);
                            break;
                        case 319:
                            cg.manager.drawDialogBox();
                            cg.screen.drawDialog(null, null);
                            Painter.drawRegion(cg.screen.graphics, cg.rightPortraitImage, width - 20, 240, 8, 4, 44, 59, (byte) 0, 24);
                            break;
                        case 336:
                            cg.manager.drawDialogBox();
                            cg.screen.drawDialog(null, null);
                            Painter.drawImage(cg.screen.graphics, cg.screen.heroHeadImage, 16, 240, 20);
                            break;
                        default:
                            // Every other frame advances one step per paint and raises cg.tick, so
                            // the background timing pauses during dialogs. Reaching the last frame
                            // sets dialogDone.
                            if (cg.anim.getFrame() < cg.anim.getFrameCount() - 1) {
                                cg.tick++;
                                cg.anim.nextFrame();
                                break;
                            }
                            if (cg.anim.getFrame() == cg.anim.getFrameCount() - 1) {
                                cg.screen.dialogDone = true;
                            }
                            break;
                    }
                    // The skip button shows for 3 of every 6 ticks, using the stateTicks that
                    // update raises for state 3.
                    if (cg.manager.stateTicks % 6 < 3) {
                        Image skipButton = cg.screen.coverButtonImage;
                        Painter.drawRegion(cg.screen.graphics, skipButton, width - 8, height - 7,
                                skipButton.getWidth() / 2, skipButton.getHeight() / 2, skipButton.getWidth() / 2,
                                skipButton.getHeight() / 2, (byte) 0, 40);
                    }
                    break;
                }
                // Reached once dialogDone is set, by the last frame or by key -7, and moves to the
                // loading screen.
                cg.screen.changeState((byte) 7);
                break;
            }
            // Main menu: six frames 35 pixels apart, labelled top to bottom with cover_ui_03
            // strips 0, 9, 1, 2, 3 and 4, a bottom-left button, and the cursor placed by
            // selection.
            case 5:
                this.graphics.setClip(0, 0, width, height);
                Painter.fillRect(this.graphics, 0, 0, width, height, 15784126);
                drawMenuBackground();
                for (int row = 0; row < 6; row++) {
                    Painter.drawImage(this.graphics, this.coverUi02Image, 67, 49 + row * 35, 20);
                }
                Painter.drawClip(this.graphics, this.coverUi03Image, 72, 54, 0, 0, this.coverUi03Image.getWidth(),
                        this.coverUi03Image.getHeight() / 10, 20);
                Painter.drawClip(this.graphics, this.coverUi03Image, 72, 89, 0, this.coverUi03Image.getHeight() / 10 * 9,
                        this.coverUi03Image.getWidth(), this.coverUi03Image.getHeight() / 10, 20);
                Painter.drawClip(this.graphics, this.coverUi03Image, 72, 125, 0, this.coverUi03Image.getHeight() / 10,
                        this.coverUi03Image.getWidth(), this.coverUi03Image.getHeight() / 10, 20);
                Painter.drawClip(this.graphics, this.coverUi03Image, 72, 158, 0, this.coverUi03Image.getHeight() / 10 << 1,
                        this.coverUi03Image.getWidth(), this.coverUi03Image.getHeight() / 10, 20);
                Painter.drawClip(this.graphics, this.coverUi03Image, 72, 193, 0, this.coverUi03Image.getHeight() / 10 * 3,
                        this.coverUi03Image.getWidth(), this.coverUi03Image.getHeight() / 10, 20);
                Painter.drawClip(this.graphics, this.coverUi03Image, 72, 229, 0, this.coverUi03Image.getHeight() / 10 << 2,
                        this.coverUi03Image.getWidth(), this.coverUi03Image.getHeight() / 10, 20);
                Painter.drawRegion(this.graphics, this.coverButtonImage, 5, height - 4, 0, 0,
                        this.coverButtonImage.getWidth() / 2, this.coverButtonImage.getHeight() / 2, (byte) 0, 36);
                switch (this.progress.selection) {
                    case 0:
                        this.menuCursor.drawAt(this.graphics, 45, 78);
                        break;
                    case 1:
                        this.menuCursor.drawAt(this.graphics, 45, 113);
                        break;
                    case 2:
                        this.menuCursor.drawAt(this.graphics, 45, 146);
                        break;
                    case 3:
                        this.menuCursor.drawAt(this.graphics, 45, 178);
                        break;
                    case 4:
                        this.menuCursor.drawAt(this.graphics, 45, 217);
                        break;
                    case 5:
                        this.menuCursor.drawAt(this.graphics, 45, 252);
                        break;
                    case 6:
                        this.menuCursor.drawAt(this.graphics, 45, 287);
                        break;
                    default:
                        break;
                }
                this.menuCursor.nextFrame();
                break;
            // Loading screen. It draws a fixed nest scene, animates the nest hero every other
            // tick, and moves the cursor 8 pixels right per frame along the leaf row; each leaf it
            // touches switches to frame 1. Once the cursor passes x 245, GameManager.lastState
            // picks the next state.
            case 7:
                Painter.fillRect(this.graphics, 0, 0, width, height, 0);
                Painter.fillRect(this.graphics, 10, 46, width - 20, 71, 11329006);
                Painter.drawRegion(this.graphics, this.cgBackImage, width / 2, 117, 15, 205, 217, 24, (byte) 0, 33);
                Painter.drawRegion(this.graphics, this.cgBackImage, 10, 117, 394, 227, 99, 73, (byte) 0, 36);
                Painter.drawRegion(this.graphics, this.cgBackImage, width - 10, 117, 252, 239, 133, 72, (byte) 0, 40);
                this.nestHeroSprite.drawAt(this.graphics, width / 2, 110);
                if (this.progress.stateTicks % 2 == 0) {
                    this.nestHeroSprite.nextFrame();
                }
                this.graphics.drawImage(this.nestImage, width / 2, 119, 33);
                for (int idx = 0; idx < this.loadLeafSprites.length; idx++) {
                    // Positions are set every frame, so the leaves stay in a row 21 pixels apart
                    // at y 244.
                    this.loadLeafSprites[idx].setPosition(idx * 21, 244);
                    this.loadLeafSprites[idx].drawAt(this.graphics, this.loadLeafSprites[idx].getX(),
                            this.loadLeafSprites[idx].getY());
                    if (GameManager.collides(this.menuCursor, this.loadLeafSprites[idx])) {
                        this.loadLeafSprites[idx].setFrameIndex(1);
                    }
                }
                this.menuCursor.translate(8, 0);
                this.menuCursor.draw(this.graphics);
                this.menuCursor.nextFrame();
                if (this.menuCursor.getX() > 245) {
                    // From the cut scene (3) go to the tutorial prompt (22). From the menu, the
                    // prompt or the tutorial, teachAccepted chooses the tutorial or the map. From
                    // the map build the level and play. From a level return to the map in
                    // fullVersion 0 or to the main menu otherwise. From state 37 go to the map in
                    // fullVersion 0, or straight into a level.
                    switch (GameManager.lastState) {
                        case 3:
                            changeState((byte) 22);
                            break;
                        case 5:
                        case 22:
                        case 23:
                            if (this.teachAccepted) {
                                changeState((byte) 23);
                                break;
                            }
                            changeState((byte) 9);
                            break;
                        case 9:
                            // loadSeasonResources must run before changeState(11), which only
                            // switches music for a level.
                            loadSeasonResources();
                            changeState((byte) 11);
                            break;
                        case 11:
                            if (GameManager.fullVersion == 0) {
                                changeState((byte) 9);
                                break;
                            }
                            changeState((byte) 5);
                            break;
                        case 37:
                            if (GameManager.fullVersion == 0) {
                                changeState((byte) 9);
                                break;
                            }
                            loadSeasonResources();
                            changeState((byte) 11);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 9:
                paintMap(width, height);
                break;
            case 11:
                drawGame();
                break;
            // The logo animation plays once, one frame per paint, then the title screen (25)
            // opens.
            case 21:
                this.anim.paint(this.graphics);
                if (this.anim.getFrame() < this.anim.getFrameCount() - 1) {
                    this.anim.nextFrame();
                    break;
                }
                changeState((byte) 25);
                break;
            case 22:
                Painter.drawString(this.graphics, "\u662f\u5426\u5f00\u542f\u6559\u7a0b", width / 2, 100, 16777215, 17);
                Painter.drawString(this.graphics, "\u662f", 8, height - 4, 16777215, 36);
                Painter.drawString(this.graphics, "\u5426", width - 8, height - 4, 16777215, 40);
                break;
            case 23:
                drawTeach();
                break;
            case 25:
                this.graphics.setClip(0, 0, width, height);
                this.graphics.drawImage(this.titleImage, width / 2, height / 2, 3);
                // The prompt blinks: shown for 3 ticks, hidden for 3.
                if (this.progress.stateTicks % 6 < 3) {
                    Painter.drawString(this.graphics, "\u6309\u4efb\u610f\u952e\u7ee7\u7eed", width >> 1, height - 35, 11722846, 17);
                }
                break;
            case 27:
                drawSoundMenu();
                break;
            case 29:
                drawHelpText();
                break;
            case 31:
                drawAboutText();
                break;
            case 33:
                drawEnding();
                break;
            // Ranking (state 35): two header boxes, five rank badges numbered 1 to 5 at 30-pixel
            // steps, and the entries of progress.scores right-aligned at width - 40 on the same
            // rows.
            case 35:
                this.graphics.setClip(0, 0, width, height);
                Painter.fillRect(this.graphics, 0, 0, width, height, 15784126);
                drawMenuBackground();
                Painter.drawImage(this.graphics, this.coverUi02Image, 0, 0, 20);
                Painter.drawClip(this.graphics, this.coverUi03Image, 5, 6, 0, this.coverUi03Image.getHeight() / 10,
                        this.coverUi03Image.getWidth(), this.coverUi03Image.getHeight() / 10, 20);
                Painter.fillRect(this.graphics, 30, 52, 68, 28, 14460009);
                Painter.fillRect(this.graphics, 33, 55, 62, 22, 16776429);
                Painter.fillRect(this.graphics, 122, 52, 90, 28, 14460009);
                Painter.fillRect(this.graphics, 125, 55, 84, 22, 16776429);
                Painter.drawClip(this.graphics, this.rankScoreImage, 48, 58, 0, 0, this.rankScoreImage.getWidth() / 2,
                        this.rankScoreImage.getHeight(), 20);
                Painter.drawClip(this.graphics, this.rankScoreImage, 150, 58, this.rankScoreImage.getWidth() / 2, 0,
                        this.rankScoreImage.getWidth() / 2, this.rankScoreImage.getHeight(), 20);
                for (int rank = 0; rank < 5; rank++) {
                    Painter.drawImage(this.graphics, this.rankImage, 36, 93 + rank * 30, 20);
                    Painter.drawNumber(this.graphics, this.bigNumberImage, rank + 1, 75, 95 + rank * 30, 16, 16, 0, false, 20);
                }
                for (int rank = 0; rank < this.progress.scores.length; rank++) {
                    Painter.drawNumber(this.graphics, this.bigNumberImage, this.progress.scores[rank], width - 40,
                            95 + rank * 30, 16, 16, 0, false, 24);
                }
                Painter.drawRegion(this.graphics, this.coverButtonImage, width - 5, height - 4, 0,
                        this.coverButtonImage.getHeight() / 2, this.coverButtonImage.getWidth() / 2,
                        this.coverButtonImage.getHeight() / 2, (byte) 0, 40);
                break;
            case 37:
                this.graphics.setClip(0, 0, width, height);
                Painter.fillRect(this.graphics, 0, 0, width, height, 15784126);
                drawMenuBackground();
                Painter.drawClip(this.graphics, this.coverUi04Image, 72, 105, 0, 0, this.coverUi04Image.getWidth(),
                        this.coverUi04Image.getHeight() / 2, 20);
                Painter.drawClip(this.graphics, this.coverUi04Image, 72, 155, 0, this.coverUi04Image.getHeight() / 2,
                        this.coverUi04Image.getWidth(), this.coverUi04Image.getHeight() / 2, 20);
                // The second option is covered by the lock image until progress.unlockedAll is
                // set; keyPressed also holds the selection at 0 until then.
                if (!this.progress.unlockedAll) {
                    Painter.drawImage(this.graphics, this.wordLockImage, 0, 155, 20);
                }
                Painter.drawRegion(this.graphics, this.coverButtonImage, 5, height - 4, 0, 0,
                        this.coverButtonImage.getWidth() / 2, this.coverButtonImage.getHeight() / 2, (byte) 0, 36);
                Painter.drawRegion(this.graphics, this.coverButtonImage, width - 5, height - 4, 0,
                        this.coverButtonImage.getHeight() / 2, this.coverButtonImage.getWidth() / 2,
                        this.coverButtonImage.getHeight() / 2, (byte) 0, 40);
                switch (this.progress.selection) {
                    case 0:
                        this.menuCursor.drawAt(this.graphics, 45, 129);
                        break;
                    case 1:
                        this.menuCursor.drawAt(this.graphics, 45, 179);
                        break;
                    default:
                        break;
                }
                this.menuCursor.nextFrame();
                break;
            case 38:
                Painter.drawString(this.graphics, "\u662f\u5426\u91cd\u65b0\u5f00\u59cb\u6e38\u620f", width / 2, height / 2 - 60, 16777215, 17);
                Painter.drawString(this.graphics, "(\u91cd\u65b0\u5f00\u59cb\u5c06\u8986\u76d6\u539f\u5b58\u6863)", width / 2,
                        height / 2 - 30, 16777215, 17);
                Painter.drawString(this.graphics, "\u662f", 8, height - 4, 16777215, 36);
                Painter.drawString(this.graphics, "\u5426", width - 8, height - 4, 16777215, 40);
                break;
            case 39:
                drawHelpMenu();
                break;
            case 40:
                Painter.drawString(this.graphics, "\u786e\u8ba4\u9000\u51fa\uff1f", width / 2, 130, 16777215, 17);
                Painter.drawString(this.graphics, "\u662f", 8, height - 4, 16777215, 36);
                Painter.drawString(this.graphics, "\u5426", width - 8, height - 4, 16777215, 40);
                break;
            case 42:
                Painter.drawImage(this.graphics, this.exitBackImage, width / 2, height / 2, 3);
                Painter.drawString(this.graphics, "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", width / 2, 100, 16777215, 17);
                Painter.drawString(this.graphics, "\u5c3d\u5728\u6e38\u620f\u9891\u9053", width / 2, 120, 16777215, 17);
                Painter.drawString(this.graphics, "wap.gamesite.example", width / 2, 140, 16777215, 17);
                Painter.drawString(this.graphics, "\u786e\u8ba4", 8, height - 4, 16777215, 36);
                Painter.drawString(this.graphics, "\u9000\u51fa", width - 8, height - 4, 16777215, 40);
                break;
            // In-game menu (state 43). In fullVersion 0 it shows five options, strips 5, 6, 2, 3
            // and 7, where the extra one leads to the map. The other mode shows four, strips 5, 2,
            // 3 and 7, moved 15 pixels lower. keyPressed maps selections with the same two
            // layouts.
            case 43:
                this.graphics.setClip(0, 0, width, height);
                Painter.fillRect(this.graphics, 0, 0, width, height, 15784126);
                drawMenuBackground();
                if (GameManager.fullVersion == 0) {
                    for (int row = 0; row < 5; row++) {
                        Painter.drawImage(this.graphics, this.coverUi02Image, 67, 60 + row * 45, 20);
                    }
                    Painter.drawClip(this.graphics, this.coverUi03Image, 73, 65, 0, this.coverUi03Image.getHeight() / 10 * 5,
                            this.coverUi03Image.getWidth(), this.coverUi03Image.getHeight() / 10, 20);
                    Painter.drawClip(this.graphics, this.coverUi03Image, 73, 110, 0, this.coverUi03Image.getHeight() / 10 * 6,
                            this.coverUi03Image.getWidth(), this.coverUi03Image.getHeight() / 10, 20);
                    Painter.drawClip(this.graphics, this.coverUi03Image, 73, 154, 0, this.coverUi03Image.getHeight() / 10 << 1,
                            this.coverUi03Image.getWidth(), this.coverUi03Image.getHeight() / 10, 20);
                    Painter.drawClip(this.graphics, this.coverUi03Image, 73, 199, 0, this.coverUi03Image.getHeight() / 10 * 3,
                            this.coverUi03Image.getWidth(), this.coverUi03Image.getHeight() / 10, 20);
                    Painter.drawClip(this.graphics, this.coverUi03Image, 73, 244, 0, this.coverUi03Image.getHeight() / 10 * 7,
                            this.coverUi03Image.getWidth(), this.coverUi03Image.getHeight() / 10, 20);
                    switch (this.progress.selection) {
                        case 0:
                            this.menuCursor.drawAt(this.graphics, 45, 89);
                            break;
                        case 1:
                            this.menuCursor.drawAt(this.graphics, 45, 134);
                            break;
                        case 2:
                            this.menuCursor.drawAt(this.graphics, 45, 177);
                            break;
                        case 3:
                            this.menuCursor.drawAt(this.graphics, 45, 219);
                            break;
                        case 4:
                            this.menuCursor.drawAt(this.graphics, 45, 264);
                            break;
                        default:
                            break;
                    }
                } else {
                    for (int row = 0; row < 4; row++) {
                        Painter.drawImage(this.graphics, this.coverUi02Image, 67, 75 + row * 45, 20);
                    }
                    Painter.drawClip(this.graphics, this.coverUi03Image, 73, 80, 0, this.coverUi03Image.getHeight() / 10 * 5,
                            this.coverUi03Image.getWidth(), this.coverUi03Image.getHeight() / 10, 20);
                    Painter.drawClip(this.graphics, this.coverUi03Image, 73, 124, 0, this.coverUi03Image.getHeight() / 10 << 1,
                            this.coverUi03Image.getWidth(), this.coverUi03Image.getHeight() / 10, 20);
                    Painter.drawClip(this.graphics, this.coverUi03Image, 73, 169, 0, this.coverUi03Image.getHeight() / 10 * 3,
                            this.coverUi03Image.getWidth(), this.coverUi03Image.getHeight() / 10, 20);
                    Painter.drawClip(this.graphics, this.coverUi03Image, 73, 214, 0, this.coverUi03Image.getHeight() / 10 * 7,
                            this.coverUi03Image.getWidth(), this.coverUi03Image.getHeight() / 10, 20);
                    switch (this.progress.selection) {
                        case 0:
                            this.menuCursor.drawAt(this.graphics, 45, 104);
                            break;
                        case 1:
                            this.menuCursor.drawAt(this.graphics, 45, 149);
                            break;
                        case 2:
                            this.menuCursor.drawAt(this.graphics, 45, 192);
                            break;
                        case 3:
                            this.menuCursor.drawAt(this.graphics, 45, 237);
                            break;
                        default:
                            break;
                    }
                }
                Painter.drawRegion(this.graphics, this.coverButtonImage, 5, height - 4, 0, 0,
                        this.coverButtonImage.getWidth() / 2, this.coverButtonImage.getHeight() / 2, (byte) 0, 36);
                this.menuCursor.nextFrame();
                break;
            case 44:
                Painter.drawString(this.graphics, "\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", width / 2, 130, 16777215, 17);
                Painter.drawString(this.graphics, "\u662f", 8, height - 4, 16777215, 36);
                Painter.drawString(this.graphics, "\u5426", width - 8, height - 4, 16777215, 40);
                break;
            case 49:
                drawSms();
                break;
            case 50:
                Painter.drawString(this.graphics, "\u662f\u5426\u9000\u51fa\u6e38\u620f\u5e76\u6fc0\u6d3b\u7f51\u7edc", width / 2, 120,
                        16777215, 17);
                Painter.drawString(this.graphics, "\u786e\u5b9a", 8, height - 4, 16777215, 36);
                Painter.drawString(this.graphics, "\u8fd4\u56de", width - 8, height - 4, 16777215, 40);
                break;
            default:
                break;
        }
        drawTransition();
    }

    // Season map with level choices and the scrolling description box
    private void paintMap(int width, int height) {
        // Draws in layers: backdrop tiles, the large map for mapIndex, four corner pieces of
        // big_map_01, lock icons on locked levels of the current chapter, the level choice marker,
        // the chapter markers, chapter locks, the cursor, the corner buttons, and last the
        // description box with its scrolling text and a border cut from dialogImage.
        Painter.fillRect(this.graphics, 0, 0, width, height, 15784126);
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 5; col++) {
                Painter.drawImage(this.graphics, this.coverUi01Image, this.backgroundOffset + col * 110,
                        col % 2 * -33 + row * 120, 20);
            }
        }
        this.bigMapSprite.drawAt(this.graphics, width / 2 + 5, 160);
        // The map sprite follows mapIndex. It is drawn before this check, so after a chapter
        // change the new map appears on the next frame, starting from frame 0.
        if (this.bigMapSprite.getAction() != this.progress.mapIndex) {
            this.bigMapSprite.setAction(this.progress.mapIndex);
            this.bigMapSprite.setFrameIndex(0);
        }
        Painter.drawRegion(this.graphics, this.bigMap01Image, 0, 0, 0, 0, 68, 88, (byte) 0, 20);
        Painter.drawRegion(this.graphics, this.bigMap01Image, width, 0, 67, 0, 82, 71, (byte) 0, 24);
        Painter.drawRegion(this.graphics, this.bigMap01Image, 0, height, 1, 108, 65, 54, (byte) 0, 36);
        Painter.drawRegion(this.graphics, this.bigMap01Image, width, height, 82, 75, 68, 87, (byte) 0, 40);
        // While a level is being chosen, each locked level of the chapter under the cursor gets
        // the small lock region (x 53 of word_lock, 23 by 24) at that level's spot on the map.
        if (this.mapSelecting) {
            switch (this.progress.mapIndex) {
                case 0:
                    for (int level = 0; level < 4; level++) {
                        if (this.progress.levelLocked[0][level]) {
                            switch (level) {
                                case 0:
                                    Painter.drawRegion(this.graphics, this.wordLockImage, 150, 88, 53, 0, 23, 24, (byte) 0, 33);
                                    break;
                                case 1:
                                    Painter.drawRegion(this.graphics, this.wordLockImage, 172, 110, 53, 0, 23, 24, (byte) 0, 33);
                                    break;
                                case 2:
                                    Painter.drawRegion(this.graphics, this.wordLockImage, 140, 130, 53, 0, 23, 24, (byte) 0, 33);
                                    break;
                                case 3:
                                    Painter.drawRegion(this.graphics, this.wordLockImage, 120, 98, 53, 0, 23, 24, (byte) 0, 33);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    break;
                case 1:
                    for (int level = 0; level < 4; level++) {
                        if (this.progress.levelLocked[1][level]) {
                            switch (level) {
                                case 0:
                                    Painter.drawRegion(this.graphics, this.wordLockImage, 178, 170, 53, 0, 23, 24, (byte) 0, 33);
                                    break;
                                case 1:
                                    Painter.drawRegion(this.graphics, this.wordLockImage, 195, 195, 53, 0, 23, 24, (byte) 0, 33);
                                    break;
                                case 2:
                                    Painter.drawRegion(this.graphics, this.wordLockImage, 176, 214, 53, 0, 23, 24, (byte) 0, 33);
                                    break;
                                case 3:
                                    Painter.drawRegion(this.graphics, this.wordLockImage, 156, 180, 53, 0, 23, 24, (byte) 0, 33);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    break;
                case 2:
                    for (int level = 0; level < 4; level++) {
                        if (this.progress.levelLocked[2][level]) {
                            switch (level) {
                                case 0:
                                    Painter.drawRegion(this.graphics, this.wordLockImage, 124, 196, 53, 0, 23, 24, (byte) 0, 33);
                                    break;
                                case 1:
                                    Painter.drawRegion(this.graphics, this.wordLockImage, 142, 235, 53, 0, 23, 24, (byte) 0, 33);
                                    break;
                                case 2:
                                    Painter.drawRegion(this.graphics, this.wordLockImage, 110, 245, 53, 0, 23, 24, (byte) 0, 33);
                                    break;
                                case 3:
                                    Painter.drawRegion(this.graphics, this.wordLockImage, 94, 210, 53, 0, 23, 24, (byte) 0, 33);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    break;
                case 3:
                    for (int level = 0; level < 4; level++) {
                        if (this.progress.levelLocked[3][level]) {
                            switch (level) {
                                case 0:
                                    Painter.drawRegion(this.graphics, this.wordLockImage, 82, 130, 53, 0, 23, 24, (byte) 0, 33);
                                    break;
                                case 1:
                                    Painter.drawRegion(this.graphics, this.wordLockImage, 95, 155, 53, 0, 23, 24, (byte) 0, 33);
                                    break;
                                case 2:
                                    Painter.drawRegion(this.graphics, this.wordLockImage, 65, 170, 53, 0, 23, 24, (byte) 0, 33);
                                    break;
                                case 3:
                                    Painter.drawRegion(this.graphics, this.wordLockImage, 52, 146, 53, 0, 23, 24, (byte) 0, 33);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        // The choice marker appears only while choosing inside an unlocked chapter. It plays its
        // frames once and stops on the last; each level change restarts it with setFrameIndex(0).
        switch (this.progress.mapIndex) {
            case 0:
                if (this.mapSelecting && !this.progress.chapterLocked[this.progress.mapIndex]) {
                    switch (this.progress.levelIndex) {
                        case 0:
                            this.choiceUiSprite.drawAt(this.graphics, 154, 86);
                            break;
                        case 1:
                            this.choiceUiSprite.drawAt(this.graphics, 172, 110);
                            break;
                        case 2:
                            this.choiceUiSprite.drawAt(this.graphics, 140, 130);
                            break;
                        case 3:
                            this.choiceUiSprite.drawAt(this.graphics, 120, 98);
                            break;
                        default:
                            break;
                    }
                    if (this.choiceUiSprite.getFrameIndex() < this.choiceUiSprite.getFrameCount() - 1) {
                        this.choiceUiSprite.nextFrame();
                    }
                }
                // Only the marker of the chapter under the cursor animates; the other three stay
                // on their current frame.
                this.bigMapCellSprites[0].nextFrame();
                break;
            case 1:
                if (this.mapSelecting && !this.progress.chapterLocked[this.progress.mapIndex]) {
                    switch (this.progress.levelIndex) {
                        case 0:
                            this.choiceUiSprite.drawAt(this.graphics, 182, 170);
                            break;
                        case 1:
                            this.choiceUiSprite.drawAt(this.graphics, 200, 190);
                            break;
                        case 2:
                            this.choiceUiSprite.drawAt(this.graphics, 180, 210);
                            break;
                        case 3:
                            this.choiceUiSprite.drawAt(this.graphics, 160, 180);
                            break;
                        default:
                            break;
                    }
                    if (this.choiceUiSprite.getFrameIndex() < this.choiceUiSprite.getFrameCount() - 1) {
                        this.choiceUiSprite.nextFrame();
                    }
                }
                this.bigMapCellSprites[1].nextFrame();
                break;
            case 2:
                if (this.mapSelecting && !this.progress.chapterLocked[this.progress.mapIndex]) {
                    switch (this.progress.levelIndex) {
                        case 0:
                            this.choiceUiSprite.drawAt(this.graphics, 124, 196);
                            break;
                        case 1:
                            this.choiceUiSprite.drawAt(this.graphics, 142, 235);
                            break;
                        case 2:
                            this.choiceUiSprite.drawAt(this.graphics, 110, 245);
                            break;
                        case 3:
                            this.choiceUiSprite.drawAt(this.graphics, 94, 210);
                            break;
                        default:
                            break;
                    }
                    if (this.choiceUiSprite.getFrameIndex() < this.choiceUiSprite.getFrameCount() - 1) {
                        this.choiceUiSprite.nextFrame();
                    }
                }
                this.bigMapCellSprites[2].nextFrame();
                break;
            case 3:
                if (this.mapSelecting && !this.progress.chapterLocked[this.progress.mapIndex]) {
                    switch (this.progress.levelIndex) {
                        case 0:
                            this.choiceUiSprite.drawAt(this.graphics, 82, 130);
                            break;
                        case 1:
                            this.choiceUiSprite.drawAt(this.graphics, 95, 155);
                            break;
                        case 2:
                            this.choiceUiSprite.drawAt(this.graphics, 65, 170);
                            break;
                        case 3:
                            this.choiceUiSprite.drawAt(this.graphics, 52, 146);
                            break;
                        default:
                            break;
                    }
                    if (this.choiceUiSprite.getFrameIndex() < this.choiceUiSprite.getFrameCount() - 1) {
                        this.choiceUiSprite.nextFrame();
                    }
                }
                this.bigMapCellSprites[3].nextFrame();
                break;
            default:
                break;
        }
        this.bigMapCellSprites[0].drawAt(this.graphics, 190, 90);
        this.bigMapCellSprites[1].drawAt(this.graphics, 215, 190);
        this.bigMapCellSprites[2].drawAt(this.graphics, 100, 200);
        this.bigMapCellSprites[3].drawAt(this.graphics, 45, 110);
        // While a chapter is being chosen the map animates every third tick; while a level is
        // being chosen it is held on frame 0.
        if (!this.mapSelecting) {
            if (this.progress.stateTicks % 3 == 0) {
                this.bigMapSprite.nextFrame();
            }
        } else {
            this.bigMapSprite.setFrameIndex(0);
        }
        // Chapter 0 has no lock position here, so only chapters 1 to 3 can show the chapter lock.
        for (int chapter = 0; chapter < 4; chapter++) {
            if (this.progress.chapterLocked[chapter]) {
                switch (chapter) {
                    case 1:
                        Painter.drawRegion(this.graphics, this.wordLockImage, 125, 160, 0, 0, 54, 19, (byte) 0, 20);
                        break;
                    case 2:
                        Painter.drawRegion(this.graphics, this.wordLockImage, 25, 205, 0, 0, 54, 19, (byte) 0, 20);
                        break;
                    case 3:
                        Painter.drawRegion(this.graphics, this.wordLockImage, 0, 80, 0, 0, 54, 19, (byte) 0, 20);
                        break;
                    default:
                        break;
                }
            }
        }
        // The cursor points at the chosen chapter's marker, a little above or beside it.
        switch (this.progress.mapIndex) {
            case 0:
                this.menuCursor.drawAt(this.graphics, 188, 70);
                break;
            case 1:
                this.menuCursor.drawAt(this.graphics, 214, 160);
                break;
            case 2:
                this.menuCursor.drawAt(this.graphics, 55, 238);
                break;
            case 3:
                this.menuCursor.drawAt(this.graphics, 45, 80);
                break;
            default:
                break;
        }
        this.menuCursor.nextFrame();
        Painter.drawRegion(this.graphics, this.coverButtonImage, 5, height - 4, 0, 0,
                this.coverButtonImage.getWidth() / 2, this.coverButtonImage.getHeight() / 2, (byte) 0, 36);
        Painter.drawRegion(this.graphics, this.coverButtonImage, width - 5, height - 4, 0,
                this.coverButtonImage.getHeight() / 2, this.coverButtonImage.getWidth() / 2,
                this.coverButtonImage.getHeight() / 2, (byte) 0, 40);
        // Description box: its bottom edge is 30 pixels above the screen bottom and its height is
        // one text line plus 10. lineHeight 16 on a 320 screen gives a box from y 264 to 290.
        int boxBottom = height - 30;
        int boxHeight = GameCanvas.lineHeight + 10;
        Painter.fillRect(this.graphics, 4, boxBottom - boxHeight + 4, width - 8, boxHeight - 8, 15784126);
        // The text starts at x 15 plus textOffset, which update lowers every tick, so the line
        // scrolls left and restarts.
        if (this.mapSelecting && !this.progress.chapterLocked[this.progress.mapIndex]) {
            Painter.drawString(this.graphics, this.detailTexts[this.progress.mapIndex][this.progress.levelIndex],
                    15 + this.textOffset, boxBottom - boxHeight + 6, 5846562, 0);
        } else {
            Painter.drawString(this.graphics, this.descriptions[this.progress.mapIndex], 15 + this.textOffset,
                    boxBottom - boxHeight + 6, 5846562, 0);
        }
        // One hundred 2-pixel steps of the border piece cover x 20 to 227 along the top and
        // bottom. The bottom copy uses transform 2 with a bottom anchor.
        for (int seg = 0; seg < 100; seg++) {
            Painter.drawRegion(this.graphics, this.dialogImage, 20 + seg * 2, boxBottom - boxHeight, 30, 2, 9, 5, (byte) 0, 20);
            Painter.drawRegion(this.graphics, this.dialogImage, 20 + seg * 2, boxBottom, 30, 2, 9, 5, (byte) 2, 36);
        }
        // Side pieces every 6 pixels, boxHeight / 6 - 2 of them; with boxHeight 26 that is 2 per
        // side.
        for (int seg = 0; seg < boxHeight / 6 - 2; seg++) {
            Painter.drawRegion(this.graphics, this.dialogImage, 0, boxBottom - boxHeight + 10 + seg * 6, 15, 9, 9, 6, (byte) 0, 20);
            Painter.drawRegion(this.graphics, this.dialogImage, width, boxBottom - boxHeight + 10 + seg * 6, 15, 9, 9, 6, (byte) 2, 24);
        }
        // Corners reuse one 22 by 13 region with transforms 0, 4, 6 and 2, one for each corner.
        Painter.drawRegion(this.graphics, this.dialogImage, 0, boxBottom - boxHeight, 15, 2, 22, 13, (byte) 0, 20);
        Painter.drawRegion(this.graphics, this.dialogImage, width - 22, boxBottom - boxHeight, 15, 2, 22, 13, (byte) 4, 20);
        Painter.drawRegion(this.graphics, this.dialogImage, 0, boxBottom, 15, 2, 22, 13, (byte) 6, 36);
        Painter.drawRegion(this.graphics, this.dialogImage, width, boxBottom, 15, 2, 22, 13, (byte) 2, 40);
    }

    /**
     * Paging keys for the help and about text (states 29 and 31). -7 goes back to lastState. -6,
     * -5, -2, 8, 53 and 56 scroll down while text remains. -4/54 and -3/52 go to the next or
     * previous page and rewind it. -1/50 scroll back up.
     */
    private void handleTextKeys() {
        switch (this.pendingKey) {
            case -7:
                changeState(GameManager.lastState);
                break;
            case -6:
            case -5:
            case -2:
            case 8:
            case 53:
            case 56:
                // Each step moves a box height minus one line, so the last visible line becomes
                // the first. With boxHeight 96 and lineHeight 16, a step is 80 pixels.
                if (this.progress.stepIndex < this.progress.pageLines[this.progress.pageIndex].length * GameCanvas.lineHeight
                        - this.progress.boxHeight) {
                    this.progress.stepIndex += this.progress.boxHeight - GameCanvas.lineHeight;
                }
                break;
            case -4:
            case 54:
                if (this.progress.pageIndex < this.progress.pageCount - 1) {
                    this.progress.pageIndex++;
                    this.progress.stepIndex = 0;
                }
                break;
            case -3:
            case 52:
                if (this.progress.pageIndex > 0) {
                    this.progress.pageIndex--;
                    this.progress.stepIndex = 0;
                }
                break;
            case -1:
            case 50:
                // Up and down steps are the same size and start from 0 on every page, so stepping
                // back from any position lands exactly on 0.
                if (this.progress.stepIndex > 0) {
                    this.progress.stepIndex -= this.progress.boxHeight - GameCanvas.lineHeight;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Routes one key press. Key 0 is ignored. While suspended only -5 or 53 resumes. Otherwise the
     * handler for GameManager.currentState runs. 50, 52, 53, 54 and 56 are the MIDP codes of the
     * digit keys 2, 4, 5, 6 and 8; each handler pairs them with negative device codes.
     */
    public final void keyPressed(int keyCode) {
        this.pendingKey = keyCode;
        if (this.pendingKey == 0) {
            return;
        }
        if (this.suspended) {
            switch (this.pendingKey) {
                case -5:
                case 53:
                    this.suspended = false;
                    try {
                        // Each player restarts only if its setting is on and the player exists; a
                        // failure leaves both stopped.
                        if (this.progress.musicOn && this.progress.musicPlayer != null) {
                            this.progress.musicPlayer.start();
                        }
                        if (this.progress.effectsOn && this.progress.sfxPlayer != null) {
                            this.progress.sfxPlayer.start();
                        }
                    } catch (Exception ex) {
                        // Playback stays stopped when the players cannot resume
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        switch (GameManager.currentState) {
            case 1:
                // Answers to the sound prompt count only after the 20 logo ticks. -7 turns music
                // and effects off, -6 turns both on, and either way the title (25) follows.
                if (this.progress.stateTicks >= 20) {
                    switch (this.pendingKey) {
                        case -7:
                            this.progress.musicOn = false;
                            this.progress.effectsOn = false;
                            changeState((byte) 25);
                            break;
                        case -6:
                            this.progress.musicOn = true;
                            this.progress.effectsOn = true;
                            changeState((byte) 25);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 3:
                // Cut scene keys. -7 skips the rest of the scene. The confirm keys act only on the
                // five dialog frames: they scroll the page while text remains, then move to the
                // next page if there is one, and in both cases step the animation past the dialog
                // frame. Each dialog stop therefore shows one page, and the next stop shows the
                // next page.
                if (this.progress.cgScreen != null) {
                    CgScreen cg = this.progress.cgScreen;
                    switch (this.pendingKey) {
                        case -7:
                            cg.screen.dialogDone = true;
                            break;
                        case -6:
                        case -5:
                        case 53:
                            switch (cg.anim.getFrame()) {
                                case 176:
                                case 293:
                                case 298:
                                case 319:
                                case 336:
                                    if (cg.manager.stepIndex < cg.manager.pageLines[cg.manager.pageIndex].length
                                            * GameCanvas.lineHeight - cg.manager.boxHeight) {
                                        cg.manager.stepIndex += cg.manager.boxHeight - GameCanvas.lineHeight;
                                        break;
                                    }
                                    if (cg.manager.pageIndex < cg.manager.pageCount - 1) {
                                        cg.manager.pageIndex++;
                                        cg.manager.stepIndex = 0;
                                        cg.anim.nextFrame();
                                        break;
                                    }
                                    cg.anim.nextFrame();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            // Main menu confirm: 0 loads record 3 and opens state 37. 1 sets fullVersion 0, loads
            // records 1 and 3 and opens loading with nextAction 7. 2 sets fullVersion 1, loads
            // record 11 and shows the ranking (35). 3 opens sound, 4 help, and 5 the exit prompt
            // with nextAction 40.
            case 5:
                switch (this.pendingKey) {
                    case -6:
                    case -5:
                    case 8:
                    case 53:
                        switch (this.progress.selection) {
                            case 0:
                                this.progress.loadRecord((byte) 3);
                                changeState((byte) 37);
                                break;
                            case 1:
                                GameManager.fullVersion = 0;
                                this.progress.loadRecord((byte) 1);
                                this.progress.loadRecord((byte) 3);
                                GameManager.nextAction = 7;
                                changeState((byte) 7);
                                break;
                            case 2:
                                GameManager.fullVersion = 1;
                                this.progress.loadRecord((byte) 11);
                                changeState((byte) 35);
                                break;
                            case 3:
                                changeState((byte) 27);
                                break;
                            case 4:
                                changeState((byte) 39);
                                break;
                            case 5:
                                GameManager.nextAction = 40;
                                changeState((byte) 40);
                                break;
                            default:
                                break;
                        }
                        break;
                    case -2:
                    case 56:
                        // The selection wraps: with optionCount 6, moving down from 5 gives 0, and
                        // moving up from 0 gives 5.
                        if (this.progress.selection < this.progress.optionCount - 1) {
                            this.progress.selection++;
                            break;
                        }
                        this.progress.selection = 0;
                        break;
                    case -1:
                    case 50:
                        if (this.progress.selection > 0) {
                            this.progress.selection--;
                            break;
                        }
                        this.progress.selection = this.progress.optionCount - 1;
                        break;
                    default:
                        break;
                }
                break;
            // Map keys work in two modes. Choosing a chapter: -7 returns to the main menu, confirm
            // starts level choice, and the direction keys cycle mapIndex 0 to 3 with wrap.
            // Choosing a level: in a locked chapter only -7 works; otherwise -7 backs out, confirm
            // starts an unlocked level, and the direction keys move only onto unlocked levels.
            case 9:
                if (this.mapSelecting) {
                    if (!this.progress.chapterLocked[this.progress.mapIndex]) {
                        switch (this.pendingKey) {
                            case -7:
                                this.mapSelecting = false;
                                this.progress.levelIndex = 0;
                                this.choiceUiSprite.setFrameIndex(0);
                                break;
                            case -6:
                            case -5:
                            case 8:
                            case 53:
                                if (!this.progress.levelLocked[this.progress.mapIndex][this.progress.levelIndex]) {
                                    this.mapSelecting = false;
                                    this.choiceUiSprite.setFrameIndex(0);
                                    // Chapter and level for loadSeasonResources are copied from
                                    // the map cursor before the loading screen opens.
                                    this.progress.levelNumber = this.progress.levelIndex;
                                    this.progress.chapterNumber = this.progress.mapIndex;
                                    changeState((byte) 7);
                                }
                                break;
                            case -4:
                            case -2:
                            case 54:
                            case 56:
                                // The cursor moves only onto an unlocked neighbour. With only
                                // levels 0 and 1 unlocked, moving forward from 1 stays on 1
                                // because 2 is locked. From 3 it wraps to 0 only if 0 is unlocked.
                                if (this.progress.levelIndex < 3) {
                                    if (!this.progress.levelLocked[this.progress.mapIndex][this.progress.levelIndex + 1]) {
                                        this.progress.levelIndex++;
                                    }
                                } else if (!this.progress.levelLocked[this.progress.mapIndex][0]) {
                                    this.progress.levelIndex = 0;
                                }
                                this.choiceUiSprite.setFrameIndex(0);
                                break;
                            case -3:
                            case -1:
                            case 50:
                            case 52:
                                if (this.progress.levelIndex > 0) {
                                    if (!this.progress.levelLocked[this.progress.mapIndex][this.progress.levelIndex - 1]) {
                                        this.progress.levelIndex--;
                                    }
                                } else if (!this.progress.levelLocked[this.progress.mapIndex][3]) {
                                    this.progress.levelIndex = 3;
                                }
                                this.choiceUiSprite.setFrameIndex(0);
                                break;
                            default:
                                break;
                        }
                    } else if (this.pendingKey == -7) {
                        this.mapSelecting = false;
                        this.progress.levelIndex = 0;
                        this.choiceUiSprite.setFrameIndex(0);
                    }
                } else {
                    switch (this.pendingKey) {
                        case -7:
                            changeState((byte) 5);
                            break;
                        case -6:
                        case -5:
                        case 8:
                        case 53:
                            this.mapSelecting = true;
                            break;
                        case -4:
                        case -2:
                        case 54:
                        case 56:
                            if (this.progress.mapIndex < 3) {
                                this.progress.mapIndex++;
                                break;
                            }
                            this.progress.mapIndex = 0;
                            break;
                        case -3:
                        case -1:
                        case 50:
                        case 52:
                            if (this.progress.mapIndex > 0) {
                                this.progress.mapIndex--;
                                break;
                            }
                            this.progress.mapIndex = 3;
                            break;
                        default:
                            break;
                    }
                }
                // Any key on the map restarts the description text from offset 0.
                this.textOffset = 0;
                break;
            // Level keys depend on LevelRunner.phase: 1 is normal play, 2 the dialog pages, 4 the
            // pause box, and 5 the flying phase. Phase 3, set when a level is built, ignores keys.
            case 11:
                switch (LevelRunner.phase) {
                    case 1:
                        switch (this.pendingKey) {
                            case -7:
                                // Pausing is refused while the hero shows action 12 or 8.
                                // Otherwise it freezes and stops the player and moves to phase 4.
                                if (this.heroSprite.getAction() != 12 && this.heroSprite.getAction() != 8) {
                                    this.stage.transitioning = true;
                                    this.player.frozen = true;
                                    this.stage.pauseMenu = true;
                                    this.player.velX = 0;
                                    this.player.velY = 0;
                                    LevelRunner.phase = 4;
                                }
                                break;
                            // -6 opens the in-game menu. nextAction 43 makes changeState keep the
                            // level's resources.
                            case -6:
                                GameManager.nextAction = 43;
                                changeState((byte) 43);
                                break;
                            case -5:
                            case 8:
                            case 53:
                                // Each shot clears fireReady, and nothing in this class sets it
                                // again, so another shot waits until the runner re-arms it.
                                if (this.stage.fireReady) {
                                    this.stage.fireReady = false;
                                    this.stage.fire();
                                }
                                break;
                            case -4:
                            case 54:
                                // The turn action is set only when the hero is on the ground in
                                // player state 5; the direction is set either way.
                                if (!this.player.falling && this.player.state == 5) {
                                    this.heroSprite.setAction(4);
                                    this.heroSprite.setFrameIndex(0);
                                }
                                PlayerController.direction = 4;
                                break;
                            case -3:
                            case 52:
                                if (!this.player.falling && this.player.state == 5) {
                                    this.heroSprite.setAction(10);
                                    this.heroSprite.setFrameIndex(0);
                                }
                                PlayerController.direction = 3;
                                break;
                            case -2:
                            case 56:
                                PlayerController.direction = 2;
                                break;
                            case -1:
                            case 50:
                                // A jump needs jumping enabled, layout 2, not falling, ready, and
                                // a tile underfoot (platformIndex not -1). It clears ready, starts
                                // jumpIndex at 0, shows action 6 and sets player state 2.
                                if (!this.player.jumpDisabled && levelType == 2 && !this.player.falling
                                        && this.player.ready && this.player.platformIndex != -1) {
                                    this.player.ready = false;
                                    this.player.jumpIndex = 0;
                                    this.heroSprite.setAction(6);
                                    this.heroSprite.setFrameIndex(0);
                                    this.player.state = 2;
                                }
                                PlayerController.direction = 1;
                                break;
                            default:
                                break;
                        }
                        break;
                    // Dialog inside a level. Confirm scrolls the page, then turns it. After the
                    // last page it marks tutorialSeen[chapter][level][tutorialId], unfreezes the
                    // player and resumes phase 5 if flying (vertical speed scrollSpeed) or phase 1
                    // otherwise. On level 3, dialog 3 also activates the boss.
                    case 2:
                        switch (this.pendingKey) {
                            case -6:
                            case -5:
                            case 8:
                            case 53:
                                if (this.progress.stepIndex < this.progress.pageLines[this.progress.pageIndex].length
                                        * GameCanvas.lineHeight - this.progress.boxHeight) {
                                    this.progress.stepIndex += this.progress.boxHeight - GameCanvas.lineHeight;
                                    break;
                                }
                                if (this.progress.pageIndex < this.progress.pageCount - 1) {
                                    this.progress.pageIndex++;
                                } else {
                                    if (this.progress.levelNumber == 3 && this.stage.tutorialId == 3) {
                                        this.stage.bossActive = true;
                                    }
                                    this.stage.idle = true;
                                    this.progress.tutorialSeen[this.progress.chapterNumber][this.progress.levelNumber][this.stage.tutorialId] = true;
                                    this.stage.transitioning = false;
                                    this.player.frozen = false;
                                    this.progress.pageIndex = 0;
                                    if (this.player.flying) {
                                        this.player.velX = 0;
                                        this.player.velY = this.scrollSpeed;
                                        LevelRunner.phase = 5;
                                    } else {
                                        LevelRunner.phase = 1;
                                    }
                                }
                                // Reached after a page turn or the dialog end, so the next page or
                                // dialog starts unscrolled.
                                this.progress.stepIndex = 0;
                                this.stage.stepCount = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    // Only -5 or 53 closes the pause box, and only while the runner is still
                    // transitioning with pauseMenu set.
                    case 4:
                        switch (this.pendingKey) {
                            case -5:
                            case 53:
                                if (this.stage.transitioning && this.stage.pauseMenu) {
                                    this.stage.transitioning = false;
                                    this.player.frozen = false;
                                    this.stage.pauseMenu = false;
                                    LevelRunner.phase = 1;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    // While flying there are no turn actions or jumps; keys set only the
                    // direction, open the menu or fire.
                    case 5:
                        switch (this.pendingKey) {
                            case -6:
                                GameManager.nextAction = 43;
                                changeState((byte) 43);
                                break;
                            case -5:
                            case 53:
                                if (this.stage.fireReady) {
                                    this.stage.fireReady = false;
                                    this.stage.fire();
                                }
                                break;
                            case -4:
                            case 54:
                                PlayerController.direction = 4;
                                break;
                            case -3:
                            case 52:
                                PlayerController.direction = 3;
                                break;
                            case -2:
                            case 56:
                                PlayerController.direction = 2;
                                break;
                            case -1:
                            case 50:
                                PlayerController.direction = 1;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Tutorial prompt: -7 declines and opens loading, which then leads to the map; confirm
            // accepts and opens the tutorial directly.
            case 22:
                switch (this.pendingKey) {
                    case -7:
                        this.teachAccepted = false;
                        changeState((byte) 7);
                        break;
                    case -6:
                    case -5:
                    case 8:
                    case 53:
                        this.teachAccepted = true;
                        changeState((byte) 23);
                        break;
                    default:
                        break;
                }
                break;
            // Tutorial keys. During the question, confirm answers it: selection 0 clears
            // teachAccepted and moves on to the next page, while any other selection sets
            // teachAccepted and opens loading, which starts the tutorial again. Otherwise confirm
            // scrolls the page, then moves to the next page and the next attempts value, resetting
            // the counters drawTeach uses.
            case 23:
                switch (this.pendingKey) {
                    case -6:
                    case -5:
                    case 8:
                    case 53:
                        if (this.waitingChoice) {
                            if (this.progress.selection == 0) {
                                this.teachAccepted = false;
                                this.progress.attempts++;
                                this.progress.frameCounter = 0;
                                break;
                            }
                            this.teachAccepted = true;
                            this.progress.attempts = 0;
                            changeState((byte) 7);
                            break;
                        }
                        if (this.progress.stepIndex < this.progress.pageLines[this.progress.pageIndex].length
                                * GameCanvas.lineHeight - this.progress.boxHeight) {
                            this.progress.stepIndex += this.progress.boxHeight - GameCanvas.lineHeight;
                            break;
                        }
                        this.progress.pageIndex++;
                        this.progress.stepIndex = 0;
                        this.progress.attempts++;
                        this.stage.stepCount = 0;
                        this.progress.frameCounter = 0;
                        break;
                    case -2:
                    case 56:
                        if (this.waitingChoice) {
                            if (this.progress.selection < this.progress.optionCount - 1) {
                                this.progress.selection++;
                            } else {
                                this.progress.selection = 0;
                            }
                        }
                        break;
                    case -1:
                    case 50:
                        if (this.waitingChoice) {
                            if (this.progress.selection > 0) {
                                this.progress.selection--;
                            } else {
                                this.progress.selection = this.progress.optionCount - 1;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Any key on the title screen opens the main menu.
            case 25:
                changeState((byte) 5);
                break;
            // Sound menu: -7 returns to lastState with restoreSelection set. Confirm on 0 turns
            // music and effects on and starts track 2 if music was off. Any other selection turns
            // both off and closes player 1.
            case 27:
                switch (this.pendingKey) {
                    case -7:
                        this.progress.restoreSelection = true;
                        changeState(GameManager.lastState);
                        break;
                    case -6:
                    case -5:
                    case 8:
                    case 53:
                        if (this.progress.selection == 0) {
                            if (!this.progress.musicOn) {
                                this.progress.musicOn = true;
                                this.progress.effectsOn = true;
                                this.progress.closePlayer((byte) 1);
                                this.progress.playSound((byte) 1, (byte) 2);
                                this.progress.startPlayer((byte) 1);
                            }
                            break;
                        }
                        this.progress.musicOn = false;
                        this.progress.effectsOn = false;
                        this.progress.closePlayer((byte) 1);
                        break;
                    case -2:
                    case 56:
                        if (this.progress.selection < this.progress.optionCount - 1) {
                            this.progress.selection++;
                            break;
                        }
                        this.progress.selection = 0;
                        break;
                    case -1:
                    case 50:
                        if (this.progress.selection > 0) {
                            this.progress.selection--;
                            break;
                        }
                        this.progress.selection = this.progress.optionCount - 1;
                        break;
                    default:
                        break;
                }
                break;
            case 29:
                handleTextKeys();
                break;
            case 31:
                handleTextKeys();
                break;
            case 35:
                switch (this.pendingKey) {
                    case -7:
                        changeState(GameManager.lastState);
                        break;
                    default:
                        break;
                }
                break;
            // State 37: 0 opens the restart prompt (38). 1 starts endless play on a random chapter
            // and level, each from nextInt(4) and so 0 to 3, then opens loading. Until unlockedAll
            // is set, the direction keys hold the selection at 0.
            case 37:
                switch (this.pendingKey) {
                    case -7:
                        changeState((byte) 5);
                        break;
                    case -6:
                    case -5:
                    case 8:
                    case 53:
                        switch (this.progress.selection) {
                            case 0:
                                changeState((byte) 38);
                                break;
                            case 1:
                                this.progress.chapterNumber = this.progress.random.nextInt(4);
                                this.progress.levelNumber = this.progress.random.nextInt(4);
                                this.progress.loadRecord((byte) 11);
                                GameManager.fullVersion = 1;
                                GameManager.nextAction = 7;
                                changeState((byte) 7);
                                break;
                            default:
                                break;
                        }
                        break;
                    case -2:
                    case 56:
                        if (this.progress.unlockedAll) {
                            if (this.progress.selection < this.progress.optionCount - 1) {
                                this.progress.selection++;
                                break;
                            }
                            this.progress.selection = 0;
                            break;
                        }
                        this.progress.selection = 0;
                        break;
                    case -1:
                    case 50:
                        if (this.progress.unlockedAll) {
                            if (this.progress.selection > 0) {
                                this.progress.selection--;
                                break;
                            }
                            this.progress.selection = this.progress.optionCount - 1;
                            break;
                        }
                        this.progress.selection = 0;
                        break;
                    default:
                        break;
                }
                break;
            // Restart confirmed: progress is reset, fullVersion goes to 0, and the cut scene (3)
            // plays with loading queued as nextAction.
            case 38:
                switch (this.pendingKey) {
                    case -7:
                        changeState(GameManager.lastState);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        this.progress.resetProgress();
                        GameManager.fullVersion = 0;
                        GameManager.nextAction = 7;
                        changeState((byte) 3);
                        break;
                    default:
                        break;
                }
                break;
            case 39:
                switch (this.pendingKey) {
                    case -7:
                        // Back from the help chooser depends on where it was opened; the in-game
                        // menu clears helpFromMainMenu before opening it.
                        if (this.helpFromMainMenu) {
                            changeState((byte) 5);
                            break;
                        }
                        this.helpFromMainMenu = true;
                        changeState((byte) 43);
                        break;
                    case -6:
                    case -5:
                    case 8:
                    case 53:
                        if (this.progress.selection == 0) {
                            changeState((byte) 29);
                            break;
                        }
                        changeState((byte) 31);
                        break;
                    case -2:
                    case 56:
                        if (this.progress.selection < this.progress.optionCount - 1) {
                            this.progress.selection++;
                            break;
                        }
                        this.progress.selection = 0;
                        break;
                    case -1:
                    case 50:
                        if (this.progress.selection > 0) {
                            this.progress.selection--;
                            break;
                        }
                        this.progress.selection = this.progress.optionCount - 1;
                        break;
                    default:
                        break;
                }
                break;
            // Exit prompt: -7 returns to lastState; confirm calls the MIDlet's destroyApp(true)
            // and prints a MIDletStateChangeException if one is thrown.
            case 40:
                switch (this.pendingKey) {
                    case -7:
                        changeState(GameManager.lastState);
                        break;
                    case -6:
                    case -5:
                    case 8:
                    case 53:
                        try {
                            _Project.instance.destroyApp(true);
                        } catch (MIDletStateChangeException ex) {
                            ex.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
                break;
            // -7 quits the application; confirm opens the configured address through
            // GameManager.openUrl.
            case 42:
                switch (this.pendingKey) {
                    case -7:
                        try {
                            _Project.instance.destroyApp(true);
                        } catch (MIDletStateChangeException ex) {
                            ex.printStackTrace();
                        }
                        break;
                    case -6:
                    case -5:
                    case 8:
                    case 53:
                        GameManager.openUrl("http://portal.example/gamecms/go/jpgd");
                        break;
                    default:
                        break;
                }
                break;
            // In-game menu confirm, with two layouts matching paint: in fullVersion 0 the options
            // are resume (11), map (9), sound (27), help (39) and quit (44); in the other mode the
            // map entry is absent. Each sets nextAction to the state it opens, except the map.
            case 43:
                switch (this.pendingKey) {
                    case -6:
                    case -5:
                    case 8:
                    case 53:
                        if (GameManager.fullVersion == 0) {
                            switch (this.progress.selection) {
                                case 0:
                                    GameManager.nextAction = 11;
                                    changeState((byte) 11);
                                    break;
                                case 1:
                                    changeState((byte) 9);
                                    break;
                                case 2:
                                    GameManager.nextAction = 27;
                                    changeState((byte) 27);
                                    break;
                                case 3:
                                    this.helpFromMainMenu = false;
                                    GameManager.nextAction = 39;
                                    changeState((byte) 39);
                                    break;
                                case 4:
                                    GameManager.nextAction = 44;
                                    changeState((byte) 44);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        switch (this.progress.selection) {
                            case 0:
                                GameManager.nextAction = 11;
                                changeState((byte) 11);
                                break;
                            case 1:
                                GameManager.nextAction = 27;
                                changeState((byte) 27);
                                break;
                            case 2:
                                this.helpFromMainMenu = false;
                                GameManager.nextAction = 39;
                                changeState((byte) 39);
                                break;
                            case 3:
                                GameManager.nextAction = 44;
                                changeState((byte) 44);
                                break;
                            default:
                                break;
                        }
                        break;
                    case -2:
                    case 56:
                        if (this.progress.selection < this.progress.optionCount - 1) {
                            this.progress.selection++;
                            break;
                        }
                        this.progress.selection = 0;
                        break;
                    case -1:
                    case 50:
                        if (this.progress.selection > 0) {
                            this.progress.selection--;
                            break;
                        }
                        this.progress.selection = this.progress.optionCount - 1;
                        break;
                    default:
                        break;
                }
                break;
            // Quit to menu: nextAction 5 makes changeState free the level's resources, and the
            // runner reference is then dropped here too.
            case 44:
                switch (this.pendingKey) {
                    case -7:
                        changeState(GameManager.lastState);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        GameManager.nextAction = 5;
                        changeState((byte) 5);
                        this.stage = null;
                        break;
                    default:
                        break;
                }
                break;
            // Payment keys by payState. In state 1, -7 cancels, -6 sends and -2/56 and -1/50
            // scroll the text. In state 3, -7 finishes if the last send succeeded and the count
            // reached the limit, and cancels otherwise; confirm after a success sends the next
            // message or finishes at the limit, and after a failure cancels. Both paths reset the
            // sender status to 0.
            case 49:
                switch (this.progress.payState) {
                    case 1:
                        switch (this.pendingKey) {
                            case -7:
                                this.progress.cancelSms();
                                break;
                            case -6:
                                this.progress.sendSms();
                                break;
                            case -2:
                            case 56:
                                if (this.progress.stepIndex < this.progress.pageLines[this.progress.pageIndex].length
                                        * GameCanvas.lineHeight - this.progress.boxHeight) {
                                    this.progress.stepIndex += this.progress.boxHeight - GameCanvas.lineHeight;
                                }
                                break;
                            case -1:
                            case 50:
                                if (this.progress.stepIndex > 0) {
                                    this.progress.stepIndex -= this.progress.boxHeight - GameCanvas.lineHeight;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 3:
                        switch (this.pendingKey) {
                            case -7:
                                if (this.progress.smsSender.getStatus() == 1
                                        && this.progress.progress[0] >= this.progress.limits[0]) {
                                    this.progress.finishSms();
                                } else {
                                    this.progress.cancelSms();
                                }
                                this.progress.smsSender.setStatus((byte) 0);
                                break;
                            case -6:
                            case -5:
                            case 53:
                                if (this.progress.smsSender.getStatus() == 1) {
                                    if (this.progress.progress[0] >= this.progress.limits[0]) {
                                        this.progress.finishSms();
                                    } else {
                                        this.progress.sendSms();
                                    }
                                } else {
                                    this.progress.cancelSms();
                                }
                                this.progress.smsSender.setStatus((byte) 0);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Network prompt: -7 returns to lastState; confirm opens the configured address.
            case 50:
                switch (this.pendingKey) {
                    case -7:
                        changeState(GameManager.lastState);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        GameManager.openUrl("http://portal.example/gamecms/go/jpgd");
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Cleared so the same key is not handled again.
        this.pendingKey = 0;
    }

    /**
     * Acts only in a level. Releasing any key clears the direction. In phase 5, releasing -2/56 or
     * -1/50 resets vertical speed to 3 while the runner transitions and the hero flies, or to
     * scrollSpeed otherwise. In phase 1, releasing -4/54 or -3/52 puts a hero in player state 5
     * back to action 9. Other phases leave pendingCommand for update to clear.
     */
    public final void keyReleased(int keyCode) {
        this.pendingCommand = keyCode;
        if (this.pendingCommand != 0) {
            switch (GameManager.currentState) {
                case 11:
                    PlayerController.direction = 0;
                    if (LevelRunner.phase == 5) {
                        switch (this.pendingCommand) {
                            case -2:
                            case 56:
                                if (this.stage.transitioning) {
                                    if (this.player.flying) {
                                        this.player.velY = 3;
                                    }
                                    break;
                                }
                                this.player.velY = this.scrollSpeed;
                                break;
                            case -1:
                            case 50:
                                if (this.stage.transitioning) {
                                    if (this.player.flying) {
                                        this.player.velY = 3;
                                    }
                                    break;
                                }
                                this.player.velY = this.scrollSpeed;
                                break;
                            default:
                                break;
                        }
                        this.pendingCommand = 0;
                        return;
                    }
                    if (LevelRunner.phase == 1) {
                        switch (this.pendingCommand) {
                            case -4:
                            case 54:
                                if (this.player.state == 5) {
                                    this.heroSprite.setAction(9);
                                    this.heroSprite.setFrameIndex(0);
                                }
                                break;
                            case -3:
                            case 52:
                                if (this.player.state == 5) {
                                    this.heroSprite.setAction(9);
                                    this.heroSprite.setFrameIndex(0);
                                }
                                break;
                            default:
                                break;
                        }
                        this.pendingCommand = 0;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs one tick of game logic. While GameManager.stateChanged is false, a call only sets it
     * back to true, which skips that tick. When not suspended and no wipe is running, it advances
     * the current state's timers, text and backdrop scrolling and the level camera. When a wipe is
     * running, it counts transitionCounter and, once covering finishes, enters the queued state
     * and starts uncovering.
     */
    public final void update() {
        if (GameManager.stateChanged) {
            if (!this.suspended) {
                if (!this.transitioning) {
                    // Screen shake runs before the state logic whenever progress.shaking is set.
                    if (this.progress.shaking) {
                        this.progress.shakeScreen();
                    }
                    switch (GameManager.currentState) {
                        case 3:
                            if (this.progress.cgScreen != null) {
                                this.progress.cgScreen.manager.stateTicks++;
                            }
                            break;
                        case 5:
                        case 27:
                        case 29:
                        case 31:
                        case 35:
                        case 37:
                        case 39:
                        case 43:
                            // Menu backdrop scroll: the offset goes 0, -1, ..., -219 and then back
                            // to 0.
                            if (this.backgroundOffset <= -219) {
                                this.backgroundOffset = 0;
                            } else {
                                this.backgroundOffset = this.backgroundOffset - 1;
                            }
                            break;
                        case 7:
                            this.progress.stateTicks++;
                            break;
                        // The map also scrolls the backdrop and moves its text 2 pixels per tick.
                        // The text restarts once its full width has passed its start; a 300-pixel
                        // text restarts after 150 ticks.
                        case 9: {
                            this.progress.stateTicks++;
                            if (this.backgroundOffset <= -219) {
                                this.backgroundOffset = 0;
                            } else {
                                this.backgroundOffset = this.backgroundOffset - 1;
                            }
                            int descriptionWidth = GameCanvas.font.stringWidth(this.descriptions[this.progress.mapIndex]);
                            int detailWidth = GameCanvas.font.stringWidth(
                                    this.detailTexts[this.progress.mapIndex][this.progress.levelIndex]);
                            // The width tested matches the text paintMap draws: detailTexts while
                            // choosing a level in an unlocked chapter, descriptions otherwise.
                            if (this.mapSelecting && !this.progress.chapterLocked[this.progress.mapIndex]) {
                                if (this.textOffset <= -detailWidth) {
                                    this.textOffset = 0;
                                    break;
                                }
                                this.textOffset -= 2;
                                break;
                            }
                            if (this.textOffset <= -descriptionWidth) {
                                this.textOffset = 0;
                                break;
                            }
                            this.textOffset -= 2;
                            break;
                        }
                        case 11:
                            // Layout 2 goes from -3 to -5 when progressCount is exactly 100 and to
                            // -6 at exactly 150; layout 8 goes from 4 to 5 and then 6.
                            if (GameManager.fullVersion == 1) {
                                // Endless mode speeds up as the climb goes on
                                switch (levelType) {
                                    case 2:
                                        if (this.stage.progressCount == 100) {
                                            this.scrollSpeed = -5;
                                            break;
                                        }
                                        if (this.stage.progressCount == 150) {
                                            this.scrollSpeed = -6;
                                        }
                                        break;
                                    case 8:
                                        if (this.stage.progressCount == 100) {
                                            this.scrollSpeed = 5;
                                            break;
                                        }
                                        if (this.stage.progressCount == 150) {
                                            this.scrollSpeed = 6;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // stage is null after the quit prompt drops it, and then all level
                            // logic is skipped.
                            if (this.stage != null) {
                                if (!this.stage.transitioning) {
                                    switch (levelType) {
                                        case 2:
                                            // Layout 2 stops the camera once tile 0's top edge
                                            // plus scrollY is above screenHeight / 2 - 40 (120 on
                                            // a 320 screen). If the hero then stands on tile 0,
                                            // the level completes, except level 3 in fullVersion
                                            // 0, which puts the runner into its transition state
                                            // instead.
                                            if (this.stage.tileSprites[0].getY() - this.stage.tileSprites[0].getHeight() + this.scrollY
                                                    < GameCanvas.screenHeight / 2 - 40) {
                                                if (this.player.platformIndex == 0) {
                                                    if (GameManager.fullVersion == 0) {
                                                        if (this.progress.levelNumber == 3) {
                                                            this.stage.transitioning = true;
                                                            break;
                                                        }
                                                        this.stage.levelComplete = true;
                                                        break;
                                                    }
                                                    this.stage.levelComplete = true;
                                                }
                                                break;
                                            }
                                            // Otherwise the camera keeps the hero at least 80
                                            // pixels below scrollY. With scrollY -500 and the hero
                                            // at -430, the overshoot is 10 and scrollY becomes
                                            // -510. If there is no overshoot it scrolls by
                                            // scrollSpeed.
                                            int overshoot = this.scrollY + 80 - this.heroSprite.getY();
                                            if (overshoot > 0) {
                                                this.scrollY -= overshoot;
                                                break;
                                            }
                                            this.scrollY += this.scrollSpeed;
                                            break;
                                        case 8:
                                            // Layout 8 stops the camera once the last tile's y
                                            // minus scrollY is below screenHeight / 2 + 30 (190 on
                                            // a 320 screen). Standing on the last tile then
                                            // completes the level, with the same level 3 exception
                                            // as layout 2.
                                            if (this.stage.tileSprites[this.stage.tileCount - 1].getY() - this.scrollY
                                                    < GameCanvas.screenHeight / 2 + 30) {
                                                if (this.player.platformIndex == this.stage.tileCount - 1) {
                                                    if (GameManager.fullVersion == 0) {
                                                        if (this.progress.levelNumber == 3) {
                                                            this.stage.transitioning = true;
                                                            break;
                                                        }
                                                        this.stage.levelComplete = true;
                                                        break;
                                                    }
                                                    this.stage.levelComplete = true;
                                                }
                                                break;
                                            }
                                            this.scrollY += this.scrollSpeed;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // The runner, the player and a backdrop offset wrapping at -249
                                // advance on every level tick, even after the camera has stopped.
                                this.progress.stateTicks++;
                                this.stage.update();
                                this.player.updateMovement();
                                if (this.backgroundOffset <= -249) {
                                    this.backgroundOffset = 0;
                                } else {
                                    this.backgroundOffset = this.backgroundOffset - 1;
                                }
                                // A key released since the last tick stops the direction here when
                                // keyReleased did not clear it.
                                if (this.pendingCommand != 0) {
                                    PlayerController.direction = 0;
                                    this.pendingCommand = 0;
                                }
                            }
                            break;
                        case 25:
                            this.progress.stateTicks++;
                            break;
                        case 33:
                            this.progress.stateTicks++;
                            break;
                        case 49:
                            // When the sender reports done with a status other than 4, its done
                            // flag is reset and the result page (payState 3) is shown.
                            if (this.progress.smsSender.isDone() && this.progress.smsSender.getStatus() != 4) {
                                this.progress.smsSender.setDone(false);
                                this.progress.payState = 3;
                            }
                            break;
                        default:
                            break;
                    }
                }
                // Covering raises transitionCounter each tick while it is at most
                // transitionLength, which takes length + 1 ticks. On the next tick the queued
                // state is entered behind the covered screen.
                if (this.transitioning) {
                    if (this.transitionCounter <= this.transitionLength) {
                        this.transitionCounter++;
                        return;
                    }
                    // End of the uncovering half: every wipe field goes back to 0, so the next
                    // wipe starts clean.
                    if (this.transitionReverse) {
                        this.transitioning = false;
                        this.transitionCounter = 0;
                        this.transitionLength = 0;
                        this.tileW = 0;
                        this.tileH = 0;
                        this.stepX = 0;
                        this.stepY = 0;
                        this.transitionIdle = 0;
                        return;
                    }
                    // With nextAction -1 no state change is made, but the wipe still turns around
                    // and uncovers.
                    if (GameManager.nextAction != -1) {
                        changeState(GameManager.nextAction);
                    }
                    // Switch the finished closing effect into its opening half
                    this.transitionReverse = true;
                    this.transitioning = true;
                    this.transitionCounter = 0;
                    // Sizes for the uncovering half are set per shape. Shape 1 with 16-pixel rows
                    // and step 2 needs 8 ticks to shrink each band from 16 to 0, which matches its
                    // length of 8.
                    switch (this.pendingScene) {
                        case 1:
                            this.transitionLength = 8;
                            this.tileH = 16;
                            this.stepY = 2;
                            this.transitionIdle = 0;
                            return;
                        case 2:
                            this.transitionLength = 8;
                            this.tileW = 16;
                            this.stepX = 2;
                            this.transitionIdle = 0;
                            return;
                        case 3:
                            this.transitionLength = 15;
                            this.tileH = 16;
                            this.stepY = 4;
                            this.transitionIdle = 0;
                            return;
                        case 4:
                            this.transitionLength = 17;
                            this.tileW = 16;
                            this.stepX = 4;
                            this.transitionIdle = 0;
                            return;
                        case 5:
                            this.transitionLength = 10;
                            this.tileW = 16;
                            this.stepX = 2;
                            this.tileH = 16;
                            this.stepY = 2;
                            this.transitionIdle = 0;
                            return;
                        case 6:
                            this.transitionLength = 15;
                            this.transitionIdle = 0;
                            break;
                        default:
                            break;
                    }
                }
                return;
            }
        } else {
            GameManager.stateChanged = true;
        }
    }
}
