/*
 * Holds every battlefield unit in a fixed table of 35 slots, along with the per-type stat tables,
 * and draws, animates, moves and path-finds for them. spawn fills a slot from the tables. Each
 * frame, sortDrawOrder and drawAll draw the units; animate loads a unit's animation and frame into
 * the one Sprite its type shares and stores the advanced frame back, so no unit keeps state in
 * that sprite. Units move either by step, which checks one tile, or by computeReachableTiles
 * followed by followPath, which walks the parent chain and redraws the whole scene for each slide.
 * Occupancy lives in BattleMap, where a tile holding a slot number is blocked; within this class
 * only morph writes it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A unit on the battlefield, and the statics every unit shares: the 35 slots, the per-type
 * tables, the upgrade levels of both teams and one sprite set per type.
 */
public final class Unit
{
    /**
     * Indexed by slot, and spawn sets each unit's slot field to its index here. A null entry is an
     * empty slot, and the draw order skips it.
     */
    public static Unit[] units = new Unit[35];
    /**
     * Action ids on the bar, one per slot; the tests read them to find which slot offers an
     * action.
     */
    public static int[] actionSlots = new int[7];
    /**
     * One upgrade level per team: index 0 is the player and index 1 the enemy. clearAll resets
     * both.
     */
    public static int[] attackLevel = new int[2];
    public static int[] defenseLevel = new int[2];
    public static int buffBonus = 0;
    public static int weakenPenalty = 0;
    public static int moveOriginX = 0;
    public static int moveOriginY = 0;
    /**
     * The standing animation id chosen by standingFor: 14 right, -14 left, 12 up, 13 down. It
     * starts at 13, the same id spawn gives every new unit.
     */
    public static int moveDirection = 13;
    public static int lastDirection = 13;
    public static boolean showHealthBar = false;
    /**
     * getInstance loads both banners and tries again on a later call if a load left one null.
     */
    public static Image playerBanner = null;
    public static Image enemyBanner = null;
    /**
     * One shared Sprite per type, created on first use by spriteOf. Each unit keeps its own
     * animation and frame and loads them into this sprite every frame.
     */
    public static Sprite[] unitSprites = new Sprite[16];

    /**
     * One display name per unit type, in type order.
     */
    public static String[] unitNames = {
            "\u0420\u0430\u0431\u043e\u0447\u0438\u0439",
            "\u041f\u0435\u0445\u043e\u0442\u0438\u043d\u0435\u0446",
            "\u041b\u0435\u043a\u0430\u0440\u044c",
            "\u041e\u043f\u043e\u043b\u0447\u0435\u043d\u0435\u0446",
            "\u041c\u043e\u0440\u0442\u0438\u0440\u0430",
            "\u0420\u044b\u0446\u0430\u0440\u044c",
            "\u0423\u043f\u044b\u0440\u044c",
            "\u041b\u0443\u0447\u043d\u0438\u043a",
            "\u0421\u0435\u043a\u0442\u0430\u043d\u0442",
            "\u0413\u0440\u043e\u043c\u0438\u043b\u0430",
            "\u041a\u043e\u043c\u0430\u043d\u0434\u0438\u0440",
            "\u0416\u0440\u0438\u0446\u0430",
            "\u0411\u0430\u0448\u043d\u044f",
            "\u041c\u0430\u0433",
            "\u0411\u043e\u043c\u0431\u0430\u0440\u0434\u0430",
            "\u0412\u043e\u0435\u0432\u043e\u0434\u0430"};

    // Per-type tables, indexed by unit type 0 to 15.

    /**
     * Base attack.
     */
    public static int[] baseAttack = {24, 32, 24, 28, 34, 40, 30, 30, 28, 42, 45, 24, 36, 32, 48, 42};

    /**
     * Attack spread added per attack upgrade level.
     */
    public static int[] attackSpread = {2, 4, 2, 3, 4, 5, 4, 3, 3, 5, 6, 2, 4, 4, 6, 6};

