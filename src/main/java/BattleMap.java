import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The battlefield: terrain, features, occupancy, fog and the view.
 * <p>
 * A map is the text resource /map&lt;level&gt;.txt. Lines starting with # are comments. The first
 * other line is "width height", then come height rows of width characters, one a tile:
 * <pre>
 *   .  grass, open ground (-1)      ,  road, open ground (-1)      *  road, place of note (-3)
 *   $  road, gold field (-12)       f  grass, forest edge (-13)
 *   ^  rock (-2)                    ~  water (-2)
 *   T t  tree (-6)    Y y  tree (-8)    P p  tree (-21)    Q q  tree (-22)
 *   H h  house (-15)  I i  house (-16)  J j  house (-17)   S s  sword monument (-26)
 * </pre>
 * A tall feature is a block of its letter: the capital is its anchor (the tile listed in
 * markedX/markedY, where drawOverlays draws the picture), the small letters the rest of its base.
 */
public final class BattleMap
{
    public static int width = 0;
    public static int height = 0;
    public static byte[] tiles = new byte[0];
    public static byte[] features = new byte[0];
    public static boolean[] explored = new boolean[0];
    public static int markedCount = 0;
    public static int[] markedX = new int[0];
    public static int[] markedY = new int[0];
    public static int cursorMode = 0;
    public static int cursorX = 0;
    public static int cursorY = 0;
    /** Pixel scroll of the view: the map pixel at the band's top-left corner. */
    public static int viewX = 0;
    public static int viewY = 0;
    public static Image backgroundImage = null;
    public static Graphics mapGraphics = null;
    public static Image terrainImage1, terrainImage2, terrainImage3, terrainImage4, terrainImage5,
            terrainImage6, terrainImage7, terrainImage8, terrainImage9, terrainImage10,
            terrainImage11, terrainImage12, terrainImage13, terrainImage14, terrainImage15,
            terrainImage16, terrainImage17, terrainImage18, terrainImage19;
    public static Image woodImage1, woodImage2, woodImage3, woodImage4;
    public static Image houseImage1, houseImage2, houseImage3;
    public static Image swordImage;

    /** The map band on screen: below the top bar, above the bottom panel. */
    private static final int BAND_TOP = 24;
    private static final int BAND_WIDTH = 176;
    private static final int BAND_HEIGHT = 146;

    /** Terrain classes of the map characters. */
    private static final int GROUND = 0;
    private static final int ROAD = 1;
    private static final int ROCK = 2;
    private static final int WATER = 3;

    /**
     * Terrain byte of each class (ground, road, rock, water) for levels 0-4 (terrainLevelA),
     * level 5 (terrainLevelC) and levels 6-8 (terrainLevelB).
     */
    private static final byte[][] TERRAIN_BYTES = {{0, 2, 5, 39}, {0, 2, 8, 8}, {47, 0, 19, 9}};

    /** Letters of one-tile ground, with their terrain classes and features. */
    private static final String PLAIN_LETTERS = ",*$f^~";
    private static final int[] PLAIN_TERRAIN = {ROAD, ROAD, ROAD, GROUND, ROCK, WATER};
    private static final byte[] PLAIN_FEATURES = {-1, -3, -12, -13, -2, -2};

    /** Tall feature letters and their feature values. */
    private static final String TALL_LETTERS = "TYPQHIJS";
    private static final byte[] TALL_VALUES = {-6, -8, -21, -22, -15, -16, -17, -26};

    /** Slot of the unit standing on each tile, -1 where none. */
    private static byte[] occupants = new byte[0];

    /** Terrain table of the loaded level (palette index per terrain byte). */
    private static int[] terrainTable = GameLoop.terrainLevelA;

    private static int highlightX = -1;
    private static int highlightY = -1;

    public BattleMap(int viewWidth, int viewHeight)
    {
        backgroundImage = Image.createImage(viewWidth, viewHeight);
        mapGraphics = backgroundImage.getGraphics();
    }

