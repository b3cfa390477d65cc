/*
 * Drives the game through the Phone helper by pressing keys and polling game state, from the main
 * menu through several levels to exit. Tests run in name order and share all static state, so each
 * one relies on the screen, slots and resources the test before it left. Helpers such as confirm,
 * act and endTurn wait for a state, press keys, then wait again. Situations that would take the
 * game long to reach are set up by writing Unit fields and BattleMap occupancy directly, then
 * checked through GameLoop and Unit statics. The polling loops here sleep 50 ms per round and fail
 * after 90 seconds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The game's jobs, played through MicroEmulator as a user plays them, in one campaign: each test
 * starts where the one before it left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest
{
    /**
     * Starts the emulated phone once; every test then continues the same running game.
     */
    @BeforeClass
    public static void startGame() throws Exception
    {
        Phone.start();
    }

    /**
     * From the main menu: New game, the first chapter, then difficulty row, then the story and
     * mission pages up to the purchase question.
     */
    static void newGame(int chapter, int difficultyRow) throws Exception
    {
        Phone.waitUntil("the main menu", () -> Phone.inMenu());
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the chapter menu", () -> Phone.menuShown());
        // One DOWN per chapter row. The wait below expects GameLoop.level to be chapter * 2 - 1,
        // which is -1 for chapter 0 and 3 for chapter 2.
        Phone.press(Phone.DOWN, chapter);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the difficulty menu", () -> Phone.menuShown() && Phone.in("run")
                && GameLoop.level == chapter * 2 - 1);
        Phone.press(Phone.DOWN, difficultyRow);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the story", () -> Phone.in("show"));
    }

    /**
     * Turns story pages and answers the purchase question until slot's turn to move.
     */
    static void playUntilUnit(int slot) throws Exception
    {
        // Fails after 90 seconds. FIRE is pressed only on story pages and the purchase question;
        // any other screen is just waited out.
        long end = System.currentTimeMillis() + 90000;
        while (!(Phone.in("runUnitSelection") && GameLoop.activeUnit == slot))
        {
            assertTrue("slot " + slot + "'s turn", System.currentTimeMillis() < end);
            if (Phone.in("show") || Phone.in("checkContinue"))
            {
                Phone.press(Phone.FIRE);
            }
            Thread.sleep(50);
        }
    }

    static void place(Unit unit, int x, int y)
    {
        // The old footprint is cleared before tileX and tileY change, because occupy acts on the
        // position it is given; the new footprint is then marked with the unit's slot.
        BattleMap.occupy(unit.tileX, unit.tileY, unit.size, unit.sizeMinusOne, -1);
        unit.tileX = x;
        unit.tileY = y;
        BattleMap.occupy(x, y, unit.size, unit.sizeMinusOne, unit.slot);
    }

    /**
     * Waits for the active unit's action bar.
     */
    static void bar() throws Exception
    {
        // Rules out the submenus that also run inside performPlayerAction, so the next press lands
        // on the bar itself.
        Phone.waitUntil("the action bar", () -> Phone.in("performPlayerAction") && !Phone.in("runAttackMode")
                && !Phone.in("runSkillMenu") && !Phone.in("runUpgradeMenu") && !Phone.in("runAllyHeal")
                && Phone.idle());
    }

    /**
     * Confirms the active unit where it stands and waits for its action bar.
     */
    static void confirm(int slot) throws Exception
    {
        Phone.waitUntil("slot " + slot, () -> Phone.in("runUnitSelection") && GameLoop.activeUnit == slot
                && Phone.idle());
        // FIRE on the selected unit confirms it where it stands.
        Phone.press(Phone.FIRE);
        bar();
    }

    /**
     * Picks action id on the action bar: right to its slot (left once for slot 6), then select.
     */
    static void act(int action) throws Exception
    {
        bar();
        // The loop has no break, so if an action appears twice the later slot is used.
        int index = -1;
        for (int i = 0; i < 7; i++)
        {
            if (Unit.actionSlots[i] == action)
            {
                index = i;
            }
        }
        assertTrue("action " + action + " offered", index >= 0);
        // The bar starts on slot 0 and wraps, so one LEFT reaches slot 6; slots 0 to 5 take that
        // many RIGHT presses.
        if (index == 6)
        {
            Phone.press(Phone.LEFT);
        }
        else
        {
            Phone.press(Phone.RIGHT, index);
        }
        Phone.press(Phone.FIRE);
    }

    /**
     * Ends the action of the units in slots first up to before end, each on its turn.
     */
    static void endUnits(int first, int end) throws Exception
    {
        for (int slot = first; slot < end; slot++)
        {
            confirm(slot);
            // Action 3 ends the unit's action.
            act(3);
        }
    }

    /**
     * Ends this turn; in the banner of the next the last enemy comes beside the hero, who wins.
     * Returns how long the result box waited for a key, in milliseconds.
     */
    static long winNextTurn() throws Exception
    {
        endTurn();
        // The enemy is rearranged during the turn banner, before the hero can be selected.
        Phone.waitUntil("the hero's turn", () -> Phone.in("playTurnBanner"));
        arrangeWin(0);
        return winWithTheHero();
    }

    /**
     * Ends the turn of every player unit still ready.
     */
    static void endTurn() throws Exception
    {
        int turn = GameLoop.turnNumber;
        long end = System.currentTimeMillis() + 90000;
        // Also stops when the campaign screen is left, as on a lost level. Whichever unit is
        // active gets confirmed and ended.
        while (GameLoop.turnNumber == turn && Phone.in("playCampaign"))
        {
            assertTrue("the end of the turn", System.currentTimeMillis() < end);
            if (Phone.in("runUnitSelection") && Phone.idle())
            {
                confirm(GameLoop.activeUnit);
                act(3);
            }
            Thread.sleep(50);
        }
    }

    /**
     * Arranges a win: every enemy but one falls, and the last stands beside slot with 1 health.
     */
    static void arrangeWin(int slot)
    {
        Unit last = null;
        for (int i = 0; i < 35; i++)
        {
            Unit unit = Unit.units[i];
            if (unit != null && unit.team == 1 && unit.state != 4)
            {
                // A type 12 enemy is never the one kept: its footprint is 3 tiles, while besides
                // and free handle only 2 by 2.
                if (last == null && unit.unitType != 12)
                {
                    last = unit;
                }
                else
                {
                    // kill leaves the map untouched, so the fallen unit's tiles are freed here.
                    unit.kill();
                    BattleMap.occupy(unit.tileX, unit.tileY, unit.size, unit.sizeMinusOne, -1);
                }
            }
        }
        // One health so that a single attack finishes it. This needs at least one living enemy of
        // another type; otherwise last is null here.
        last.health = 1;
        besides(Unit.units[slot], last);
    }

    /**
     * Places unit on a free footprint next to friend.
     */
    static void besides(Unit friend, Unit unit)
    {
        // Offsets of 2 tiles, the width of a 2 by 2 footprint, tried sides first, then diagonals.
        int[][] steps = {{2, 0}, {-2, 0}, {0, 2}, {0, -2}, {2, 2}, {-2, -2}, {2, -2}, {-2, 2}};
        // The unit's own tiles are freed first so they don't block a spot next to where it stands
        // now.
        BattleMap.occupy(unit.tileX, unit.tileY, unit.size, unit.sizeMinusOne, -1);
        for (int i = 0; i < steps.length; i++)
        {
            int x = friend.tileX + steps[i][0];
            int y = friend.tileY + steps[i][1];
            if (free(x, y))
            {
                place(unit, x, y);
                return;
            }
        }
        throw new AssertionError("no room beside slot " + friend.slot);
    }

    static boolean free(int x, int y)
    {
        // Checks a 2 by 2 footprint with (x, y) as its bottom-left tile, using the same
        // open-ground values as Unit.isPassable.
        for (int tx = x; tx < x + 2; tx++)
        {
            for (int ty = y - 1; ty <= y; ty++)
            {
                int tile = BattleMap.tileAt(tx, ty);
                if (tile != -1 && tile != -3 && tile != -12 && tile != -13)
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The hero attacks the last enemy, arranged beside it, and the next level's first turn starts.
     */
    static long winWithTheHero() throws Exception
    {
        return winWith(0);
    }

    static long winWith(int slot) throws Exception
    {
        // Taken before the attack, because the win raises GameLoop.level.
        int next = GameLoop.level + 1;
        confirm(slot);
        act(2);
        Phone.waitUntil("the target choice", () -> Phone.in("runAttackMode") && Phone.idle());
        Phone.press(Phone.FIRE);
        long end = System.currentTimeMillis() + 90000;
        long boxShown = 0;
        long boxSeen = 0;
        // Ends on the next level's story page; FIRE skips the level-ending screens on the way.
        while (!(GameLoop.level == next && Phone.in("show")))
        {
            assertTrue("the next level", System.currentTimeMillis() < end);
            if (Phone.in("showLevelEnding"))
            {
                Phone.press(Phone.FIRE);
            }
            // boxShown keeps the first poll in which the game waits for a key on the campaign
            // screen, and boxSeen the latest one. Their difference is how long the result box
            // stayed up, give or take one 50 ms poll.
            if (Phone.waitsIn("playCampaign"))
            {
                boxSeen = System.currentTimeMillis();
                if (boxShown == 0)
                {
                    boxShown = boxSeen;
                }
            }
            Thread.sleep(50);
        }
        return boxSeen - boxShown;
    }

    static int teamHealth(int team)
    {
        // Fallen units count too, with whatever health they kept.
        int sum = 0;
        for (int i = 0; i < 35; i++)
        {
            if (Unit.units[i] != null && Unit.units[i].team == team)
            {
                sum += Unit.units[i].health;
            }
        }
        return sum;
    }

    @Test
    public void t01_helpPagesThenAuthorsReturnToTheMenu() throws Exception
    {
        Phone.waitUntil("the main menu", () -> Phone.inMenu());
        // Row 2 of the main menu opens help, and FIRE turns its pages until it closes.
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("help", () -> Phone.in("showHelp"));
        Phone.pressUntil("the end of help", Phone.FIRE, () -> !Phone.in("showHelp"));
        Phone.waitUntil("the menu", () -> Phone.inMenu());
        Phone.press(Phone.DOWN, 3);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("authors", () -> Phone.in("showAuthors"));
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the menu after authors", () -> Phone.inMenu());
    }

    @Test
    public void t02_unpaidPurchaseReturnsToTheMenuWithoutPlaying() throws Exception
    {
        // CodeChecker.paid is set only in the next test, so answering the question returns to the
        // menu with no saved level (-99) and no active unit (-1).
        newGame(0, 0);
        Phone.pressUntil("the purchase question", Phone.FIRE, () -> Phone.in("checkContinue"));
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the menu", () -> Phone.inMenu());
        assertEquals(-99, GameLoop.savedLevel);
        assertEquals(-1, GameLoop.activeUnit);
    }

    @Test
    public void t03_paidLevelStartsFromItsScript() throws Exception
    {
        // A static flag, so it stays set for every later test.
        CodeChecker.paid = true;
        // Difficulty row 2. By clearAll's difficulty - 1 rule the enemy then starts at level 2, as
        // checked below.
        newGame(0, 2);
        Unit hero = Unit.units[0];
        assertEquals(10, hero.unitType);
        assertEquals(0, hero.team);
        // A unit's tiles hold its slot, so the hero's own tile reads 0.
        assertEquals(0, BattleMap.tileAt(hero.tileX, hero.tileY));
        assertEquals(6, Unit.units[3].unitType);
        assertEquals(1, Unit.units[3].team);
        assertEquals(20012, GameLoop.mapMarkers[0]);
        // "Сложно": the enemy starts two upgrade levels up.
        assertEquals(2, Unit.attackLevel[1]);
        assertEquals(2, Unit.defenseLevel[1]);
        playUntilUnit(0);
        assertEquals(3, GameLoop.playerUnitCount);
        assertEquals(1, GameLoop.savedLevel);
    }

    @Test
    public void t04_tapMovesOneTileAndCancelPutsTheUnitBack() throws Exception
    {
        Unit hero = Unit.units[0];
        int x = hero.tileX;
        int y = hero.tileY;
        // A tap moves the selected unit at once, before any confirm.
        Phone.press(Phone.RIGHT);
        Thread.sleep(300);
        assertEquals(x + 1, hero.tileX);
        boolean bars = Unit.showHealthBar;
        // POUND toggles the health bars that drawMarks draws.
        Phone.press(Phone.POUND);
        Thread.sleep(300);
        assertEquals(!bars, Unit.showHealthBar);
        // The select that closes the pause menu does not confirm the move.
        Phone.press(Phone.MENU);
        Phone.waitUntil("the pause menu", () -> Phone.menuShown());
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the map", () -> !Phone.in("runMenu"));
        Thread.sleep(300);
        assertTrue(Phone.in("runUnitSelection"));
        assertEquals(0, GameLoop.activeUnit);
        // CANCEL puts the hero back on its start tile, with state still 0, and passes the turn to
        // slot 1.
        Phone.press(Phone.CANCEL);
        Phone.waitUntil("the worker's turn", () -> GameLoop.activeUnit == 1);
        assertEquals(x, hero.tileX);
        assertEquals(y, hero.tileY);
        assertEquals(0, hero.state);
    }

    @Test
    public void t05_workerHarvestsGold() throws Exception
    {
        Unit worker = Unit.units[1];
        confirm(1);
        // Action 12 leads the worker's bar, so FIRE picks it; harvesting gives 50 gold and ends
        // the worker's action (state 1).
        assertEquals(12, Unit.actionSlots[0]);
        // Meanwhile an enemy comes up beside the soldier, and the worker is hurt.
        place(Unit.units[3], 7, 22);
        worker.health = 20;
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the soldier's turn", () -> GameLoop.activeUnit == 2);
        assertEquals(50, GameLoop.gold);
        assertEquals(1, worker.state);
    }

    @Test
    public void t06_attackTakesAttackLessTheTargetsShownDefence() throws Exception
    {
        Unit enemy = Unit.units[3];
        confirm(2);
        assertEquals(2, Unit.actionSlots[0]);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the target choice", () -> Phone.in("runAttackMode"));
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the hero's turn", () -> GameLoop.activeUnit == 0);
        // Soldier attack 32 against ghoul defence 3 + 2 × 2 (the enemy's armour level).
        assertEquals(enemy.maxHealth - (32 - 7), enemy.health);
    }

    @Test
    public void t07_heroHealsAnAllyFromItsSkills() throws Exception
    {
        Unit hero = Unit.units[0];
        Unit worker = Unit.units[1];
        confirm(0);
        // Action 4 opens the skill menu, whose first skill heals the chosen ally.
        assertEquals(4, Unit.actionSlots[0]);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the skills", () -> Phone.in("runSkillMenu"));
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the ally choice", () -> Phone.in("runHealSkill") && GameLoop.targetUnit == 1);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the end of the skill", () -> hero.state == 1);
        // From 20 health the worker gains 70 and stays under its maximum of 100, so no cap
        // applies. The hero's starting mana of 150 drops by 65.
        assertEquals(90, worker.health);
        assertEquals(150 - 65, hero.mana);
    }

    @Test
    public void t08_enemiesWalkAndAttackInTheirTurn() throws Exception
    {
        // Enemy slot 5 must move during the enemy turn, and team 0's total health must drop.
        Unit walker = Unit.units[5];
        int health = teamHealth(0);
        int x = walker.tileX;
        int y = walker.tileY;
        Phone.waitUntil("the enemy turn", () -> Phone.in("runEnemyTurn"));
        playUntilUnit(0);
        assertEquals(1, GameLoop.turnNumber);
        assertTrue(teamHealth(0) < health);
        assertFalse(walker.tileX == x && walker.tileY == y);
    }

    @Test
    public void t09_saveThenLoadRestoresTheLevel() throws Exception
    {
        // A known wood value that must still show in the snapshot after loading.
        GameLoop.wood = 120;
        Phone.press(Phone.MENU);
        Phone.waitUntil("the pause menu", () -> Phone.menuShown());
        // Row 1 of the pause menu saves. Row 4, used below, leaves for the main menu, which
        // empties the unit table.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the map", () -> Phone.in("runUnitSelection") && !Phone.in("runMenu"));
        String saved = snapshot();
        Phone.press(Phone.MENU);
        Phone.waitUntil("the pause menu", () -> Phone.menuShown());
        Phone.press(Phone.DOWN, 4);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the main menu", () -> Phone.inMenu());
        assertEquals(null, Unit.units[0]);
        // Row 1 of the main menu loads the save.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        playUntilUnit(0);
        assertEquals(saved, snapshot());
    }

    /**
     * Level, turn, resources, explored tiles and every unit's place, health and state.
     */
    static String snapshot()
    {
        int seen = 0;
        // Explored tiles are counted rather than listed, so two maps with the same count compare
        // equal.
        for (int i = 0; i < BattleMap.explored.length; i++)
        {
            seen += BattleMap.explored[i] ? 1 : 0;
        }
        StringBuffer b = new StringBuffer("level " + GameLoop.level + " turn " + GameLoop.turnNumber + " gold "
                + GameLoop.gold + " wood " + GameLoop.wood + " explored " + seen);
        for (int i = 0; i < 35; i++)
        {
            Unit u = Unit.units[i];
            if (u != null)
            {
                // The tile under each unit is included so that occupancy is compared as well.
                b.append("\n" + i + ": type " + u.unitType + " team " + u.team + " at " + u.tileX + "," + u.tileY
                        + " health " + u.health + " mana " + u.mana + " state " + u.state + " tile "
                        + BattleMap.tileAt(u.tileX, u.tileY));
            }
        }
        return b.toString();
    }

    @Test
    public void t10_healAndManaPotionsWorkOnce() throws Exception
    {
        Unit hero = Unit.units[0];
        // Potion action 0 raises health from 100 to 250, a gain of 150, which stays under the
        // hero's maximum of 400.
        hero.health = 100;
        confirm(0);
        act(0);
        Phone.waitUntil("the worker's turn", () -> GameLoop.activeUnit == 1);
        assertEquals(250, hero.health);
        assertFalse(GameLoop.healAvailable);
        endTurn();
        confirm(0);
        // With the heal potion used up, each of the seven bar slots holds an action other than 0.
        for (int i = 0; i < 7; i++)
        {
            assertTrue(Unit.actionSlots[i] != 0);
        }
        act(1);
        Phone.waitUntil("the worker's turn", () -> GameLoop.activeUnit == 1);
        // 250 is the hero's maximum mana, so the potion fills it.
        assertEquals(250, hero.mana);
        assertFalse(GameLoop.manaAvailable);
    }

    @Test
    public void t11_theLastEnemyFallingWinsTheLevel() throws Exception
    {
        // Without a key the result box stays for its 30 frames of 80 ms.
        assertTrue(winNextTurn() > 1000);
        assertEquals(10, Unit.units[0].unitType);
    }

    @Test
    public void t12_heroBuysTheWeaponUpgrade() throws Exception
    {
        GameLoop.gold = 300;
        GameLoop.wood = 300;
        playUntilUnit(0);
        confirm(0);
        // Action 14 opens the upgrades. The first row is the weapon, which costs 100 gold and 50
        // wood according to the checks below.
        act(14);
        Phone.waitUntil("the upgrades", () -> Phone.in("runUpgradeMenu") && Phone.idle());
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the worker's turn", () -> GameLoop.activeUnit == 1);
        assertEquals(1, Unit.attackLevel[0]);
        assertEquals(200, GameLoop.gold);
        assertEquals(250, GameLoop.wood);
    }

    @Test
    public void t13_healerHealsAnAlly() throws Exception
    {
        Unit hurt = Unit.units[3];
        hurt.health = 50;
        // Slots 1 to 3 end their actions so that slot 4 becomes active. Its heal adds 30, taking
        // slot 3 from 50 health to 80.
        endUnits(1, 4);
        confirm(4);
        act(29);
        Phone.waitUntil("the ally choice", () -> Phone.in("runAllyHeal") && Phone.idle());
        // Each RIGHT moves the ally choice one step, at most 6 times, until slot 3 is chosen.
        for (int i = 0; i < 6 && GameLoop.targetUnit != 3; i++)
        {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the enemy turn", () -> Phone.in("runEnemyTurn") || GameLoop.turnNumber == 1);
        assertEquals(80, hurt.health);
    }

    @Test
    public void t14_heroBuysTheArmourUpgrade() throws Exception
    {
        Phone.waitUntil("the hero's turn", () -> GameLoop.turnNumber == 1);
        confirm(0);
        act(14);
        Phone.waitUntil("the upgrades", () -> Phone.in("runUpgradeMenu") && Phone.idle());
        // The win is set up while the menu is open, with the last enemy placed beside slot 1,
        // which attacks it after the upgrade.
        arrangeWin(1);
        // RIGHT picks the second upgrade, armour, which costs 50 gold: 200 down to 150.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the worker's turn", () -> GameLoop.activeUnit == 1);
        assertEquals(1, Unit.defenseLevel[0]);
        assertEquals(150, GameLoop.gold);
        winWith(1);
    }

    @Test
    public void t15_heroShieldsTheTeam() throws Exception
    {
        Unit hero = Unit.units[0];
        playUntilUnit(0);
        confirm(0);
        act(4);
        Phone.waitUntil("the skills", () -> Phone.in("runSkillMenu") && Phone.idle());
        arrangeWin(1);
        // The second skill shields slots 0 to 4 with a defence bonus of 1 for 3 turns and leaves
        // the hero 50 mana.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the worker's turn", () -> GameLoop.activeUnit == 1);
        assertEquals(50, hero.mana);
        for (int i = 0; i < 5; i++)
        {
            assertEquals(1, Unit.units[i].defenseBonus);
            assertEquals(3, Unit.units[i].buffTurns);
        }
        winWith(1);
    }

    @Test
    public void t16_militiaMorphsIntoAKnight() throws Exception
    {
        // Exactly the type 3 price from goldCostTable and lumberCostTable, so both reach 0 after
        // the morph.
        GameLoop.gold = 100;
        GameLoop.wood = 50;
        Unit militia = Unit.units[2];
        playUntilUnit(0);
        endUnits(0, 2);
        confirm(2);
        // Set up before the morph, which ends slot 2's action and passes the turn to slot 3, which
        // then wins.
        arrangeWin(3);
        act(13);
        Phone.waitUntil("the next militia's turn", () -> GameLoop.activeUnit == 3);
        assertEquals(5, militia.unitType);
        assertEquals(0, GameLoop.gold);
        assertEquals(0, GameLoop.wood);
        winWith(3);
    }

    @Test
    public void t17_mortarHitsAroundItsTarget() throws Exception
    {
        Unit mortar = Unit.units[3];
        Unit target = Unit.units[6];
        Unit near = Unit.units[7];
        // Enemy slot 6 is placed beside the mortar and slot 7 beside slot 6, so an attack on 6
        // also reaches 7.
        besides(mortar, target);
        besides(target, near);
        playUntilUnit(0);
        endUnits(0, 3);
        confirm(3);
        act(2);
        Phone.waitUntil("the target choice", () -> Phone.in("runAttackMode") && Phone.idle());
        for (int i = 0; i < 6 && GameLoop.targetUnit != 6; i++)
        {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the soldier's turn", () -> GameLoop.activeUnit == 4);
        // Slot 7 was not the target, so the 10 health it lost comes from the hit around the
        // target.
        assertEquals(near.maxHealth - 10, near.health);
        winNextTurn();
    }

    @Test
    public void t18_mageStrikesEveryEnemyAroundIt() throws Exception
    {
        Unit mage = Unit.units[4];
        arrangeWin(4);
        // After arrangeWin only one enemy stands, so this loop finds it. The other of slots 6 and
        // 7 is then raised with 90 health and placed beside it.
        Unit first = null;
        for (int i = 0; i < 35; i++)
        {
            if (Unit.units[i] != null && Unit.units[i].team == 1 && Unit.units[i].state != 4)
            {
                first = Unit.units[i];
            }
        }
        Unit second = Unit.units[first.slot == 6 ? 7 : 6];
        second.state = 0;
        second.health = 90;
        besides(first, second);
        playUntilUnit(0);
        endUnits(0, 4);
        confirm(4);
        act(30);
        // Action 30 fells both enemies. With no enemy left standing the level ends, and
        // GameLoop.level becomes 6.
        Phone.waitUntil("the next level", () -> GameLoop.level == 6);
        assertEquals(4, first.state);
        assertEquals(4, second.state);
        assertEquals(75, mage.mana);
    }

    @Test
    public void t19_heroRevivesFallenAllies() throws Exception
    {
        Phone.waitUntil("the story", () -> Phone.in("show"));
        Unit hero = Unit.units[0];
        Unit archer = Unit.units[6];
        // 250 mana minus the 200 the revive costs leaves the 50 checked below.
        hero.mana = 250;
        archer.kill();
        BattleMap.occupy(archer.tileX, archer.tileY, archer.size, archer.sizeMinusOne, -1);
        // The worker waits inside the tower's reach.
        for (int x = 54; x < 80 && Unit.units[1].tileX < 54; x++)
        {
            for (int y = 1; y < 19 && Unit.units[1].tileX < 54; y++)
            {
                if (free(x, y))
                {
                    place(Unit.units[1], x, y);
                }
            }
        }
        playUntilUnit(0);
        confirm(0);
        act(4);
        Phone.waitUntil("the skills", () -> Phone.in("runSkillMenu") && Phone.idle());
        // Two RIGHT presses select the third skill, the revive.
        Phone.press(Phone.RIGHT, 2);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the worker's turn", () -> GameLoop.activeUnit == 1);
        assertEquals(0, archer.state);
        assertEquals(archer.maxHealth, archer.health);
        assertEquals(50, hero.mana);
    }

    @Test
    public void t20_towerAndCultistsStrikeInTheEnemyTurn() throws Exception
    {
        Unit hero = Unit.units[0];
        for (int slot = 20; slot < 23; slot++)
        {
            // Three type 8 enemies go into slots 20 to 22 with aiMode 1, each placed beside the
            // hero.
            GameLoop.unitSpawner.spawn(8, 1, slot);
            Unit.units[slot].aiMode = 1;
            besides(hero, Unit.units[slot]);
        }
        for (int slot = 1; slot < 9; slot++)
        {
            confirm(slot);
            if (slot == 8)
            {
                // Slot 8's bar leads with action 4, the skill menu.
                assertEquals(4, Unit.actionSlots[0]);
            }
            act(3);
        }
        Phone.waitUntil("the next turn", () -> GameLoop.turnNumber == 1);
        // The tiles at x 60 to 69, rows 0 to 8, must all be explored after the first turn.
        for (int x = 60; x < 70; x++)
        {
            for (int y = 0; y < 9; y++)
            {
                assertTrue(BattleMap.explored[y * BattleMap.width + x]);
            }
        }
        // Runs up to four turns, refilling the hero's health each time so it survives, until an
        // enemy weakens it. The penalty is a third of the hero's attack of 45: -15.
        for (int turn = 2; turn < 6 && hero.weakenTurns == 0; turn++)
        {
            hero.health = hero.maxHealth;
            endTurn();
        }
        assertEquals(-Unit.baseAttack[10] / 3, hero.attackBonus);
    }

    @Test
    public void t21_heroFallingLosesTheLevel() throws Exception
    {
        Unit hero = Unit.units[0];
        // With 1 health the hero falls in the next enemy turn, and endTurn returns once the
        // campaign screen is left.
        for (int turn = 0; turn < 4 && Phone.in("playCampaign"); turn++)
        {
            hero.health = 1;
            endTurn();
        }
        Phone.waitUntil("the main menu", () -> Phone.inMenu());
        assertEquals(null, Unit.units[0]);
    }

    @Test
    public void t22_finishedLevelsOpenTheirChapters() throws Exception
    {
        // FIRE on the main menu starts a new game. Chapter row 2 gives level 3 by newGame's
        // chapter * 2 - 1.
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the chapter menu", () -> Phone.menuShown());
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the difficulty menu", () -> Phone.menuShown() && GameLoop.level != -1);
        assertEquals(3, GameLoop.level);
        Phone.press(Phone.CANCEL);
        Phone.waitUntil("the main menu", () -> Phone.inMenu());
    }

    @Test
    public void t23_exitEndsTheGame() throws Exception
    {
        // Row 4 of the main menu exits, and the test ends once the phone reports the game is no
        // longer running.
        Phone.press(Phone.DOWN, 4);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the end", () -> !Phone.alive());
    }
}
