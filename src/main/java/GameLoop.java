/*
 * Runs the whole game on a single thread. run shows the splash screen, then loops over the main
 * menu. playCampaign plays the levels one after another, each as alternating player and enemy
 * phases until one side is wiped out or the player quits. Almost all state is static and shared
 * between the methods: the screen, the sprite sets, the 35-slot Unit.units table, the selection
 * indices activeUnit, targetUnit and selectedSkill, the resources and the seven action slots. The
 * drawing helpers redrawScene, drawOverlays and drawStatusBar read that state on every frame. A
 * player unit's turn goes through runUnitSelection and then performPlayerAction, which hands off
 * to the attack, skill, upgrade and harvest handlers. An enemy unit's turn goes through
 * selectTarget, moveUnitTo and runAiAttack. Progress and a full snapshot of the level are kept in
 * record stores, and saveGame and loadGame must agree on one byte layout.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Runnable whose run method is the game's main loop for the whole session. Because nearly every
 * member is static, the constructor must run before any drawing method, since it creates the
 * screen and the dialog renderer they all use.
 */
public final class GameLoop implements Runnable
{
    /**
     * Canvas that every frame is flushed to. It is created once in the constructor and then used
     * statically everywhere, so no drawing code can run before a GameLoop has been constructed.
     */
    public static GameScreen screen;

    /**
     * Text-box renderer for help pages, story dialogs and mission pages. It is bound to the screen
     * in the constructor, and DialogRenderer.portrait and DialogRenderer.frame are set before each
     * page it shows.
     */
    public static DialogRenderer dialog = null;

    /**
     * Map of the current level. loadSprites creates it the first time and then reuses it for every
     * later level, calling load(level) each time. resetMapState clears it between levels.
     */
    public static BattleMap battleMap = null;

    /**
     * Action-bar icons. drawOverlays sets the animation to the action id stored in each slot, so
     * an action id doubles as an icon index. Animation 15 is the selection frame, and 16 to 19 and
     * 26 to 28 are used for stat and status icons.
     */
    public static Sprite iconSprites = null;

    /**
     * Interface frame, drawn under the map by drawOverlays and into the bottom panel image by
     * drawStatusBar. It is loaded in loadSprites together with the other shared sets.
     */
    public static Sprite interfaceSprites = null;

    /**
     * Menu graphics. runMenu loads them lazily on its first call. showHelp, showAuthors and
     * showMissions use them without a null check, so they depend on runMenu having run first. run
     * guarantees this by calling runMenu(0) before any of them.
     */
    public static Sprite uiSprites = null;

    /**
     * Spell animations. They are loaded from the same "effect" resource as effectSprites, but as a
     * separate instance, so a spell and an impact effect can play at the same time without sharing
     * the current animation or frame.
     */
    public static Sprite spellSprites = null;

    /**
     * Impact and glow effects used by upgrades, revive and the heal skill. It is a separate
     * instance from spellSprites even though both come from the same resource.
     */
    public static Sprite effectSprites = null;

    /**
     * Second effect set. It provides the hit effects of resolveAttack (animations 0 to 12), the
     * heal trail, the team-buff glow and the weaken mark.
     */
    public static Sprite effect1Sprites = null;

    /**
     * Harvest pop-up shown above a gathering unit: animation 0 after gold is gathered, animation 1
     * after wood.
     */
    public static Sprite caijiSprites = null;

    /**
     * Digit and resource-bar glyphs. For values 0 to 9, animation n draws the digit n, which is
     * what drawNumber and drawTwoDigits rely on. drawStatusBar uses animations 10 and 15 for the
     * separator and the bar background.
     */
    public static Sprite ziyuanSprites = null;

    /**
     * Attack overlay. Animation 1 is started before an attack resolves, and animation 0 is set
     * once the attack is done.
     */
    public static Sprite arraySprites = null;

    /**
     * Turn banner: animation 0 for the player phase, animation 1 for the enemy phase.
     */
    public static Sprite turnSprites = null;

    /**
     * Spinner drawn while an enemy outside the explored area takes its turn, so the player sees
     * progress without the unit being shown.
     */
    public static Sprite loadingSprites = null;

    /**
     * Per-level data cache. playCampaign clears it and loads "/sp<level>.bcp" before each level,
     * and sends it numbered events through logEvent and flushLog at the start of the level and
     * around every phase.
     */
    public static ImageCache imageCache = null;

    /**
     * Factory obtained from Unit.getInstance. loadGame uses it to respawn every saved slot before
     * copying the stored fields over the new unit.
     */
    public static Unit unitSpawner = null;

    /**
     * Difficulty from 1 to 3, set as the difficulty menu row plus 1. A cancelled menu gives 0,
     * which run treats as "do not start". It is stored in header byte 55 of the save.
     */
    public static byte difficulty = 1;

    // Map markers, each encoded as x * 1000 + y; negative means unused
    public static int mapMarkers[] = new int[10];

    /**
     * Counter read by frameTimeout. Each bounded wait loop must call resetFrameCounter first, or
     * it inherits the count left over from the previous loop and stops early.
     */
    private static int frameCount = 0;

    /**
     * Cap used by frameTimeout. After a reset, the check returns false 30 times and true on the
     * 31st call, so a loop guarded by it runs its body at most 30 times.
     */
    private static int frameLimit = 30;

    /**
     * Main menu labels. The row index is the value run switches on: 0 new game, 1 load, 2 help, 3
     * authors, 4 exit.
     */
    public static final String[] mainMenuItems = {"\u041d\u043e\u0432\u0430\u044f \u0438\u0433\u0440\u0430",
            "\u0417\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c", "\u041f\u043e\u043c\u043e\u0449\u044c",
            "\u0410\u0432\u0442\u043e\u0440\u044b", "\u0412\u044b\u0445\u043e\u0434"};

    /**
     * Pause menu labels. runUnitSelection treats row 1 as save, 2 as mission info, 3 as sound
     * toggle and 4 as quit, and any other row closes the menu. Entry 3 is only a suffix that
     * runMenu appends to the sound on or off text.
     */
    public static final String[] pauseMenuItems = {"\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c",
            "\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c",
            "\u0418\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044f", " ", "\u0412\u044b\u0445\u043e\u0434"};

    /**
     * Difficulty labels. runMenu(2) caps its cursor at row 2, so only the first three labels are
     * drawn and the two empty ones are never shown.
     */
    public static final String[] difficultyNames = {"\u041b\u0435\u0433\u043a\u043e", "\u0421\u0440\u0435\u0434\u043d\u0435",
            "\u0421\u043b\u043e\u0436\u043d\u043e", "", ""};

    /**
     * Chapter labels. run turns a chapter row k into level 2k - 1, and playCampaign increments the
     * level before loading, so chapter k starts at level 2k; row 2, for example, starts level 4.
     */
    public static final String[] chapterNames = {"\u0427\u0430\u0441\u0442\u044c 1", "\u0427\u0430\u0441\u0442\u044c 2",
            "\u0427\u0430\u0441\u0442\u044c 3", "\u0427\u0430\u0441\u0442\u044c 4",
            "\u041f\u043e\u0441\u043b\u0435\u0434\u043d\u044f\u044f"};

    /**
     * Title-screen image. showSplash and runMenu load it, and runMenu drops the reference when it
     * finishes so the memory is freed during play; the next menu loads it again.
     */
    public static Image coverImage = null;

    // Vertical offsets of the menu panel while it slides in and out
    public static final int[] menuOffsets = {-147, -59, 0, -7, -2, -1, 0, -2, 0};

    /**
     * When true, run clears the units and restarts the menu music before the next main menu.
     * playCampaign sets it back to true so a return from a campaign gets the same reset.
     */
    public static boolean firstRun = true;

    /**
     * Set by resolveAttack or runSpecialAttack when no living team-1 unit is left. It ends the
     * turn loop of the current level and leads to the next level.
     */
    private boolean levelWon = false;

    /**
     * Set when the unit in slot 0 reaches state 4. It ends the turn loop, and playCampaign then
     * sets quitRequested, so the campaign returns to the menu.
     */
    private boolean levelLost = false;

    /**
     * Result panel texts. Index 0 is the win title and 1 the loss title; index 2 is drawn under a
     * win and 3 under a loss.
     */
    public static final String[] resultLabels = {"\u041f\u0440\u043e\u0439\u0434\u0435\u043d\u043e!",
            "\u0412\u044b \u043f\u043e\u0433\u0438\u0431\u043b\u0438...",
            "\u0417\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c", "\u0412\u044b\u0445\u043e\u0434"};

    /**
     * Labels indexed by action id, the same number held in Unit.actionSlots. drawSkillButton
     * prints them as tooltips; the upgrade menu passes 18 or 19 and the skill menu 7, 9 or 8.
     * Empty entries belong to ids that never get a tooltip.
     */
    public static String[] skillNames = {"\u0416\u0438\u0437\u043d\u044c+", "\u041c\u0430\u043d\u0430+",
            "\u0410\u0442\u0430\u043a\u0430", "\u0425\u043e\u0434", "\u041d\u0430\u0432\u044b\u043a\u0438", "", "",
            "\u041b\u0435\u0447\u0438\u0442\u044c", "\u0417\u0430\u0449\u0438\u0442\u0430", "\u0429\u0438\u0442",
            "\u041d\u041d\u041d\u041d", "\u0419\u0419\u0419\u0419", "\u0414\u043e\u0431\u044b\u0442\u044c",
            "\u041f\u041f\u041f\u041f", "\u041f\u0440\u043e\u043a\u0430\u0447\u043a\u0430", "", "", "",
            "\u041e\u0440\u0443\u0436\u0438\u0435", "\u0414\u043e\u0441\u043f\u0435\u0445\u0438",
            "\u0422\u0422\u0422\u0422", "\u0415\u0415\u0415\u0415", "\u042d\u042d\u042d\u042d",
            "\u041c\u041c\u041c\u041c", "\u0420\u0420\u0420\u0420", "\u0426\u0426\u0426\u0426", "", "", "",
            "\u041b\u0435\u0447\u0438\u0442\u044c", "\u0413\u0440\u043e\u043c"};

    /**
     * Indexed by level 0 to 8: the heal multiplier in runHealSkill.
     */
    public static final int[] healLevels = {1, 1, 2, 2, 3, 3, 3, 3, 3};

    /**
     * Indexed by level 0 to 8: the defence bonus that runAreaSkill hands out. runSkillMenu offers
     * that skill only where the value is above 0, which is from level 2 on. At level 7, for
     * example, every player unit gets +3.
     */
    public static final int[] armorBonusLevels = {0, 0, 1, 1, 2, 2, 2, 3, 3};

    /**
     * Indexed by level: runSkillMenu offers revive only where the value is above 0, which is on
     * levels 6, 7 and 8.
     */
    public static final int[] reviveLevels = {0, 0, 0, 0, 0, 0, 1, 1, 1};

    /**
     * Tile column where the previous confirmed move ended. runUnitSelection re-centres the camera
     * only when the new end tile is within one tile of it, and highlights the tile otherwise.
     */
    private static int lastMovedX = 0;

    /**
     * Tile row where the previous confirmed move ended; it pairs with lastMovedX.
     */
    private static int lastMovedY = 0;

    /**
     * Minimap colours as 0xRRGGBB values, indexed by the entries of the three terrain tables.
     * Index 0 is black, which is also the fallback for tile bytes the tables do not cover.
     */
    public static final int[] paletteColors = {0, 2855454, 11562515, 9736827, 2696223, 10378027, 2303772, 6908486,
            14938609, 6189435, 10005687, 3686982};

    /**
     * Maps a map tile byte to a paletteColors index for levels 0 to 4. showMiniMap catches the
     * exception from any tile value outside the table and uses colour 0 instead.
     */
    public static final int[] terrainLevelA = {1, 1, 2, 2, 1, 3, 3, 3, 1, 1, 2, 2, 1, 1, 1, 1, 1, 2, 2, 1, 1, 1, 1, 1,
            1, 2, 2, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 4, 4, 4, 4, 4, 4, 4, 4, 3, 3, 3, 3, 3, 3, 3, 3, 3};

    /**
     * Tile-to-colour table for levels 6 to 8, used the same way as terrainLevelA.
     */
    public static final int[] terrainLevelB = {5, 5, 5, 5, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 6, 5, 5, 5, 5, 8, 8, 8, 8, 8,
            8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 7, 7, 7, 7, 7, 7, 7, 7, 8, 8, 7, 8, 8};

    /**
     * Tile-to-colour table used only on level 5.
     */
    public static final int[] terrainLevelC = {9, 9, 10, 10, 9, 9, 9, 9, 11, 11, 11, 11, 10, 10, 9, 9, 10, 10, 9, 9, 9,
            9, 11, 11, 11, 11, 10, 10};

    /**
     * Y of the action icon row, recomputed in drawOverlays.
     */
    public static int panelY = 0;

    /**
     * Level value read from the "P15_SMS" store. It starts at -99, which is below every level
     * index, so checkContinue prompts before any level until a value has been stored.
     */
    public static byte savedLevel = -99;

    /**
     * X positions of the seven action-bar columns. The index equals the action-slot index; the
     * last column sits further right at 153 because slot 6 holds the end-turn action.
     */
    public static final int[] columnX = {3, 26, 49, 72, 95, 118, 153};

    /**
     * True during the player phase. drawStatusBar uses it to choose between the player and enemy
     * banners when no unit portrait is shown.
     */
    public static boolean playerPhase = true;

    /**
     * Index into Unit.actionSlots (0 to 6) of the highlighted action, or -1 for none. drawOverlays
     * draws the selection frame over that column only when the value is not -1.
     */
    public static int selectedSkill = -1;

    /**
     * Slot in Unit.units of the current target, or -1. It is shared: player targeting cycles it
     * with selectNextTarget and selectPrevTarget, and the AI sets it in selectTarget and
     * moveUnitTo.
     */
    public static int targetUnit = -1;

    /**
     * Slot of the unit taking its turn, or -1 when no ready unit of the current team is left. Both
     * phase loops stop on -1.
     */
    public static int activeUnit = -1;

    /**
     * Turn counter for the level. It goes up after each enemy phase and is written to a single
     * header byte when saved.
     */
    public static int turnNumber = 0;

    /**
     * Music switch. run turns it on after the splash, and the pause menu toggles it, stopping or
     * restarting the track immediately.
     */
    public static boolean soundOn = false;

    /**
     * Set by the pause menu's exit row or by a lost level. It stops the phase loops and the level
     * loop in playCampaign, which then returns to the main menu.
     */
    public static boolean quitRequested = false;

    /**
     * Index of the current level, from 0 to 8. It is -1 before a new campaign's first increment
     * and is overwritten by loadLevelNumber and loadGame when a save is loaded.
     */
    public static int level = 0;

    /**
     * Gold stock. Harvesting adds 50 and caps it at 999, and upgrades subtract their price. It is
     * saved as four big-endian bytes.
     */
    public static int gold = 0;

    /**
     * Wood stock, handled exactly like gold: +50 per harvest, capped at 999, and saved as four
     * bytes.
     */
    public static int wood = 0;

    /**
     * Number of team-0 units, counted when the level starts. The top bar shows it after the ready
     * count.
     */
    public static int playerUnitCount = 0;

    /**
     * Number of team-0 units that can still act this phase. playerTurn resets it from
     * playerUnitCount and lowers it once per performed action.
     */
    public static int readyUnitCount = 0;

    /**
     * Lets a hero use the once-only +150 health action (id 0). performPlayerAction clears it when
     * used; in this class only loadGame sets it again.
     */
    public static boolean healAvailable = true;

    /**
     * Lets a hero use the once-only +200 mana action (id 1). It is cleared on use and restored
     * only by loadGame.
     */
    public static boolean manaAvailable = true;

    /**
     * Starts a new bounded wait. Every loop that is guarded by frameTimeout is preceded by a call
     * to this method.
     */
    public final static void resetFrameCounter()
    {
        frameCount = 0;
    }

    /**
     * Counts one more call and reports whether the count has passed frameLimit. Wait loops use it
     * as a safety stop, so an animation that never reports finished cannot stall the game.
     */
    public final static boolean frameTimeout()
    {
        frameCount++;
        if (frameCount > frameLimit)
        {
            return true;
        }
        return false;
    }

    /**
     * Creates the 176 × 208 game screen, makes it the current display and binds the dialog
     * renderer to it. Everything static in this class depends on this having happened.
     */
    public GameLoop(Display display)
    {
        screen = GameScreen.create(176, 208, 0, 0);
        display.setCurrent(screen);
        dialog = new DialogRenderer(screen);
    }

    /**
     * Draws the authors screen: dark background, title plate, title text and the content frame,
     * then flushes and waits one frame. No page text is shown here, unlike in showHelp.
     */
    public final static void showAuthors()
    {
        // Colour (1, 3, 18) is the dark menu background used by every menu and info screen in this
        // class.
        GameScreen.graphics.setColor(1, 3, 18);
        GameScreen.graphics.fillRect(0, 0, GameScreen.width, GameScreen.height);
        // Animation 1 is the title plate, drawn at (41, 6) with the title text 13 px right of it;
        // animation 3 is the large content frame.
        uiSprites.setAnimation(1, true);
        GameScreen.graphics.setColor(165, 142, 16);
        uiSprites.draw(GameScreen.graphics, 41, 6);
        GameScreen.graphics.drawString("Авторы", 54, 8, 0);
        uiSprites.setAnimation(3, true);
        uiSprites.draw(GameScreen.graphics, 2, 30);

        screen.flush();
        screen.waitFrame();
    }

    /**
     * Shows four help pages one after another in the same text box, all in dialog mode 3;
     * dialog.show returns before the next page is drawn. The box area is blacked out between pages
     * so text from the previous page does not show through.
     */
    public final static void showHelp()
    {
        GameScreen.graphics.setColor(1, 3, 18);
        GameScreen.graphics.fillRect(0, 0, GameScreen.width, GameScreen.height);

        uiSprites.setAnimation(1, true);
        GameScreen.graphics.setColor(165, 142, 16);
        uiSprites.draw(GameScreen.graphics, 41, 6);
        GameScreen.graphics.drawString("Помощь", 54, 8, 0);

        uiSprites.setAnimation(3, true);
        uiSprites.draw(GameScreen.graphics, 2, 30);

        // Text box at (10, 40), 140 × 150 px, with text colour 0xFFFFFF. The three remaining
        // arguments are passed through to TextBox unchanged.
        TextBox textBox = new TextBox(10, 40, 140, 150, 16777215, 0, 0, 0);

        // The markup characters inside these strings are interpreted by DialogRenderer, so they
        // must be kept exactly when editing the text.
        dialog.show(textBox, "   G\\/\\/arcraft III|  Y" + "\u0412" + "\u0435" + "\u0440"
                + "\u0441" + "\u0438" + "\u044f:" + " 0.99" + "|B" + "\u041b" + "\u043e"
                + "\u043a" + "\u0430" + "\u043b" + "\u0438" + "\u0437" + "\u0430" + "\u0442"
                + "\u043e" + "\u0440" + ":" + " Sample Translator" + "|E-mail:" + " translator@mail.example"
                + "|" + "R" + "\u0421" + "\u043f" + "\u0435" + "\u0446" + "\u0438" + "\u0430"
                + "\u043b" + "\u044c" + "\u043d" + "\u043e" + " " + "\u0434" + "\u043b" + "\u044f"
                + ":" + "|portal.example" + "|W2007" + " \u0433" + "\u043e" + "\u0434", 3);

        // Clears the text box area before the next page, because the same box is reused and
        // DialogRenderer draws over whatever is already there.
        GameScreen.graphics.setColor(0);
        GameScreen.graphics.fillRect(10, 40, 140, 150);

        dialog
                .show(
                        textBox,
                        "\u0423\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435:"
                                + "|2, 4, 6, 8 - \u043f\u0435\u0440\u0435\u043c\u0435\u0449"
                                + "\u0435\u043d\u0438\u0435, 5 - \u0432\u044b\u0431\u043e\u0440."
                                + "|" + "#" + " - \u0412\u043a\u043b/\u0412\u044b\u043a\u043b "
                                + "\u0441\u0442\u0430\u0442\u0443\u0441|\u0437\u0434\u043e\u0440"
                                + "\u043e\u0432\u044c\u044f|" + "*" + " - " + "\u041a" + "\u0430"
                                + "\u0440\u0442\u0430" + "|" + "\u0418\u041b" + "\u0418:|"
                                + "\u0414\u0436\u043e\u0439\u0441\u0442\u0438\u043a" + ".", 3);

        GameScreen.graphics.setColor(0);
        GameScreen.graphics.fillRect(10, 40, 140, 150);

        dialog.show(textBox, 
        		"\u0418\u0433\u0440\u0430:|" + 
        		"\u0414\u043b\u044f \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d\u0438\u044f" 
										+ " \u043c\u0438\u0441\u0441\u0438\u0439 \u043d\u0443\u0436\u043d\u043e " 
										+ "\u0443\u043d\u0438\u0447\u0442\u043e\u0436\u0430\u0442\u044c " 
										+ "R\u0432\u0441\u0435\u0445W" + " " 
										+ "\u0432\u0440\u0430\u0433\u043e\u0432" + ".", 3);
        
        GameScreen.graphics.setColor(0);
        GameScreen.graphics.fillRect(10, 40, 140, 150);

        dialog.show(textBox, 
        		"\u0411\u043b\u0430\u0433\u043e\u0434\u0430\u0440\u043d" + "\u043e\u0441\u0442\u0438" 
										+ ":|\u0412\u0441\u0435\u043c \u0434\u0440\u0443\u0437" 
										+ "\u044c\u044f\u043c, \u0412\u0441\u0435\u043c \u043a" 
										+ "\u0442\u043e Y" + "\u0432\u0435\u0440\u0438\u043b \u0438 " 
										+ "\u0434\u043e\u0436\u0434\u0430\u043b\u0441\u044fW.|P.S." 
										+ "\u0420\u0430\u0437\u0440\u0430\u0431\u043e\u0442\u0447" 
										+ "\u0438\u043a: China", 3);

        // Flushes the last drawing and waits one frame before the menu loop in run takes over
        // again.
        screen.flush();
        screen.waitFrame();
    }

