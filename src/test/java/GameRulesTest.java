/*
 * Checks game rules against one headless game run, started once and left waiting in its main menu,
 * or ended. Each test loads a map with map(level), which fills the static BattleMap grid that
 * tileAt reads. unit(...) puts a unit in the shared Unit.units array and marks its footprint on
 * that grid, and clearUnits empties the units after every test. BattleMap, Unit.units and GameLoop
 * fields are static and shared, so each test loads its own map before it places anything.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, run while the game waits in its main menu (or has ended), which
 * touches neither the map nor the units.
 */
public class GameRulesTest
{
    /**
     * Taken once after startup; every spawn goes through it, and tests hand it to
     * GameLoop.unitSpawner so that spawns run by a level script use it too.
     */
    private static Unit factory;

    @BeforeClass
    public static void startGame() throws Exception
    {
        Phone.start();
        // Either condition ends the wait, so a game thread that has died does not make startup
        // hang until waitUntil's 60-second timeout.
        Phone.waitUntil("the main menu or the end", () -> !Phone.alive() || Phone.inMenu());
        factory = Unit.getInstance(GameScreen.instance);
    }

    static BattleMap map(int level)
    {
        BattleMap map = new BattleMap(176, 208);
        map.load(level);
        return map;
    }

    @After
    public void clearUnits()
    {
        Unit.clearAll();
    }

    static Unit unit(int type, int slot, int x, int y)
    {
        // The unit is spawned into the given slot, then moved by hand, so its footprint must be
        // marked again with occupy for tileAt to report the slot at the new place.
        factory.spawn(type, 1, slot);
        Unit unit = Unit.units[slot];
        unit.tileX = x;
        unit.tileY = y;
        BattleMap.occupy(x, y, unit.size, unit.sizeMinusOne, slot);
        return unit;
    }

    @Test
    public void textBreaksAtBarsAndWidthAndColourCodesAreNotDrawn()
    {
        Font font = Font.getDefaultFont();
        // The box is exactly as wide as "c aaaa b", so a line holding "c aaaa" has no room left
        // for "bbbb".
        TextBox box = new TextBox(0, 0, font.stringWidth("c aaaa b"), 100, 0xFFFFFF, 0, 0, 0);
        String text = "ab|Rc aaaa bbbb";
        char[] chars = new char[text.length()];
        int[] colors = new int[text.length()];
        int[] lines = new int[text.length()];
        int count = new DialogRenderer(GameScreen.instance).layout(box, text, chars, colors, lines);
        assertEquals("abc aaaa bbbb", new String(chars, 0, count));
        assertEquals(0, lines[1]);
        assertEquals(1, lines[2]);
        assertEquals(0xFFFFFF, colors[1]);
        assertEquals(0xFF0000, colors[2]);
        // "aaaa" still fits after "c "; "bbbb" does not and starts line 2.
        assertEquals(1, lines[8]);
        assertEquals(2, lines[9]);
    }

    @Test
    public void occupyCoversTheFootprintAndTileAtSeesUnitsThenFeatures()
    {
        BattleMap map = map(0);
        // A footprint of size 2 at (5,10) spans x 5–6 and y 9–10, growing right and upward, so
        // (7,10) and (5,11) stay free; occupying with -1 clears it again.
        BattleMap.occupy(5, 10, 2, 1, 7);
        assertEquals(7, BattleMap.tileAt(5, 9));
        assertEquals(7, BattleMap.tileAt(6, 10));
        assertEquals(-1, BattleMap.tileAt(7, 10));
        assertEquals(-1, BattleMap.tileAt(5, 11));
        BattleMap.occupy(5, 10, 2, 1, -1);
        assertEquals(-1, BattleMap.tileAt(5, 9));
        // A worker on gold: tileAt sees the unit, featureAt the field under it.
        BattleMap.occupy(9, 25, 2, 1, 1);
        assertEquals(1, BattleMap.tileAt(9, 25));
        assertEquals(-12, map.featureAt(9, 25));
        // -2 is returned on both sides outside the map and on the border tile (0,0).
        assertEquals(-2, BattleMap.tileAt(-1, 5));
        assertEquals(-2, BattleMap.tileAt(BattleMap.width, 5));
        assertEquals(-2, BattleMap.tileAt(0, 0));
    }

    @Test
    public void movesAreBlockedByFeaturesAndUnits()
    {
        map(0);
        Unit walker = unit(1, 1, 7, 17);
        // The walker's own tiles are cleared, so only features beside (7,17) can stop the moves
        // left and right.
        BattleMap.occupy(7, 17, 2, 1, -1);
        walker.moveRight();
        assertEquals(7, walker.tileX);
        walker.moveLeft();
        assertEquals(7, walker.tileX);
        // This unit's footprint spans y 18–19 and blocks the step down until it is cleared at 105.
        unit(1, 2, 7, 19);
        walker.moveDown();
        assertEquals(17, walker.tileY);
        BattleMap.occupy(7, 19, 2, 1, -1);
        walker.moveDown();
        assertEquals(18, walker.tileY);
    }

