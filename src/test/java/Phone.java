import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Test helper: starts the game once in MicroEmulator's headless host (memory record stores,
 * system class loader) and drives it through GameScreen's key handlers.
 */
final class Phone
{
    static final int UP = 50;
    static final int DOWN = 56;
    static final int LEFT = 52;
    static final int RIGHT = 54;
    static final int FIRE = 53;
    static final int MENU = -6;
    static final int CANCEL = -7;
    static final int POUND = 35;
    static final int STAR = 42;

    private static Thread game = null;

    static synchronized void start() throws Exception
    {
        if (game != null)
        {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "WarIII"});
        long end = System.currentTimeMillis() + 20000;
        while (game == null && System.currentTimeMillis() < end)
        {
            Thread.sleep(50);
            for (Thread t : Thread.getAllStackTraces().keySet())
            {
                if (on(t, "GameLoop", "run"))
                {
                    game = t;
                }
            }
        }
        waitUntil("the main menu", () -> inMenu());
    }

    private static boolean on(Thread t, String cls, String method)
    {
        for (StackTraceElement e : t.getStackTrace())
        {
            if (e.getClassName().equals(cls) && e.getMethodName().equals(method))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * True while the game thread runs method of GameLoop (or DialogRenderer.show for "show").
     */
    static boolean in(String method)
    {
        for (StackTraceElement e : game.getStackTrace())
        {
            if (e.getMethodName().equals(method))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * True while method of GameLoop waits out a frame itself (GameScreen.endFrame called from it).
     */
    static boolean waitsIn(String method)
    {
        StackTraceElement[] stack = game.getStackTrace();
        for (int i = 1; i < stack.length; i++)
        {
            if (stack[i - 1].getMethodName().equals("endFrame") && stack[i].getMethodName().equals(method))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * True in the main menu's selection loop.
     */
    static boolean inMenu()
    {
        return menuShown() && !in("playCampaign");
    }

    /**
     * True in a menu's selection loop: the panel has slid in and the rows are drawn (ui
     * animation 1), and no key waits.
     */
    static boolean menuShown()
    {
        return in("runMenu") && GameLoop.uiSprites != null
                && intField(Sprite.class, GameLoop.uiSprites, "animation") == 1 && idle();
    }

    private static String where()
    {
        StringBuffer b = new StringBuffer(", the game is in:");
        for (StackTraceElement e : game.getStackTrace())
        {
            b.append("\n  ").append(e);
        }
        return b.toString();
    }

    static boolean alive()
    {
        return game.isAlive();
    }

    /**
     * True when no key waits to be read or is being read, so the next one is read on its own.
     */
    static boolean idle()
    {
        return intField(GameScreen.class, null, "latch") == 0 && intField(GameScreen.class, null, "pending") == 0;
    }

    static int intField(Class type, Object owner, String name)
    {
        try
        {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.getInt(owner);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Taps a key and waits until the game has taken it into the keys it reads, and a frame more.
     */
    static void press(int keyCode) throws Exception
    {
        int mask = mask(keyCode);
        GameScreen.instance.keyPressed(keyCode);
        GameScreen.instance.keyReleased(keyCode);
        long end = System.currentTimeMillis() + 5000;
        while ((intField(GameScreen.class, null, "pending") & mask) != 0 && System.currentTimeMillis() < end)
        {
            Thread.sleep(5);
        }
        Thread.sleep(100);
    }

    /**
     * GameScreen's input bit for a key code.
     */
    private static int mask(int keyCode)
    {
        int[] codes = {UP, RIGHT, DOWN, LEFT, FIRE, POUND, CANCEL, STAR, MENU};
        int[] masks = {1, 4, 16, 64, 256, 512, 1024, 2048, 4096};
        for (int i = 0; i < codes.length; i++)
        {
            if (codes[i] == keyCode)
            {
                return masks[i];
            }
        }
        return 0;
    }

    static void press(int keyCode, int times) throws Exception
    {
        for (int i = 0; i < times; i++)
        {
            press(keyCode);
        }
    }

    interface Check
    {
        boolean holds();
    }

    static void waitUntil(String what, Check check) throws Exception
    {
        long end = System.currentTimeMillis() + 60000;
        while (!check.holds())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting for " + what + where());
            }
            Thread.sleep(20);
        }
    }

    /**
     * Taps keyCode until the check holds.
     */
    static void pressUntil(String what, int keyCode, Check check) throws Exception
    {
        long end = System.currentTimeMillis() + 90000;
        while (!check.holds())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out pressing for " + what + where());
            }
            press(keyCode);
            Thread.sleep(50);
        }
    }
}
