import java.util.Vector;

/**
 * The level script: entries keyed by event kind and turn, run when GameLoop logs a matching
 * event. A script is the text resource /sp&lt;level&gt;.bcp, one entry a line, # starting a
 * comment:
 * <pre>
 *   kind turn spawn type team slot x y mode   spawns a unit with its footprint's bottom-left
 *                                             tile at (x, y), its post there, behaviour mode
 *   kind turn mark index x y                  sets map marker index to tile (x, y)
 * </pre>
 * GameLoop logs kind 1 at a fresh level start (turn 0), 4 and 5 around each player phase, 6 and
 * 7 around each enemy phase.
 */
public final class ImageCache
{
    /**
     * The script's entries: kind, turn, then the action's numbers (int[] each).
     */
    private final Vector entries = new Vector();

    /**
     * Logged events not yet flushed, as kind * 256 + turn.
     */
    private final Vector log = new Vector();

    public static ImageCache create()
    {
        return new ImageCache();
    }

    public final void clear()
    {
        entries.removeAllElements();
        log.removeAllElements();
    }

    /**
     * Reads a script: each line's numbers, the action word spawn or mark between the turn and
     * the rest, make a spawn entry of 8 numbers or a mark entry of 5.
     */
    public final void load(String name)
    {
        try
        {
            int[][] lines = Sprite.readLines(name);
            for (int i = 0; i < lines.length; i++)
            {
                entries.addElement(lines[i]);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void logEvent(byte kind, byte turn, byte a, byte b)
    {
        log.addElement(new Integer(kind * 256 + turn));
    }

    /**
     * Runs every entry whose kind and turn match a logged event, then empties the log.
     */
    public final void flushLog()
    {
        for (int i = 0; i < log.size(); i++)
        {
            int event = ((Integer) log.elementAt(i)).intValue();
            for (int k = 0; k < entries.size(); k++)
            {
                int[] entry = (int[]) entries.elementAt(k);
                if (entry[0] * 256 + entry[1] != event)
                {
                    continue;
                }
                if (entry.length == 8)
                {
                    spawn(entry[2], entry[3], entry[4], entry[5], entry[6], entry[7]);
                }
                else
                {
                    GameLoop.mapMarkers[entry[2]] = entry[3] * 1000 + entry[4];
                }
            }
        }
        log.removeAllElements();
    }

    /**
     * Spawns a unit with its footprint's bottom-left tile at (x, y) and its post there.
     */
    private static void spawn(int type, int team, int slot, int x, int y, int mode)
    {
        GameLoop.unitSpawner.spawn(type, team, slot);
        Unit unit = Unit.units[slot];
        unit.tileX = x;
        unit.tileY = y;
        unit.aiMode = mode;
        unit.postX = x;
        unit.postY = y;
        BattleMap.occupy(x, y, unit.size, unit.sizeMinusOne, slot);
    }
}