    /**
     * Shows one of four menus and returns the chosen row, or -1 on cancel. menuType 0 is the main
     * menu, 1 the pause menu, 2 difficulty and 3 chapter. Types 0, 2 and 3 show the cover image
     * with a slide-in and slide-out; the pause menu is drawn over the current scene.
     */
    public final int runMenu(final int menuType)
    {
        int frameAnimation = 0;
        // The cover only belongs to menus opened from the title screen; the pause menu keeps the
        // battle scene behind the panel.
        if (menuType == 0 || menuType == 2 || menuType == 3)
        {
            try
            {
                // Loads the cover only if it is missing. A failed load is only printed, so
                // coverImage stays null in that case.
                if (coverImage == null)
                {
                    coverImage = Image.createImage("/cover.png");
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // Animation 4 is the slide-in panel. Its final frame is reused as the static panel
            // background while the menu waits, whereas the pause menu uses animation 0.
            frameAnimation = 4;
            GameScreen.graphics.drawImage(coverImage, 0, 0, 0);
            screen.flush();
            // Shows the bare cover for one second before the panel slides in.
            GameScreen.beginFrame();
            GameScreen.delay(1000);
        }
        String itemsLabels[] = mainMenuItems;
        // Clears pending input so the key press that opened this menu does not immediately count
        // as a selection.
        GameScreen.resetInput();

        // The first call creates the menu sprites, which is why showHelp, showAuthors and
        // showMissions can only run after some menu has been shown.
        if (uiSprites == null)
        {
            uiSprites = new Sprite("ui");
        }

        int selection = 0;
        // The panel's top edge is at y 30 normally and at y 10 for the pause menu, so the pause
        // panel leaves room for the battle scene.
        int top = 30;
        if (menuType == 1)
        {
            top = 10;
            itemsLabels = pauseMenuItems;
        }
        else if (menuType == 2)
        {
            itemsLabels = difficultyNames;
        }
        else if (menuType == 3)
        {
            itemsLabels = chapterNames;
        }

        if (menuType == 0 || menuType == 2 || menuType == 3)
        {
            uiSprites.setAnimation(4, true);
            // Slide-in in nine steps. Each step draws the background rectangle at
            // menuOffsets[step] below top and advances the panel animation. The offsets start at
            // -147, overshoot around 0 and settle at 0, which gives a small bounce.
            for (int step = 0; step < 9; step++)
            {
                GameScreen.beginFrame();
                GameScreen.graphics.drawImage(coverImage, 0, 0, 0);
                GameScreen.graphics.setColor(1, 3, 18);
                GameScreen.graphics.fillRect(1 + 26, 1 + top + menuOffsets[step],
                        122, (5 * 25) + 18);
                uiSprites.draw(GameScreen.graphics, 26, top);
                screen.flush();
                uiSprites.advance();
                GameScreen.endFrame();
            }
            GameScreen.graphics.drawImage(coverImage, 0, 0, 0);
        }

        // Saves the panel frame reached so far, so each waiting frame can switch animations for
        // the cursor and row plates and then restore exactly this frame for the panel.
        short savedFrame = uiSprites.currentFrame();
        // 100 means no row limit, since the cursor is clamped to 4 later anyway. Only the
        // difficulty and chapter menus lower it.
        int maxItem = 100;
        if (menuType == 2)
        {
            maxItem = 2;
        }
        else if (menuType == 3)
        {
            // The chapter limit comes from the saved progress. Passing -1 never raises the stored
            // value, so this only reads it. A stored 5 gives 5 / 2 = 2, which allows rows 0 to 2;
            // an empty store gives 0 and only the first chapter.
            maxItem = updateMaxLevel((byte) -1) / 2;
        }

        resetFrameCounter();
        // Waits until select or cancel is pressed. Each pass redraws the whole panel, moves the
        // cursor and clamps it.
        while (!GameScreen.isSelectPressed() && !GameScreen.isCancelPressed())
        {
            GameScreen.beginFrame();
            GameScreen.resetInput();
            GameScreen.graphics.setColor(1, 3, 18);
            GameScreen.graphics.fillRect(1 + 26, 1 + top, 122, 18 + (5 * 25));
            // Restores the panel background: the animation chosen above, at the frame saved after
            // the slide-in.
            uiSprites.setAnimation(frameAnimation, true);
            uiSprites.setFrame(savedFrame);
            uiSprites.draw(GameScreen.graphics, 26, top);
            uiSprites.setAnimation(2, true);
            // Cursor (animation 2) drawn 25 px lower for each row, starting 15 px below the panel
            // top.
            uiSprites.draw(GameScreen.graphics, 45, top + selection * 25 + 15);
            int rowY = 13;

            uiSprites.setAnimation(1, true);
            // Five rows, 25 px apart, starting 13 px below the panel top. The row plate (animation
            // 1) is drawn only for rows inside maxItem.
            for (int i = 0; i < 5; i++)
            {
                if (maxItem >= i)
                {
                    uiSprites.draw(GameScreen.graphics, 42, top + rowY);
                }
                GameScreen.graphics.setColor(165, 142, 16);
                // Row 3 of the pause menu shows the current sound state, followed by the blank
                // pause label.
                if (i == 3 && menuType == 1)
                {
                    if (soundOn)
                    {
                        GameScreen.graphics.drawString(
                                "\u0417\u0432\u0443\u043a: \u0412\u043a\u043b" + itemsLabels[i],
                                57, top + rowY + 2, 0);
                    }
                    else
                    {
                        GameScreen.graphics.drawString(
                                "\u0417\u0432\u0443\u043a: \u0412\u044b\u043a\u043b" + itemsLabels[i],
                                57, top + rowY + 2, 0);
                    }
                }
                else if (menuType == 3 || menuType == 2)
                {
                    if (maxItem >= i)
                    {
                        GameScreen.graphics.drawString(itemsLabels[i], 57,
                                top + rowY + 2, 0);
                    }
                }
                else
                {
                    GameScreen.graphics.drawString(itemsLabels[i], 57,
                            top + rowY + 2, 0);
                }
                rowY += 25;
            }

            screen.flush();
            if (GameScreen.isUpPressed())
            {
                selection--;
            }
            if (GameScreen.isDownPressed())
            {
                selection++;
            }
            // Locked rows cannot be selected: the cursor stops at maxItem before the general clamp
            // to rows 0 to 4.
            if (menuType == 3 || menuType == 2)
            {
                if (selection > maxItem)
                {
                    selection = maxItem;
                }
            }
            if (selection < 0)
            {
                selection = 0;
            }
            if (selection > 4)
            {
                selection = 4;
            }
            GameScreen.endFrame();
        }

        // Slide-out runs the same offsets backwards from step 7 to 0 and sets the panel frame
        // directly, so the panel retraces its slide-in. A last cover-only frame is then shown
        // before returning.
        if (menuType == 0 || menuType == 2 || menuType == 3)
        {
            uiSprites.setAnimation(4, true);
            for (int step = 7; step >= 0; step--)
            {
                GameScreen.beginFrame();
                GameScreen.graphics.drawImage(coverImage, 0, 0, 0);
                GameScreen.graphics.setColor(1, 3, 18);
                GameScreen.graphics.fillRect(1 + 26, 1 + top + menuOffsets[step],
                        122, (5 * 25) + 18);
                uiSprites.jumpToFrame(step);
                uiSprites.draw(GameScreen.graphics, 26, top);
                screen.flush();
                GameScreen.endFrame();
            }
            GameScreen.graphics.drawImage(coverImage, 0, 0, 0);
            screen.flush();
            GameScreen.beginFrame();
            GameScreen.endFrame();
        }
        // Drops the cover reference so its memory is free during play; the next menu reloads it.
        coverImage = null;

        // Select returns the row; a cancel press returns -1, which callers treat as "go back".
        if (GameScreen.isSelectPressed())
        {
            return selection;
        }
        return -1;
    }

    /**
     * Main loop: splash, then the main menu, repeated until exit is chosen, then destroyApp. Any
     * exception thrown out of the loop is printed and ends run without reaching destroyApp.
     */
    public final void run()
    {
        try
        {
            showSplash();
            // Sound starts on after the splash, so the block below starts the menu music on the
            // first pass.
            soundOn = true;
            boolean quit = false;
            resetFrameCounter();
            while (!quit)
            {
                // Reset before each menu so that a new game from the first chapter ends up at
                // level 0 after playCampaign's increment.
                level = -1;
                quitRequested = false;
                // True on the first pass and after each campaign, because playCampaign sets it:
                // the unit table is cleared and the menu track restarts.
                if (firstRun)
                {
                    Unit.clearAll();
                    GameScreen.stopTrack();
                    if (soundOn)
                    {
                        GameScreen.loadTrack("/s1.bin");
                        GameScreen.playTrack(1);
                    }
                    firstRun = false;
                }

                int choice = runMenu(0);
                if (choice == 0)
                {
                    // Chapter row k gives level 2k - 1, and a cancel (-1) gives -3. The check
                    // below therefore uses level >= -1 to tell a real choice from a cancel.
                    level = runMenu(3) * 2 - 1;

                    if (level >= -1)
                    {
                        // A cancelled difficulty menu gives -1 + 1 = 0, which the next condition
                        // rejects, so the player returns to the main menu.
                        difficulty = (byte) (runMenu(2) + 1);
                    }

                    if (level >= -1 && difficulty > 0)
                    {
                    	// New campaign: levels start after the chosen chapter's offset, with no
                    	// save data read.
                    	playCampaign(false); // new game
                    }
                }
                else if (choice == 1)
                {
                	// Load: playCampaign reads the level number and the snapshot from the record
                	// store before the map is built.
                	playCampaign(true); // load game
                }
                else if (choice == 2)
                {
                    showHelp();
                }
                else if (choice == 3)
                {
                    showAuthors();
                }
                else if (choice == 4)
                {
                    quit = true;
                }
            }
            // Leaving the loop only happens through the exit row; the MIDlet is then destroyed.
            WarIII.midlet.destroyApp(true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Draws the loading bar at barWidth px, starting at x 45 near the bottom of the screen. It
     * never clears the previous bar, so a run of growing widths reads as progress. Each call also
     * stops the music and spends about 200 ms in pauseBriefly.
     */
    private void drawLoadingBar(int barWidth)
    {
        // Stops the track at every step, so no music plays during loading.
        GameScreen.stopTrack();
        GameScreen.beginFrame();
        GameScreen.graphics.setColor(0, 16, 56);
        GameScreen.graphics.fillRect(45, GameScreen.height - 25, barWidth, 7);
        GameScreen.graphics.setColor(16, 80, 96);
        GameScreen.graphics.fillRect(45, GameScreen.height - 23, barWidth, 2);
        screen.flush();
        pauseBriefly();
    }

    /**
     * Drops every cached map image so the next level can load its own set into the freed memory.
     * Clears the map and all units, then runs a collection pause. drawOverlays reloads any shared image
     * it needs on demand.
     */
    public final void resetMapState()
    {
        BattleMap.swordImage = null;
        BattleMap.terrainImage1 = null;
        BattleMap.woodImage1 = null;
        BattleMap.woodImage2 = null;
        BattleMap.woodImage3 = null;
        BattleMap.woodImage4 = null;
        BattleMap.terrainImage2 = null;
        BattleMap.terrainImage3 = null;
        BattleMap.terrainImage4 = null;
        BattleMap.terrainImage5 = null;
        BattleMap.terrainImage6 = null;
        BattleMap.terrainImage7 = null;
        BattleMap.terrainImage8 = null;
        BattleMap.terrainImage9 = null;
        BattleMap.terrainImage10 = null;
        BattleMap.terrainImage11 = null;
        BattleMap.terrainImage12 = null;
        BattleMap.houseImage1 = null;
        BattleMap.houseImage2 = null;
        BattleMap.houseImage3 = null;
        BattleMap.terrainImage13 = null;
        BattleMap.terrainImage14 = null;
        BattleMap.terrainImage15 = null;
        BattleMap.terrainImage16 = null;
        BattleMap.terrainImage17 = null;
        BattleMap.terrainImage18 = null;
        BattleMap.terrainImage19 = null;
        // Clears the map itself after the cached images above are dropped, then empties the unit
        // table.
        battleMap.clear();
        Unit.clearAll();

        // Gives the runtime a collection pass right after the large arrays are released, before
        // anything new is loaded.
        pauseBriefly();
    }

    /**
     * Shows the loading screen with this level's caption, creates the shared sprite sets on the
     * first level only, and then loads the level's map. Because the sets are created once, later
     * levels only replay the bar steps.
     */
    private void loadSprites()
    {
        try
        {
            Image loadingImage = Image.createImage("/loading.png");
            Sprite words = new Sprite("words");
            GameScreen.graphics.drawImage(loadingImage, 0, 0, 0);
            // The caption animation index is the level number, so the words sprite needs one
            // animation for each level.
            words.setAnimation(level, true);
            words.draw(GameScreen.graphics, 134, GameScreen.height - 86);
            words.reset();
            screen.flush();
            drawLoadingBar(0);
            // All shared sets, the map, the unit factory and the cache are created together, so a
            // null iconSprites means none of them exist yet.
            if (iconSprites == null)
            {
                iconSprites = new Sprite("icons");
                loadingSprites = new Sprite("loading1");
                drawLoadingBar(10);
                interfaceSprites = new Sprite("interface");
                drawLoadingBar(20);
                ziyuanSprites = new Sprite("ziyuan");
                drawLoadingBar(30);
                // Same resource as the next set, loaded twice on purpose so the two instances keep
                // separate animation state.
                spellSprites = new Sprite("effect");
                drawLoadingBar(45);
                effectSprites = new Sprite("effect");
                drawLoadingBar(50);
                effect1Sprites = new Sprite("effect1");
                drawLoadingBar(60);
                arraySprites = new Sprite("array");
                caijiSprites = new Sprite("caiji");
                drawLoadingBar(70);
                turnSprites = new Sprite("turn");
                battleMap = new BattleMap(GameScreen.width, GameScreen.height);
                unitSpawner = Unit.getInstance(screen);
                imageCache = ImageCache.create();
            }
            // Turns the map cursor off before play starts; runUnitSelection turns it on while a
            // unit is being moved.
            BattleMap.cursorMode = 0;
            // Replays the bar steps so later levels, which skip the loading block above, still
            // show the same progression.
            drawLoadingBar(10);
            drawLoadingBar(20);
            drawLoadingBar(30);
            drawLoadingBar(45);
            drawLoadingBar(50);
            drawLoadingBar(60);
            drawLoadingBar(70);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Runs outside the try, so a failed sprite load does not stop the map from loading, but an
        // exception from load itself reaches the caller.
        battleMap.load(level);
    }

    /**
     * Draws a non-negative number of up to four digits from left to right, 6 px apart, with
     * leading zeros left blank but keeping their space. For 507, the thousands slot stays empty
     * and 5, 0 and 7 are drawn; the tens 0 is shown because the hundreds digit is nonzero. For 7,
     * only the ones digit appears, at x + 18.
     */
    public final static void drawNumber(Graphics g, int x, int y,
            int value)
    {
        int showThousands = 1;
        int showHundreds = 1;
        int showTens = 1;
        int thousands = value / 1000;
        // Strips the thousands so the hundreds digit comes from the remainder: 1234 leaves 234,
        // which gives hundreds 2.
        int belowThousand = value - thousands * 1000;
        int hundreds = belowThousand / 100;
        int ones = value % 10;
        int belowHundred = value % 100;
        // Tens from the last two digits: 47 % 100 = 47, minus ones 7 gives 40, divided by 10 gives
        // 4.
        int tens = (belowHundred - ones) / 10;
        if (thousands == 0)
        {
            showThousands = 0;
        }
        // A hundreds digit is shown only if it or a higher digit is nonzero, so that zeros in the
        // middle of a number such as 1005 still appear.
        if (hundreds == 0 && thousands == 0)
        {
            showHundreds = 0;
        }
        if (tens == 0 && thousands == 0 && hundreds == 0)
        {
            showTens = 0;
        }
        if (showThousands != 0)
        {
            ziyuanSprites.setAnimation(thousands, true);
            ziyuanSprites.draw(g, x, y);
        }
        // Each digit slot advances x by 6 even when it is blank, so the ones digit always lands 18
        // px right of the start.
        x += 6;
        if (showHundreds != 0)
        {
            ziyuanSprites.setAnimation(hundreds, true);
            ziyuanSprites.draw(g, x, y);
        }
        x += 6;
        if (showTens != 0)
        {
            ziyuanSprites.setAnimation(tens, true);
            ziyuanSprites.draw(g, x, y);
        }
        x += 6;
        // The ones digit is always drawn, so a value of 0 shows a single 0.
        ziyuanSprites.setAnimation(ones, true);
        ziyuanSprites.draw(g, x, y);
    }

    /**
     * Plays the closing dialog of a won level. Only levels 1, 2, 4, 7 and 8 have one; other levels
     * return after drawing the background. Before each page the speaker's portrait is placed in
     * DialogRenderer.portrait, and every page uses dialog mode 0.
     */
    public final void showLevelEnding()
    {
        try
        {
            // Dialog box at (35, 165), 140 × 50 px, white text, so the story text sits at the
            // bottom of the screen over the interface frame.
            TextBox textBox = new TextBox(35, 165, 140, 50, 16777215, 0, 0, 0);

            // Black screen with the interface frame drawn below the visible height, so the dialog
            // does not show the battle scene behind it.
            screen.setBackground(0);
            interfaceSprites
                    .draw(GameScreen.graphics, 0, GameScreen.height + GameScreen.statusHeight);

            if (level == 1)
            {
                // Portraits are loaded for each call and held only by locals and
                // DialogRenderer.portrait, so they are freed once this method returns and the
                // portrait is cleared.
                Image arthas = Image.createImage("/head_arthers.png");
                DialogRenderer.portrait = Image.createImage("/head_muradin.png");
                dialog.show(textBox, "\u041c\u0443\u0440\u0430\u0434\u0438\u043d: 21 (\u043a2)", 0);
                DialogRenderer.portrait = arthas;
                dialog.show(textBox, "\u0410\u0440\u0442\u0435\u0441: 22 (\u043a2)", 0);
            }
            else if (level == 2)
            {
                Image arthas = Image.createImage("/head_arthers.png");
                DialogRenderer.portrait = Image.createImage("/head_jaina.png");
                dialog.show(textBox, "\u0414\u0436\u0430\u0439\u043d\u0430: 30 (\u043a3)", 0);
                DialogRenderer.portrait = arthas;
                dialog.show(textBox, "\u0410\u0440\u0442\u0435\u0441: 31 (\u043a3)", 0);
            }
            else if (level == 4)
            {
                Image arthas = Image.createImage("/head_arthers.png");
                Image paladin = Image.createImage("/head_paldin.png");

                DialogRenderer.portrait = paladin;
                dialog.show(textBox, "\u041f\u0430\u043b\u0430\u0434\u0438\u043d: 47 (\u043a5)", 0);
                DialogRenderer.portrait = arthas;
                dialog.show(textBox, "\u0410\u0440\u0442\u0435\u0441: 48 (\u043a5)", 0);

                DialogRenderer.portrait = paladin;
                dialog.show(textBox, "\u041f\u0430\u043b\u0430\u0434\u0438\u043d: 49 (\u043a5)", 0);
                DialogRenderer.portrait = arthas;
                dialog.show(textBox, "\u0410\u0440\u0442\u0435\u0441: 50 (\u043a5)", 0);
            }
            else if (level == 7)
            {
                Image arthas = Image.createImage("/head_arthers.png");
                Image muradin = Image.createImage("/head_muradin.png");

                DialogRenderer.portrait = arthas;
                dialog.show(textBox, "\u0410\u0440\u0442\u0435\u0441: 80 (\u043a8)", 0);
                DialogRenderer.portrait = muradin;
                dialog.show(textBox, "\u041c\u0443\u0440\u0430\u0434\u0438\u043d: 81 (\u043a8)", 0);

                DialogRenderer.portrait = arthas;
                dialog.show(textBox, "\u0410\u0440\u0442\u0435\u0441: 82 (\u043a8)", 0);
                DialogRenderer.portrait = muradin;
                dialog.show(textBox, "\u041c\u0443\u0440\u0430\u0434\u0438\u043d: 83 (\u043a8)", 0);

                DialogRenderer.portrait = arthas;
                dialog.show(textBox, "\u0410\u0440\u0442\u0435\u0441: 84 (\u043a8)", 0);
                dialog.show(textBox, "\u0410\u0440\u0442\u0435\u0441: 85 (\u043a8)", 0);
                DialogRenderer.portrait = muradin;
                dialog.show(textBox, "\u041c\u0443\u0440\u0430\u0434\u0438\u043d: 86 (\u043a8)", 0);
                DialogRenderer.portrait = arthas;
                dialog.show(textBox, "\u0410\u0440\u0442\u0435\u0441: 87 (\u043a8)", 0);
            }
            else if (level == 8)
            {
                Image arthas = Image.createImage("/head_arthers.png");
                Image malganis = Image.createImage("/head_malganis.png");
                Image endImage = Image.createImage("/end.png");

                DialogRenderer.portrait = malganis;
                dialog.show(textBox, "\u041c\u0430\u043b\u0433\u0430\u043d\u0438\u0441: 88 (\u043a9)", 0);
                DialogRenderer.portrait = arthas;
                dialog.show(textBox, "\u0410\u0440\u0442\u0435\u0441: 89 (\u043a9)", 0);

                DialogRenderer.portrait = malganis;
                dialog.show(textBox, "\u041c\u0430\u043b\u0433\u0430\u043d\u0438\u0441: 90 (\u043a9)", 0);
                DialogRenderer.portrait = arthas;
                dialog.show(textBox, "\u0410\u0440\u0442\u0435\u0441: 91 (\u043a9)", 0);

                DialogRenderer.portrait = malganis;
                dialog.show(textBox, "\u041c\u0430\u043b\u0433\u0430\u043d\u0438\u0441: 92 (\u043a9)", 0);
                DialogRenderer.portrait = arthas;
                dialog.show(textBox, "\u0410\u0440\u0442\u0435\u0441: 93 (\u043a9)", 0);

                // The last two pages use the ending image as the dialog frame and no portrait.
                // frame is reset to null afterwards so later dialogs do not show it.
                DialogRenderer.frame = endImage;
                DialogRenderer.portrait = null;
                dialog.show(textBox, "\u041a\u043e\u043d\u0435\u0446 94" + " (\u043a)", 0);
                dialog.show(
                        textBox,
                        "\u0421\u043f\u0430\u0441\u0438\u0431\u043e" + " \u0437\u0430"
                                + " \u0438\u0433\u0440\u0443... 95 (\u043a)", 0);
                DialogRenderer.frame = null;
            }

            // Clears the portrait after every path, so the next dialog, a mission page for
            // example, starts without a speaker picture.
            DialogRenderer.portrait = null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Plays the opening dialog of a level before play starts. It covers levels 0 to 7, while level
     * 8 has none. playCampaign calls it only on a fresh start at turn 0, so a loaded save skips
     * it.
     */
    public final void showLevelDialog()
    {
        try
        {
            TextBox textBox = new TextBox(35, 165, 140, 50, 16777215, 0, 0, 0);

            screen.setBackground(0);
            interfaceSprites
                    .draw(GameScreen.graphics, 0, GameScreen.height + GameScreen.statusHeight);

            if (level == 0)
            {
                Image arthas = Image.createImage("/head_arthers.png");
                Image paladin = Image.createImage("/head_paldin.png");
                Image openImage = Image.createImage("/open.png");

                // The first page of level 0 has no speaker: it shows the opening image through
                // DialogRenderer.frame, which is cleared straight after so the later pages show
                // only portraits.
                DialogRenderer.portrait = null;
                DialogRenderer.frame = openImage;
                dialog.show(textBox, "1 \u0434\u0438\u0430\u043b\u043e\u0433...", 0);
                DialogRenderer.frame = null;

                DialogRenderer.portrait = paladin;
                dialog.show(textBox, "\u041f\u0430\u043b\u0430\u0434\u0438\u043d: 2 (1)", 0);
                DialogRenderer.portrait = arthas;
                dialog.show(textBox, "\u0410\u0440\u0442\u0435\u0441: 3 (1)", 0);
                DialogRenderer.portrait = paladin;
                dialog.show(textBox, "\u041f\u0430\u043b\u0430\u0434\u0438\u043d: 4 (1)", 0);
                DialogRenderer.portrait = arthas;
                dialog.show(textBox, "\u0410\u0440\u0442\u0435\u0441: 5 (1)", 0);
                DialogRenderer.portrait = paladin;
                dialog.show(textBox, "\u041f\u0430\u043b\u0430\u0434\u0438\u043d: 6 (1)", 0);
                DialogRenderer.portrait = arthas;
                dialog.show(textBox, "\u0410\u0440\u0442\u0435\u0441: 7 (1)", 0);
                DialogRenderer.portrait = paladin;
                dialog.show(textBox, "\u041f\u0430\u043b\u0430\u0434\u0438\u043d: 8 (1)", 0);
                DialogRenderer.portrait = arthas;
                dialog.show(textBox, "\u0410\u0440\u0442\u0435\u0441: 9 (1)", 0);
                DialogRenderer.portrait = paladin;
                dialog.show(textBox, "\u041f\u0430\u043b\u0430\u0434\u0438\u043d: 10 (1)", 0);
                DialogRenderer.portrait = arthas;
                dialog.show(textBox, "\u0410\u0440\u0442\u0435\u0441: 11 (1)", 0);
                DialogRenderer.portrait = paladin;
                dialog.show(textBox, "\u041f\u0430\u043b\u0430\u0434\u0438\u043d: 12 (1)", 0);
            }
            else if (level == 1)
            {
                Image arthas = Image.createImage("/head_arthers.png");
                Image paladin = Image.createImage("/head_paldin.png");
                DialogRenderer.portrait = paladin;

                dialog.show(textBox, "\u041f\u0430\u043b\u0430\u0434\u0438\u043d: 13 (2)", 0);
                DialogRenderer.portrait = arthas;
                dialog.show(textBox, "\u0410\u0440\u0442\u0435\u0441: 14 (2)", 0);
                DialogRenderer.portrait = paladin;
                dialog.show(textBox, "\u041f\u0430\u043b\u0430\u0434\u0438\u043d: 15 (2)", 0);
                DialogRenderer.portrait = arthas;
                dialog.show(textBox, "\u0410\u0440\u0442\u0435\u0441: 16 (2)", 0);
                DialogRenderer.portrait = paladin;
                dialog.show(textBox, "\u041f\u0430\u043b\u0430\u0434\u0438\u043d: 17 (2)", 0);
                DialogRenderer.portrait = arthas;
                dialog.show(textBox, "\u0410\u0440\u0442\u0435\u0441: 18 (2)", 0);
                DialogRenderer.portrait = paladin;
                dialog.show(textBox, "\u041f\u0430\u043b\u0430\u0434\u0438\u043d: 19 (2)", 0);
                DialogRenderer.portrait = arthas;
                dialog.show(textBox, "\u0410\u0440\u0442\u0435\u0441: 20 (2)", 0);
            }
            else if (level == 2)
            {
                Image arthas = Image.createImage("/head_arthers.png");
                Image jaina = Image.createImage("/head_jaina.png");

                DialogRenderer.portrait = arthas;
                dialog.show(textBox, "\u0410\u0440\u0442\u0435\u0441: 23 (3)", 0);
                DialogRenderer.portrait = jaina;
                dialog.show(textBox, "\u0414\u0436\u0430\u0439\u043d\u0430: 24 (3)", 0);
                DialogRenderer.portrait = arthas;
                dialog.show(textBox, "\u0410\u0440\u0442\u0435\u0441: 25 (3)", 0);
                DialogRenderer.portrait = jaina;
                dialog.show(textBox, "\u0414\u0436\u0430\u0439\u043d\u0430: 26 (3)", 0);
                DialogRenderer.portrait = arthas;
                dialog.show(textBox, "\u0410\u0440\u0442\u0435\u0441: 27 (3)", 0);
                DialogRenderer.portrait = jaina;
                dialog.show(textBox, "\u0414\u0436\u0430\u0439\u043d\u0430: 28 (3)", 0);
                DialogRenderer.portrait = arthas;
                dialog.show(textBox, "\u0410\u0440\u0442\u0435\u0441: 29 (3)", 0);
            }
            else if (level == 3)
            {
                Image arthas = Image.createImage("/head_arthers.png");
                Image jaina = Image.createImage("/head_jaina.png");
                Image oldMan = Image.createImage("/head_ks.png");

                DialogRenderer.portrait = jaina;
                dialog.show(textBox, "\u0414\u0436\u0430\u0439\u043d\u0430: 32 (4)", 0);
                DialogRenderer.portrait = arthas;
                dialog.show(textBox, "\u0410\u0440\u0442\u0435\u0441: 33 (4)", 0);
                DialogRenderer.portrait = oldMan;
                dialog.show(textBox, "\u0414\u0435\u0434: 34 (4)", 0);
                DialogRenderer.portrait = arthas;
                dialog.show(textBox, "\u0410\u0440\u0442\u0435\u0441: 35 (4)", 0);
                DialogRenderer.portrait = oldMan;
                dialog.show(textBox, "\u0414\u0435\u0434: 36 (4)", 0);
                DialogRenderer.portrait = arthas;
                dialog.show(textBox, "\u0410\u0440\u0442\u0435\u0441: 37 (4)", 0);
                DialogRenderer.portrait = oldMan;
                dialog.show(textBox, "\u0414\u0435\u0434: 38 (4)", 0);
                DialogRenderer.portrait = arthas;
                dialog.show(textBox, "\u0410\u0440\u0442\u0435\u0441: 39 (4)", 0);
                DialogRenderer.portrait = oldMan;
                dialog.show(textBox, "\u0414\u0435\u0434: 40 (4)", 0);
            }
            else if (level == 4)
            {
                Image arthas = Image.createImage("/head_arthers.png");
                Image jaina = Image.createImage("/head_jaina.png");
                DialogRenderer.portrait = jaina;

                dialog.show(textBox, "\u0414\u0436\u0430\u0439\u043d\u0430: 41 (5)", 0);
                DialogRenderer.portrait = arthas;
                dialog.show(textBox, "\u0410\u0440\u0442\u0435\u0441: 42 (5)", 0);
                DialogRenderer.portrait = jaina;
                dialog.show(textBox, "\u0414\u0436\u0430\u0439\u043d\u0430: 43 (5)", 0);
                DialogRenderer.portrait = arthas;
                dialog.show(textBox, "\u0410\u0440\u0442\u0435\u0441: 44 (5)", 0);
                DialogRenderer.portrait = jaina;
                dialog.show(textBox, "\u0414\u0436\u0430\u0439\u043d\u0430: 45 (5)", 0);
                DialogRenderer.portrait = arthas;
                dialog.show(textBox, "\u0410\u0440\u0442\u0435\u0441: 46 (5)", 0);
            }
            else if (level == 5)
            {
                Image arthas = Image.createImage("/head_arthers.png");
                Image paladin = Image.createImage("/head_paldin.png");
                Image jaina = Image.createImage("/head_jaina.png");

                DialogRenderer.portrait = arthas;
                dialog.show(textBox, "\u0410\u0440\u0442\u0435\u0441: 51 (6)", 0);
                DialogRenderer.portrait = paladin;
                dialog.show(textBox, "\u041f\u0430\u043b\u0430\u0434\u0438\u043d: 52 (6)", 0);
                DialogRenderer.portrait = arthas;
                dialog.show(textBox, "\u0410\u0440\u0442\u0435\u0441: 53 (6)", 0);
                DialogRenderer.portrait = paladin;
                dialog.show(textBox, "\u041f\u0430\u043b\u0430\u0434\u0438\u043d: 54 (6)", 0);
                DialogRenderer.portrait = arthas;
                dialog.show(textBox, "\u0410\u0440\u0442\u0435\u0441: 55 (6)", 0);
                DialogRenderer.portrait = paladin;
                dialog.show(textBox, "\u041f\u0430\u043b\u0430\u0434\u0438\u043d: 56 (6)", 0);
                DialogRenderer.portrait = arthas;
                dialog.show(textBox, "\u0410\u0440\u0442\u0435\u0441: 57 (6)", 0);
                DialogRenderer.portrait = paladin;
                dialog.show(textBox, "\u041f\u0430\u043b\u0430\u0434\u0438\u043d: 58 (6)", 0);
                DialogRenderer.portrait = arthas;
                dialog.show(textBox, "\u0410\u0440\u0442\u0435\u0441: 59 (6)", 0);
                DialogRenderer.portrait = paladin;
                dialog.show(textBox, "\u041f\u0430\u043b\u0430\u0434\u0438\u043d: 60 (6)", 0);
                DialogRenderer.portrait = arthas;
                dialog.show(textBox, "\u0410\u0440\u0442\u0435\u0441: 61 (6)", 0);
                DialogRenderer.portrait = jaina;
                dialog.show(textBox, "\u0414\u0436\u0430\u0439\u043d\u0430: 62 (6)", 0);
                DialogRenderer.portrait = paladin;
                dialog.show(textBox, "\u041f\u0430\u043b\u0430\u0434\u0438\u043d: 63 (6)", 0);
                DialogRenderer.portrait = arthas;
                dialog.show(textBox, "\u0410\u0440\u0442\u0435\u0441: 64 (6)", 0);
                dialog.show(textBox, "\u0410\u0440\u0442\u0435\u0441: 65 (6)", 0);
                DialogRenderer.portrait = jaina;
                dialog.show(textBox, "\u0414\u0436\u0430\u0439\u043d\u0430: 66 (6)", 0);
            }
            else if (level == 6)
            {
                Image arthas = Image.createImage("/head_arthers.png");
                Image muradin = Image.createImage("/head_muradin.png");

                // Narration page: the portrait is cleared so the text is shown without a speaker.
                DialogRenderer.portrait = null;
                dialog.show(textBox, "67 (7)", 0);

                DialogRenderer.portrait = arthas;
                dialog.show(textBox, "\u0410\u0440\u0442\u0435\u0441: 68 (7)", 0);
                dialog.show(textBox, "\u0410\u0440\u0442\u0435\u0441: 69 (7)", 0);
                DialogRenderer.portrait = muradin;
                dialog.show(textBox, "\u041c\u0443\u0440\u0430\u0434\u0438\u043d: 70 (7)", 0);
                DialogRenderer.portrait = arthas;
                dialog.show(textBox, "\u0410\u0440\u0442\u0435\u0441: 71 (7)", 0);
                DialogRenderer.portrait = muradin;
                dialog.show(textBox, "\u041c\u0443\u0440\u0430\u0434\u0438\u043d: 72 (7)", 0);
                DialogRenderer.portrait = arthas;
                dialog.show(textBox, "\u0410\u0440\u0442\u0435\u0441: 73 (7)", 0);
                DialogRenderer.portrait = muradin;
                dialog.show(textBox, "\u041c\u0443\u0440\u0430\u0434\u0438\u043d: 74 (7)", 0);
                DialogRenderer.portrait = arthas;
                dialog.show(textBox, "\u0410\u0440\u0442\u0435\u0441: 75 (7)", 0);
            }
            else if (level == 7)
            {
                Image arthas = Image.createImage("/head_arthers.png");
                Image muradin = Image.createImage("/head_muradin.png");

                // This portrait is loaded directly into DialogRenderer.portrait because only this
                // one page uses it.
                DialogRenderer.portrait = Image.createImage("/head_malganis.png");
                dialog.show(textBox, "\u041c\u0430\u043b\u0433\u0430\u043d\u0438\u0441: 76 (8)", 0);
                DialogRenderer.portrait = muradin;
                dialog.show(textBox, "\u041c\u0443\u0440\u0430\u0434\u0438\u043d: 77 (8)", 0);
                DialogRenderer.portrait = arthas;
                dialog.show(textBox, "\u0410\u0440\u0442\u0435\u0441: 78 (8)", 0);
                DialogRenderer.portrait = muradin;
                dialog.show(textBox, "\u041c\u0443\u0440\u0430\u0434\u0438\u043d: 79 (8)", 0);
            }

            DialogRenderer.portrait = null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Shows the objective pages of the current level in dialog mode 1, on the same dark info
     * screen as help. It is called when a level starts fresh and from the pause menu's info row.
     * Levels outside 0 to 8 show only the frame.
     */
    public final void showMissions()
    {
        GameScreen.graphics.setColor(1, 3, 18);
        GameScreen.graphics.fillRect(0, 0, GameScreen.width, GameScreen.height);
        // The box is 20 px wider than the help box so longer objective lines fit.
        TextBox textBox = new TextBox(10, 40, 160, 150, 16777215, 0, 0, 0);

        uiSprites.setAnimation(1, true);

        GameScreen.graphics.setColor(165, 142, 16);
        uiSprites.draw(GameScreen.graphics, 41, 6);
        GameScreen.graphics.drawString(
                "\u0418\u043d\u0444\u043e\u0440\u043c\u0430\u0446" + "\u0438\u044f", 54, 8, 0);
        uiSprites.setAnimation(3, true);
        uiSprites.draw(GameScreen.graphics, 2, 30);
        // Flushes the header and frame first so they are on screen before dialog.show starts
        // drawing text.
        screen.flush();

        if (level == 0)
        {
            dialog.show(textBox,
                    "\u0417\u0430\u0434\u0430\u043d\u0438\u0435 1|" + "R" + "\u0423"
                            + "\u0431\u0435\u0439W" + " " + "\u0432\u0440\u0430\u0436\u0435"
                            + "\u0441\u043a\u0438\u0445 \u0432\u043e\u0438\u043d\u043e" + "\u0432"
                            + ".", 1);
            dialog.show(
                    textBox,
                    "\u0417\u0430\u0434\u0430\u043d\u0438\u0435 " + "1|" + "\u0421"
                            + "\u043e\u0432\u0435\u0442" + ":" + " " + "\u0414"
                            + "\u043b\u044f" + " " + "\u0434\u043e\u0431\u044b\u0447\u0438"
                            + " " + "G\u0434\u0435\u0440\u0435\u0432"
                            + "\u0430W" + " " + "\u0438" + " " + "Y\u0437\u043e\u043b\u043e"
                            + "\u0442\u0430W" + " " + "\u0438" + "\u0441\u043f"
                            + "\u043e\u043b\u044c\u0437\u0443\u0439" + " " + "\u0432\u043e"
                            + "\u0438\u043d\u043e\u0432" + ".", 1);

            dialog.show(textBox,
                    "#" + " - \u0412\u043a\u043b/\u0412\u044b\u043a" + "\u043b \u0441\u0442"
                            + "\u0430\u0442\u0443\u0441|\u0437\u0434\u043e\u0440\u043e\u0432\u044c"
                            + "\u044f|" + "*" + " - " + "\u041a" + "\u0430" + "\u0440"
                            + "\u0442\u0430", 1);
        }
        else if (level == 1)
        {
            dialog.show(textBox,
                    "\u0417\u0430\u0434\u0430\u043d\u0438\u0435 2|" + "R" + "\u041b"
                            + "\u0438\u043a\u0432\u0438\u0434\u0438\u0440\u0443\u0439" + "W"
                            + " " + "\u0432\u0440\u0430\u0433\u043e\u0432" + ".", 1);
            dialog.show(
                    textBox,
                    "\u0417\u0430\u0434\u0430\u043d\u0438\u0435 2|" + "B" + "\u041e"
                            + "\u0441\u0432\u043e\u0431\u043e\u0434\u0438" + "W" + " " + "\u0441"
                            + "\u0442\u0440\u0435\u043b\u043a\u043e\u0432"
                            + " " + "\u0438" + " " + "\u041c"
                            + "\u0443\u0440\u0430\u0434\u0438"
                            + "\u043d\u0430" + " " + "\u0438\u0437" + " " + "\u0437\u0430" + "\u0442"
                            + "\u043e\u0447\u0435" + "\u043d\u0438\u044f" + ".", 1);

        }
        else if (level == 2)
        {
            dialog.show(textBox,
                    "\u0417\u0430\u0434\u0430\u043d\u0438\u0435 " + "3|" + "R"
                            + "\u0423\u043d\u0438\u0447\u0442\u043e\u0436" + "\u044cW" + " "
                            + "\u0432\u0441\u0435\u0445" + ", " + "\u0438\u0434\u044f" + " "
                            + "\u043d\u0430" + " " + "\u0441\u0435\u0432"
                            + "\u0435\u0440" + ".", 1);
            dialog.show(
                    textBox,
                    "\u0417\u0430\u0434\u0430\u043d\u0438\u0435 " + "3|" + "\u0421"
                            + "\u043e\u0432\u0435\u0442" + ":" + " " + "\u0421" + "\u043f"
                            + "\u0440\u0430\u0432\u0430" + " " + "\u0435\u0441\u0442" + "\u044c"
                            + " " + "\u043d\u0435\u0432\u0438\u0434\u0438"
                            + "\u043c\u044b\u0439" + " " + "\u0440\u0443"
                            + "\u0434\u043d\u0438\u043a" + " " + "Y\u0437\u043e\u043b\u043e"
                            + "\u0442\u0430W"
                            + ".", 1);

        }
        else if (level == 3)
        {
            dialog.show(textBox,
                    "\u0417\u0430\u0434\u0430\u043d\u0438\u0435 4|R" + "\u0417" + "\u0430"
                            + "\u0440\u0443\u0431\u0438W" + " " + "\u043d\u0435\u0432" + "\u0435"
                            + "\u0440\u043d\u044b\u0445" + " " + "\u0441\u0438\u043b"
                            + "\u043e\u0439" + " " + "\u043c\u044b\u0441"
                            + "\u043b\u0438" + ".", 1);
            dialog.show(
                    textBox,
                    "\u0417\u0430\u0434\u0430\u043d\u0438\u0435 " + "4|" + "\u0421"
                            + "\u043e\u0432\u0435\u0442" + ":" + " " + "B" + "\u041f" + "\u0440"
                            + "\u0438\u0433\u043e\u0442\u043e\u0432\u044c" + "\u0441\u044fW" + " "
                            + "\u043a\u043e" + " " + "\u0432\u0441\u0442\u0440"
                            + "\u0435\u0447\u0438" + " " + "\u0441" + " " + "\u043d\u043e"
                            + "\u0432\u044b\u043c\u0438" + " " + "\u0432\u0440\u0430"
                            + "\u0433" + "\u0430\u043c\u0438" + ".", 1);

        }
        else if (level == 4)
        {
            dialog.show(textBox,
                    "\u0417\u0430\u0434\u0430\u043d\u0438\u0435 5|R\u0410" + "\u0442" +
                            "\u0430\u043a\u0443\u0439W \u043d\u0435\u0447\u0438" +
                            "\u0441\u0442\u044c \u0437\u0430\u043f\u0430" +
                            "\u0434\u0435 \u0438 \u0441\u0435\u0432\u0435\u0440\u0435.", 1);
            dialog.show(textBox,
                    "\u0417\u0430\u0434\u0430\u043d\u0438\u0435 5|" +
                            "\u041d\u0435 \u0437\u0430\u0431\u044b\u0432" +
                            "\u0430\u0439 \u043f\u0440\u043e Y\u0441\u0432" +
                            "\u044f\u0449\u0435\u043d\u043d\u0438\u043a\u043e" +
                            "\u0432W.", 1);
        }
        else if (level == 5)
        {
            dialog.show(textBox,
                    "\u0417\u0430\u0434\u0430\u043d\u0438\u0435 6|" +
                            "R\u0412\u044b\u0433\u043e\u043d\u0438W  " +
                            "\u0442\u0432\u0430\u0440\u0435\u0439 \u0438\u0437 " +
                            "\u0433\u043e\u0440\u043e\u0434\u0430.", 1);
            dialog.show(textBox, "\u0417\u0430\u0434\u0430\u043d\u0438\u0435 6|" +
                    "\u0418\u0434\u0438 \u043d\u0430 \u044e\u0433.", 1);
        }
        else if (level == 6)
        {
            dialog.show(textBox,
                    "\u0417\u0430\u0434\u0430\u043d\u0438\u0435 7|R\u041a\u0440\u0443\u0448\u0438W " +
                            "\u0432\u0440\u0430\u0433\u043e\u0432 \u043d\u0430\u043f\u0440" +
                            "\u0430\u0432\u043e \u0438" +
                            " \u043d\u0430\u043b\u0435\u0432\u043e.", 1);
            dialog.show(textBox,
                    "\u0417\u0430\u0434\u0430\u043d\u0438\u0435 7|" +
                            "\u0414\u0430 \u043f\u0440\u0435\u0431\u0443\u0434" +
                            "\u0435\u0442 \u0441 \u0442\u043e\u0431\u043e\u0439 B\u0412" +
                            "\u0435\u043b\u0438\u043a\u0430\u044fW \u0441\u0438\u043b" +
                            "\u0430.", 1);
            dialog.show(textBox, "\u0417\u0430\u0434\u0430\u043d\u0438\u0435 7|" +
                    "\u0421\u043b\u0435\u0432\u0430 \u0442\u0438\u043f" +
                    "\u0430 \u0442\u043e\u0440\u0433\u043e\u0432" +
                    "\u0430\u044f \u043b\u0430\u0432\u043a\u0430.", 1);
        }
        else if (level == 7)
        {
            dialog.show(textBox,
                    "\u0417\u0430\u0434\u0430\u043d\u0438\u0435 8|\u0418\u0434\u0438" +
                            " \u043d\u0430 \u0441\u0435\u0432\u0435\u0440," +
                            " \u0441\u043f\u043e\u043a\u043e\u0439\u043d\u043e R\u0443\u0431" +
                            "\u0438\u0432\u0430\u044fW \u043c\u043e\u043d\u0441" +
                            "\u0442\u0440\u043e\u0432.", 1);
        }
        else if (level == 8)
        {
            dialog.show(textBox, "\u0417\u0430\u0434\u0430\u043d\u0438\u0435 9|" +
                    "R\u0420\u0430\u0437\u0433\u0440\u043e\u043c\u0438" +
                    "W \u0432\u0441\u0435 \u0432 \u043f\u0443\u0445 " +
                    "\u0438 \u043f\u0440\u0430\u0445!", 1);
            dialog.show(
                    textBox,
                    "\u0417\u0430\u0434\u0430\u043d\u0438\u0435 9|\u0421\u043e" +
                            "\u0432\u0435\u0442: \u0411\u0443\u0434\u044c \u043e" +
                            "\u0441\u0442\u043e\u0440\u043e\u0436\u043d\u0435" +
                            "\u0439, \u044d\u0442\u043e B\u041a\u041e\u041d\u0415" +
                            "\u0426W...", 1);
        }
    }

    /**
     * Draws a value from 0 to 99 as two digits 6 px apart, leaving the tens slot blank when it is
     * 0. 7 puts a single 7 at x + 6, and 12 puts 1 at x and 2 at x + 6.
     */
    public final static void drawTwoDigits(Graphics g, int x, int y,
            int value)
    {
        int showTens = 1;
        int ones = value % 10;
        int tens = value / 10;
        if (tens == 0)
        {
            showTens = 0;
        }
        if (showTens != 0)
        {
            ziyuanSprites.setAnimation(tens, true);
            ziyuanSprites.draw(g, x, y);
        }
        x += 6;
        ziyuanSprites.setAnimation(ones, true);
        ziyuanSprites.draw(g, x, y);
    }

    /**
     * Plays levels back to back until the player quits, loses, a level check refuses, or level 8
     * has been won. For each level it resets the per-level state, builds the map and units (fresh
     * or from the save), optionally plays intros, and then alternates playerTurn and runEnemyTurn.
     * After the loop ends it shows the result and cleans up.
     */
    private void playCampaign(boolean loadSaved)
    {
        // Makes run restart the menu music and clear the units when this method returns.
        firstRun = true;
        resetFrameCounter();

        while (!quitRequested)
        {
            levelWon = false;
            levelLost = false;
            turnNumber = 0;
            gold = 0;
            wood = 0;
            // Records progress before the level number moves on. Here level is the level just won,
            // or one below the chosen start, and updateMaxLevel keeps only the highest value seen.
            updateMaxLevel((byte) level);
            // Level 8 is the last level: once it is won and recorded, the campaign returns to the
            // menu.
            if (level == 8)
            {
                return;
            }
            System.out.println("GameLevel:" + level);
            // Moves to the next level; a new game from the first chapter goes from -1 to 0.
            level++;
            for (int i = 0; i < 10; i++)
            {
                // -1 marks every map marker as unused, because showMiniMap skips negative entries.
                mapMarkers[i] = -1;
            }
            // Clears the selection and the action bar so nothing from the previous level is drawn
            // over the new map.
            selectedSkill = -1;
            activeUnit = -1;
            targetUnit = -1;
            for (int i = 0; i < 7; i++)
            {
                Unit.actionSlots[i] = -1;
            }

            // Empties the unit table before the map loads, so units of the previous level cannot
            // remain on the new one.
            Unit.clearAll();
            // The saved level number must be known before loadSprites, because loadSprites draws
            // that level's caption and loads that level's map. It overwrites the increment above.
            if (loadSaved)
            {
                loadLevelNumber();
            }

            loadSprites();

            // Restoring the snapshot has to wait until the map exists, since loadGame sizes the
            // fog from the map and places units on its tiles.
            if (loadSaved)
            {
                loadGame();
            }

            // Without a unit in slot 0 after loading, there was no usable save, so the level falls
            // back to a fresh start with its intro.
            if (Unit.units[0] == null)
            {
                loadSaved = false;
            }

            imageCache.clear();
            // Per-level data file, for example "/sp3.bcp" for level 3.
            imageCache.load("/sp" + level + ".bcp");
            drawLoadingBar(80);
            if (loadSaved)
            {
                drawLoadingBar(87);
            }

            // Fresh start only: sends event 1, then plays the opening music (level 0 only), the
            // intro dialog and the mission pages. turnNumber is 0 here because it was reset at the
            // top of the loop.
            if (!loadSaved)
            {
                imageCache.logEvent((byte) 1, (byte) 0, (byte) 0, (byte) 0);
                imageCache.flushLog();
                drawLoadingBar(87);
                if (turnNumber == 0)
                {
                    if (soundOn && level == 0)
                    {
                        GameScreen.loadTrack("/s2.bin");
                        GameScreen.playTrack(1);
                    }

                    showLevelDialog();
                    showMissions();
                }
            }
            
            // checkContinue may refuse the level; the campaign then returns straight to the menu.
            if (!checkContinue())
            {
                return;
            }
            Unit.sortDrawOrder();
            // Only the first level can come from the save; every later level starts fresh.
            loadSaved = false;

            playerUnitCount = 0;
            readyUnitCount = 0;

            // Counts team-0 units for the top bar, and those in state 0, which can still act this
            // phase.
            for (int i = 0; i < 35; i++)
            {
                if (!(Unit.units[i] != null && Unit.units[i].team == 0))
                    continue;
                playerUnitCount++;
                if (Unit.units[i].state == 0)
                {
                    readyUnitCount++;
                }
            }

            // Camera on the unit in slot 0, the unit whose death loses the level.
            battleMap.centerOn(Unit.units[0].tileX, Unit.units[0].tileY);
            if (soundOn)
            {
                // Levels 0 to 3 use one battle track and levels 4 and up another.
                if (level < 4)
                {
                    GameScreen.loadTrack("/s3.bin");
                }
                else
                {
                    GameScreen.loadTrack("/s4.bin");
                }
                GameScreen.playTrack(-1);
            }

            battleMap.centerOn(Unit.units[0].tileX, Unit.units[0].tileY);
            drawStatusBar();
            battleMap.refresh();
            Unit.sortDrawOrder();
            screen.flush();

            resetFrameCounter();
            // One pass is one round. The player phase comes first; the player's banner is skipped
            // on the first round, and the enemy banner is shown every round. Events 4 to 7 mark
            // the start and end of each phase with the turn number, which is cast to a byte.
            while (!quitRequested && !levelWon && !levelLost)
            {
                if (turnNumber != 0)
                {
                    playTurnBanner(true);
                }
                imageCache.logEvent((byte) 4, (byte) turnNumber, (byte) 0, (byte) 0);
                imageCache.flushLog();
                playerTurn();
                imageCache.logEvent((byte) 5, (byte) turnNumber, (byte) 0, (byte) 0);
                imageCache.flushLog();
                // A win, loss or quit during the player phase skips the enemy phase entirely.
                if (levelWon || levelLost || quitRequested)
                {
                    break;
                }

                playTurnBanner(false);
                imageCache.logEvent((byte) 6, (byte) turnNumber, (byte) 0, (byte) 0);
                imageCache.flushLog();
                try
                {
                    // Exceptions from the enemy phase are caught and ignored: the rest of that
                    // enemy phase is skipped, but the level goes on.
                    runEnemyTurn();
                }
                catch (Exception e)
                {
                }
                imageCache.logEvent((byte) 7, (byte) turnNumber, (byte) 0, (byte) 0);
                imageCache.flushLog();
                turnNumber++;

                // Start of the next round: every unit not in state 4 (dead) goes back to state 0,
                // ready, including units marked 1 (acted) or 2 (moved).
                for (int i = 0; i < 35; i++)
                {
                    if (Unit.units[i] != null && Unit.units[i].state != 4)
                    {
                        Unit.units[i].state = 0;
                    }
                }
            }

            // Win: the closing dialog, then the result panel over the scene. quitRequested stays
            // false, so the outer loop continues with the next level.
            if (levelWon)
            {
                showLevelEnding();
                redrawScene();
                GameScreen.graphics.setColor(1, 3, 18);
                // Panel background at (27, 51), 119 × 77 px, under the frame drawn at (22, 46);
                // the title goes at y 65 and the option text at y 95.
                GameScreen.graphics.fillRect(27, 51, 119, 77);
                uiSprites.setAnimation(2, true);
                uiSprites.draw(GameScreen.graphics, 42, 95);
                uiSprites.setAnimation(5, true);
                uiSprites.draw(GameScreen.graphics, 22, 46);
                GameScreen.graphics.setColor(16777215);
                GameScreen.graphics.drawString(resultLabels[0], 65, 65, 0);
                GameScreen.graphics.setColor(165, 142, 16);
                GameScreen.graphics.drawString(resultLabels[2], 55, 95, 0);
                screen.flush();
            }
            else if (levelLost)
            {
                redrawScene();
                GameScreen.graphics.setColor(1, 3, 18);
                GameScreen.graphics.fillRect(27, 51, 119, 77);
                uiSprites.setAnimation(2, true);
                uiSprites.draw(GameScreen.graphics, 42, 95);
                uiSprites.setAnimation(5, true);
                uiSprites.draw(GameScreen.graphics, 22, 46);
                GameScreen.graphics.setColor(16777215);
                GameScreen.graphics.drawString(resultLabels[1], 65, 65, 0);
                GameScreen.graphics.setColor(165, 142, 16);
                GameScreen.graphics.drawString(resultLabels[3], 55, 95, 0);
                screen.flush();
                // A loss ends the campaign once the wait below is over.
                quitRequested = true;
            }

            if (levelWon || levelLost)
            {
                // Frees the map and units while the result panel is still on screen.
                resetMapState();
                GameScreen.resetInput();
                resetFrameCounter();
                // Waits for select, but frameTimeout ends the wait after frameLimit frames even
                // without a key.
                while (!GameScreen.isSelectPressed() && !frameTimeout())
                {
                    GameScreen.beginFrame();
                    GameScreen.resetInput();
                    GameScreen.endFrame();
                }
                // Releases the battle track before the next level loads its own.
                GameScreen.releaseTrack();
            }
        }
        // Final cleanup after a quit or loss: map and units cleared, music stopped and released,
        // then a short collection pause.
        resetMapState();
        GameScreen.stopTrack();
        GameScreen.releaseTrack();
        pauseBriefly();
    }

    /**
     * Plays the player or enemy turn banner over the current scene for at most 30 frames, then
     * redraws the scene without it.
     */
    private void playTurnBanner(boolean playerSide)
    {
        if (playerSide)
        {
            turnSprites.setAnimation(0, true);
        }
        else
        {
            turnSprites.setAnimation(1, true);
        }
        // Redraws the bar images and renders the map into BattleMap.mapGraphics once; the loop
        // below then draws BattleMap.backgroundImage each frame instead of calling
        // battleMap.drawTo.
        drawStatusBar();
        battleMap.drawTo(BattleMap.mapGraphics);
        if (playerSide)
        {
            // Before the player's banner, the camera moves to the unit in slot 0; the enemy banner
            // keeps the current view.
            battleMap.centerOn(Unit.units[0].tileX, Unit.units[0].tileY);
        }
        resetFrameCounter();

        while (!turnSprites.isFinished() && !frameTimeout())
        {
            GameScreen.beginFrame();
            GameScreen.graphics.drawImage(BattleMap.backgroundImage, 0, 0, 0);
            Unit.drawAll(GameScreen.graphics);
            drawOverlays(GameScreen.graphics);
            // The banner is drawn at (52, 128) over units and overlays, so it covers part of the
            // panel area.
            turnSprites.draw(GameScreen.graphics, 52, 128);
            turnSprites.advance();
            screen.flush();
            GameScreen.endFrame();
        }

        redrawScene();
        screen.flush();
    }

    /**
     * Finds the next ready (state 0) unit of the given team, searching forward from the slot after
     * activeUnit and wrapping to 0. It builds that unit's action bar, or sets activeUnit to -1
     * when none is left. With activeUnit 33, slot 34 is checked first and then 0 upwards.
     */
    public final static void selectNextUnit(final int team)
    {
        int start = activeUnit + 1;
        // Clears the highlighted action so the new unit's bar starts without a selection frame.
        selectedSkill = -1;
        for (int i = start; i < 35; i++)
        {
            if (Unit.units[i] != null && Unit.units[i].state == 0
                    && Unit.units[i].team == team)
            {
                selectUnitActions(i);
                return;
            }
        }

        // Clamp for the wrap-around pass when the search started past the last slot, so that pass
        // never goes beyond index 34.
        if (start > 34)
        {
            start = 34;
        }
        for (int i = 0; i <= start; i++)
        {
            if (Unit.units[i] != null && Unit.units[i].state == 0
                    && Unit.units[i].team == team)
            {
                selectUnitActions(i);
                return;
            }
        }
        // -1 tells both phase loops that no unit of this team can act, which ends the phase.
        activeUnit = -1;
    }

    /**
     * Moves targetUnit to the previous highlighted slot below it, wrapping from the lowest to the
     * highest slot, down to targetUnit itself. targetUnit becomes -1 if no unit is highlighted.
     */
    public final static void selectPrevTarget()
    {
        // Searches downwards from the slot below the current target, then wraps from 34 down. With
        // targetUnit -1 the first loop is empty and the search runs from 34.
        int start = targetUnit - 1;
        for (int i = start; i >= 0; i--)
        {
            if (Unit.units[i] != null && Unit.units[i].highlighted)
            {
                targetUnit = i;
                return;
            }
        }
        for (int i = 34; i > start; i--)
        {
            if (Unit.units[i] != null && Unit.units[i].highlighted)
            {
                targetUnit = i;
                return;
            }
        }
        targetUnit = -1;
    }

    /**
     * Moves targetUnit to the next highlighted slot above it, wrapping from the top to 0, and
     * returns -1 if nothing is highlighted. The target screens call it once on entry so the first
     * highlighted unit becomes the initial target.
     */
    public final static void selectNextTarget()
    {
        int start = targetUnit + 1;
        for (int i = start; i < 35; i++)
        {
            if (Unit.units[i] != null && Unit.units[i].highlighted)
            {
                targetUnit = i;
                return;
            }
        }
        // Wrap-around pass: 0 up to the starting slot inclusive, so the current target is found
        // again when it is the only highlighted unit.
        for (int i = 0; i <= start; i++)
        {
            if (Unit.units[i] != null && Unit.units[i].highlighted)
            {
                targetUnit = i;
                return;
            }
        }
        targetUnit = -1;
    }

    /**
     * Fills the seven action slots for the unit at unitIndex. Each value is an action id that also
     * picks its icon animation in drawOverlays and its label in skillNames. Optional actions fill slots
     * from 0 upwards without gaps, and slot 6 always holds 3, which ends the unit's action;
     * performPlayerAction relies on this layout. Enemy units return before slot 6 is set, so all
     * their slots stay -1.
     */
    private static void selectUnitActions(final int unitIndex)
    {
        // The active unit is set even for enemies, which lets drawStatusBar show the enemy's stats
        // during its turn.
        activeUnit = unitIndex;
        for (int i = 0; i < 7; i++)
        {
            Unit.actionSlots[i] = -1;
        }

        if (Unit.units[unitIndex].team != 0)
        {
            return;
        }
        int slot = 0;
        Unit unit = Unit.units[unitIndex];
        // Gathering (action 12) is offered only to unit type 0 standing on a tile marked -12 or
        // -13. runUnitSelection lifts the moving unit's own occupancy first, so tileAt returns the
        // ground value rather than the unit's slot.
        if ((BattleMap.tileAt(unit.tileX, unit.tileY) == -12 || BattleMap.tileAt(
                unit.tileX, unit.tileY) == -13)
                && unit.unitType == 0)
        {
            Unit.actionSlots[slot++] = 12;
        }

        int canAttack = 0;
        // markEnemiesInReach highlights every enemy in reach. runAttackMode later picks its
        // targets from those highlights.
        if (markEnemiesInReach(unit))
        {
            // Types 2 and 11 never get the plain attack, even with an enemy in reach; they get the
            // ally heal (29) instead.
            if (unit.unitType != 2
                    && unit.unitType != 11)
            {
                Unit.actionSlots[slot++] = 2;
                canAttack = 1;
            }
        }

        if (unit.unitType == 2
                || unit.unitType == 11)
        {
            Unit.actionSlots[slot++] = 29;
        }

        // The special attack (30) needs 75 mana, the same amount runSpecialAttack deducts.
        if (unit.unitType == 13 && unit.mana >= 75)
        {
            Unit.actionSlots[slot++] = 30;
        }

        // Only types 10 and 15 get the hero actions: the skill menu, the upgrade shop, and the
        // once-only health and mana items.
        if (unit.unitType == 10
                || unit.unitType == 15)
        {
            // The 65 mana checked here matches what runHealSkill deducts once a target is
            // confirmed.
            if (unit.mana >= 65)
            {
                Unit.actionSlots[slot++] = 4;
            }

            // The upgrade shop is offered only when no enemy is within attack reach.
            if (canAttack == 0)
            {
                // The cheaper of the two upgrades decides whether the upgrade menu is offered
                int attackGold = 100 + Unit.attackLevel[0] * 50;
                // Example: attackLevel[0] = 2 makes the attack upgrade 100 + 100 = 200 gold and 150
                // wood; defenseLevel[0] = 1 makes the defence upgrade 100 gold and 50 wood.
                int attackWood = attackGold - 50;
                int defenseGold = 50 + Unit.defenseLevel[0] * 50;
                int defenseWood = defenseGold - 50;
                // Keeps the cheaper price, compared by gold, so the shop shows as soon as one of
                // the two upgrades is affordable; the shop itself checks each one again.
                if (attackGold > defenseGold)
                {
                    attackGold = defenseGold;
                    attackWood = defenseWood;
                }
                if (gold >= attackGold && wood >= attackWood)
                {
                    Unit.actionSlots[slot++] = 14;
                }
            }

            // The health and mana items stay in the bar only until they are used once.
            if (healAvailable)
            {
                Unit.actionSlots[slot++] = 0;
            }

            if (manaAvailable)
            {
                Unit.actionSlots[slot++] = 1;
            }
        }

        // Morphing (13) costs the unit type's own gold and wood price. It is offered to type 4
        // from level 4 and to type 3 from level 3, and it is the last optional action, so slot is
        // not advanced afterwards.
        if (gold >= Unit.goldCostTable[unit.unitType]
                && wood >= Unit.lumberCostTable[unit.unitType])
        {
            if (unit.unitType == 4 && level >= 4)
            {
                Unit.actionSlots[slot] = 13;
            }
            else if (unit.unitType == 3 && level >= 3)
            {
                Unit.actionSlots[slot] = 13;
            }
        }
        // End-turn action fixed in the last column, so performPlayerAction's wrap-around always
        // stops on a filled slot.
        Unit.actionSlots[6] = 3;
    }

    /**
     * Highlights every living unit not of the given team within a Manhattan distance of range from
     * the centre tile, and returns whether any was found. The loops cover a square around the
     * centre, and the distance test trims it to a diamond: with range 2, tile (cx + 1, cy - 1) is
     * distance 2 and counts, (cx + 2, cy + 1) is 3 and does not.
     */
    private static boolean markAttackRange(final int centerX, final int centerY,
            final int size, final int range, final int team)
    {
        boolean found = false;
        for (int x = centerX - size - range + 1; x < centerX + size + range - 1; x++)
        {
            for (int y = centerY - size - range + 1; y < centerY + size + range
                    - 1; y++)
            {
                if (GameScreen.abs(x - centerX) + GameScreen.abs(y - centerY) <= range)
                {
                    // Non-negative tile values are unit slots; negative values are ground or
                    // features and are skipped.
                    if (BattleMap.tileAt(x, y) >= 0)
                    {
                        int occupant = BattleMap.tileAt(x, y);
                        // Only slot numbers are used as indexes into the unit table.
                        if (occupant >= 0 && occupant <= 35)
                        {
                            // State 4 is a dead unit, so corpses are never highlighted as targets.
                            if (Unit.units[occupant].team != team
                                    && Unit.units[occupant].state != 4)
                            {
                                Unit.units[occupant].highlighted = true;
                                found = true;
                            }
                        }
                    }
                }
            }
        }
        return found;
    }

    /**
     * Same scan as markAttackRange, but it highlights living units of the same team.
     * markHealTargets uses it to find heal targets.
     */
    private static boolean markAllyRange(final int centerX, final int centerY,
            final int size, final int range, final int team)
    {
        boolean found = false;
        for (int x = centerX - size - range + 1; x < centerX + size + range - 1; x++)
        {
            for (int y = centerY - size - range + 1; y < centerY + size + range
                    - 1; y++)
            {
                if (GameScreen.abs(x - centerX) + GameScreen.abs(y - centerY) <= range)
                {
                    if (BattleMap.tileAt(x, y) >= 0)
                    {
                        int occupant = BattleMap.tileAt(x, y);
                        if (occupant >= 0 && occupant <= 35)
                        {
                            if (Unit.units[occupant].team == team
                                    && Unit.units[occupant].state != 4)
                            {
                                Unit.units[occupant].highlighted = true;
                                found = true;
                            }
                        }
                    }
                }
            }
        }
        return found;
    }

    /**
     * Clears all highlights, then runs the enemy scan from every tile of the unit's footprint,
     * with the unit type's Unit.attackReach as the reach. The footprint runs right from tileX
     * and up from tileY, so tileY is its bottom row. Returns true if an enemy was found.
     */
    private static boolean markEnemiesInReach(final Unit unit)
    {
        for (int i = 0; i < 35; i++)
        {
            if (Unit.units[i] != null)
            {
                Unit.units[i].highlighted = false;
            }
        }
        boolean found = false;
        int size = unit.size;
        int startX = unit.tileX;
        int startY = unit.tileY - size + 1;
        for (int x = startX; x < startX + size; x++)
        {
            for (int y = startY; y < startY + size; y++)
            {
                if (markAttackRange(x, y, size,
                        Unit.attackReach[unit.unitType], unit.team))
                {
                    found = true;
                }
            }
        }
        return found;
    }

    /**
     * Clears all highlights, then marks allies within distance 2 of any tile of the unit's
     * footprint. By the time this runs, the healer's own footprint is back on the map, so the
     * healer is highlighted too and the target list is never empty.
     */
    private static boolean markHealTargets(final Unit unit)
    {
        for (int i = 0; i < 35; i++)
        {
            if (Unit.units[i] != null)
            {
                Unit.units[i].highlighted = false;
            }
        }
        boolean found = false;
        int size = unit.size;
        int startX = unit.tileX;
        int startY = unit.tileY - size + 1;
        for (int x = startX; x < startX + size; x++)
        {
            for (int y = startY; y < startY + size; y++)
            {
                if (markAllyRange(x, y, size,
                        2, unit.team))
                {
                    found = true;
                }
            }
        }
        return found;
    }

    /**
     * Runs the player phase: picks the first ready unit, then lets the player move and act with
     * each ready unit in slot order until none is left or the level ends. After the phase, the
     * buff and weaken counters of all units tick down.
     */
    private void playerTurn()
    {
        playerPhase = true;
        selectNextUnit(0);
        // The camera starts on the first unit that can act.
        battleMap.centerOn(Unit.units[activeUnit].tileX, Unit.units[activeUnit].tileY);
        // Recomputes the ready count from the current states: units already in state 1 or 2 are
        // subtracted from the total.
        readyUnitCount = playerUnitCount;
        for (int i = 0; i < 35; i++)
        {
            if (Unit.units[i] != null && Unit.units[i].team == 0)
            {
                if (Unit.units[i].state != 0)
                    readyUnitCount--;
            }
        }

        resetFrameCounter();
        while (!(activeUnit == -1 || levelWon || levelLost))
        {
            // Moving phase; it returns once the player confirms or cancels the move, or chooses
            // quit in the pause menu.
            runUnitSelection();
            if (quitRequested)
            {
                return;
            }
            // The action bar opens only after a confirmed move. After a cancel the unit keeps
            // state 0 and will be offered again when the search wraps around.
            if (GameScreen.isSelectPressed())
            {
                performPlayerAction();
                readyUnitCount--;
            }
            // Continues from the slot after the current unit, so the units take turns in slot
            // order.
            selectNextUnit(0);
        }

        // Count down temporary buffs and remove their bonus when they expire
        for (int i = 0; i < 35; i++)
        {
            if (Unit.units[i] != null)
            {
                if (Unit.units[i].buffTurns > 0)
                {
                    // buffTurns counts the remaining turns of the area-skill bonus. It only ticks at
                    // the end of a player phase, so 3 means three player turns.
                    Unit.units[i].buffTurns--;
                    if (Unit.units[i].buffTurns == 0)
                    {
                        // buffBonus is one shared value, so this removes the bonus of the most
                        // recent area skill rather than a per-unit amount.
                        Unit.units[i].defenseBonus -= Unit.buffBonus;
                    }
                }
                // The enemy's weaken debuff also counts down only here, once per player phase.
                if (Unit.units[i].weakenTurns > 0)
                {
                    Unit.units[i].weakenTurns--;
                    if (Unit.units[i].weakenTurns == 0)
                    {
                        // weakenPenalty is likewise shared: it holds the penalty of the most recent
                        // strikeAndWeaken debuff.
                        Unit.units[i].attackBonus += Unit.weakenPenalty;
                    }
                }
            }
        }
    }

    /**
     * Tooltip box for an action: a 35 × 20 outline with a darker fill and a black inner area, and
     * the label for the action id in white at (x + 2, y + 2).
     */
    private void drawSkillButton(final Graphics g, final int x, final int y,
            final int skill)
    {
        g.setColor(231, 227, 0);
        g.drawRect(x, y, 34, 19);
        g.setColor(140, 109, 8);
        g.fillRect(x + 1, y + 1, 34, 19);
        g.setColor(0);
        g.fillRect(x + 1, y + 1, 33, 18);
        g.setColor(16777215);
        g.drawString(skillNames[skill], x + 2, y + 2, 0);
    }

    /**
     * Action bar for the unit that just moved. Left and right move the selection across the seven
     * slots, skipping empty ones, and a tooltip appears after 2 s without a key. Select runs the
     * chosen handler. choosing stays true when the handler was cancelled or had nothing to do, so
     * the bar reopens; it ends only once an action is performed.
     */
    private void performPlayerAction()
    {
        System.out.println("PlayerAction");
        // Re-sorts the units and renders a fresh map image, because the unit has just moved.
        Unit.sortDrawOrder();
        battleMap.resetCursor();
        battleMap.refresh();
        battleMap.drawTo(BattleMap.mapGraphics);

        boolean choosing;
        int step;

        step = 0;
        choosing = true;
        selectedSkill = 0;

        // With no optional actions, slot 6 (end turn) is selected; the navigation below is
        // disabled in that case, so the selection stays there.
        if (Unit.actionSlots[0] == -1)
        {
            selectedSkill = 6;
        }

        // Tooltip timer: the label appears once 2 s pass after the last key press.
        long hintTime = System.currentTimeMillis() + 2000;
        resetFrameCounter();
        while (choosing)
        {
            GameScreen.resetInput();
            // Clears every target aura left from an earlier target screen, so the bar starts clean
            // each time it reopens.
            for (int i = 0; i < 35; i++)
            {
                if (Unit.units[i] != null)
                {
                    Unit.units[i].hasAura = false;
                }
            }

            resetFrameCounter();
            while (!GameScreen.isSelectPressed() && !GameScreen.isCancelPressed())
            {
                GameScreen.beginFrame();
                GameScreen.resetInput();
                redrawScene();

                if (selectedSkill == -1)
                {
                    selectedSkill = 0;
                }

                if (hintTime < System.currentTimeMillis())
                {
                    drawSkillButton(GameScreen.graphics, columnX[selectedSkill] - 3, panelY
                            - 40, Unit.actionSlots[selectedSkill]);
                }
                screen.flush();

                if (GameScreen.anyKeyPressed())
                {
                    hintTime = System.currentTimeMillis() + 2000;
                }

                // Navigation only runs when slot 0 holds an action. Since slots fill from 0
                // without gaps, an empty slot 0 means slot 6 is the only choice.
                if (Unit.actionSlots[0] != -1)
                {
                    step = 0;
                    if (GameScreen.isRightPressed())
                    {
                        step = 1;
                    }
                    if (GameScreen.isLeftPressed())
                    {
                        step = -1;
                    }
                    selectedSkill += step;

                    // Wrap-around: left from 0 goes to 6, right from 6 goes to 0.
                    if (selectedSkill < 0)
                    {
                        selectedSkill = 6;
                    }
                    if (selectedSkill > 6)
                    {
                        selectedSkill = 0;
                    }
                }

                resetFrameCounter();
                // Skips empty slots in the direction of travel. With slots [2, 0, -1, -1, -1, -1,
                // 3] and slot 1 selected, right goes to 2 and then on to 6; left from 6 walks back
                // to 1. Slot 0 and slot 6 are both filled, so the walk always stops.
                while (Unit.actionSlots[selectedSkill] == -1)
                {
                    selectedSkill += step;
                }

                GameScreen.endFrame();
            }

            if (GameScreen.isSelectPressed())
            {
                int action = Unit.actionSlots[selectedSkill];
                // End turn: state 1 marks the unit as having acted.
                if (action == 3)
                {
                    Unit.units[activeUnit].state = 1;
                    choosing = false;
                }
                else if (action == 2)
                {
                    // runAttackMode returns true on cancel, which reopens the bar.
                    choosing = runAttackMode();
                }
                else if (action == 0)
                {
                    // The health item is used up only if the unit is below full health; otherwise
                    // the bar simply stays open.
                    if (Unit.units[activeUnit].health < Unit.units[activeUnit].maxHealth)
                    {
                        choosing = false;
                        Unit.units[activeUnit].addHealth(150);
                        healAvailable = false;
                    }
                }
                else if (action == 1)
                {
                    if (Unit.units[activeUnit].mana < Unit.units[activeUnit].maxMana)
                    {
                        choosing = false;
                        Unit.units[activeUnit].addMana(200);
                        manaAvailable = false;
                    }
                }
                else if (action == 12)
                {
                    // Gathering: tile -12 gives 50 gold and any other allowed tile (-13) gives 50
                    // wood, each capped at 999. Gold at 980 becomes 1030 and is cut to 999.
                    Unit.units[activeUnit].state = 1;
                    choosing = false;
                    if (battleMap.featureAt(Unit.units[activeUnit].tileX,
                            Unit.units[activeUnit].tileY) == -12)
                    {
                        gold += 50;
                        caijiSprites.setAnimation(0, true);
                    }
                    else
                    {
                        wood += 50;
                        caijiSprites.setAnimation(1, true);
                    }

                    if (gold > 999)
                    {
                        gold = 999;
                    }
                    if (wood > 999)
                    {
                        wood = 999;
                    }

                    // Gathering animation 9 plays during six frames of the pop-up, 2 px right of
                    // and 30 px above the unit's tile, and then animation 12.
                    Unit.units[activeUnit].playAnimation(9);

                    int effectX = battleMap.toScreenX(Unit.units[activeUnit].tileX) + 2;
                    int effectY = battleMap.toScreenY(Unit.units[activeUnit].tileY) - 30;

                    for (int i = 0; i < 6; i++)
                    {
                        GameScreen.beginFrame();
                        redrawScene();
                        caijiSprites.draw(GameScreen.graphics, effectX, effectY);
                        screen.flush();
                        caijiSprites.advance();
                        GameScreen.endFrame();
                    }

                    Unit.units[activeUnit].playAnimation(12);
                }
                else if (action == 4)
                {
                    choosing = runSkillMenu();
                }
                else if (action == 13)
                {
                    // morph reports whether the bar should stay open.
                    choosing = Unit.units[activeUnit].morph();
                }
                else if (action == 14)
                {
                    choosing = runUpgradeMenu();
                }
                else if (action == 29)
                {
                    choosing = runAllyHeal();
                }
                // The special attack always ends the unit's action.
                if (action == 30)
                {
                    choosing = false;
                    runSpecialAttack();
                }
            }
        }
    }

    /**
     * Area attack of type 13. It marks every living team-1 unit in a box around the caster, plays
     * the cast, spell and screen shake, and takes 100 health from each marked unit. Units at or
     * below 0 are then killed and freed from the map. It costs 75 mana and wins the level when no
     * living team-1 unit is left.
     */
    private void runSpecialAttack()
    {
        Unit unit = Unit.units[activeUnit];
        int shake = 3;
        // Reach is half the movement range, rounded down: visionRange 6 gives 3 tiles.
        int radius = unit.visionRange / 2;
        for (int i = 0; i < 35; i++)
        {
            if (Unit.units[i] != null)
            {
                Unit.units[i].highlighted = false;
            }
        }

        // The box spans radius tiles beyond the footprint: columns tileX - r to tileX + r + size,
        // and rows tileY - r - sizeMinusOne to tileY + r, since the footprint grows upwards from
        // tileY.
        for (int x = unit.tileX - radius; x <= unit.tileX + radius + unit.size; x++)
        {
            for (int y = unit.tileY - radius - unit.sizeMinusOne; y <= unit.tileY
                    + radius; y++)
            {
                int occupant = BattleMap.tileAt(x, y);
                // Only positive values are unit slots here; team 1 excludes the player's own
                // units.
                if (occupant > 0)
                {
                    if (Unit.units[occupant] != null
                            && Unit.units[occupant].team == 1
                            && Unit.units[occupant].state != 4)
                    {
                        Unit.units[occupant].highlighted = true;
                    }
                }
            }
        }

        int screenX = battleMap.toScreenX(unit.tileX);
        int screenY = battleMap.toScreenY(unit.tileY);

        unit.playAnimation(4);
        resetFrameCounter();
        while (!unit.animationDone && !frameTimeout())
        {
            GameScreen.beginFrame();
            redrawScene();
            screen.flush();
            GameScreen.endFrame();
        }

        // Cast animation 7 and spell effect 4 run together; the loop below waits for the cast to
        // finish.
        unit.playAnimation(7);
        spellSprites.setAnimation(4, true);

        for (int i = 0; i < 35; i++)
        {
            if (Unit.units[i] != null && Unit.units[i].highlighted)
            {
                // Damage is applied before the effects, and health may drop below 0 here; deaths
                // are only resolved after the animations.
                Unit.units[i].health -= 100;
            }
        }

        int frames = 0;
        battleMap.drawTo(BattleMap.mapGraphics);
        resetFrameCounter();
        while (!unit.animationDone && !frameTimeout())
        {
            GameScreen.beginFrame();
            frames++;
            battleMap.drawTo(GameScreen.graphics);
            GameScreen.graphics.drawImage(BattleMap.backgroundImage, 0, 0, 0);
            if (!spellSprites.isFinished())
            {
                spellSprites.draw(GameScreen.graphics, screenX, screenY);
                spellSprites.advance();
            }
            Unit.drawAll(GameScreen.graphics);
            drawOverlays(GameScreen.graphics);

            // The shake starts on the third frame. Its amplitude shrinks by one and flips sign
            // each frame: 3, -2, 1, 0.
            if (frames > 2)
            {
                screen.shake(0, shake);
                if (shake > 0)
                {
                    shake--;
                }
                else if (shake < 0)
                {
                    shake++;
                }
                // The amplitude is negated after being moved towards zero, which makes the offsets
                // alternate.
                shake = -shake;
            }
            else
            {
                screen.flush();
            }
            GameScreen.endFrame();
        }

        // Recovery animation for the caster, and hit animation 16 for every marked unit.
        unit.playAnimation(10);
        for (int i = 0; i < 35; i++)
        {
            if (Unit.units[i] != null && Unit.units[i].highlighted)
            {
                Unit.units[i].playAnimation(16);
            }
        }

        resetFrameCounter();
        while (!unit.animationDone && !frameTimeout())
        {
            GameScreen.beginFrame();
            battleMap.drawTo(GameScreen.graphics);
            if (!spellSprites.isFinished())
            {
                spellSprites.draw(GameScreen.graphics, screenX, screenY);
                spellSprites.advance();
            }
            Unit.drawAll(GameScreen.graphics);
            drawOverlays(GameScreen.graphics);
            // The shake carries on from where the previous loop left it, so it usually stays at 0
            // unless that loop ended early.
            screen.shake(0, shake);
            if (shake > 0)
            {
                shake--;
            }
            else if (shake < 0)
            {
                shake++;
            }
            shake = -shake;
            GameScreen.endFrame();
        }

        unit.playAnimation(13);
        effect1Sprites.setAnimation(9, true);

        resetFrameCounter();
        // Plays out the rest of the spell and hit effect 9 on every marked unit; it ends when both
        // have finished or after 30 frames.
        while ((!spellSprites.isFinished() || !effect1Sprites.isFinished())
                && !frameTimeout())
        {
            GameScreen.beginFrame();
            battleMap.drawTo(GameScreen.graphics);
            if (!spellSprites.isFinished())
            {
                spellSprites.draw(GameScreen.graphics, screenX, screenY);
                spellSprites.advance();
            }
            Unit.drawAll(GameScreen.graphics);

            for (int i = 0; i < 35; i++)
            {
                if (Unit.units[i] != null && Unit.units[i].highlighted)
                {
                    if (!effect1Sprites.isFinished())
                    {
                        int targetX = battleMap.toScreenX(Unit.units[i].tileX);
                        int targetY = battleMap.toScreenY(Unit.units[i].tileY);
                        effect1Sprites.draw(GameScreen.graphics, targetX, targetY);
                    }
                }
            }

            if (!effect1Sprites.isFinished())
            {
                effect1Sprites.advance();
            }

            drawOverlays(GameScreen.graphics);
            screen.flush();
            GameScreen.endFrame();
        }

        // Assumes a win until a living enemy is found below, after the deaths have been applied.
        boolean enemiesDefeated = true;
        for (int i = 0; i < 35; i++)
        {
            if (Unit.units[i] != null && Unit.units[i].highlighted)
            {
                // Clears the mark and puts survivors back in idle animation 13; casualties get
                // state 4, death animation 18 and an empty footprint.
                Unit.units[i].highlighted = false;
                Unit.units[i].playAnimation(13);
                if (Unit.units[i].health <= 0)
                {
                    Unit.units[i].state = 4;
                    Unit.units[i].playAnimation(18);
                    // Writes -1 over the dead unit's footprint, so the tiles read as free for
                    // movement and targeting.
                    BattleMap.occupy(Unit.units[i].tileX, Unit.units[i].tileY,
                            Unit.units[i].size, Unit.units[i].sizeMinusOne, -1);
                }
            }
        }

        // Mana is deducted only after the effect, which matches the 75 checked when the action was
        // offered.
        unit.mana -= 75;
        for (int i = 0; i < 35; i++)
        {
            if (Unit.units[i] != null && Unit.units[i].team == 1 && Unit.units[i].state != 4)
            {
                enemiesDefeated = false;
            }
        }
        if (enemiesDefeated)
        {
            levelWon = true;
        }
    }

    /**
     * Upgrade shop. Choice 0 raises the player's attackLevel[0]; choice 1 raises
     * defenseLevel[0]. Each level already bought adds 50 gold and 50 wood to the
     * price. Affordability is worked out once, on entry.
     */
    private boolean runUpgradeMenu()
    {
        boolean choosing = true;
        GameScreen.resetInput();
        int choice = 0;
        // Icons sit 25 px above the action bar, in the first two columns.
        int iconY = panelY - 25;

        long hintTime = System.currentTimeMillis() + 2000;

        int attackGold = 100 + Unit.attackLevel[0] * 50;
        int attackWood = attackGold - 50;
        int defenseGold = 50 + Unit.defenseLevel[0] * 50;
        int defenseWood = defenseGold - 50;
        boolean canBuyAttack = false;
        boolean canBuyDefense = false;
        // Affordability is fixed here, on entry. A successful purchase ends the menu in the same
        // frame, so the prices never need to be recomputed.
        if (gold >= attackGold && wood >= attackWood)
        {
            canBuyAttack = true;
        }
        if (gold >= defenseGold && wood >= defenseWood)
        {
            canBuyDefense = true;
        }

        resetFrameCounter();
        while (!GameScreen.isSelectPressed() && !GameScreen.isCancelPressed())
        {
            GameScreen.beginFrame();
            GameScreen.resetInput();
            redrawScene();

            iconSprites.setAnimation(18, true);
            iconSprites.draw(GameScreen.graphics, columnX[0], iconY);
            // Two parallel red diagonals across the icon mark an upgrade the player cannot afford.
            if (!canBuyAttack)
            {
                GameScreen.graphics.setColor(255, 0, 0);
                GameScreen.graphics.drawLine(columnX[0] + 2, iconY - 18, columnX[0] + 17,
                        iconY - 3);
                GameScreen.graphics.drawLine(columnX[0] + 3, iconY - 18, columnX[0] + 18,
                        iconY - 3);
            }

            iconSprites.setAnimation(19, true);
            iconSprites.draw(GameScreen.graphics, columnX[1], iconY);
            if (!canBuyDefense)
            {
                GameScreen.graphics.setColor(255, 0, 0);
                GameScreen.graphics.drawLine(columnX[1] + 2, iconY - 18, columnX[1] + 17,
                        iconY - 3);
                GameScreen.graphics.drawLine(columnX[1] + 3, iconY - 18, columnX[1] + 18,
                        iconY - 3);
            }
            iconSprites.setAnimation(15, true);
            iconSprites.draw(GameScreen.graphics, columnX[choice], iconY);

            if (hintTime < System.currentTimeMillis())
            {
                // Tooltip label id 18 or 19, matching the chosen upgrade.
                drawSkillButton(GameScreen.graphics, columnX[choice] - 3, iconY - 40,
                        18 + choice);
            }
            screen.flush();

            if (GameScreen.anyKeyPressed())
            {
                hintTime = System.currentTimeMillis() + 2000;
            }

            if (GameScreen.isSelectPressed())
            {
                if (choice == 0 && canBuyAttack)
                {
                    Unit.attackLevel[0]++;
                    gold -= attackGold;
                    wood -= attackWood;
                }
                else if (choice == 1 && canBuyDefense)
                {
                    Unit.defenseLevel[0]++;
                    gold -= defenseGold;
                    wood -= defenseWood;
                }
                else
                {
                    // An unaffordable choice clears the select press so the loop keeps running
                    // instead of closing the menu.
                    GameScreen.resetInput();
                }
            }

            if (GameScreen.isLeftPressed())
            {
                choice--;
            }
            if (GameScreen.isRightPressed())
            {
                choice++;
            }
            // Only two choices, so the cursor is clamped to 0 and 1 with no wrap-around.
            if (choice < 0)
            {
                choice = 0;
            }
            if (choice > 1)
            {
                choice = 1;
            }
            GameScreen.endFrame();
        }

        // After a purchase, effect 1 plays over every unit on the map and the action ends; a
        // cancel returns true and reopens the action bar.
        if (GameScreen.isSelectPressed())
        {
            choosing = false;

            effectSprites.setAnimation(1, true);
            resetFrameCounter();
            while (!effectSprites.isFinished() && !frameTimeout())
            {
                GameScreen.beginFrame();
                battleMap.drawTo(GameScreen.graphics);
                for (int i = 0; i < 35; i++)
                {
                    if (Unit.units[i] != null
                            && !Unit.isOutOfBounds(Unit.units[i].tileX, Unit.units[i].tileY))
                    {
                        int effectX = battleMap.toScreenX(Unit.units[i].tileX)
                                + 4 * (Unit.units[i].size - 2);
                        int effectY = battleMap.toScreenY(Unit.units[i].tileY);
                        effectSprites.draw(GameScreen.graphics, effectX, effectY);
                    }
                }
                Unit.drawAll(GameScreen.graphics);
                drawOverlays(GameScreen.graphics);
                screen.flush();
                effectSprites.advance();
                GameScreen.endFrame();
            }
        }

        return choosing;
    }

    /**
     * Hero skills. Choice 0 adds health to an ally (runHealSkill). Choice 1 is the team buff
     * (runAreaSkill); it needs 100 mana and a level where armorBonusLevels is above 0. Choice 2
     * revives fallen allies (runRevive); it needs 200 mana and reviveLevels above 0. lastChoice
     * counts the extra icons shown and caps the cursor.
     */
    private boolean runSkillMenu()
    {
        boolean choosing = true;
        GameScreen.resetInput();
        int choice = 0;
        int iconY = panelY - 25;

        long hintTime = System.currentTimeMillis() + 2000;

        // Tooltip label ids for choices 0, 1 and 2; they match the icon animations drawn for each
        // choice.
        int skillLabels[] = { 7, 9, 8 };

        resetFrameCounter();
        while (!GameScreen.isSelectPressed() && !GameScreen.isCancelPressed())
        {
            GameScreen.beginFrame();
            GameScreen.resetInput();
            redrawScene();

            // Recounted every frame from the current mana, so the cursor can only reach the skills
            // that are drawn.
            int lastChoice = 0;

            iconSprites.setAnimation(7, true);
            iconSprites.draw(GameScreen.graphics, columnX[0], iconY);
            // The team buff needs 100 mana and a level where armorBonusLevels is above 0.
            if (Unit.units[activeUnit].mana >= 100 && armorBonusLevels[level] > 0)
            {
                iconSprites.setAnimation(9, true);
                iconSprites.draw(GameScreen.graphics, columnX[1], iconY);
                lastChoice++;
            }

            if (Unit.units[activeUnit].mana >= 200 && reviveLevels[level] > 0)
            {
                iconSprites.setAnimation(8, true);
                iconSprites.draw(GameScreen.graphics, columnX[2], iconY);
                lastChoice++;
            }

            iconSprites.setAnimation(15, true);
            iconSprites.draw(GameScreen.graphics, columnX[choice], iconY);

            if (hintTime < System.currentTimeMillis())
            {
                drawSkillButton(GameScreen.graphics, columnX[choice] - 3, iconY - 40,
                        skillLabels[choice]);
            }
            screen.flush();

            if (GameScreen.anyKeyPressed())
            {
                hintTime = System.currentTimeMillis() + 2000;
            }

            if (GameScreen.isLeftPressed())
            {
                choice--;
            }
            if (GameScreen.isRightPressed())
            {
                choice++;
            }
            if (choice < 0)
            {
                choice = 0;
            }
            if (choice > lastChoice)
            {
                choice = lastChoice;
            }

            GameScreen.endFrame();
        }

        // Select ends the menu. Only a cancelled heal target screen returns true and reopens the
        // action bar; the buff and revive always complete.
        if (GameScreen.isSelectPressed())
        {
            choosing = false;
            if (choice == 0)
            {
                try
                {
                    choosing = runHealSkill();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    choosing = false;
                }

                // Back from a cancelled heal screen, the camera returns to the unit in slot 0.
                if (choosing)
                {
                    battleMap.centerOn(Unit.units[0].tileX, Unit.units[0].tileY);
                }
            }
            else if (choice == 1)
            {
                runAreaSkill();
            }
            else if (choice == 2)
            {
                runRevive();
            }
        }
        return choosing;
    }

    /**
     * Spends 100 mana. After the spell animation, adds armorBonusLevels[level] to the defenseBonus
     * bonus of every team-0 unit for three player turns; at level 4 each unit gains 2. The amount
     * goes into the shared Unit.buffBonus, which playerTurn subtracts when a unit's counter
     * runs out.
     */
    private void runAreaSkill()
    {
        // Clears the highlighted action so the selection frame is not drawn over the spell.
        selectedSkill = -1;
        Unit unit = Unit.units[activeUnit];

        unit.mana -= 100;
        // Spell position: 16 px left of and 16 px below the caster's tile.
        int screenX = battleMap.toScreenX(unit.tileX) - 16;
        int screenY = battleMap.toScreenY(unit.tileY) + 16;

        spellSprites.setAnimation(2, true);
        resetFrameCounter();
        // Plays the cast effect until it reports done, for at most 30 frames.
        while (!spellSprites.done && !frameTimeout())
        {
            GameScreen.beginFrame();
            battleMap.drawTo(GameScreen.graphics);
            spellSprites.draw(GameScreen.graphics, screenX, screenY);
            Unit.drawAll(GameScreen.graphics);
            drawOverlays(GameScreen.graphics);
            screen.flush();
            spellSprites.advance();
            GameScreen.endFrame();
        }

        effect1Sprites.setAnimation(1, true);
        resetFrameCounter();
        while (!effect1Sprites.done && !frameTimeout())
        {
            GameScreen.beginFrame();
            battleMap.drawTo(GameScreen.graphics);
            Unit.drawAll(GameScreen.graphics);
            for (int i = 0; i < 35; i++)
            {
                if (Unit.units[i] != null)
                {
                    // Glow position over each unit, moved by its footprint size: 4 px right per
                    // extra column, and 8 px up per tile plus 4.
                    int effectX = battleMap.toScreenX(Unit.units[i].tileX)
                            + 4 * (Unit.units[i].size - 1);
                    int effectY = battleMap.toScreenY(Unit.units[i].tileY) - Unit.units[i].size
                            * 8 - 4;

                    // Only living team-0 units whose glow position is on screen get the effect.
                    if (!Unit.isOutOfBounds(effectX, effectY)
                            && Unit.units[i].team == 0
                            && Unit.units[i].state != 4)
                    {
                        effect1Sprites.draw(GameScreen.graphics, effectX, effectY);
                    }
                }
            }
            drawOverlays(GameScreen.graphics);
            screen.flush();
            effect1Sprites.advance();
            GameScreen.endFrame();
        }

        Unit.buffBonus = armorBonusLevels[level];

        for (int i = 0; i < 35; i++)
        {
            if (Unit.units[i] != null && Unit.units[i].team == 0)
            {
                // The bonus is added only to units without an active buff, so a second cast resets
                // the duration to 3 without stacking the bonus.
                if (Unit.units[i].buffTurns == 0)
                {
                    Unit.units[i].defenseBonus += Unit.buffBonus;
                }
                Unit.units[i].buffTurns = 3;
            }
        }
    }

    /**
     * Revive: spends 200 mana, plays the spell for ten fixed frames, then shows the effect on
     * every fallen team-0 unit on screen until the spell and effect finish or 30 frames pass.
     * Afterwards every fallen team-0 unit is ready again at full health.
     */
    private void runRevive()
    {
        selectedSkill = -1;
        Unit unit = Unit.units[activeUnit];

        int screenX = battleMap.toScreenX(unit.tileX);
        // The spell is drawn 8 px below the caster's tile.
        int screenY = battleMap.toScreenY(unit.tileY) + 8;

        spellSprites.setAnimation(3, true);
        effectSprites.setAnimation(1, true);
        unit.mana -= 200;

        for (int i = 0; i < 10; i++)
        {
            GameScreen.beginFrame();
            battleMap.drawTo(GameScreen.graphics);
            Unit.drawAll(GameScreen.graphics);
            spellSprites.draw(GameScreen.graphics, screenX, screenY);
            drawOverlays(GameScreen.graphics);
            screen.flush();
            spellSprites.advance();
            GameScreen.endFrame();
        }

        resetFrameCounter();
        while ((!spellSprites.isFinished() || !effectSprites.isFinished())
                && !frameTimeout())
        {
            GameScreen.beginFrame();
            battleMap.drawTo(GameScreen.graphics);
            Unit.drawAll(GameScreen.graphics);
            spellSprites.draw(GameScreen.graphics, screenX, screenY);
            for (int i = 0; i < 35; i++)
            {
                if (Unit.units[i] != null
                        && Unit.units[i].state == 4)
                {
                    if (Unit.units[i].team == 0)
                    {
                        // Effect offset for the unit's footprint: 4 px right per column beyond
                        // two.
                        int effectX = battleMap.toScreenX(Unit.units[i].tileX)
                                + 4 * (Unit.units[i].size - 2);
                        int effectY = battleMap.toScreenY(Unit.units[i].tileY);
                        if (!Unit.isOutOfBounds(effectX, effectY))
                        {
                            effectSprites.draw(GameScreen.graphics, effectX, effectY);
                            // Sets the idle pose on each fallen unit while the effect is shown.
                            Unit.units[i].playAnimation(13);
                        }
                    }
                }
            }
            drawOverlays(GameScreen.graphics);
            screen.flush();
            if (!spellSprites.isFinished())
            {
                spellSprites.advance();
            }
            if (!effectSprites.isFinished())
            {
                effectSprites.advance();
            }
            GameScreen.endFrame();
        }

        // Revival applies to every fallen team-0 unit, including any the effect was not drawn over
        // because they were off screen.
        for (int i = 0; i < 35; i++)
        {
            if (Unit.units[i] != null
                    && Unit.units[i].state == 4)
            {
                if (Unit.units[i].team == 0)
                {
                    Unit.units[i].state = 0;
                    Unit.units[i].health = Unit.units[i].maxHealth;
                }
            }
        }
    }

    /**
     * Ally heal of types 2 and 11. The player cycles through allies within reach 2 with left and
     * right; the target shows an aura, and a cancel returns true. On select, the healer plays a
     * four-stage animation facing the target while the heal effect runs, and the target gains 30
     * health, or 60 for type 11. The unit's action is then done.
     */
    private boolean runAllyHeal()
    {
        selectedSkill = -1;
        Unit unit = Unit.units[activeUnit];

        markHealTargets(unit);

        // Picks the first highlighted ally as the initial target and centres the camera on it.
        selectNextTarget();
        battleMap.centerOn(Unit.units[targetUnit].tileX, Unit.units[targetUnit].tileY);
        GameScreen.resetInput();

        resetFrameCounter();
        while (!GameScreen.isSelectPressed() && !GameScreen.isCancelPressed())
        {
            GameScreen.beginFrame();
            GameScreen.resetInput();
            redrawScene();

            screen.flush();
            // Moves the aura: it is cleared on the current target, the target changes, and the
            // aura is set on the new one.
            Unit.units[targetUnit].hasAura = false;
            if (GameScreen.isRightPressed())
            {
                selectNextTarget();
                battleMap.centerOn(Unit.units[targetUnit].tileX, Unit.units[targetUnit].tileY);
            }
            else if (GameScreen.isLeftPressed())
            {
                selectPrevTarget();
                battleMap.centerOn(Unit.units[targetUnit].tileX, Unit.units[targetUnit].tileY);
            }
            Unit.units[targetUnit].hasAura = true;
            GameScreen.endFrame();
        }
        if (GameScreen.isCancelPressed())
        {
            return true;
        }

        GameScreen.resetInput();
        Unit target = Unit.units[targetUnit];
        target.hasAura = false;

        effect1Sprites.setAnimation(4, true);

        int anim1;
        int anim2;
        int anim3;
        int anim4;
        // Animation set by direction. Mostly horizontal distance uses -5, -8, -11, -14 when the
        // target has a larger tileX and 5, 8, 11, 14 otherwise; vertical uses 3 to 12 when the
        // target has a smaller tileY and 4 to 13 otherwise.
        if (GameScreen.abs(unit.tileX - target.tileX) > GameScreen.abs(unit.tileY
                - target.tileY))
        {
            if (unit.tileX < target.tileX)
            {
                anim1 = -5;
                anim2 = -8;
                anim3 = -11;
                anim4 = -14;
            }
            else
            {
                anim1 = 5;
                anim2 = 8;
                anim3 = 11;
                anim4 = 14;
            }
        }
        else
        {
            if (unit.tileY > target.tileY)
            {
                anim1 = 3;
                anim2 = 6;
                anim3 = 9;
                anim4 = 12;
            }
            else
            {
                anim1 = 4;
                anim2 = 7;
                anim3 = 10;
                anim4 = 13;
            }
        }

        // Effect position over the target, moved by its footprint: a size-2 target gives +2 px.
        int effectX = battleMap.toScreenX(target.tileX) + (target.size - 1) * 4 - 2;
        int effectY = battleMap.toScreenY(target.tileY);

        unit.playAnimation(anim1);
        resetFrameCounter();
        while (!effect1Sprites.isFinished() && !frameTimeout())
        {
            GameScreen.beginFrame();
            battleMap.drawTo(GameScreen.graphics);
            Unit.drawAll(GameScreen.graphics);
            effect1Sprites.draw(GameScreen.graphics, effectX, effectY);
            drawOverlays(GameScreen.graphics);
            screen.flush();
            effect1Sprites.advance();

            // Each stage starts when the unit reports animationDone while still on the previous stage's
            // id, chaining anim1 through anim4.
            if ((unit.animationId == anim1) && unit.animationDone)
            {
                unit.playAnimation(anim2);
            }
            if ((unit.animationId == anim2) && unit.animationDone)
            {
                unit.playAnimation(anim3);
            }
            if ((unit.animationId == anim3) && unit.animationDone)
            {
                unit.playAnimation(anim4);
            }
            GameScreen.endFrame();
        }

        // Forces the last stage in case the effect ended or the frame cap hit before the chain
        // completed.
        unit.playAnimation(anim4);
        unit.state = 1;

        target.addHealth(30);
        if (unit.unitType == 11)
        {
            target.addHealth(30);
        }

        return false;
    }

    /**
     * Hero heal: highlights every living team-0 unit except type 10, lets the player choose one,
     * and heals it by healLevels[level] × 50 + 20 after a 13-frame animation. Level 0 heals 70 and
     * level 4 heals 170. A cancel returns true before any mana is spent.
     */
    private boolean runHealSkill()
    {
        selectedSkill = -1;
        Unit unit = Unit.units[activeUnit];

        for (int i = 0; i < 35; i++)
        {
            // Type 10 units are excluded from the targets, so a type-10 caster cannot heal itself,
            // while a type-15 caster can.
            if (Unit.units[i] != null
                    && (Unit.units[i].unitType != 10
                            && Unit.units[i].team == 0 && Unit.units[i].state != 4))
            {
                Unit.units[i].highlighted = true;
            }
            else
            {
                if (Unit.units[i] != null)
                {
                    Unit.units[i].highlighted = false;
                }
            }
        }

        selectNextTarget();
        battleMap.centerOn(Unit.units[targetUnit].tileX, Unit.units[targetUnit].tileY);
        GameScreen.resetInput();

        resetFrameCounter();
        while (!GameScreen.isSelectPressed() && !GameScreen.isCancelPressed())
        {
            GameScreen.beginFrame();
            GameScreen.resetInput();
            redrawScene();
            screen.flush();

            Unit.units[targetUnit].hasAura = false;
            if (GameScreen.isRightPressed())
            {
                selectNextTarget();
                battleMap.centerOn(Unit.units[targetUnit].tileX, Unit.units[targetUnit].tileY);
            }
            else if (GameScreen.isLeftPressed())
            {
                selectPrevTarget();
                battleMap.centerOn(Unit.units[targetUnit].tileX, Unit.units[targetUnit].tileY);
            }
            Unit.units[targetUnit].hasAura = true;
            GameScreen.endFrame();
        }
        if (GameScreen.isCancelPressed())
        {
            return true;
        }

        // Mana is deducted only once a target has been confirmed.
        unit.mana -= 65;
        GameScreen.resetInput();
        Unit target = Unit.units[targetUnit];
        target.hasAura = false;

        spellSprites.setAnimation(0, true);
        effectSprites.setAnimation(1, true);
        spellSprites.playing = false;
        effectSprites.playing = false;
        unit.playAnimation(4);

        boolean impactStarted = false;

        // Spell drawn above the target, moved by its footprint; impact effect drawn 12 px below
        // it, centred on the footprint.
        int spellX = battleMap.toScreenX(target.tileX) + (target.size - 3) * 4;
        int spellY = battleMap.toScreenY(target.tileY) - (target.size + 1) * 8;
        int impactX = battleMap.toScreenX(target.tileX) + (target.size - 1) * 4 - 2;
        int impactY = battleMap.toScreenY(target.tileY) + 12;

        // Size-3 targets get the impact 8 px further left and up.
        if (target.size == 3)
        {
            impactX -= 8;
            impactY -= 8;
        }

        // Exactly 13 frames. The impact effect starts once cast stage 4 finishes, and the caster
        // chains 4 to 7 to 10 to 13 as each stage reports done.
        for (int i = 0; i < 13; i++)
        {
            GameScreen.beginFrame();
            battleMap.drawTo(GameScreen.graphics);
            if (impactStarted && !effectSprites.done)
            {
                effectSprites.draw(GameScreen.graphics, impactX, impactY);
                effectSprites.advance();
            }
            Unit.drawAll(GameScreen.graphics);
            if (!spellSprites.done)
            {
                spellSprites.draw(GameScreen.graphics, spellX, spellY);
                spellSprites.advance();
            }
            drawOverlays(GameScreen.graphics);
            screen.flush();

            if (unit.animationId == 4
                    && unit.animationDone)
            {
                unit.playAnimation(7);
                impactStarted = true;
            }
            if (unit.animationId == 7
                    && unit.animationDone)
            {
                unit.playAnimation(10);
            }
            if (unit.animationId == 10
                    && unit.animationDone)
            {
                unit.playAnimation(13);
            }
            GameScreen.endFrame();
        }
        unit.state = 1;
        // Health is added after the animation; the amount depends only on the level.
        target.addHealth(healLevels[level] * 50 + 20);

        return false;
    }

    /**
     * Attack chosen from the action bar. Targets are the enemies markEnemiesInReach highlighted when
     * the action bar was built, which is why action 2 is only offered when it found one. Returns
     * true on cancel.
     */
    private boolean runAttackMode()
    {
        System.out.println("PlayerAtk While.");
        boolean choosing = false;
        selectedSkill = -1;
        Unit unit = Unit.units[activeUnit];

        // Picks the first highlighted enemy and centres on it; the loop below lets the player
        // cycle through the targets.
        selectNextTarget();

        battleMap.centerOn(Unit.units[targetUnit].tileX, Unit.units[targetUnit].tileY);
        GameScreen.resetInput();

        resetFrameCounter();
        while (!GameScreen.isSelectPressed() && !GameScreen.isCancelPressed())
        {
            GameScreen.beginFrame();
            GameScreen.resetInput();
            redrawScene();
            screen.flush();

            Unit.units[targetUnit].hasAura = false;
            if (GameScreen.isRightPressed())
            {
                selectNextTarget();
                battleMap.centerOn(Unit.units[targetUnit].tileX, Unit.units[targetUnit].tileY);
            }
            else if (GameScreen.isLeftPressed())
            {
                selectPrevTarget();
                battleMap.centerOn(Unit.units[targetUnit].tileX, Unit.units[targetUnit].tileY);
            }
            Unit.units[targetUnit].hasAura = true;
            GameScreen.endFrame();
        }

        if (GameScreen.isCancelPressed())
        {
            choosing = true;
        }
        else
        {
            // Overlay animation 1 plays before the attack resolves, for at most 30 frames.
            arraySprites.setAnimation(1, true);

            resetFrameCounter();
            while (!arraySprites.isFinished() && !frameTimeout())
            {
                GameScreen.beginFrame();
                redrawScene();
                screen.flush();
                GameScreen.endFrame();
            }

            resolveAttack(unit, Unit.units[targetUnit]);
            unit.state = 1;
            choosing = false;
            arraySprites.setAnimation(0, true);
        }
        return choosing;
    }

    /**
     * Plays one attack and applies its result; both the player and the AI use it. The attacker
     * faces the target along the larger axis, plays two wind-up stages, then deals damage. Type 4
     * also hits nearby units. The strike effect is chosen by unit type, and a survivor is knocked
     * back one tile and animated back. The method finishes by setting levelWon or levelLost.
     */
    private void resolveAttack(Unit attacker, Unit target)
    {
        target.hasAura = false;
        battleMap.centerOn(target.tileX, target.tileY);

        // Reveal the fog around the attacker
        for (int x = attacker.tileX - 1; x <= attacker.tileX + attacker.size + 1; x++)
        {
            for (int y = attacker.tileY - attacker.sizeMinusOne - 1; y <= attacker.tileY
                    + 1; y++)
            {
                // Bounds check before writing the fog array, which is row-major: with width 40,
                // tile (3, 2) is index 83.
                if (x >= 0 && y >= 0 && x < BattleMap.width && y < BattleMap.height)
                {
                    BattleMap.explored[BattleMap.width * y + x] = true;
                }
            }
        }

        int attackerX = attacker.tileX;
        int attackerY = attacker.tileY;
        int targetX = target.tileX;
        int targetY = target.tileY;
        int stepX = 0;
        int stepY = 0;
        int pushX = 0;
        int pushY = 0;
        int hitAnimation;
        int attackAnimation1;
        int attackAnimation2;
        int attackAnimation3;
        int attackAnimation4;
        int facingAnimation;
        int recoilAnimation;

        // The direction follows the larger axis difference. An attacker at (5, 5) and a target at
        // (8, 6) differ by 3 columns and 1 row, so the horizontal set is used with stepX 1 and
        // pushX -1.
        if (GameScreen.abs(attackerX - targetX) > GameScreen.abs(attackerY - targetY))
        {
            if (attackerX < targetX)
            {
                hitAnimation = 17;
                attackAnimation1 = -5;
                attackAnimation2 = -8;
                attackAnimation3 = -11;
                attackAnimation4 = -14;
                facingAnimation = 14;
                recoilAnimation = 2;
                stepX = 1;
                pushX = -1;
            }
            else
            {
                hitAnimation = -17;
                attackAnimation1 = 5;
                attackAnimation2 = 8;
                attackAnimation3 = 11;
                attackAnimation4 = 14;
                facingAnimation = -14;
                recoilAnimation = -2;
                stepX = -1;
                pushX = 1;
            }
        }
        else if (attacker.tileY > target.tileY)
        {
            hitAnimation = 16;
            attackAnimation1 = 3;
            attackAnimation2 = 6;
            attackAnimation3 = 9;
            attackAnimation4 = 12;
            facingAnimation = 13;
            recoilAnimation = 1;
            stepY = -1;
            pushY = 1;
        }
        else
        {
            hitAnimation = 15;
            attackAnimation1 = 4;
            attackAnimation2 = 7;
            attackAnimation3 = 10;
            attackAnimation4 = 13;
            facingAnimation = 12;
            recoilAnimation = 0;
            stepY = 1;
            pushY = -1;
        }

        // The target turns towards the attacker while the attacker starts its first stage; each
        // stage waits for the attacker's animation, for at most 30 frames.
        target.playAnimation(facingAnimation);
        attacker.playAnimation(attackAnimation1);
        System.out.println("ATK1");
        resetFrameCounter();
        while (!attacker.animationDone && !frameTimeout())
        {
            GameScreen.beginFrame();
            redrawScene();
            screen.flush();
            GameScreen.endFrame();
        }

        attacker.playAnimation(attackAnimation2);
        System.out.println("ATK2");
        resetFrameCounter();
        while (!attacker.animationDone && !frameTimeout())
        {
            GameScreen.beginFrame();
            redrawScene();
            screen.flush();
            GameScreen.endFrame();
        }

        // Damage example: baseAttack 20, a roll between 0 and attackLevel × attackSpread that comes out
        // 3, and attackBonus 0 give attack power 23. Against the target's defence as the status panel
        // shows it, baseDefense 5 + defenseLevel 1 (× 2) + target defenseBonus 0 = 7, the target
        // loses 23 - 7 = 16. Health never goes below 0.
        int attackPower = Unit.baseAttack[attacker.unitType]
                + GameScreen.random(0, Unit.attackLevel[attacker.team]
                        * Unit.attackSpread[attacker.unitType]) + attacker.attackBonus;
        // Armour taken from the target's team upgrade level, at 2 per level, plus the target's own
        // bonus.
        int damage = attackPower - (Unit.baseDefense[target.unitType]
                + Unit.defenseLevel[target.team] * 2 + target.defenseBonus);

        target.health -= damage;
        if (target.health < 0)
        {
            target.health = 0;
        }

        // Splash of type 4: every other living unit within 5 columns and 3 rows of the target
        // loses 10, whatever its team. A unit 4 columns and 2 rows away is hit.
        if (attacker.unitType == 4)
        {
            // Splash damage around the target
            for (int i = 0; i < 35; i++)
            {
                Unit other = Unit.units[i];
                if (other == target)
                    other = null;

                if (other != null
                        && other.state != 4)
                {
                    if (GameScreen.abs(other.tileX - target.tileX) <= 5
                            && GameScreen.abs(other.tileY - target.tileY) <= 3)
                    {
                        other.health -= 10;
                    }
                    // Any living unit checked here whose health is at or below 0 is killed,
                    // including units outside the splash box.
                    if (other.health <= 0)
                    {
                        other.health = 0;
                        other.kill();
                    }
                }
            }
        }

        attacker.playAnimation(attackAnimation3);

        // Default effect 6, replaced by a random choice between 10 and 11 when the roll is not
        // negative. Types 10, 15, 11 and 13 then override it with 12, type 1 with 0, type 2 with
        // 2, types 5 and 8 with 3, type 6 with 5 and type 4 with 8. Any other type keeps the
        // default or random pick.
        effect1Sprites.setAnimation(6, true);
        if (GameScreen.random(-1, 1) >= 0)
        {
            effect1Sprites.setAnimation(GameScreen.random(10, 11), true);
        }
        if (attacker.unitType != 10 && attacker.unitType != 15
                && attacker.unitType != 11 && attacker.unitType != 13)
        {
            if (attacker.unitType == 1)
            {
                effect1Sprites.setAnimation(0, true);
            }
            else if (attacker.unitType == 2)
            {
                effect1Sprites.setAnimation(2, true);
            }
            else if (attacker.unitType != 5 && attacker.unitType != 8)
            {
                if (attacker.unitType == 6)
                {
                    effect1Sprites.setAnimation(5, true);
                }
                else if (attacker.unitType == 4)
                {
                    effect1Sprites.setAnimation(8, true);
                }
            }
            else
            {
                effect1Sprites.setAnimation(3, true);
            }
        }
        else
        {
            effect1Sprites.setAnimation(12, true);
        }

        // The strike effect is drawn at the target tile's screen position.
        int effectX = battleMap.toScreenX(target.tileX);
        int effectY = battleMap.toScreenY(target.tileY);

        resetFrameCounter();
        while (!attacker.animationDone && !frameTimeout())
        {
            GameScreen.beginFrame();
            redrawScene();
            effect1Sprites.draw(GameScreen.graphics, effectX, effectY);
            screen.flush();
            if (!effect1Sprites.isFinished())
            {
                effect1Sprites.advance();
            }
            GameScreen.endFrame();
        }

        attacker.playAnimation(attackAnimation4);
        target.playAnimation(hitAnimation);

        // The team counts as defeated only if the target died and no living unit of its team
        // remains.
        boolean teamDefeated = true;
        if (target.health > 0)
        {
            // A surviving target is pushed one tile away from the attacker, since pushX is the
            // negative of stepX. With an attacker on the left, its tileX grows by 1; moveBy below
            // walks it back.
            target.tileX -= pushX;
            target.tileY -= pushY;
            teamDefeated = false;
        }
        else
        {
            target.kill();
            // The dead target's footprint is set free on the map.
            BattleMap.occupy(target.tileX, target.tileY, target.size, target.sizeMinusOne, -1);
            for (int i = 0; i < 35; i++)
            {
                if (Unit.units[i] != null && Unit.units[i].team == target.team
                        && Unit.units[i].state != 4)
                {
                    teamDefeated = false;
                }
            }
        }

        // Two five-frame tails let the strike effect finish before the knockback returns.
        for (int i = 0; i < 5; i++)
        {
            GameScreen.beginFrame();
            redrawScene();
            if (!effect1Sprites.isFinished())
            {
                effect1Sprites.draw(GameScreen.graphics, effectX, effectY);
            }
            screen.flush();
            if (!effect1Sprites.isFinished())
            {
                effect1Sprites.advance();
            }
            GameScreen.endFrame();
        }

        for (int i = 0; i < 5; i++)
        {
            GameScreen.beginFrame();
            redrawScene();
            if (!effect1Sprites.isFinished())
            {
                effect1Sprites.draw(GameScreen.graphics, effectX, effectY);
            }
            screen.flush();
            if (!effect1Sprites.isFinished())
            {
                effect1Sprites.advance();
            }
            GameScreen.endFrame();
        }

        if (target.health > 0)
        {
            // Refreshes the map image, then plays the recoil and walks the target back by the
            // opposite of the step.
            battleMap.drawTo(BattleMap.mapGraphics);
            target.playAnimation(recoilAnimation);
            target.moveBy(-stepX, -stepY);
            target.playAnimation(facingAnimation);
        }
        attacker.state = 1;

        // Only wiping out team 1 wins the level; the death of the unit in slot 0 loses it, whoever
        // attacked.
        if (teamDefeated && target.team == 1)
        {
            levelWon = true;
        }
        if (Unit.units[0].state == 4)
        {
            levelLost = true;
        }
    }

    /**
     * Draws one complete frame (map, units, then overlays and bars) into the screen graphics,
     * without flushing, so callers can add effects before flush.
     */
    public final static void redrawScene()
    {
        battleMap.drawTo(GameScreen.graphics);
        Unit.drawAll(GameScreen.graphics);
        drawOverlays(GameScreen.graphics);
    }

    /**
     * Enemy phase: each ready team-1 unit in slot order picks a target, moves, attacks if
     * something is in reach and is then marked done. Type 12 also runs runBuildingAttack. The
     * phase ends when no ready enemy is left or the level is lost.
     */
    private void runEnemyTurn()
    {
        playerPhase = false;
        activeUnit = -1;
        Unit unit = null;
        selectNextUnit(1);

        if (activeUnit == -1)
        {
            return;
        }

        // The camera follows an enemy only if it stands on an explored tile, so units in the fog
        // do not give away their position.
        if (battleMap.isExplored(Unit.units[activeUnit].tileX,
                Unit.units[activeUnit].tileY))
        {
            battleMap.centerOn(Unit.units[activeUnit].tileX,
                    Unit.units[activeUnit].tileY);
        }

        int targetMode = -1;
        int moveMode = -1;
        boolean visible = false;

        resetFrameCounter();
        while (!(activeUnit == -1 || levelLost))
        {
            unit = Unit.units[activeUnit];

            visible = battleMap.isExplored(unit.tileX, unit.tileY);
            // Recomputed for each unit. Visible units get their tile highlighted; hidden ones only
            // show the spinner below.
            if (visible)
            {
                battleMap.highlightTile(unit.tileX, unit.tileY);
            }

            // Behaviour mode: which target to pick and how to move
            if (Unit.units[activeUnit].aiMode == 1)
            {
                targetMode = 0;
                moveMode = 1;
            }
            else if (Unit.units[activeUnit].aiMode == 2)
            {
                targetMode = 1;
                moveMode = 1;
            }
            else if (Unit.units[activeUnit].aiMode == 3)
            {
                targetMode = 2;
                moveMode = 1;
            }
            else if (Unit.units[activeUnit].aiMode == 4)
            {
                targetMode = 0;
                moveMode = 0;
            }
            else if (Unit.units[activeUnit].aiMode == 5)
            {
                targetMode = 1;
                moveMode = 0;
            }
            else if (Unit.units[activeUnit].aiMode == 6)
            {
                targetMode = 2;
                moveMode = 0;
            }

            if (!visible)
            {
                // For a hidden unit, a single spinner frame is drawn over the refreshed scene
                // instead of showing the unit.
                battleMap.refresh();

                redrawScene();
                loadingSprites.draw(GameScreen.graphics, 80, 88);
                screen.flush();
                loadingSprites.advance();
            }

            // targetMode 0 picks the first type-10 unit, 1 the nearest player unit, 2 the weakest.
            // moveMode 1 walks toward the target; moveMode 0 walks only when a player unit is
            // within reach. An aiMode outside 1 to 6 reuses the modes of the previous unit. With
            // the initial -1, no target is picked and moveUnitTo does nothing.
            selectTarget(unit, targetMode);
            moveUnitTo(unit, moveMode);

            runAiAttack(unit);

            // Marked done before the next search, so selectNextUnit skips it.
            unit.state = 1;

            if (unit.unitType == 12)
            {
                runBuildingAttack(unit);
            }
            selectNextUnit(1);
        }
    }

    /**
     * Attack of a type-12 unit on a fixed map area: columns 54 to 81 and rows 0 to 18. If any
     * living unit from slots 0 to 8 stands there, part of the area is revealed, the attacker plays
     * a three-stage animation, and those units lose 2 health for each tile they occupy inside the
     * area. Units that reach 0 health are killed, and a dead slot 0 loses the level.
     */
    private void runBuildingAttack(Unit unit)
    {
        boolean targetFound = false;
        for (int x = 54; x < 82; x++)
        {
            for (int y = 0; y < 19; y++)
            {
                int occupant = BattleMap.tileAt(x, y);
                // Only unit slots 0 to 8 count as targets for this attack.
                if (occupant >= 0 && occupant <= 8)
                {
                    if (Unit.units[occupant].state != 4)
                    {
                        targetFound = true;
                        break;
                    }
                }
            }
        }

        if (!targetFound)
        {
            return;
        }

        // Reveals columns 60 to 69, rows 0 to 8, so the player can see the attack happen.
        for (int x = 60; x < 70; x++)
        {
            for (int y = 0; y < 9; y++)
            {
                BattleMap.explored[BattleMap.width * y + x] = true;
            }
        }
        unit.playAnimation(4);
        resetFrameCounter();
        while (!unit.animationDone && !frameTimeout())
        {
            GameScreen.beginFrame();
            redrawScene();
            screen.flush();
            GameScreen.endFrame();
        }

        unit.playAnimation(7);
        resetFrameCounter();
        while (!unit.animationDone && !frameTimeout())
        {
            GameScreen.beginFrame();
            redrawScene();
            screen.flush();
            GameScreen.endFrame();
        }

        unit.playAnimation(10);
        resetFrameCounter();
        while (!unit.animationDone && !frameTimeout())
        {
            GameScreen.beginFrame();
            redrawScene();
            screen.flush();
            GameScreen.endFrame();
        }

        unit.playAnimation(13);
        // Damage is dealt per occupied tile, so a unit whose footprint covers four tiles of the
        // area loses 8.
        for (int x = 54; x < 82; x++)
        {
            for (int y = 0; y < 19; y++)
            {
                int occupant = BattleMap.tileAt(x, y);
                if (occupant >= 0 && occupant <= 8)
                {
                    if (Unit.units[occupant].state != 4)
                    {
                        Unit.units[occupant].health -= 2;
                    }
                }
            }
        }

        for (int i = 0; i < 9; i++)
        {
            if (Unit.units[i].health <= 0)
            {
                Unit.units[i].health = 0;
                Unit.units[i].kill();
            }
        }
        if (Unit.units[0].state == 4)
        {
            levelLost = true;
        }
    }

    /**
     * Attack step of the AI. If the chosen targetUnit is not in reach, it prefers a highlighted
     * type-10 unit and otherwise takes the last highlighted slot. Type 8 sometimes uses
     * strikeAndWeaken instead of a normal attack, chosen at random.
     */
    public final void runAiAttack(Unit unit)
    {
        int victim = -1;
        markEnemiesInReach(unit);
        // Keeps the target chosen by selectTarget only if it is highlighted in reach after the
        // move.
        if (targetUnit == -1 || !Unit.units[targetUnit].highlighted)
        {
            for (int i = 0; i < 35; i++)
            {
                if (Unit.units[i] != null
                        && Unit.units[i].unitType == 10
                        && Unit.units[i].highlighted)
                {
                    victim = i;
                    break;
                }
                if (Unit.units[i] != null && Unit.units[i].highlighted)
                {
                    victim = i;
                }
            }
        }
        else
        {
            victim = targetUnit;
        }

        if (victim != -1)
        {
            int attackKind = 0;
            if (unit.unitType == 8)
            {
                // Type 8 picks between a normal attack (0) and the weakening strike at random.
                attackKind = GameScreen.random(0, 1);
            }

            if (attackKind == 0)
            {
                resolveAttack(unit, Unit.units[victim]);
                return;
            }
            strikeAndWeaken(unit, Unit.units[victim]);
        }
    }

    /**
     * Special strike: plays the attack, then lowers the target's attackBonus by a third of its
     * baseAttack for three player turns; baseAttack 15 gives 5. The animation waits poll
     * the sprite shared by all units of the attacker's type.
     */
    private void strikeAndWeaken(Unit attacker, Unit target)
    {
        target.hasAura = false;
        int attackerX = attacker.tileX;
        int attackerY = attacker.tileY;
        int targetX = target.tileX;
        int targetY = target.tileY;
        int anim1;
        int anim2;
        int anim3;
        int anim4;
        int facing;
        // Same direction rule and animation sets as resolveAttack, without the knockback.
        if (GameScreen.abs(attackerX - targetX) > GameScreen.abs(attackerY - targetY))
        {
            if (attackerX < targetX)
            {
                anim1 = -5;
                anim2 = -8;
                anim3 = -11;
                anim4 = -14;
                facing = 14;
            }
            else
            {
                anim1 = 5;
                anim2 = 8;
                anim3 = 11;
                anim4 = 14;
                facing = -14;
            }
        }
        else
        {
            if (attacker.tileY > target.tileY)
            {
                anim1 = 3;
                anim2 = 6;
                anim3 = 9;
                anim4 = 12;
                facing = 13;
            }
            else
            {
                anim1 = 4;
                anim2 = 7;
                anim3 = 10;
                anim4 = 13;
                facing = 12;
            }
        }

        target.playAnimation(facing);
        attacker.playAnimation(anim1);

        resetFrameCounter();
        // The waits poll the sprite of the attacker's unit type, for at most 30 frames each.
        while (!Unit.unitSprites[attacker.unitType].isFinished() && !frameTimeout())
        {
            GameScreen.beginFrame();
            redrawScene();
            screen.flush();
            GameScreen.endFrame();
        }

        attacker.playAnimation(anim2);

        resetFrameCounter();
        while (!Unit.unitSprites[attacker.unitType].isFinished() && !frameTimeout())
        {
            GameScreen.beginFrame();
            redrawScene();
            screen.flush();
            GameScreen.endFrame();
        }

        attacker.playAnimation(anim3);
        // Weaken mark (effect 7) drawn above the target: 8 px up per tile of its size plus one.
        effect1Sprites.setAnimation(7, true);
        int effectX = battleMap.toScreenX(target.tileX) + (target.size - 1) * 4 - 2;
        int effectY = battleMap.toScreenY(target.tileY) - (target.size + 1) * 8;

        resetFrameCounter();
        while (!Unit.unitSprites[attacker.unitType].isFinished() && !frameTimeout())
        {
            GameScreen.beginFrame();
            redrawScene();
            effect1Sprites.draw(GameScreen.graphics, effectX, effectY);
            screen.flush();
            if (!effect1Sprites.isFinished())
            {
                effect1Sprites.advance();
            }
            GameScreen.endFrame();
        }

        attacker.playAnimation(anim4);
        resetFrameCounter();
        while (!effect1Sprites.isFinished() && !frameTimeout())
        {
            GameScreen.beginFrame();
            redrawScene();
            effect1Sprites.draw(GameScreen.graphics, effectX, effectY);
            screen.flush();
            effect1Sprites.advance();
            GameScreen.endFrame();
        }

        // Weaken the target's attack for three turns; the penalty is applied only once
        if (target.weakenTurns <= 0)
        {
            target.weakenTurns = 3;
            // The penalty is kept in the shared Unit.weakenPenalty, which playerTurn adds back when
            // weakenTurns reaches 0.
            Unit.weakenPenalty = Unit.baseAttack[target.unitType] / 3;
            target.attackBonus -= Unit.weakenPenalty;
        }
        else
        {
            // Already weakened: only the duration is refreshed to 3, so the penalty is not taken
            // twice.
            target.weakenTurns = 3;
        }
    }

    /**
     * Moves an enemy according to its mode. The unit's own footprint is cleared first so its
     * pathfinding is not blocked by itself, and it is written back at the final position. Mode 1
     * always walks towards targetUnit. Mode 0 guards: it chases a player unit found within
     * guardRange, and otherwise walks back to its post.
     */
    public final void moveUnitTo(final Unit unit, final int moveMode)
    {
        // Without a target the unit stays put and its footprint is left unchanged.
        if (targetUnit < 0)
        {
            return;
        }

        BattleMap.occupy(unit.tileX, unit.tileY, unit.size, unit.sizeMinusOne, -1);
        if (moveMode == 1)
        {
            walkTo(unit, Unit.units[targetUnit].tileX, Unit.units[targetUnit].tileY);
        }
        else
        {
            if (moveMode == 0)
            {
                boolean playerNearby = false;

                // Guard box: guardRange tiles around the footprint, which grows right from tileX
                // and up from tileY.
                int reach = Unit.guardRange[unit.unitType];
                for (int x = unit.tileX - reach; x < unit.tileX + reach
                        + unit.size; x++)
                {
                    for (int y = unit.tileY - reach - unit.sizeMinusOne; y < unit.tileY
                            + reach; y++)
                    {
                        if (BattleMap.tileAt(x, y) > 0
                                && Unit.units[BattleMap.tileAt(x, y)] != null
                                && Unit.units[BattleMap.tileAt(x, y)].team == 0)
                        {
                            playerNearby = true;
                            // A player unit found in the guard box replaces the target chosen by
                            // selectTarget.
                            targetUnit = BattleMap.tileAt(x, y);
                            break;
                        }
                    }
                }

                if (playerNearby)
                {
                    walkTo(unit, Unit.units[targetUnit].tileX, Unit.units[targetUnit].tileY);
                }
                else if (unit.tileX != unit.postX)
                {
                    walkTo(unit, unit.postX, unit.postY);
                }
                else if (unit.tileY != unit.postY)
                {
                    walkTo(unit, unit.postX, unit.postY);
                }
            }
        }
        // Writes the unit's slot over its new footprint so others see the tiles as occupied.
        BattleMap.occupy(unit.tileX, unit.tileY, unit.size, unit.sizeMinusOne,
                unit.slot);
    }

    /**
     * Picks, from up to 100 reachable path nodes, the one whose distanceTo value to the goal is
     * smallest; 9999 stands for "none found yet". On a visible tile the move is animated,
     * otherwise the unit is placed directly.
     */
    private void walkTo(Unit unit, int goalX, int goalY)
    {
        System.out.println("Move2");
        int bestDistance = 9999;
        int bestX = unit.tileX;
        int bestY = unit.tileY;
        // Fills unit.pathNodes with the tiles the unit can reach this turn.
        unit.computeReachableTiles();
        for (int i = 0; i < 100; i++)
        {
            if (unit.pathNodes[i] != null && bestDistance > unit.pathNodes[i]
                    .distanceTo(goalX, goalY))
            {
                bestDistance = unit.pathNodes[i].distanceTo(goalX, goalY);
                bestX = unit.pathNodes[i].x;
                bestY = unit.pathNodes[i].y;
            }
        }
        // Moves only if a reachable tile is closer to the goal than the current tile.
        if (unit.tileX != bestX || unit.tileY != bestY)
        {
            // The move is animated along the path only on explored tiles; in the fog the unit just
            // jumps to the tile.
            if (battleMap.isExplored(bestX, bestY))
            {
                drawStatusBar();
                battleMap.drawTo(BattleMap.mapGraphics);
                unit.followPath(bestX, bestY);
            }
            else
            {
                unit.tileX = bestX;
                unit.tileY = bestY;
            }
        }
        // Faces the unit in the last move direction and drops the path nodes.
        unit.playAnimation(Unit.moveDirection);
        Unit.lastDirection = Unit.moveDirection;
        unit.clearPath();
    }

    /**
     * Sets targetUnit for an AI unit. Mode 0 takes the first type-10 unit, mode 2 the team-0 unit
     * with the lowest health, and mode 1 the nearest team-0 unit by Manhattan distance. Ties keep
     * the lower slot. For an enemy at (10, 10), units at (12, 10) and (9, 12) are 2 and 3 away, so
     * the first one wins.
     */
    public final void selectTarget(final Unit unit, final int targetMode)
    {
        // Reset first, so any other mode value leaves no target and moveUnitTo then does nothing.
        targetUnit = -1;

        if (targetMode == 0)
        {
            System.out.println("Select Hero.");
            for (int i = 0; i < 35; i++)
            {
                if (Unit.units[i] != null
                        && Unit.units[i].unitType == 10)
                {
                    targetUnit = i;
                    return;
                }
            }

        }
        else if (targetMode == 2)
        {
            System.out.println("Select Life.");
            int i;
            // The first team-0 unit sets the starting value; the loop after it continues from that
            // same slot and replaces it only with lower health.
            for (i = 0; i < 35; i++)
            {
                if (Unit.units[i] != null
                        && Unit.units[i].team == 0)
                {
                    targetUnit = i;
                    break;
                }
            }

            for (; i < 35; i++)
            {
                if (Unit.units[i] != null && Unit.units[i].team == 0
                        && Unit.units[i].health < Unit.units[targetUnit].health)
                {
                    targetUnit = i;
                }
            }
        }
        else if (targetMode == 1)
        {
            System.out.println("Select Near.");
            int bestDistance = 99;
            int i;
            // Seeds the best distance with the first team-0 unit, then scans the rest for anything
            // strictly closer.
            for (i = 0; i < 35; i++)
            {
                if (Unit.units[i] != null
                        && Unit.units[i].team == 0)
                {
                    targetUnit = i;
                    int x = Unit.units[i].tileX;
                    int y = Unit.units[i].tileY;
                    bestDistance = GameScreen.abs(unit.tileX - x)
                            + GameScreen.abs(unit.tileY - y);
                    break;
                }
            }

            for (; i < 35; i++)
            {
                if (Unit.units[i] != null)
                {
                    int x = Unit.units[i].tileX;
                    int y = Unit.units[i].tileY;
                    int distance = GameScreen.abs(unit.tileX - x)
                            + GameScreen.abs(unit.tileY - y);
                    if (Unit.units[i].team == 0)
                    {
                        if (distance < bestDistance)
                        {
                            targetUnit = i;
                            bestDistance = distance;
                        }
                    }
                }
            }
        }
    }

    /**
     * Moving phase of the active player unit. The unit's footprint is lifted and its start tile
     * saved, and the action bar is rebuilt after every step. Steps are limited to visionRange
     * columns and visionRange / 2 + 1 rows from the start: visionRange 4 allows 4 columns and 3
     * rows. The loop also handles health bars, the minimap and the pause menu. Cancel returns the
     * unit to its start; confirm sets state 2.
     */
    private void runUnitSelection()
    {
        selectedSkill = -1;
        for (int i = 0; i < 7; i++)
        {
            Unit.actionSlots[i] = -1;
        }

        Unit unit = Unit.units[activeUnit];

        battleMap.highlightTile(unit.tileX, unit.tileY);

        // The start tile is kept in Unit's shared fields; a cancel restores it from there.
        Unit.moveOriginX = unit.tileX;
        Unit.moveOriginY = unit.tileY;
        GameScreen.resetInput();

        // Lifts the unit's own footprint so movement and the gathering check see the ground under
        // it.
        BattleMap.occupy(unit.tileX, unit.tileY, unit.size, unit.sizeMinusOne, -1);

        int moved = 0;

        selectUnitActions(activeUnit);

        // Cursor mode 1 draws the movement cursor, placed 60 px left of and 45 px above the unit.
        BattleMap.cursorMode = 1;
        BattleMap.cursorX = battleMap.toScreenX(unit.tileX) - 60;
        BattleMap.cursorY = battleMap.toScreenY(unit.tileY) - 45;

        int startX = unit.tileX;
        int startY = unit.tileY;

        drawStatusBar();
        battleMap.refresh();
        Unit.sortDrawOrder();

        resetFrameCounter();
        while (!GameScreen.isCancelPressed() && !GameScreen.isActionPressed())
        {
            GameScreen.beginFrame();

            GameScreen.updateCursor();
            battleMap.drawTo(GameScreen.graphics);
            Unit.drawAll(GameScreen.graphics);
            drawOverlays(GameScreen.graphics);

            screen.flush();
            // Each check tests the position after the step, so the unit can never leave the
            // allowed box.
            if (GameScreen.isKeyHeld(GameScreen.MASK_UP)
                    && GameScreen.abs(unit.tileX - startX) <= unit.visionRange
                    && GameScreen.abs(unit.tileY - 1 - startY) <= unit.visionRange / 2 + 1)
            {
                unit.moveUp();
                moved = 1;
                // Rebuilds the action bar so it reflects the new position, for example attack
                // becoming available once an enemy is in reach.
                selectUnitActions(activeUnit);
            }
            else if (GameScreen.isKeyHeld(GameScreen.MASK_DOWN)
                    && GameScreen.abs(unit.tileX - startX) <= unit.visionRange
                    && GameScreen.abs(unit.tileY + 1 - startY) <= unit.visionRange / 2 + 1)
            {
                unit.moveDown();
                moved = 1;
                selectUnitActions(activeUnit);
            }
            else if (GameScreen.isKeyHeld(GameScreen.MASK_LEFT)
                    && GameScreen.abs(unit.tileX - 1 - startX) <= unit.visionRange
                    && GameScreen.abs(unit.tileY - startY) <= unit.visionRange / 2 + 1)
            {
                moved = 1;
                unit.moveLeft();
                selectUnitActions(activeUnit);
            }
            else if (GameScreen.isKeyHeld(GameScreen.MASK_RIGHT)
                    && GameScreen.abs(unit.tileX + 1 - startX) <= unit.visionRange
                    && GameScreen.abs(unit.tileY - startY) <= unit.visionRange / 2 + 1)
            {
                moved = 1;
                unit.moveRight();
                selectUnitActions(activeUnit);
            }

            // The # key toggles the health bars drawn over units.
            if (GameScreen.isKeyPressed(GameScreen.MASK_POUND))
            {
                Unit.showHealthBar = !Unit.showHealthBar;
            }
            // The * key opens the minimap; afterwards the bars, cursor, map and draw order are
            // refreshed.
            if (GameScreen.isKeyPressed(GameScreen.MASK_STAR))
            {
                showMiniMap();
                drawStatusBar();
                battleMap.resetCursor();
                battleMap.refresh();
                Unit.sortDrawOrder();
            }
            // The pause menu reopens after the sound toggle (row 3), so the player sees the new
            // state. Save and info run and then close the menu, and exit sets quitRequested and
            // leaves at once.
            if (GameScreen.isKeyPressed(GameScreen.MASK_MENU))
            {
                GameScreen.updateCamera();
                int choice = 3;
                resetFrameCounter();
                while (choice == 3)
                {
                    choice = runMenu(1);

                    if (choice == 1)
                    {
                        saveGame();
                    }
                    else
                    {
                        if (choice == 2)
                        {
                            showMissions();
                        }
                        else
                        {
                            if (choice == 3)
                            {
                                soundOn = !soundOn;
                                if (soundOn)
                                {
                                    GameScreen.playTrack(-1);
                                }
                                else
                                {
                                    GameScreen.stopTrack();
                                }
                            }
                            else
                            {
                                if (choice == 4)
                                {
                                    quitRequested = true;
                                    return;
                                }
                            }
                        }
                    }
                }

                drawStatusBar();
                battleMap.refresh();
                battleMap.drawTo(BattleMap.mapGraphics);
                Unit.sortDrawOrder();
                GameScreen.updateCursor();
            }

            // The walking animation is replayed only after a step and while the cursor is not
            // moving.
            if (!(moved == 0 || GameScreen.isCursorMoving()))
            {
                unit.playAnimation(Unit.moveDirection);
                Unit.lastDirection = Unit.moveDirection;
            }

            GameScreen.updateCamera();
            GameScreen.endFrame();
        }

        unit.playAnimation(Unit.moveDirection);
        Unit.lastDirection = Unit.moveDirection;

        BattleMap.cursorMode = 0;

        // Cancel restores the start tile; the unit keeps state 0 and can be moved again later in
        // this phase.
        if (GameScreen.isCancelPressed())
        {
            unit.tileX = Unit.moveOriginX;
            unit.tileY = Unit.moveOriginY;
        }
        else
        {
            // Small moves next to the previous end tile re-centre the camera; larger ones only
            // highlight the destination.
            if (GameScreen.abs(unit.tileX - lastMovedX) <= 1
                    && GameScreen.abs(unit.tileY - lastMovedY) <= 1)
            {
                battleMap.centerOn(unit.tileX, unit.tileY);
            }
            else
            {
                battleMap.highlightTile(unit.tileX, unit.tileY);
            }
            lastMovedX = unit.tileX;
            lastMovedY = unit.tileY;
            // State 2 marks the unit as moved but not finished; the action bar opens next.
            unit.state = 2;
        }

        // Writes the footprint back at the final tile in both cases.
        BattleMap.occupy(unit.tileX, unit.tileY, unit.size, unit.sizeMinusOne,
                unit.slot);
    }

    /**
     * Full-screen minimap at 2 px per tile, centred on the screen. Terrain and features are drawn
     * once into BattleMap.mapGraphics; each frame then draws BattleMap.backgroundImage, the units
     * as pulsing blocks, black over unexplored tiles, and markers with expanding rings on hidden
     * tiles. It closes on any key.
     */
    public final static void showMiniMap()
    {
        screen.setBackground(16777215);
        int colorIndex = 0;
        GameScreen.graphics.setColor(16777215);
        // Centring offset: a map 60 tiles wide is 120 px, giving (176 - 120) / 2 = 28.
        int offsetX = (GameScreen.width - BattleMap.width * 2) / 2;
        int offsetY = (GameScreen.height - BattleMap.height * 2) / 2;
        BattleMap.mapGraphics.setColor(0);

        BattleMap.mapGraphics.fillRect(0, 0, GameScreen.width, GameScreen.height);
        for (int x = 0; x < BattleMap.width; x++)
        {
            for (int y = 0; y < BattleMap.height; y++)
            {
                // A tile value outside the level's table throws, and the catch draws it in colour
                // 0.
                byte tile = BattleMap.tiles[y * BattleMap.width + x];
                try
                {
                    if (level < 5)
                    {
                        colorIndex = terrainLevelA[tile];
                    }
                    if (level == 5)
                    {
                        colorIndex = terrainLevelC[tile];
                    }
                    if (level > 5)
                    {
                        colorIndex = terrainLevelB[tile];
                    }
                }
                catch (Exception e)
                {
                    colorIndex = 0;
                }
                BattleMap.mapGraphics.setColor(paletteColors[colorIndex]);
                BattleMap.mapGraphics.fillRect(x * 2 + offsetX, y * 2 + offsetY, 2, 2);
            }
        }

        for (int x = 0; x < BattleMap.width; x++)
        {
            for (int y = 0; y < BattleMap.height; y++)
            {
                int feature = BattleMap.features[y * BattleMap.width + x];
                // Features marked -3 get a yellow dot 8 px across, drawn above the tile.
                if (feature == -3)
                {
                    BattleMap.mapGraphics.setColor(16776960);
                    BattleMap.mapGraphics.fillArc(x * 2 + offsetX, y * 2 + offsetY - 8, 8,
                            8, 1, 360);
                }
            }
        }

        Unit unit = null;
        int pulseStep = -10;
        int pulse = 240;
        int ringSize = 0;
        int ringOffset = 0;
        int mapWidth = BattleMap.width * 2;
        int mapHeight = BattleMap.height * 2;
        GameScreen.resetInput();
        resetFrameCounter();
        while (!GameScreen.anyKeyPressed() && !GameScreen.isCancelPressed() && !GameScreen.isSelectPressed())
        {
            GameScreen.beginFrame();
            GameScreen.resetInput();
            GameScreen.graphics.drawImage(BattleMap.backgroundImage, 0, 0, 0);

            for (int i = 0; i < 35; i++)
            {
                int red = 0;
                int green = 0;
                int blue = 0;
                unit = Unit.units[i];
                if (unit != null && unit.state != 4)
                {
                    if (unit.team == 1)
                    {
                        red = pulse;
                    }
                    else
                    {
                        blue = pulse;
                    }
                    // The active unit is drawn in grey-white; other enemies are red and player
                    // units blue, all at the same pulse brightness.
                    if (unit.slot == Unit.units[activeUnit].slot)
                    {
                        red = pulse;
                        green = pulse;
                        blue = pulse;
                    }

                    GameScreen.graphics.setColor(red, green, blue);
                    GameScreen.graphics.fillRect(unit.tileX * 2 + offsetX, unit.tileY
                            * 2 + offsetY, unit.size * 2, unit.sizeMinusOne * 2);
                }
            }

            for (int x = 0; x < BattleMap.width; x++)
            {
                for (int y = 0; y < BattleMap.height; y++)
                {
                    if (!BattleMap.explored[y * BattleMap.width + x])
                    {
                        GameScreen.graphics.setColor(0);
                        GameScreen.graphics.fillRect(x * 2 + offsetX, y * 2 + offsetY, 2, 2);
                    }
                }
            }

            // Brightness bounces between about 140 and 250. It starts at 240, the first step gives
            // 250, which flips the step, and it then counts down by 10 to 140, where it flips
            // again.
            pulse -= pulseStep;
            if (pulse < 150 || pulse > 240)
            {
                pulseStep = -pulseStep;
            }

            for (int i = 0; i < 10; i++)
            {
                if (mapMarkers[i] >= 0)
                {
                    // Decodes a marker: 12034 gives column 12 and row 34.
                    int markX = mapMarkers[i] / 1000;
                    int markY = mapMarkers[i] % 1000;
                    // Markers are drawn only over unexplored tiles.
                    if (!BattleMap.explored[markY * BattleMap.width + markX])
                    {
                        int screenX = markX * 2 + offsetX;
                        int screenY = markY * 2 + offsetY;

                        GameScreen.graphics.setColor(0, 255, 0);
                        GameScreen.graphics.drawArc(screenX - 1, screenY - 1, 3, 3, 0, 360);

                        // Clips the growing ring to the map area and then restores the full-screen
                        // clip.
                        GameScreen.graphics.setClip(offsetX, offsetY, mapWidth, mapHeight);
                        GameScreen.graphics.clipRect(offsetX, offsetY, mapWidth, mapHeight);

                        GameScreen.graphics.drawArc(screenX - ringOffset, screenY - ringOffset,
                                ringSize, ringSize, 0, 360);
                        GameScreen.graphics.setClip(0, 0, GameScreen.width,
                                GameScreen.height);
                        GameScreen.graphics.clipRect(0, 0, GameScreen.width,
                                GameScreen.height);
                    }
                }
            }

            // The ring grows by 4 px while its offset moves by 2, so it stays centred on the
            // marker; both wrap back to 0.
            ringSize += 4;
            ringOffset += 2;
            if (ringSize > 300)
            {
                ringSize = 0;
            }
            if (ringOffset > 150)
            {
                ringOffset = 0;
            }
            screen.flush();
            GameScreen.endFrame();
        }
        GameScreen.resetInput();
    }

    /**
     * Redraws the top resource bar and the bottom unit panel into their own images; drawOverlays copies
     * them onto every frame.
     */
    public final static void drawStatusBar()
    {
        ziyuanSprites.setAnimation(15, true);
        ziyuanSprites.draw(GameScreen.topGraphics, 0, 0);
        // Gold at x 26 and wood at x 85, each drawn with drawNumber.
        drawNumber(GameScreen.topGraphics, 26, 14, gold);
        drawNumber(GameScreen.topGraphics, 85, 14, wood);
        // The top right shows the ready count, a separator glyph and the total count of player
        // units.
        drawTwoDigits(GameScreen.topGraphics, 159, 14, playerUnitCount);
        ziyuanSprites.setAnimation(10, true);
        ziyuanSprites.draw(GameScreen.topGraphics, 153, 14);
        drawTwoDigits(GameScreen.topGraphics, 141, 14, readyUnitCount);
        GameScreen.bottomGraphics.setColor(0);
        GameScreen.bottomGraphics.fillRect(0, 0, 176, 40);
        if (activeUnit >= 0)
        {
            Unit unit = Unit.units[activeUnit];
            if (unit.portrait != null)
            {
                GameScreen.bottomGraphics.drawImage(unit.portrait, 6, 6, 0);
            }
            // Bar width of about 25 px at full: 25000 / (max + 1) × current / 1000. With max 400
            // and 200 health, 25000 / 401 = 62, and 62 × 200 / 1000 = 12 px. The + 1 avoids a
            // division by zero when the maximum is 0.
            int healthBar = 25000 / (unit.maxHealth + 1) * unit.health / 1000;
            GameScreen.bottomGraphics.setColor(0, 130, 0);
            GameScreen.bottomGraphics.drawRect(6, 31, healthBar, 1);
            GameScreen.bottomGraphics.setColor(0, 252, 0);
            GameScreen.bottomGraphics.drawRect(6, 32, healthBar, 1);
            int manaBar = 25000 / (unit.maxMana + 1) * unit.mana / 1000;
            GameScreen.bottomGraphics.setColor(0, 0, 130);
            GameScreen.bottomGraphics.drawRect(6, 34, manaBar, 1);
            GameScreen.bottomGraphics.setColor(0, 0, 252);
            GameScreen.bottomGraphics.drawRect(6, 35, manaBar, 1);
        }
        interfaceSprites.draw(GameScreen.bottomGraphics, 0, 38);
        // Without a unit or portrait, the phase banner fills the portrait area.
        if (activeUnit < 0 || Unit.units[activeUnit].portrait == null)
        {
            if (playerPhase)
            {
                GameScreen.bottomGraphics.drawImage(Unit.playerBanner, 0, 4, 0);
            }
            else
            {
                GameScreen.bottomGraphics.drawImage(Unit.enemyBanner, 0, 4, 0);
            }
        }
        if (activeUnit >= 0)
        {
            Unit unit = Unit.units[activeUnit];
            GameScreen.bottomGraphics.setColor(16777215);
            GameScreen.bottomGraphics.drawString(Unit.unitNames[unit.unitType], 47, 7, 0);
            iconSprites.setAnimation(16, true);
            iconSprites.draw(GameScreen.bottomGraphics, 47, 40);
            // Attack shown as a low and a high value: baseAttack + attackBonus, and baseAttack +
            // (attackLevel + 1) × attackSpread + attackBonus. baseAttack 12, attackSpread 3, attackLevel 0 and
            // attackBonus 0 show 12 and 15.
            drawTwoDigits(GameScreen.bottomGraphics, 67, 37, Unit.baseAttack[unit.unitType] + unit.attackBonus);
            GameScreen.bottomGraphics.setColor(16777215);
            GameScreen.bottomGraphics.drawLine(80, 32, 84, 32);
            drawTwoDigits(GameScreen.bottomGraphics, 87, 37, Unit.baseAttack[unit.unitType]
                    + (Unit.attackLevel[unit.team] + 1) * Unit.attackSpread[unit.unitType] + unit.attackBonus);
            iconSprites.setAnimation(17, true);
            iconSprites.draw(GameScreen.bottomGraphics, 107, 40);
            // Second stat: baseDefense + 2 × defenseLevel + the unit's own defenseBonus.
            drawTwoDigits(GameScreen.bottomGraphics, 126, 37, Unit.baseDefense[unit.unitType]
                    + Unit.defenseLevel[unit.team] * 2 + unit.defenseBonus);
            iconSprites.setAnimation(27, true);
            // Status icons appear only while active: 27 for the defence buff and 28 for weaken; 26
            // marks enemies on level 8.
            if (unit.buffTurns > 0)
            {
                iconSprites.draw(GameScreen.bottomGraphics, 125, 21);
            }
            iconSprites.setAnimation(28, true);
            if (unit.weakenTurns > 0)
            {
                iconSprites.draw(GameScreen.bottomGraphics, 140, 21);
            }
            iconSprites.setAnimation(26, true);
            if (unit.team == 1 && level == 8)
            {
                iconSprites.draw(GameScreen.bottomGraphics, 155, 21);
            }
        }
    }

    public final static void drawOverlays(final Graphics g)
    {
        // panelY is recomputed on every draw, 42 px above the bottom of the status area; the menus
        // position their icons from it.
        panelY = GameScreen.height + GameScreen.statusHeight - 42;
        Image image = null;
        try
        {
            // Tall map features (trees, houses, a sword) are drawn over the units so units appear
            // behind them. Each image is loaded the first time it is needed and dropped by
            // resetMapState.
            for (int i = 0; i < BattleMap.markedCount; i++)
            {
                if (BattleMap.explored[BattleMap.markedY[i] * BattleMap.width
                        + BattleMap.markedX[i]])
                {
                    int screenX = battleMap.toScreenX(BattleMap.markedX[i]);
                    int screenY = battleMap.toScreenY(BattleMap.markedY[i]);
                    // Features whose tile is off screen are skipped.
                    if (Unit.isOutOfBounds(screenX, screenY))
                    {
                        continue;
                    }
                    else
                    {
                        int index = BattleMap.markedY[i] * BattleMap.width
                                + BattleMap.markedX[i];
                        if (BattleMap.features[index] == -6)
                        {
                            if (BattleMap.woodImage1 == null)
                            {
                                BattleMap.woodImage1 = Image
                                        .createImage("/hwood1.png");
                            }
                            image = BattleMap.woodImage1;
                        }
                        else if (BattleMap.features[index] == -8)
                        {
                            if (BattleMap.woodImage2 == null)
                            {
                                BattleMap.woodImage2 = Image
                                        .createImage("/hwood2.png");
                            }
                            image = BattleMap.woodImage2;
                        }
                        else if (BattleMap.features[index] == -21)
                        {
                            if (BattleMap.woodImage3 == null)
                            {
                                BattleMap.woodImage3 = Image
                                        .createImage("/hwood3.png");
                            }
                            image = BattleMap.woodImage3;
                        }
                        else if (BattleMap.features[index] == -22)
                        {
                            if (BattleMap.woodImage4 == null)
                            {
                                BattleMap.woodImage4 = Image
                                        .createImage("/hwood4.png");
                            }
                            image = BattleMap.woodImage4;
                        }
                        else if (BattleMap.features[index] == -15)
                        {
                            if (BattleMap.houseImage1 == null)
                            {
                                BattleMap.houseImage1 = Image
                                        .createImage("/hhouse1.png");
                            }
                            image = BattleMap.houseImage1;
                        }
                        else if (BattleMap.features[index] == -16)
                        {
                            if (BattleMap.houseImage2 == null)
                            {
                                BattleMap.houseImage2 = Image
                                        .createImage("/hhouse2.png");
                            }
                            image = BattleMap.houseImage2;
                        }
                        else if (BattleMap.features[index] == -17)
                        {
                            if (BattleMap.houseImage3 == null)
                            {
                                BattleMap.houseImage3 = Image
                                        .createImage("/hhouse3.png");
                            }
                            image = BattleMap.houseImage3;
                        }
                        else if (BattleMap.features[index] == -26)
                        {
                            if (BattleMap.swordImage == null)
                            {
                                BattleMap.swordImage = Image
                                        .createImage("/hsword.png");
                            }
                            image = BattleMap.swordImage;
                        }
                        if (image != null)
                        {
                            // Bottom-aligned 24 px above the tile's screen y, so taller images
                            // extend further up.
                            g.drawImage(image, screenX,
                                    screenY - 24 - image.getHeight(), 0);
                            // Reset so a later feature without an image does not reuse this one.
                            image = null;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Draw order: interface frame, top bar image at y 0, bottom panel image at y 170, then the
        // action icons over it all.
        interfaceSprites.draw(g, 0, GameScreen.height);
        g.drawImage(GameScreen.topImage, 0, 0, 0);
        g.drawImage(GameScreen.bottomImage, 0, 170, 0);

        for (int i = 0; i < 7; i++)
        {
            if (Unit.actionSlots[i] >= 0)
            {
                iconSprites.setAnimation(Unit.actionSlots[i], true);
                iconSprites.draw(g, columnX[i], panelY);
            }
        }
        // The selection frame (animation 15) is drawn over the column of the highlighted action.
        if (selectedSkill != -1)
        {
            iconSprites.setAnimation(15, true);
            iconSprites.draw(g, columnX[selectedSkill], panelY);
        }
    }

    /**
     * Shows the cover with the name image at (3, 132) for about two seconds. It leaves coverImage
     * loaded so the first main menu reuses it.
     */
    public final void showSplash()
    {
        try
        {
            coverImage = Image.createImage("/cover.png");
            Image nameImage = Image.createImage("/name.png");
            GameScreen.graphics.drawImage(coverImage, 0, 0, 0);
            GameScreen.graphics.drawImage(nameImage, 3, 132, 0);
            screen.flush();
            pauseBriefly();
            GameScreen.beginFrame();
            GameScreen.delay(2000);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Stores savedLevel as the single byte of record 1 in the "P15_SMS" store, creating that
     * record first if the store is empty.
     */
    public final static void saveSmsLevel()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("P15_SMS", true);
            byte data[] = new byte[1];

            if (store.getNumRecords() == 0)
            {
                store.addRecord(data, 0, 1);
            }
            data[0] = savedLevel;
            store.setRecord(1, data, 0, data.length);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reads the byte stored by saveSmsLevel. With an empty store, savedLevel keeps its current
     * value, which starts at -99.
     */
    public final static void loadSmsLevel()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("P15_SMS", true);
            if (store.getNumRecords() < 1)
            {
                return;
            }

            byte data[] = new byte[1];
            store.getRecord(1, data, 0);
            savedLevel = data[0];
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Gate before each level. If the stored value is below the level, a yes/no prompt is shown.
     * Select calls CodeChecker.check, and on success the value is raised by one (a negative value
     * becomes 1) and stored. From the initial -99, the first success stores 1, which lets levels 0
     * and 1 pass; level 2 prompts again.
     */
    public final static boolean checkContinue()
    {
        boolean allowed = true;
        loadSmsLevel();
        System.out.println("Check SMS:" + savedLevel + " Level:" + level);
        if (savedLevel < level)
        {
            System.out.println("Get SMS.");
            screen.setBackground(0);
            GameScreen.graphics.setColor(16777215);
            GameScreen.graphics.drawString("==", 0, 0, 0);
            GameScreen.graphics.drawString("====", 0, 18, 0);
            GameScreen.graphics.drawString("======", 0, 36, 0);
            GameScreen.graphics.drawString("========", 0, 54, 0);
            GameScreen.graphics.drawString("==========", 0, 72, 0);
            GameScreen.graphics
                    .drawString(
                            "\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c?",
                            0, 90, 0);
            GameScreen.graphics.drawString("\u0414\u0430", 0, 150, 0);
            GameScreen.graphics.drawString("\u041d\u0435\u0442", 152, 150,
                    0);
            screen.flush();
            GameScreen.resetInput();

            resetFrameCounter();
            // Busy wait with Thread.yield rather than frame timing; only select or cancel ends it.
            while (!GameScreen.isCancelPressed() && !GameScreen.isSelectPressed())
            {
                GameScreen.resetInput();
                Thread.yield();
            }

            if (GameScreen.isSelectPressed())
            {
                if (CodeChecker.check("130", 5))
                {
                    savedLevel += 1;
                    // Negative means nothing was stored yet, so the first success jumps straight
                    // to 1.
                    if (savedLevel < 0)
                    {
                        savedLevel = 1;
                    }
                    saveSmsLevel();
                    allowed = true;
                }
                else
                {
                    allowed = false;
                }
            }
            else
            {
                allowed = false;
            }
            // Clears input so the confirming press does not carry over into the level.
            GameScreen.resetInput();
        }
        return allowed;
    }

    /**
     * Requests garbage collection, then yields for about 200 ms. It also resets the frame counter.
     */
    public static final void pauseBriefly()
    {
        System.gc();

        long endTime = System.currentTimeMillis() + 200;
        resetFrameCounter();
        while (System.currentTimeMillis() < endTime)
        {
            Thread.yield();
        }
    }

    /**
     * Joins four bytes big-endian into an int. The & 255 masks stop negative bytes from spreading
     * their sign bits: bytes 0, 0, 3, -25 (231) give 3 × 256 + 231 = 999, and four 0xFF bytes give
     * -1.
     */
    public final static int bytesToInt(final byte b1, final byte b2,
            final byte b3, final byte b4)
    {
        return ((b1 & 255) << 24) + ((b2 & 255) << 16)
                + ((b3 & 255) << 8) + (b4 & 255);
    }

    /**
     * Joins two bytes big-endian without sign extension: 1 and 44 give 256 + 44 = 300.
     */
    public final static int bytesToShort(final byte high, final byte low)
    {
        return ((high & 255) << 8) + (low & 255);
    }

    /**
     * Keeps the highest level index reached in record 4 of the save store and returns it. A higher
     * reachedLevel is written; otherwise the stored value is returned. With 3 stored, passing 5
     * writes and returns 5, and passing -1 returns 3. An empty store returns 0 without creating
     * anything.
     */
    public final static byte updateMaxLevel(byte reachedLevel)
    {
        RecordStore store = null;
        byte maxLevel = 0;
        byte data[] = new byte[1];
        try
        {
            store = RecordStore.openRecordStore("WarIII_Save_03", true);
            if (store.getNumRecords() < 1)
            {
                System.out.println("Error: No data there.");
                store.closeRecordStore();
                return 0;
            }

            // Record ids start at 1. The save store always has four records, all created together:
            // 1 header, 2 fog, 3 units, 4 highest level.
            store.getRecord(4, data, 0);
            if (reachedLevel > data[0])
            {
                data[0] = reachedLevel;
                store.setRecord(4, data, 0, data.length);
                maxLevel = reachedLevel;
            }
            else
            {
                maxLevel = data[0];
            }
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            // Any failure rebuilds the four placeholder records when the store is empty, resets
            // record 4 to 0 and returns 0.
            System.out.println("Error!NoPassed.");
            try
            {
                data[0] = 0;
                store = RecordStore.openRecordStore("WarIII_Save_03", true);
                if (store.getNumRecords() == 0)
                {
                    store.addRecord(data, 0, 1);
                    store.addRecord(data, 0, 1);
                    store.addRecord(data, 0, 1);
                    store.addRecord(data, 0, 1);
                }

                store.setRecord(4, data, 0, data.length);
                store.closeRecordStore();
            }
            catch (Exception inner)
            {
                inner.printStackTrace();
            }
        }
        return maxLevel;
    }

    public final static void saveGame()
    {
        System.out.println("Saving Game...");
        try
        {
            RecordStore store = RecordStore.openRecordStore("WarIII_Save_03", true);
            // Record 1 is a 56-byte header: [0] level, [1-4] gold and [5-8] wood big-endian, [9]
            // heal/mana availability, [10-11] defenseLevel for teams 0 and 1, [12-13] attackLevel
            // for teams 0 and 1, [14] turnNumber, [15-54] the ten map markers at four bytes each,
            // [55] difficulty.
            byte header[] = new byte[56];

            // An empty store gets four 1-byte placeholders so that record ids 1 to 4 exist for the
            // setRecord calls, which keep the same ids.
            if (store.getNumRecords() == 0)
            {
                store.addRecord(header, 0, 1);
                store.addRecord(header, 0, 1);
                store.addRecord(header, 0, 1);
                store.addRecord(header, 0, 1);
            }

            header[0] = (byte) level;
            // Big-endian split: gold 999 becomes 0, 0, 3, 231.
            header[1] = (byte) ((gold >> 24) & 0xFF);
            header[2] = (byte) ((gold >> 16) & 0xFF);
            header[3] = (byte) ((gold >> 8) & 0xFF);
            header[4] = (byte) (gold & 0xFF);
            header[5] = (byte) ((wood >> 24) & 0xFF);
            header[6] = (byte) ((wood >> 16) & 0xFF);
            header[7] = (byte) ((wood >> 8) & 0xFF);
            header[8] = (byte) (wood & 0xFF);
            // Packs the two once-only action flags: 0 neither left, 1 heal only, 2 mana only, 3
            // both. loadGame decodes the same codes.
            if ((!healAvailable) && (!manaAvailable))
            {
                header[9] = 0;
            }
            else if (healAvailable && (!manaAvailable))
            {
                header[9] = 1;
            }
            else if ((!healAvailable) && manaAvailable)
            {
                header[9] = 2;
            }
            else if (healAvailable && manaAvailable)
            {
                header[9] = 3;
            }

            // One byte for each team's upgrade level; loadGame writes them back into the same
            // arrays.
            header[10] = (byte) Unit.defenseLevel[0];
            header[11] = (byte) Unit.defenseLevel[1];
            header[12] = (byte) Unit.attackLevel[0];
            header[13] = (byte) Unit.attackLevel[1];
            header[14] = (byte) turnNumber;
            for (int i = 0; i < 10; i++)
            {
                // An unused marker of -1 becomes four 0xFF bytes, which bytesToInt turns back into
                // -1.
                header[15 + i * 4] = (byte) ((mapMarkers[i] >> 24) & 0xFF);
                header[16 + i * 4] = (byte) ((mapMarkers[i] >> 16) & 0xFF);
                header[17 + i * 4] = (byte) ((mapMarkers[i] >> 8) & 0xFF);
                header[18 + i * 4] = (byte) (mapMarkers[i] & 0xFF);
            }
            header[55] = difficulty;

            store.setRecord(1, header, 0, header.length);

            // The fog is stored inverted: 0 for an explored tile and 1 for a hidden one.
            byte fogData[] = new byte[BattleMap.explored.length];
            for (int i = 0; i < BattleMap.explored.length; i++)
            {
                if (BattleMap.explored[i])
                {
                    fogData[i] = 0;
                }
                else
                {
                    fogData[i] = 1;
                }
            }
            store.setRecord(2, fogData, 0, fogData.length);

            // 93 bytes per unit slot; an empty slot keeps unit type -1
            byte unitData[] = new byte[35 * 93];
            // Per-slot layout, relative to offset: 0 health, 4 maxHealth, 8 mana, 12 maxMana, 16
            // visionRange, 20 attackBonus, 24 defenseBonus, 28 size, 29 sizeMinusOne, 30 spriteWidth, 34
            // spriteHeight, 38 buffTurns, 42 weakenTurns, 46 slot, 50 targetSlot, 54 highlighted, 55
            // hasAura, 56 aiMode, 57 team, 58 state, 59 unitType, 63 tileX, 67 tileY, 71
            // animationState (two bytes), 73 frame, 77 animationId, 81 animationStep, 85 postX
            // and 89 postY. The last byte used is 92, which is why a slot is 93 bytes.
            // loadGame reads the same offsets, so the two methods must change together.
            int offset = 0;
            Unit unit = null;

            for (int i = 0; i < 35; i++)
            {
                unit = Unit.units[i];
                // Every slot first gets unit type -1, so empty slots read back as -1 and loadGame
                // skips them.
                unitData[offset + 58 + 1] = -1;
                unitData[offset + 58 + 2] = -1;
                unitData[offset + 58 + 3] = -1;
                unitData[offset + 58 + 4] = -1;
                if (unit != null)
                {
                    unitData[offset + 0] = (byte) ((unit.health >> 24) & 0xFF);
                    unitData[offset + 1] = (byte) ((unit.health >> 16) & 0xFF);
                    unitData[offset + 2] = (byte) ((unit.health >> 8) & 0xFF);
                    unitData[offset + 3] = (byte) (unit.health & 0xFF);

                    unitData[offset + 4] = (byte) ((unit.maxHealth >> 24) & 0xFF);
                    unitData[offset + 5] = (byte) ((unit.maxHealth >> 16) & 0xFF);
                    unitData[offset + 6] = (byte) ((unit.maxHealth >> 8) & 0xFF);
                    unitData[offset + 7] = (byte) (unit.maxHealth & 0xFF);

                    unitData[offset + 8] = (byte) ((unit.mana >> 24) & 0xFF);
                    unitData[offset + 9] = (byte) ((unit.mana >> 16) & 0xFF);
                    unitData[offset + 10] = (byte) ((unit.mana >> 8) & 0xFF);
                    unitData[offset + 11] = (byte) (unit.mana & 0xFF);

                    unitData[offset + 12] = (byte) ((unit.maxMana >> 24) & 0xFF);
                    unitData[offset + 13] = (byte) ((unit.maxMana >> 16) & 0xFF);
                    unitData[offset + 14] = (byte) ((unit.maxMana >> 8) & 0xFF);
                    unitData[offset + 15] = (byte) (unit.maxMana & 0xFF);

                    unitData[offset + 16] = (byte) ((unit.visionRange >> 24) & 0xFF);
                    unitData[offset + 17] = (byte) ((unit.visionRange >> 16) & 0xFF);
                    unitData[offset + 18] = (byte) ((unit.visionRange >> 8) & 0xFF);
                    unitData[offset + 19] = (byte) (unit.visionRange & 0xFF);

                    unitData[offset + 20] = (byte) ((unit.attackBonus >> 24) & 0xFF);
                    unitData[offset + 21] = (byte) ((unit.attackBonus >> 16) & 0xFF);
                    unitData[offset + 22] = (byte) ((unit.attackBonus >> 8) & 0xFF);
                    unitData[offset + 23] = (byte) (unit.attackBonus & 0xFF);

                    unitData[offset + 24] = (byte) ((unit.defenseBonus >> 24) & 0xFF);
                    unitData[offset + 25] = (byte) ((unit.defenseBonus >> 16) & 0xFF);
                    unitData[offset + 26] = (byte) ((unit.defenseBonus >> 8) & 0xFF);
                    unitData[offset + 27] = (byte) (unit.defenseBonus & 0xFF);

                    // Size values are kept in one byte each, unlike the four-byte fields around
                    // them.
                    unitData[offset + 28] = (byte) (unit.size & 0xFF);
                    unitData[offset + 29] = (byte) (unit.sizeMinusOne & 0xFF);

                    unitData[offset + 30] = (byte) ((unit.spriteWidth >> 24) & 0xFF);
                    unitData[offset + 31] = (byte) ((unit.spriteWidth >> 16) & 0xFF);
                    unitData[offset + 32] = (byte) ((unit.spriteWidth >> 8) & 0xFF);
                    unitData[offset + 33] = (byte) (unit.spriteWidth & 0xFF);

                    unitData[offset + 34] = (byte) ((unit.spriteHeight >> 24) & 0xFF);
                    unitData[offset + 35] = (byte) ((unit.spriteHeight >> 16) & 0xFF);
                    unitData[offset + 36] = (byte) ((unit.spriteHeight >> 8) & 0xFF);
                    unitData[offset + 37] = (byte) (unit.spriteHeight & 0xFF);

                    unitData[offset + 38] = (byte) ((unit.buffTurns >> 24) & 0xFF);
                    unitData[offset + 39] = (byte) ((unit.buffTurns >> 16) & 0xFF);
                    unitData[offset + 40] = (byte) ((unit.buffTurns >> 8) & 0xFF);
                    unitData[offset + 41] = (byte) (unit.buffTurns & 0xFF);

                    unitData[offset + 42] = (byte) ((unit.weakenTurns >> 24) & 0xFF);
                    unitData[offset + 43] = (byte) ((unit.weakenTurns >> 16) & 0xFF);
                    unitData[offset + 44] = (byte) ((unit.weakenTurns >> 8) & 0xFF);
                    unitData[offset + 45] = (byte) (unit.weakenTurns & 0xFF);

                    unitData[offset + 46] = (byte) ((unit.slot >> 24) & 0xFF);
                    unitData[offset + 47] = (byte) ((unit.slot >> 16) & 0xFF);
                    unitData[offset + 48] = (byte) ((unit.slot >> 8) & 0xFF);
                    unitData[offset + 49] = (byte) (unit.slot & 0xFF);

                    unitData[offset + 50] = (byte) ((unit.targetSlot >> 24) & 0xFF);
                    unitData[offset + 51] = (byte) ((unit.targetSlot >> 16) & 0xFF);
                    unitData[offset + 52] = (byte) ((unit.targetSlot >> 8) & 0xFF);
                    unitData[offset + 53] = (byte) (unit.targetSlot & 0xFF);
                    if (unit.highlighted)
                    {
                        unitData[offset + 54] = 1;
                    }
                    else
                    {
                        unitData[offset + 54] = 0;
                    }
                    if (unit.hasAura)
                    {
                        unitData[offset + 55] = 1;
                    }
                    else
                    {
                        unitData[offset + 55] = 0;
                    }
                    unitData[offset + 56] = (byte) unit.aiMode;
                    unitData[offset + 57] = (byte) unit.team;
                    unitData[offset + 58] = (byte) unit.state;

                    unitData[offset + 58 + 1] = (byte) ((unit.unitType >> 24) & 0xFF);
                    unitData[offset + 58 + 2] = (byte) ((unit.unitType >> 16) & 0xFF);
                    unitData[offset + 58 + 3] = (byte) ((unit.unitType >> 8) & 0xFF);
                    unitData[offset + 58 + 4] = (byte) (unit.unitType & 0xFF);

                    unitData[offset + 58 + 5] = (byte) ((unit.tileX >> 24) & 0xFF);
                    unitData[offset + 58 + 6] = (byte) ((unit.tileX >> 16) & 0xFF);
                    unitData[offset + 58 + 7] = (byte) ((unit.tileX >> 8) & 0xFF);
                    unitData[offset + 58 + 8] = (byte) (unit.tileX & 0xFF);

                    unitData[offset + 58 + 9] = (byte) ((unit.tileY >> 24) & 0xFF);
                    unitData[offset + 58 + 10] = (byte) ((unit.tileY >> 16) & 0xFF);
                    unitData[offset + 58 + 11] = (byte) ((unit.tileY >> 8) & 0xFF);
                    unitData[offset + 58 + 12] = (byte) (unit.tileY & 0xFF);

                    // Only the low 16 bits of animationState are kept, matching the short that
                    // loadGame rebuilds.
                    unitData[offset + 58 + 13] = (byte) ((unit.animationState >> 8) & 0xFF);
                    unitData[offset + 58 + 14] = (byte) (unit.animationState & 0xFF);

                    unitData[offset + 58 + 15] = (byte) ((unit.frame >> 24) & 0xFF);
                    unitData[offset + 58 + 16] = (byte) ((unit.frame >> 16) & 0xFF);
                    unitData[offset + 58 + 17] = (byte) ((unit.frame >> 8) & 0xFF);
                    unitData[offset + 58 + 18] = (byte) (unit.frame & 0xFF);

                    unitData[offset + 58 + 19] = (byte) ((unit.animationId >> 24) & 0xFF);
                    unitData[offset + 58 + 20] = (byte) ((unit.animationId >> 16) & 0xFF);
                    unitData[offset + 58 + 21] = (byte) ((unit.animationId >> 8) & 0xFF);
                    unitData[offset + 58 + 22] = (byte) (unit.animationId & 0xFF);

                    unitData[offset + 58 + 23] = (byte) ((unit.animationStep >> 24) & 0xFF);
                    unitData[offset + 58 + 24] = (byte) ((unit.animationStep >> 16) & 0xFF);
                    unitData[offset + 58 + 25] = (byte) ((unit.animationStep >> 8) & 0xFF);
                    unitData[offset + 58 + 26] = (byte) (unit.animationStep & 0xFF);

                    unitData[offset + 58 + 27] = (byte) ((unit.postX >> 24) & 0xFF);
                    unitData[offset + 58 + 28] = (byte) ((unit.postX >> 16) & 0xFF);
                    unitData[offset + 58 + 29] = (byte) ((unit.postX >> 8) & 0xFF);
                    unitData[offset + 58 + 30] = (byte) (unit.postX & 0xFF);

                    unitData[offset + 58 + 31] = (byte) ((unit.postY >> 24) & 0xFF);
                    unitData[offset + 58 + 32] = (byte) ((unit.postY >> 16) & 0xFF);
                    unitData[offset + 58 + 33] = (byte) ((unit.postY >> 8) & 0xFF);
                    unitData[offset + 58 + 34] = (byte) (unit.postY & 0xFF);
                }
                // Next slot, 93 bytes further on, so slot i starts at byte i × 93.
                offset += 93;
            }
            store.setRecord(3, unitData, 0, unitData.length);
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        System.out.println("Saved.");
    }

    /**
     * Reads only the level byte of the saved header, so the right map can be loaded before
     * loadGame restores everything else.
     */
    public final static void loadLevelNumber()
    {
        RecordStore store = null;
        byte header[] = null;
        try
        {
            store = RecordStore.openRecordStore("WarIII_Save_03", true);
            if (store.getNumRecords() < 1)
            {
                System.out.println("Error: No data there.");
                store.closeRecordStore();
                return;
            }

            header = new byte[56];
            store.getRecord(1, header, 0);
            level = header[0];
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Restores a save written by saveGame. It must run after the level's map is loaded, because
     * the fog buffer size comes from BattleMap.width × height and units are placed on its tiles.
     * Each non-empty slot is spawned through unitSpawner, then has its fields overwritten from the
     * record.
     */
    public final static void loadGame()
    {
        RecordStore store = null;
        byte header[] = null;
        try
        {
            store = RecordStore.openRecordStore("WarIII_Save_03", true);
            // The finally block still closes the store on this early return.
            if (store.getNumRecords() < 1)
            {
                System.out.println("Error: No data there.");
                return;
            }

            // Clears the unit table so only saved units exist after loading.
            Unit.clearAll();
            header = new byte[56];
            store.getRecord(1, header, 0);
            level = header[0];
            gold = bytesToInt(header[1], header[2], header[3], header[4]);
            wood = bytesToInt(header[5], header[6], header[7], header[8]);
            // Both flags start false, and the stored code then turns them on.
            healAvailable = false;
            manaAvailable = false;
            // Heal/mana code: 0 neither, 1 heal, 2 mana, any other value both.
            if (header[9] == 0)
            {
                healAvailable = false;
            }
            else if (header[9] == 1)
            {
                healAvailable = true;
            }
            else if (header[9] == 2)
            {
                manaAvailable = true;
            }
            else
            {
                manaAvailable = true;
                healAvailable = true;
            }

            Unit.defenseLevel[0] = header[10];
            Unit.defenseLevel[1] = header[11];
            Unit.attackLevel[0] = header[12];
            Unit.attackLevel[1] = header[13];
            turnNumber = header[14];
            for (int i = 0; i < 10; i++)
            {
                mapMarkers[i] = bytesToInt(header[15 + i * 4], header[16 + i * 4],
                        header[17 + i * 4], header[18 + i * 4]);
            }
            difficulty = header[55];

            // The fog buffer is sized from the map already loaded, which is why the map has to be
            // loaded first.
            byte fogData[] = new byte[BattleMap.width * BattleMap.height];
            store.getRecord(2, fogData, 0);
            for (int i = 0; i < BattleMap.explored.length; i++)
            {
                if (fogData[i] == 0)
                {
                    BattleMap.explored[i] = true;
                }
                else
                {
                    BattleMap.explored[i] = false;
                }
            }

            byte unitData[] = new byte[35 * 93];
            store.getRecord(3, unitData, 0);
            int offset = 0;

            if (unitSpawner == null)
            {
                unitSpawner = Unit.getInstance(screen);
            }

            for (int i = 0; i < 35; i++)
            {
                // Unit type from bytes 59 to 62 of the slot; -1 marks an empty slot.
                int unitType = bytesToInt(unitData[58 + 1 + offset], unitData[58 + 2 + offset],
                        unitData[58 + 3 + offset], unitData[58 + 4 + offset]);

                if (unitType >= 0)
                {
                    System.out.println("========= LoadUnit =========");
                    // Creates the unit in slot i with its type's defaults, then overwrites the
                    // fields from the record.
                    unitSpawner.spawn(unitType, 0, i);

                    Unit unit = Unit.units[i];
                    unit.health = bytesToInt(unitData[0 + offset], unitData[1 + offset],
                            unitData[2 + offset], unitData[3 + offset]);
                    unit.maxHealth = bytesToInt(unitData[4 + offset], unitData[5 + offset],
                            unitData[6 + offset], unitData[7 + offset]);

                    unit.mana = bytesToInt(unitData[8 + offset], unitData[9 + offset],
                            unitData[10 + offset], unitData[11 + offset]);
                    unit.maxMana = bytesToInt(unitData[12 + offset], unitData[13 + offset],
                            unitData[14 + offset], unitData[15 + offset]);

                    unit.visionRange = bytesToInt(unitData[16 + offset], unitData[17 + offset],
                            unitData[18 + offset], unitData[19 + offset]);

                    unit.attackBonus = bytesToInt(unitData[20 + offset], unitData[21 + offset],
                            unitData[22 + offset], unitData[23 + offset]);
                    unit.defenseBonus = bytesToInt(unitData[24 + offset],
                            unitData[25 + offset], unitData[26 + offset], unitData[27 + offset]);

                    unit.size = unitData[28 + offset];
                    unit.sizeMinusOne = unitData[29 + offset];
                    unit.spriteWidth = bytesToInt(unitData[30 + offset], unitData[31 + offset],
                            unitData[32 + offset], unitData[33 + offset]);
                    unit.spriteHeight = bytesToInt(unitData[34 + offset],
                            unitData[35 + offset], unitData[36 + offset], unitData[37 + offset]);
                    unit.buffTurns = bytesToInt(unitData[38 + offset], unitData[39 + offset],
                            unitData[40 + offset], unitData[41 + offset]);
                    unit.weakenTurns = bytesToInt(unitData[42 + offset], unitData[43 + offset],
                            unitData[44 + offset], unitData[45 + offset]);
                    unit.slot = bytesToInt(unitData[46 + offset], unitData[47 + offset],
                            unitData[48 + offset], unitData[49 + offset]);
                    unit.targetSlot = bytesToInt(unitData[50 + offset], unitData[51 + offset],
                            unitData[52 + offset], unitData[53 + offset]);
                    unit.highlighted = false;
                    unit.hasAura = false;
                    if (unitData[54 + offset] == 1)
                    {
                        unit.highlighted = true;
                    }
                    if (unitData[55 + offset] == 1)
                    {
                        unit.hasAura = true;
                    }

                    unit.aiMode = unitData[56 + offset];
                    unit.team = unitData[57 + offset];
                    // State 4 (dead) is handled below, after the animation is set.
                    unit.state = unitData[58 + offset];

                    unit.unitType = bytesToInt(unitData[58 + 1 + offset],
                            unitData[58 + 2 + offset], unitData[58 + 3 + offset],
                            unitData[58 + 4 + offset]);
                    unit.tileX = bytesToInt(unitData[58 + 5 + offset], unitData[58 + 6 + offset],
                            unitData[58 + 7 + offset], unitData[58 + 8 + offset]);
                    unit.tileY = bytesToInt(unitData[58 + 9 + offset], unitData[58 + 10
                            + offset], unitData[58 + 11 + offset], unitData[58 + 12 + offset]);
                    unit.animationState = (short) bytesToShort(
                            unitData[58 + 13 + offset], unitData[58 + 14 + offset]);
                    unit.frame = bytesToInt(unitData[58 + 15 + offset], unitData[58 + 16
                            + offset], unitData[58 + 17 + offset], unitData[58 + 18 + offset]);
                    unit.animationId = bytesToInt(unitData[58 + 19 + offset],
                            unitData[58 + 20 + offset], unitData[58 + 21 + offset],
                            unitData[58 + 22 + offset]);
                    unit.animationStep = bytesToInt(unitData[58 + 23 + offset],
                            unitData[58 + 24 + offset], unitData[58 + 25 + offset],
                            unitData[58 + 26 + offset]);
                    unit.postX = bytesToInt(unitData[58 + 27 + offset],
                            unitData[58 + 28 + offset], unitData[58 + 29 + offset],
                            unitData[58 + 30 + offset]);
                    unit.postY = bytesToInt(unitData[58 + 31 + offset],
                            unitData[58 + 32 + offset], unitData[58 + 33 + offset],
                            unitData[58 + 34 + offset]);

                    // Lowers the ready count for units that had already acted; playCampaign
                    // recounts both counts from the states after loading.
                    if (unit.team == 0)
                    {
                        if (unit.state != 0)
                        {
                            readyUnitCount--;
                        }
                    }

                    // Idle pose first. Dead units are then killed again, and living ones write
                    // their slot over their footprint on the map.
                    unit.playAnimation(13);
                    if (unit.state == 4)
                    {
                        unit.kill();
                    }
                    else
                    {
                        BattleMap.occupy(unit.tileX, unit.tileY, unit.size,
                                unit.sizeMinusOne, unit.slot);
                    }

                }
                offset += 93;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                // Closes the store on every path. When opening the store failed, store is null and
                // the resulting exception is caught silently.
                store.closeRecordStore();
            }
            catch (Exception e)
            {
            }
        }
    }
}