    /**
     * Defence.
     */
    public static int[] baseDefense = {1, 4, 2, 3, 2, 6, 3, 2, 2, 7, 8, 3, 8, 3, 4, 7};

    /**
     * Attack reach in tiles.
     */
    public static int[] attackReach = {1, 1, 1, 1, 3, 1, 1, 3, 2, 1, 1, 1, 4, 3, 4, 1};

    /**
     * How far a guarding unit looks for player units.
     */
    public static int[] guardRange = {4, 5, 4, 4, 6, 5, 5, 6, 5, 4, 5, 4, 0, 5, 6, 5};

    /**
     * Morph price; only types 3 and 4 can morph.
     */
    public static int[] goldCostTable = {0, 0, 0, 100, 150, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Lumber price of a morph, charged together with goldCostTable by morph.
     */
    public static int[] lumberCostTable = {0, 0, 0, 50, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Starting and maximum health per type. morph scales the current health to the new type's
     * entry.
     */
    private static final int[] healthTable = {100, 170, 110, 140, 120, 230, 150, 120, 130, 250, 400,
            130, 500, 140, 190, 360};
    /**
     * Starting mana. Only types 10, 13 and 15 have any, and addMana caps it at the unit's maxMana.
     */
    private static final int[] manaTable = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 150, 0, 0, 150, 0, 150};
    private static final int[] maxManaTable = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 250, 0, 0, 200, 0, 250};

    /**
     * Move range, also the fog reveal radius.
     */
    private static final int[] moveTable = {4, 4, 4, 4, 3, 5, 4, 4, 4, 3, 5, 4, 0, 4, 3, 5};
    /**
     * Footprint side in tiles: every type is 2 by 2 except type 12, which is 3 by 3.
     */
    private static final int[] sizeTable = {2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 2, 2, 2};

    /**
     * Neighbour offsets in the order up, down, left, right. computeReachableTiles tries them in
     * this order, so it decides which parent a tile gets when two neighbours are equally near.
     */
    private static final int[] STEP_X = {0, 0, -1, 1};
    private static final int[] STEP_Y = {-1, 1, 0, 0};

    /**
     * Returned by getInstance. spawn is an instance method but writes to the static table, so this
     * object is never itself a unit in a slot.
     */
    private static Unit instance = null;
    /**
     * Loaded on the first spawn of type 10 and shared by every later one.
     */
    private static Image heroPortrait = null;

    /**
     * Slots in draw order (fallen first, then by row); units[] itself is never reordered.
     */
    private static int[] order = new int[35];
    /**
     * Number of entries in order[] that the last sortDrawOrder filled.
     */
    private static int orderCount = 0;

    /**
     * The unit that started an animation last; its type's shared sprite is left in its state.
     */
    private static Unit lastPlayed = null;

    /**
     * health can drop below zero, because addHealth caps only the top. visionRange also limits how
     * far computeReachableTiles searches.
     */
    public int health, maxHealth, mana, maxMana, visionRange, attackBonus, defenseBonus;
    public int size, sizeMinusOne, spriteWidth, spriteHeight, buffTurns, weakenTurns, slot, targetSlot;
    public boolean highlighted, hasAura, animationDone;
    /**
     * state 4 marks a fallen unit (kill) and state 1 a unit whose action is over (morph). tileX,
     * tileY is the bottom-left tile of the footprint, which reaches size tiles to the right and
     * sizeMinusOne rows up.
     */
    public int aiMode, team, state, unitType, tileX, tileY;
    public short animationState;
    /**
     * frame and animationId are this unit's own copy of the sprite state; drawAll loads them into
     * the shared type sprite and stores the advanced frame back.
     */
    public int frame, animationId, animationStep, postX, postY;
    public Image portrait;
    /**
     * Filled by computeReachableTiles from index 0 with no gaps, so the first null ends the list.
     */
    public PathNode[] pathNodes = new PathNode[100];

