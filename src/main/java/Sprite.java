import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation set: the sheet /name.png and its table /name.txt. Each table line is one piece
 * of a frame, "animation frame sheetX sheetY width height offsetX offsetY"; a frame is drawn as
 * all its pieces, each at the draw position plus its offset. Lines starting with # are comments.
 */
public final class Sprite
{
    /**
     * The transform that mirrors a region left to right (javax.microedition.lcdui.game.Sprite).
     */
    private static final int TRANS_MIRROR = 2;

    private Image sheet;

    /**
     * pieces[animation][frame] holds six numbers a piece.
     */
    private short[][][] pieces;

    private int animation = 0;

    private boolean mirrored = false;

    private short frame = 0;

    public boolean done = false;

    public boolean playing = true;

    public Sprite(String name)
    {
        try
        {
            sheet = Image.createImage("/" + name + ".png");
            int[][] lines = readLines("/" + name + ".txt");
            int[] table = new int[lines.length * 8];
            for (int i = 0; i < lines.length; i++)
            {
                System.arraycopy(lines[i], 0, table, i * 8, 8);
            }
            int animations = 0;
            for (int i = 0; i < table.length; i += 8)
            {
                animations = Math.max(animations, table[i] + 1);
            }
            int[][] counts = new int[animations][];
            for (int a = 0; a < animations; a++)
            {
                int frames = 0;
                for (int i = 0; i < table.length; i += 8)
                {
                    if (table[i] == a)
                    {
                        frames = Math.max(frames, table[i + 1] + 1);
                    }
                }
                counts[a] = new int[frames];
            }
            for (int i = 0; i < table.length; i += 8)
            {
                counts[table[i]][table[i + 1]]++;
            }
            pieces = new short[animations][][];
            for (int a = 0; a < animations; a++)
            {
                pieces[a] = new short[counts[a].length][];
                for (int f = 0; f < counts[a].length; f++)
                {
                    pieces[a][f] = new short[counts[a][f] * 6];
                    counts[a][f] = 0;
                }
            }
            for (int i = 0; i < table.length; i += 8)
            {
                short[] frameData = pieces[table[i]][table[i + 1]];
                int at = counts[table[i]][table[i + 1]];
                for (int k = 0; k < 6; k++)
                {
                    frameData[at + k] = (short) table[i + 2 + k];
                }
                counts[table[i]][table[i + 1]] = at + 6;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            pieces = new short[0][][];
        }
    }

    /**
     * Reads a text resource as the whole numbers of each line that has any; # starts a comment
     * that runs to the line's end, and other words are skipped.
     */
    static int[][] readLines(String name) throws Exception
    {
        InputStream in = Sprite.class.getResourceAsStream(name);
        Vector lines = new Vector();
        int[] numbers = new int[16];
        int count = 0;
        int value = 0;
        boolean negative = false;
        boolean inNumber = false;
        boolean comment = false;
        int c;
        do
        {
            c = in.read();
            if (c == '#')
            {
                comment = true;
            }
            if (!comment && c == '-')
            {
                negative = true;
            }
            else if (!comment && c >= '0' && c <= '9')
            {
                value = value * 10 + c - '0';
                inNumber = true;
            }
            else
            {
                if (inNumber)
                {
                    numbers[count++] = negative ? -value : value;
                }
                value = 0;
                negative = false;
                inNumber = false;
            }
            if ((c == '\n' || c == -1) && count > 0)
            {
                int[] line = new int[count];
                System.arraycopy(numbers, 0, line, 0, count);
                lines.addElement(line);
                count = 0;
            }
            if (c == '\n')
            {
                comment = false;
            }
        }
        while (c != -1);
        in.close();
        int[][] result = new int[lines.size()][];
        lines.copyInto(result);
        return result;
    }

    private int frameCount()
    {
        if (animation >= pieces.length || pieces[animation].length == 0)
        {
            return 1;
        }
        return pieces[animation].length;
    }

    /**
     * Starts animation id at frame 0; a negative id plays animation -id mirrored.
     */
    public final void setAnimation(int id, boolean start)
    {
        mirrored = id < 0;
        animation = mirrored ? -id : id;
        frame = 0;
        done = false;
        playing = true;
    }

    /**
     * Steps one frame. Passing the last frame sets done, then wraps to frame 0 while playing and
     * otherwise holds the last frame.
     */
    public final void advance()
    {
        frame++;
        if (frame >= frameCount())
        {
            done = true;
            frame = playing ? 0 : (short) (frameCount() - 1);
        }
    }

    public final boolean isFinished()
    {
        return done;
    }

    public final short currentFrame()
    {
        return frame;
    }

    public final void setFrame(short value)
    {
        jumpToFrame(value);
    }

    /**
     * Goes to a frame; one past the end is taken as the last.
     */
    public final void jumpToFrame(int value)
    {
        frame = (short) Math.max(0, Math.min(value, frameCount() - 1));
    }

    public final void reset()
    {
        frame = 0;
        done = false;
    }

    public final void draw(Graphics g, int x, int y)
    {
        if (animation >= pieces.length || frame >= pieces[animation].length)
        {
            return;
        }
        short[] data = pieces[animation][frame];
        for (int i = 0; i < data.length; i += 6)
        {
            int w = data[i + 2];
            int h = data[i + 3];
            if (mirrored)
            {
                g.drawRegion(sheet, data[i], data[i + 1], w, h, TRANS_MIRROR, x - data[i + 4] - w,
                        y + data[i + 5], Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                g.drawRegion(sheet, data[i], data[i + 1], w, h, 0, x + data[i + 4],
                        y + data[i + 5], Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
