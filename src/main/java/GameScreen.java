import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The full-screen canvas: a back buffer GameLoop draws into, the two HUD panels, the key latch,
 * frame pacing, the map camera during unit selection, and the music player.
 */
public final class GameScreen extends Canvas
{
    public static final int MASK_UP = 1;

    public static final int MASK_RIGHT = 4;

    public static final int MASK_DOWN = 16;

    public static final int MASK_LEFT = 64;

    private static final int MASK_SELECT = 256;

    public static final int MASK_POUND = 512;

    private static final int MASK_CANCEL = 1024;

    public static final int MASK_STAR = 2048;

    public static final int MASK_MENU = 4096;

    /**
     * Length of one frame in milliseconds.
     */
    public static final int FRAME_TIME = 80;

    public static GameScreen instance = null;

    public static Graphics graphics = null;

    public static int width = 0;

    public static int height = 0;

    public static int statusHeight = 0;

    public static Image topImage = null;

    public static Graphics topGraphics = null;

    public static Image bottomImage = null;

    public static Graphics bottomGraphics = null;

    private static Image buffer = null;

    private static int bufferX = 0;

    private static int bufferY = 0;

    private static int shakeX = 0;

    private static int shakeY = 0;

    /**
     * Keys pressed since the last resetInput or updateCursor.
     */
    private static volatile int pending = 0;

    /**
     * The keys the readers see: those pending at the last resetInput or updateCursor. Reading at
     * the frame's reset, not at the press, lets a loop act on a key in its body before its
     * condition ends it.
     */
    private static volatile int latch = 0;

    /**
     * Keys taken by the last updateCursor.
     */
    private static volatile int frameKeys = 0;

    /**
     * Keys down now.
     */
    private static volatile int held = 0;

    private static long frameStart = 0;

    private static final Random rng = new Random();

    private static Player player = null;

    private GameScreen()
    {
        setFullScreenMode(true);
    }

    public static GameScreen create(int w, int h, int x, int y)
    {
        instance = new GameScreen();
        width = w;
        height = h;
        bufferX = x;
        bufferY = y;
        buffer = Image.createImage(w, h);
        graphics = buffer.getGraphics();
        topImage = Image.createImage(176, 24);
        topGraphics = topImage.getGraphics();
        bottomImage = Image.createImage(176, 40);
        bottomGraphics = bottomImage.getGraphics();
        return instance;
    }

    protected final void paint(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(buffer, bufferX + shakeX, bufferY + shakeY, 0);
    }

    /**
     * Shows the back buffer now.
     */
    public final void flush()
    {
        shake(0, 0);
    }

    /**
     * Shows the back buffer drawn offset by (dx, dy).
     */
    public final void shake(int dx, int dy)
    {
        shakeX = dx;
        shakeY = dy;
        repaint();
        serviceRepaints();
    }

    public final void setBackground(int rgb)
    {
        graphics.setColor(rgb);
        graphics.fillRect(0, 0, width, height);
    }

    /**
     * Waits until a key is pressed, and takes it.
     */
    public final void waitFrame()
    {
        pending = 0;
        while (pending == 0)
        {
            delay(20);
        }
        pending = 0;
        latch = 0;
    }

    public static void beginFrame()
    {
        frameStart = System.currentTimeMillis();
    }

    /**
     * Sleeps out the rest of the frame that beginFrame started.
     */
    public static void endFrame()
    {
        long rest = frameStart + FRAME_TIME - System.currentTimeMillis();
        if (rest > 0)
        {
            delay((int) rest);
        }
    }