    /**
     * Pixel offset while the unit slides between tiles.
     */
    private int slideX, slideY;

    /**
     * Creates the shared instance once, then loads any banner that is still null and makes sure
     * each of the 16 type sprites exists.
     */
    public static final Unit getInstance(GameScreen screen)
    {
        if (instance == null)
        {
            instance = new Unit();
        }
        if (playerBanner == null)
        {
            playerBanner = loadImage("/banner0.png");
        }
        if (enemyBanner == null)
        {
            enemyBanner = loadImage("/banner1.png");
        }
        for (int type = 0; type < 16; type++)
        {
            spriteOf(type);
        }
        return instance;
    }

    /**
     * Returns null instead of throwing when the image can't be created.
     */
    private static Image loadImage(String name)
    {
        try
        {
            return Image.createImage(name);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    private static Sprite spriteOf(int type)
    {
        if (unitSprites[type] == null)
        {
            unitSprites[type] = new Sprite("u" + type);
        }
        return unitSprites[type];
    }

    /**
     * Fills units[slot] with a new unit of the type's stats. It is not placed on the map.
     */
    public final void spawn(int type, int team, int slot)
    {
        // The new unit's tile stays at 0, 0 until a caller sets it, and nothing is written to
        // BattleMap.
        Unit unit = new Unit();
        unit.unitType = type;
        unit.team = team;
        unit.slot = slot;
        // -1 means no target.
        unit.targetSlot = -1;
        unit.maxHealth = healthTable[type];
        unit.health = unit.maxHealth;
        unit.mana = manaTable[type];
        unit.maxMana = maxManaTable[type];
        // The move table also sets visionRange, which caps the step count in
        // computeReachableTiles.
        unit.visionRange = moveTable[type];
        unit.setSize(sizeTable[type]);
        unit.state = 0;
        unit.animationId = 13;
        if (type == 10)
        {
            if (heroPortrait == null)
            {
                heroPortrait = loadImage("/head_arthers.png");
            }
            unit.portrait = heroPortrait;
        }
        units[slot] = unit;
    }

    /**
     * Keeps sizeMinusOne and the pixel sizes in step with size, at 8 pixels per tile: size 3 gives
     * 24 by 24.
     */
    private void setSize(int tiles)
    {
        size = tiles;
        sizeMinusOne = tiles - 1;
        spriteWidth = tiles * 8;
        spriteHeight = tiles * 8;
    }

    /**
     * Empties every slot; the enemy's upgrade levels start at difficulty - 1.
     */
    public static final void clearAll()
    {
        for (int i = 0; i < 35; i++)
        {
            units[i] = null;
        }
        orderCount = 0;
        // Cleared so that drawAll does not sync the sprite to a unit from the emptied table.
        lastPlayed = null;
        attackLevel[0] = 0;
        defenseLevel[0] = 0;
        // For example, with difficulty 3 the enemy starts with both levels at 2.
        attackLevel[1] = GameLoop.difficulty - 1;
        defenseLevel[1] = GameLoop.difficulty - 1;
    }

    private int sortKey()
    {
        // Fallen units get a key 1000 lower, so they sort before every living unit and are drawn
        // underneath. For example, a fallen unit on row 20 keys -980, while a living unit on row 3
        // keys 3.
        if (state == 4)
        {
            return tileY - 1000;
        }
        return tileY;
    }

    /**
     * Rebuilds the draw order: fallen units first, then by row, top to bottom.
     */
    public static final void sortDrawOrder()
    {
        // Insertion sort over the non-null slots. Each unit moves in past only entries with a
        // strictly larger key, so units on the same row keep their slot order.
        orderCount = 0;
        for (int i = 0; i < 35; i++)
        {
            if (units[i] == null)
            {
                continue;
            }
            int key = units[i].sortKey();
            int at = orderCount;
            while (at > 0 && units[order[at - 1]].sortKey() > key)
            {
                order[at] = order[at - 1];
                at--;
            }
            order[at] = i;
            orderCount++;
        }
    }

    /**
     * Draws every unit with an explored footprint tile and steps every unit's animation.
     */
    public static final void drawAll(Graphics g)
    {
        // Rebuilt every frame, because units move and fall between frames.
        sortDrawOrder();
        Unit aura = null;
        int auraX = 0;
        int auraY = 0;
        boolean auraShown = false;
        for (int n = 0; n < orderCount; n++)
        {
            Unit unit = units[order[n]];
            // Screen position of the bottom-left tile, plus any slide offset that showStep has
            // set.
            int sx = GameLoop.battleMap.toScreenX(unit.tileX) + unit.slideX;
            int sy = GameLoop.battleMap.toScreenY(unit.tileY) + unit.slideY;
            boolean shown = unit.isExplored() && unit.isOnScreen(sx, sy);
            // Hidden units are animated too, so their animations keep running and animationDone
            // still gets set while they are off screen.
            unit.animate(g, sx, sy, shown);
            if (shown)
            {
                unit.drawMarks(g, sx, sy);
            }
            // Only the first unit with an aura, in draw order, gets the aura sprite. It is drawn
            // once and advanced once per frame, however many units have auras.
            if (unit.hasAura && aura == null)
            {
                aura = unit;
                // Moves the aura right by half the extra footprint width: 0 pixels for size 2, 4
                // pixels for size 3.
                auraX = sx + 4 * (unit.size - 2);
                auraY = sy;
                auraShown = shown;
            }
        }
        if (aura != null)
        {
            if (auraShown)
            {
                GameLoop.arraySprites.draw(g, auraX, auraY);
            }
            GameLoop.arraySprites.advance();
        }
        // Each animate call leaves the shared sprite set to the last-drawn unit of that type. This
        // call puts that type's sprite back on the unit that started an animation last.
        if (lastPlayed != null)
        {
            lastPlayed.syncSprite();
        }
    }

    /**
     * Leaves the type's shared sprite on this unit's animation, frame and end state.
     */
    private void syncSprite()
    {
        Sprite sprite = spriteOf(unitType);
        sprite.setAnimation(animationId, true);
        sprite.setFrame((short) frame);
        sprite.done = animationDone;
    }

    private void animate(Graphics g, int sx, int sy, boolean shown)
    {
        Sprite sprite = spriteOf(unitType);
        // setAnimation clears done, so the done checked below reflects only this frame's advance.
        sprite.setAnimation(animationId, true);
        sprite.setFrame((short) frame);
        if (shown)
        {
            // A mirrored frame is drawn about the footprint's centre.
            if (animationId < 0)
            {
                // Sprite.draw places mirrored pieces to the left of x, at x - offset - width, so x
                // is moved to the footprint's right edge, 8 pixels per tile.
                sprite.draw(g, sx + 8 * size, sy);
            }
            else
            {
                sprite.draw(g, sx, sy);
            }
        }
        // Advances after drawing, so the stored frame is the one after the frame just drawn.
        // Because setAnimation sets playing, passing the last frame wraps back to 0.
        sprite.advance();
        if (sprite.done)
        {
            // Stays true until playAnimation clears it, even though the sprite has already wrapped
            // to frame 0.
            animationDone = true;
        }
        frame = sprite.currentFrame();
    }

    /**
     * Team outline, health bar and the highlight mark.
     */
    private void drawMarks(Graphics g, int sx, int sy)
    {
        // tileY is the bottom row, so the footprint's top edge is sizeMinusOne tiles above sy.
        int side = 8 * size;
        int top = sy - 8 * sizeMinusOne;
        // Fallen units get no outline or health bar, only the highlight.
        if (state != 4)
        {
            if (team == 0)
            {
                g.setColor(0x3070ff);
            }
            else
            {
                g.setColor(0xe02020);
            }
            g.drawRect(sx, top, side - 1, side - 1);
            if (showHealthBar && maxHealth > 0)
            {
                // Scales health to the inner width. For size 2, side is 16 and full is 14, so 85
                // of 170 health draws 7 pixels. The clamps handle health below zero and health
                // above the maximum.
                int full = side - 2;
                int bar = full * health / maxHealth;
                if (bar < 0)
                {
                    bar = 0;
                }
                if (bar > full)
                {
                    bar = full;
                }
                g.setColor(0x202020);
                // A dark strip 3 pixels tall, 4 pixels above the footprint, with a 1-pixel green
                // line inside it.
                g.fillRect(sx, top - 4, side, 3);
                g.setColor(0x00e000);
                g.fillRect(sx + 1, top - 3, bar, 1);
            }
        }
        if (highlighted)
        {
            g.setColor(0xffff00);
            // Drawn one pixel outside the team outline on every side.
            g.drawRect(sx - 1, top - 1, side + 1, side + 1);
        }
    }

    private boolean isExplored()
    {
        // The unit shows if any footprint tile is explored. Tiles off the map are skipped rather
        // than indexed.
        boolean[] explored = BattleMap.explored;
        for (int x = tileX; x < tileX + size; x++)
        {
            for (int y = tileY - sizeMinusOne; y <= tileY; y++)
            {
                if (x >= 0 && y >= 0 && x < BattleMap.width && y < BattleMap.height
                        && explored[y * BattleMap.width + x])
                {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isOnScreen(int sx, int sy)
    {
        // Counts as visible if any part overlaps the 176 by 208 screen, with 2 pixels of slack at
        // each side for the outlines and 4 above for the health bar.
        int top = sy - 8 * sizeMinusOne - 4;
        return sx + 8 * size + 2 >= 0 && sx - 2 < 176 && sy + 10 >= 0 && top < 208;
    }

    /**
     * Uses the same 176 by 208 pixel bounds as isOnScreen.
     */
    public static final boolean isOutOfBounds(int x, int y)
    {
        return x < 0 || y < 0 || x >= 176 || y >= 208;
    }

    /**
     * Starts animation id (negative: mirrored) at its first frame.
     */
    public final void playAnimation(int id)
    {
        // Also sets the shared sprite right away and makes this unit lastPlayed, so drawAll leaves
        // the type sprite on this animation.
        animationId = id;
        frame = 0;
        animationDone = false;
        lastPlayed = this;
        spriteOf(unitType).setAnimation(id, true);
    }

    public final void kill()
    {
        // Changes only state and animation. The unit keeps its slot, and its tiles in BattleMap
        // are left for the caller to clear.
        state = 4;
        playAnimation(18);
    }

    public final void addHealth(int n)
    {
        // Caps only the top, so a negative n can leave health below zero.
        health += n;
        if (health > maxHealth)
        {
            health = maxHealth;
        }
    }

    public final void addMana(int n)
    {
        mana += n;
        if (mana > maxMana)
        {
            mana = maxMana;
        }
    }

    /**
     * Type 3 becomes 5 and type 4 becomes 14 for the old type's price. Ends the unit's action.
     */
    public final boolean morph()
    {
        int newType = -1;
        if (unitType == 3)
        {
            newType = 5;
        }
        else if (unitType == 4)
        {
            newType = 14;
        }
        if (newType >= 0)
        {
            // Prices are read while unitType still holds the old type, so unitType must change
            // only after these lines.
            GameLoop.gold -= goldCostTable[unitType];
            GameLoop.wood -= lumberCostTable[unitType];
            // Keeps the same share of the maximum, rounded down: a type 3 unit at 70 of 140 health
            // becomes a type 5 at 230 * 70 / 140 = 115.
            health = healthTable[newType] * health / maxHealth;
            maxHealth = healthTable[newType];
            mana = manaTable[newType];
            maxMana = maxManaTable[newType];
            visionRange = moveTable[newType];
            unitType = newType;
            // The old footprint is cleared with the old size before setSize, then marked with the
            // new size. In the reverse order, some tiles would keep this unit's slot.
            if (sizeTable[newType] != size)
            {
                BattleMap.occupy(tileX, tileY, size, sizeMinusOne, -1);
                setSize(sizeTable[newType]);
                BattleMap.occupy(tileX, tileY, size, sizeMinusOne, slot);
            }
        }
        // Every type, morphed or not, ends its action here with state 1 and animation 13, and the
        // method always returns false.
        state = 1;
        playAnimation(13);
        return false;
    }

    /**
     * Slides the unit by (dx, dy) tiles over two drawn frames; occupancy is left alone.
     */
    public final void moveBy(int dx, int dy)
    {
        // The tile changes first, and the step is then drawn as a slide back into place.
        tileX += dx;
        tileY += dy;
        showStep(dx, dy);
    }

    /**
     * Draws the last step's slide into the current tile.
     */
    private void showStep(int dx, int dy)
    {
        // Draws two frames: the first shows the unit half a tile (4 pixels) behind its new tile,
        // the second shows it on the tile. Each frame redraws and flushes the whole scene, and the
        // method returns only after both are drawn.
        for (int i = 1; i <= 2; i++)
        {
            slideX = -dx * 4 * (2 - i);
            slideY = -dy * 4 * (2 - i);
            GameScreen.beginFrame();
            GameLoop.redrawScene();
            GameLoop.screen.flush();
            GameScreen.endFrame();
        }
        // Reset so that later frames draw the unit exactly on its tile.
        slideX = 0;
        slideY = 0;
    }

    public final void moveUp()
    {
        step(0, -1);
    }

    public final void moveDown()
    {
        step(0, 1);
    }

    public final void moveLeft()
    {
        step(-1, 0);
    }

    public final void moveRight()
    {
        step(1, 0);
    }

    /**
     * One tile if the whole new footprint is free and passable; the camera follows in cursor mode.
     */
    private void step(int dx, int dy)
    {
        // A tile holding any slot number fails isPassable, including this unit's own, so the whole
        // new footprint must be clear on the map.
        if (!canStand(tileX + dx, tileY + dy))
        {
            // A blocked step only turns the unit: moveDirection changes, but no animation plays
            // and the tile stays the same.
            moveDirection = standingFor(dx, dy);
            return;
        }
        face(dx, dy);
        tileX += dx;
        tileY += dy;
        if (BattleMap.cursorMode == 1)
        {
            // The cursor moves 8 pixels, one tile, together with the unit.
            BattleMap.cursorX += dx * 8;
            BattleMap.cursorY += dy * 8;
        }
    }

    /**
     * Horizontal wins over vertical, and a step of zero gives 13.
     */
    private static int standingFor(int dx, int dy)
    {
        if (dx > 0)
        {
            return 14;
        }
        if (dx < 0)
        {
            return -14;
        }
        if (dy < 0)
        {
            return 12;
        }
        return 13;
    }

    /**
     * Sets moveDirection to the way of the step and plays its walk unless already walking so.
     */
    private void face(int dx, int dy)
    {
        // Walk ids: 2 right, -2 left (mirrored), 1 up, and 0 for down or for no step.
        int walk = 0;
        if (dx > 0)
        {
            walk = 2;
        }
        else if (dx < 0)
        {
            walk = -2;
        }
        else if (dy < 0)
        {
            walk = 1;
        }
        moveDirection = standingFor(dx, dy);
        // Playing only when the id changes keeps a run of steps in the same direction in one walk
        // cycle, instead of restarting it at frame 0.
        if (animationId != walk)
        {
            playAnimation(walk);
        }
    }

    private static boolean isPassable(int value)
    {
        // Terrain values are negative, and these four count as open ground. A tile occupied by a
        // unit holds its slot, 0 or more, which never passes.
        return value == -1 || value == -3 || value == -12 || value == -13;
    }

    /**
     * True if the footprint with bottom-left tile (x, y) is all free passable ground.
     */
    private boolean canStand(int x, int y)
    {
        for (int fx = x; fx < x + size; fx++)
        {
            for (int fy = y - sizeMinusOne; fy <= y; fy++)
            {
                if (!isPassable(BattleMap.tileAt(fx, fy)))
                {
                    return false;
                }
            }
        }
        return true;
    }

    private int nodeAt(int x, int y)
    {
        // Scans up to the first null, so one lookup costs up to 100 compares and the whole search
        // grows with the square of the node count.
        for (int i = 0; i < 100 && pathNodes[i] != null; i++)
        {
            if (pathNodes[i].x == x && pathNodes[i].y == y)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Breadth-first search from the unit's tile up to visionRange steps; node 0 is the start.
     */
    public final void computeReachableTiles()
    {
        clearPath();
        PathNode start = new PathNode();
        start.x = tileX;
        start.y = tileY;
        // The start tile is added without a canStand check, with parent -1 and 0 steps.
        pathNodes[0] = start;
        int count = 1;
        // head reads the array as a FIFO queue, so nodes come in order of steps and each tile's
        // steps is its shortest distance. On open ground with visionRange 4, the search finds 1 +
        // 4 + 8 + 12 + 16 = 41 tiles.
        for (int head = 0; head < count; head++)
        {
            PathNode from = pathNodes[head];
            // Nodes at the limit stay in the list but are not expanded.
            if (from.steps >= visionRange)
            {
                continue;
            }
            // Stops adding at 100 nodes, the size of the array; tiles beyond that are left out
            // even if they are within range.
            for (int d = 0; d < 4 && count < 100; d++)
            {
                int x = from.x + STEP_X[d];
                int y = from.y + STEP_Y[d];
                // Checking nodeAt first means a tile is never queued twice.
                if (nodeAt(x, y) < 0 && canStand(x, y))
                {
                    PathNode node = new PathNode();
                    node.x = x;
                    node.y = y;
                    node.parent = head;
                    node.steps = from.steps + 1;
                    pathNodes[count++] = node;
                }
            }
        }
    }

    /**
     * Walks tile by tile along the parent chain to node (x, y), drawing each step.
     */
    public final void followPath(int x, int y)
    {
        // The goal must be a node from the last search. Otherwise nodeAt returns -1 and
        // pathNodes[-1] throws.
        int goal = nodeAt(x, y);
        int[] route = new int[pathNodes[goal].steps + 1];
        int length = 0;
        // Collects node indices from the goal back to node 0, the start, which is not included.
        // For a goal 3 steps away this stores the goal, its parent and its grandparent; route has
        // one spare entry.
        for (int i = goal; i > 0 && length < route.length; i = pathNodes[i].parent)
        {
            route[length++] = i;
        }
        // Replays the chain backwards so the unit walks outward from its first step. Each step is
        // one tile, so dx and dy are -1, 0 or 1.
        for (int k = length - 1; k >= 0; k--)
        {
            PathNode next = pathNodes[route[k]];
            int dx = next.x - tileX;
            int dy = next.y - tileY;
            face(dx, dy);
            // Sets the tile directly, without canStand or a BattleMap update, relying on the
            // checks the search already made.
            tileX = next.x;
            tileY = next.y;
            // The camera follows the unit only onto explored tiles.
            if (GameLoop.battleMap.isExplored(tileX, tileY))
            {
                GameLoop.battleMap.centerOn(tileX, tileY);
            }
            showStep(dx, dy);
        }
    }

    public final void clearPath()
    {
        // Clears all 100 entries, so nodeAt and the next search both see an empty list.
        for (int i = 0; i < 100; i++)
        {
            pathNodes[i] = null;
        }
    }
}