    @Test
    public void pathsGoAroundAnObstacle()
    {
        map(0);
        Unit walker = unit(1, 1, 10, 5);
        unit(1, 2, 12, 5);
        BattleMap.occupy(10, 5, 2, 1, -1);
        // The search is limited by visionRange; 8 is the step count the detour to (14,5) needs.
        walker.visionRange = 8;
        walker.computeReachableTiles();
        int steps = -1;
        for (int i = 0; i < 100 && walker.pathNodes[i] != null; i++)
        {
            PathNode node = walker.pathNodes[i];
            if (node.x == 14 && node.y == 5)
            {
                steps = node.steps;
            }
            // No reachable node may fall in x 11–13, y 4–6, around the blocker's tiles at x 12–13,
            // y 4–5.
            assertFalse(node.x >= 11 && node.x <= 13 && node.y >= 4 && node.y <= 6);
        }
        assertEquals(8, steps);
        assertEquals(5, walker.pathNodes[0].distanceTo(13, 3));
    }

    @Test
    public void leftStepsBackThroughHighlightedTargetsAndWraps()
    {
        map(0);
        int[] slots = {2, 5, 9};
        for (int i = 0; i < slots.length; i++)
        {
            unit(6, slots[i], 3 + 3 * i, 4).highlighted = true;
        }
        GameLoop.targetUnit = 9;
        // Each call moves to the next lower highlighted slot, 9 to 5 to 2, and from the lowest it
        // wraps back to 9.
        GameLoop.selectPrevTarget();
        assertEquals(5, GameLoop.targetUnit);
        GameLoop.selectPrevTarget();
        assertEquals(2, GameLoop.targetUnit);
        GameLoop.selectPrevTarget();
        assertEquals(9, GameLoop.targetUnit);
    }

    @Test
    public void scriptEntriesRunOnlyOnTheirEventAndTheLogEmpties()
    {
        map(3);
        ImageCache script = ImageCache.create();
        script.load("/sp3.bcp");
        GameLoop.unitSpawner = factory;
        // Event (7,2) triggers nothing in slot 11; event (7,3) spawns a type 6 unit there with
        // aiMode 1 standing on (37,20).
        script.logEvent((byte) 7, (byte) 2, (byte) 0, (byte) 0);
        script.flushLog();
        assertNull(Unit.units[11]);
        script.logEvent((byte) 7, (byte) 3, (byte) 0, (byte) 0);
        script.flushLog();
        assertEquals(6, Unit.units[11].unitType);
        assertEquals(1, Unit.units[11].aiMode);
        assertEquals(11, BattleMap.tileAt(37, 20));
        Unit.units[11] = null;
        // This second flush spawns nothing, because the first flush emptied the log.
        script.flushLog();
        assertNull(Unit.units[11]);
    }

    @Test
    public void animationsWrapWhilePlayingAndHoldTheirLastFrameOtherwise()
    {
        Sprite banner = new Sprite("turn");
        // While playing, the eighth advance finishes the animation and wraps the frame to 0.
        banner.setAnimation(0, true);
        for (int i = 0; i < 7; i++)
        {
            banner.advance();
        }
        assertFalse(banner.isFinished());
        banner.advance();
        assertTrue(banner.isFinished());
        assertEquals(0, banner.currentFrame());
        banner.setAnimation(-1, true);
        // When not playing, 9 advances stop on frame 7, and jumpToFrame(99) also stays at 7.
        banner.playing = false;
        for (int i = 0; i < 9; i++)
        {
            banner.advance();
        }
        assertEquals(7, banner.currentFrame());
        banner.jumpToFrame(99);
        assertEquals(7, banner.currentFrame());
    }

    @Test
    public void everyLevelStartsWithItsUnitsOnFreeGroundInsideItsBorder()
    {
        // Level scripts spawn their units through GameLoop.unitSpawner, so it must be set before
        // any script runs.
        GameLoop.unitSpawner = factory;
        for (int level = 0; level < 9; level++)
        {
            BattleMap map = map(level);
            assertTrue(BattleMap.width <= 88 && BattleMap.height <= 104);
            for (int x = 0; x < BattleMap.width; x++)
            {
                assertEquals(-2, BattleMap.tileAt(x, 0));
                assertEquals(-2, BattleMap.tileAt(x, BattleMap.height - 1));
            }
            Unit.clearAll();
            ImageCache script = ImageCache.create();
            script.load("/sp" + level + ".bcp");
            // Event 1 starts the level; its script must place a type 10 unit of team 0 in slot 0.
            script.logEvent((byte) 1, (byte) 0, (byte) 0, (byte) 0);
            script.flushLog();
            assertEquals(10, Unit.units[0].unitType);
            assertEquals(0, Unit.units[0].team);
            for (int i = 0; i < 35; i++)
            {
                Unit unit = Unit.units[i];
                for (int x = 0; unit != null && x < unit.size; x++)
                {
                    for (int y = 0; y < unit.size; y++)
                    {
                        // Each footprint tile, counted right in x and up in y, must lie on feature
                        // -1, -3, -12 or -13, and tileAt must return the unit's own slot there.
                        int region = map.featureAt(unit.tileX + x, unit.tileY - y);
                        assertTrue("level " + level + " slot " + i, region == -1 || region == -3
                                || region == -12 || region == -13);
                        assertEquals(i, BattleMap.tileAt(unit.tileX + x, unit.tileY - y));
                    }
                }
            }
        }
    }
}