    /**
     * Reads /map&lt;level&gt;.txt; all tiles start unexplored and free, the view at the top-left.
     */
    public final void load(int level)
    {
        clear();
        int group = 0;
        terrainTable = GameLoop.terrainLevelA;
        if (level == 5)
        {
            group = 1;
            terrainTable = GameLoop.terrainLevelC;
        }
        else if (level > 5)
        {
            group = 2;
            terrainTable = GameLoop.terrainLevelB;
        }
        byte[] text = new byte[0];
        try
        {
            text = readResource("/map" + level + ".txt");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Comment lines (#) and blank lines are skipped; the first other line is the header.
        int[] header = new int[2];
        int row = -1;
        int at = 0;
        while (at < text.length && row < height)
        {
            int end = lineEnd(text, at);
            if (end > at && text[at] != '#' && text[at] != '\r')
            {
                if (row < 0)
                {
                    parseNumbers(text, at, end, header);
                    width = header[0];
                    height = header[1];
                    tiles = new byte[width * height];
                    features = new byte[width * height];
                    explored = new boolean[width * height];
                    occupants = new byte[width * height];
                    markedX = new int[width * height];
                    markedY = new int[width * height];
                    for (int i = 0; i < width * height; i++)
                    {
                        occupants[i] = -1;
                    }
                }
                else
                {
                    for (int x = 0; x < width; x++)
                    {
                        int c = text[at + x];
                        readTile(c, row * width + x, group);
                        if (TALL_LETTERS.indexOf(c) >= 0)
                        {
                            markedX[markedCount] = x;
                            markedY[markedCount] = row;
                            markedCount++;
                        }
                    }
                }
                row++;
            }
            at = end + 1;
        }
    }

    /**
     * Sets the terrain byte and the feature of one tile from its map character.
     */
    private static void readTile(int c, int index, int group)
    {
        int terrain = GROUND;
        byte feature = -1;
        int plain = PLAIN_LETTERS.indexOf(c);
        if (plain >= 0)
        {
            terrain = PLAIN_TERRAIN[plain];
            feature = PLAIN_FEATURES[plain];
        }
        else
        {
            int kind = TALL_LETTERS.indexOf(c);
            if (kind < 0 && c >= 'a' && c <= 'z')
            {
                kind = TALL_LETTERS.indexOf(c - 'a' + 'A');
            }
            if (kind >= 0)
            {
                feature = TALL_VALUES[kind];
            }
        }
        tiles[index] = TERRAIN_BYTES[group][terrain];
        features[index] = feature;
    }

    /**
     * Reads a whole resource into a byte array.
     */
    private static byte[] readResource(String name) throws Exception
    {
        InputStream in = BattleMap.class.getResourceAsStream(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        int n = in.read(buffer);
        while (n > 0)
        {
            out.write(buffer, 0, n);
            n = in.read(buffer);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * Index of the line's end: its '\n', or the text's length.
     */
    private static int lineEnd(byte[] text, int at)
    {
        int end = at;
        while (end < text.length && text[end] != '\n')
        {
            end++;
        }
        return end;
    }

    /**
     * Reads up to numbers.length whole numbers from text[from..to) and returns how many.
     */
    private static int parseNumbers(byte[] text, int from, int to, int[] numbers)
    {
        int count = 0;
        int value = 0;
        boolean inNumber = false;
        for (int i = from; i <= to && count < numbers.length; i++)
        {
            int c = i < to ? text[i] : ' ';
            if (c >= '0' && c <= '9')
            {
                value = value * 10 + c - '0';
                inNumber = true;
            }
            else if (inNumber)
            {
                numbers[count++] = value;
                value = 0;
                inNumber = false;
            }
        }
        return count;
    }

    public final void clear()
    {
        width = 0;
        height = 0;
        tiles = new byte[0];
        features = new byte[0];
        explored = new boolean[0];
        occupants = new byte[0];
        markedCount = 0;
        markedX = new int[0];
        markedY = new int[0];
        viewX = 0;
        viewY = 0;
        highlightX = -1;
        highlightY = -1;
    }

    /**
     * The slot of the unit standing on the tile, else its feature; -2 outside the map.
     */
    public static int tileAt(int x, int y)
    {
        if (x < 0 || y < 0 || x >= width || y >= height)
        {
            return -2;
        }
        int index = y * width + x;
        if (occupants[index] >= 0)
        {
            return occupants[index];
        }
        return features[index];
    }

    /**
     * Writes value (a slot, or -1 to free) over columns x..x+size-1, rows y-sizeMinusOne..y.
     */
    public static void occupy(int x, int y, int size, int sizeMinusOne, int value)
    {
        byte slot = (byte) (value < 0 ? -1 : value);
        for (int tx = x; tx < x + size; tx++)
        {
            for (int ty = y - sizeMinusOne; ty <= y; ty++)
            {
                if (tx >= 0 && ty >= 0 && tx < width && ty < height)
                {
                    occupants[ty * width + tx] = slot;
                }
            }
        }
    }

    /**
     * The feature of the tile, even where a unit stands; -2 outside the map.
     */
    public final int featureAt(int x, int y)
    {
        if (x < 0 || y < 0 || x >= width || y >= height)
        {
            return -2;
        }
        return features[y * width + x];
    }

    /** Scrolls the view by (dx, dy) pixels, kept inside the map. */
    public static void scrollBy(int dx, int dy)
    {
        setView(viewX + dx, viewY + dy);
    }

    /**
     * Sets the view, clamped so the band stays inside the map (0 where the map is smaller).
     */
    private static void setView(int x, int y)
    {
        int maxX = width * 8 - BAND_WIDTH;
        int maxY = height * 8 - BAND_HEIGHT;
        if (x > maxX)
        {
            x = maxX;
        }
        if (y > maxY)
        {
            y = maxY;
        }
        if (x < 0)
        {
            x = 0;
        }
        if (y < 0)
        {
            y = 0;
        }
        viewX = x;
        viewY = y;
    }

    public final void centerOn(int tx, int ty)
    {
        setView(tx * 8 + 4 - BAND_WIDTH / 2, ty * 8 + 4 - BAND_HEIGHT / 2);
    }

    public final int toScreenX(int tx)
    {
        return tx * 8 - viewX;
    }

    public final int toScreenY(int ty)
    {
        return ty * 8 - viewY + 24;
    }

    public final void highlightTile(int tx, int ty)
    {
        highlightX = tx;
        highlightY = ty;
    }

    public final void resetCursor()
    {
        highlightX = -1;
        highlightY = -1;
    }

    public final boolean isExplored(int tx, int ty)
    {
        if (tx < 0 || ty < 0 || tx >= width || ty >= height)
        {
            return false;
        }
        return explored[ty * width + tx];
    }

    /**
     * Explores every tile within visionRange + 2 steps (at least 4, Manhattan) of the footprint
     * of each living team-0 unit.
     */
    public final void refresh()
    {
        for (int i = 0; i < Unit.units.length; i++)
        {
            Unit unit = Unit.units[i];
            if (unit == null || unit.team != 0 || unit.state == 4)
            {
                continue;
            }
            int range = unit.visionRange + 2;
            if (range < 4)
            {
                range = 4;
            }
            int left = unit.tileX;
            int right = unit.tileX + (unit.size > 0 ? unit.size - 1 : 0);
            int top = unit.tileY - unit.sizeMinusOne;
            int bottom = unit.tileY;
            for (int y = top - range; y <= bottom + range; y++)
            {
                if (y < 0 || y >= height)
                {
                    continue;
                }
                int dy = y < top ? top - y : (y > bottom ? y - bottom : 0);
                for (int x = left - range; x <= right + range; x++)
                {
                    if (x < 0 || x >= width)
                    {
                        continue;
                    }
                    int dx = x < left ? left - x : (x > right ? x - right : 0);
                    if (dx + dy <= range)
                    {
                        explored[y * width + x] = true;
                    }
                }
            }
        }
    }

    /**
     * Fills the map band with the visible tiles (unexplored ones black), then frames the
     * highlighted tile.
     */
    public final void drawTo(Graphics g)
    {
        g.setClip(0, BAND_TOP, BAND_WIDTH, BAND_HEIGHT);
        g.setColor(0);
        g.fillRect(0, BAND_TOP, BAND_WIDTH, BAND_HEIGHT);
        int firstX = viewX / 8;
        int firstY = viewY / 8;
        int lastX = (viewX + BAND_WIDTH - 1) / 8;
        int lastY = (viewY + BAND_HEIGHT - 1) / 8;
        if (lastX >= width)
        {
            lastX = width - 1;
        }
        if (lastY >= height)
        {
            lastY = height - 1;
        }
        for (int ty = firstY; ty <= lastY; ty++)
        {
            int sy = ty * 8 - viewY + BAND_TOP;
            for (int tx = firstX; tx <= lastX; tx++)
            {
                int index = ty * width + tx;
                if (!explored[index])
                {
                    continue;
                }
                int sx = tx * 8 - viewX;
                int color = colorOf(tiles[index]);
                int feature = features[index];
                // Tall features' bases are dark; other tiles get a mark for what they hold.
                boolean tall = feature < -3 && feature != -12 && feature != -13;
                g.setColor(tall ? shade(color, 1, 3) : color);
                g.fillRect(sx, sy, 8, 8);
                if (feature == -2)
                {
                    g.setColor(shade(color, 2, 3));
                    g.fillRect(sx + 1, sy + 1, 6, 6);
                }
                else if (feature == -3)
                {
                    g.setColor(0xFFE040);
                    g.fillRect(sx + 3, sy + 3, 2, 2);
                }
                else if (feature == -12)
                {
                    g.setColor(0xF0C830);
                    g.fillRect(sx + 2, sy + 2, 4, 4);
                }
                else if (feature == -13)
                {
                    g.setColor(0x145014);
                    g.fillRect(sx + 1, sy + 1, 3, 3);
                    g.fillRect(sx + 4, sy + 4, 3, 3);
                }
            }
        }
        if (highlightX >= 0 && highlightY >= 0)
        {
            g.setColor(0xFFFFFF);
            g.drawRect(toScreenX(highlightX), toScreenY(highlightY), 7, 7);
        }
        g.setClip(0, 0, GameScreen.width, GameScreen.height);
    }

    /**
     * The palette colour of a terrain byte in the loaded level's table.
     */
    private static int colorOf(byte tile)
    {
        return GameLoop.paletteColors[terrainTable[tile]];
    }

    /**
     * The colour scaled by num / den.
     */
    private static int shade(int rgb, int num, int den)
    {
        int r = ((rgb >> 16) & 0xFF) * num / den;
        int gr = ((rgb >> 8) & 0xFF) * num / den;
        int b = (rgb & 0xFF) * num / den;
        return (r << 16) | (gr << 8) | b;
    }
}