    public static void delay(int ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
        }
    }

    private static int keyMask(int keyCode)
    {
        switch (keyCode)
        {
            case KEY_NUM2:
                return MASK_UP;
            case KEY_NUM8:
                return MASK_DOWN;
            case KEY_NUM4:
                return MASK_LEFT;
            case KEY_NUM6:
                return MASK_RIGHT;
            case KEY_NUM5:
            case -5:
                return MASK_SELECT;
            case -6:
                return MASK_MENU;
            case -7:
                return MASK_CANCEL;
            case KEY_POUND:
                return MASK_POUND;
            case KEY_STAR:
                return MASK_STAR;
            default:
                break;
        }
        try
        {
            switch (instance.getGameAction(keyCode))
            {
                case UP:
                    return MASK_UP;
                case DOWN:
                    return MASK_DOWN;
                case LEFT:
                    return MASK_LEFT;
                case RIGHT:
                    return MASK_RIGHT;
                case FIRE:
                    return MASK_SELECT;
                default:
                    break;
            }
        }
        catch (Exception e)
        {
        }
        return 0;
    }

    protected final void keyPressed(int keyCode)
    {
        int mask = keyMask(keyCode);
        synchronized (GameScreen.class)
        {
            pending |= mask;
            held |= mask;
        }
    }

    protected final void keyReleased(int keyCode)
    {
        synchronized (GameScreen.class)
        {
            held &= ~keyMask(keyCode);
        }
    }

    /**
     * Drops the keys read so far; the keys pressed since the last reset become the ones read.
     */
    public static synchronized void resetInput()
    {
        latch = pending;
        pending = 0;
    }

    private static boolean pressed(int mask)
    {
        return (latch & mask) != 0;
    }

    public static boolean isSelectPressed()
    {
        return pressed(MASK_SELECT);
    }

    public static boolean isActionPressed()
    {
        return pressed(MASK_SELECT);
    }

    public static boolean isCancelPressed()
    {
        return pressed(MASK_CANCEL);
    }

    public static boolean isUpPressed()
    {
        return pressed(MASK_UP);
    }

    public static boolean isDownPressed()
    {
        return pressed(MASK_DOWN);
    }

    public static boolean isLeftPressed()
    {
        return pressed(MASK_LEFT);
    }

    public static boolean isRightPressed()
    {
        return pressed(MASK_RIGHT);
    }

    public static boolean anyKeyPressed()
    {
        return pressed(-1);
    }

    /**
     * Takes the frame's keys: like resetInput, and they also become the per-frame set.
     */
    public static synchronized void updateCursor()
    {
        resetInput();
        frameKeys = latch;
    }

    public static boolean isKeyPressed(int mask)
    {
        return (frameKeys & mask) != 0;
    }

    public static boolean isKeyHeld(int mask)
    {
        return ((frameKeys | held) & mask) != 0;
    }

    /**
     * Scrolls the map view by up to one tile of the scroll still to do.
     */
    public static void updateCamera()
    {
        int stepX = Math.max(-8, Math.min(8, BattleMap.cursorX));
        int stepY = Math.max(-8, Math.min(8, BattleMap.cursorY));
        BattleMap.cursorX -= stepX;
        BattleMap.cursorY -= stepY;
        BattleMap.scrollBy(stepX, stepY);
    }

    public static boolean isCursorMoving()
    {
        return BattleMap.cursorX != 0 || BattleMap.cursorY != 0;
    }

    public static int abs(int value)
    {
        return value < 0 ? -value : value;
    }

    /**
     * A random number from lo to hi, both included.
     */
    public static int random(int lo, int hi)
    {
        if (hi <= lo)
        {
            return lo;
        }
        return lo + abs(rng.nextInt() % (hi - lo + 1));
    }

    public static void loadTrack(String name)
    {
        releaseTrack();
        try
        {
            InputStream in = GameScreen.class.getResourceAsStream(name);
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
        }
        catch (Throwable e)
        {
            System.out.println("No music: " + e);
            player = null;
        }
    }

    public static void playTrack(int loops)
    {
        try
        {
            if (player != null)
            {
                player.setLoopCount(loops);
                player.start();
            }
        }
        catch (Throwable e)
        {
            System.out.println("No music: " + e);
        }
    }

    public static void stopTrack()
    {
        try
        {
            if (player != null)
            {
                player.stop();
            }
        }
        catch (Throwable e)
        {
            System.out.println("No music: " + e);
        }
    }

    public static void releaseTrack()
    {
        if (player != null)
        {
            player.close();
            player = null;
        }
    }
}
