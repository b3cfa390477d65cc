import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Writes story, help and mission pages into a text box. In the text, | starts a new line and
 * the capitals R, G, B, Y and W switch the colour to red, green, blue, yellow and white without
 * being drawn; words wrap at the box's width, and a box that is full starts a new page.
 */
public final class DialogRenderer
{
    public static Image portrait = null;

    public static Image frame = null;

    private static final String CODES = "RGBYW";

    private static final int[] CODE_COLORS = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0xFFFFFF};

    private final GameScreen screen;

    private final Font font = Font.getDefaultFont();

    public DialogRenderer(GameScreen screen)
    {
        this.screen = screen;
    }

    /**
     * Lays text out in the box. Returns the characters to draw and, for each, its colour in
     * colors and its line in lines; a line break or a colour code gets no entry.
     */
    final int layout(TextBox box, String text, char[] chars, int[] colors, int[] lines)
    {
        int count = 0;
        int line = 0;
        int lineWidth = 0;
        int color = box.textColor;
        int i = 0;
        while (i < text.length())
        {
            char c = text.charAt(i);
            int code = CODES.indexOf(c);
            if (code >= 0)
            {
                color = CODE_COLORS[code];
                i++;
                continue;
            }
            if (c == '|')
            {
                line++;
                lineWidth = 0;
                i++;
                continue;
            }
            // A word runs to the next space, line break or colour code; it moves to a new line
            // when it does not fit on this one.
            int end = i;
            int wordWidth = 0;
            while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '|'
                    && CODES.indexOf(text.charAt(end)) < 0)
            {
                wordWidth += font.charWidth(text.charAt(end));
                end++;
            }
            if (end == i)
            {
                end++;
                wordWidth = font.charWidth(c);
            }
            if (lineWidth > 0 && lineWidth + wordWidth > box.width)
            {
                line++;
                lineWidth = 0;
                if (c == ' ')
                {
                    i++;
                    continue;
                }
            }
            for (; i < end; i++)
            {
                chars[count] = text.charAt(i);
                colors[count] = color;
                lines[count] = line;
                count++;
            }
            lineWidth += wordWidth;
        }
        return count;
    }

    /**
     * Shows text in box, speed characters a frame (0: a page at once). A key shows the rest of
     * the page at once, the next key turns the page, and the last page's key returns.
     */
    public final void show(TextBox box, String text, int speed)
    {
        char[] chars = new char[text.length()];
        int[] colors = new int[text.length()];
        int[] lines = new int[text.length()];
        int count = layout(box, text, chars, colors, lines);
        int lineHeight = font.getHeight();
        int linesPerPage = Math.max(1, box.height / lineHeight);
        // Two resets drop both the keys read and those pending.
        GameScreen.resetInput();
        GameScreen.resetInput();
        int first = 0;
        box.scroll = 0;
        while (first < count || first == 0)
        {
            Graphics g = GameScreen.graphics;
            if (frame != null)
            {
                g.drawImage(frame, 0, 0, 0);
            }
            if (portrait != null)
            {
                g.drawImage(portrait, box.x - portrait.getWidth() - 1, box.y, 0);
            }
            g.setColor(box.backgroundColor);
            g.fillRect(box.x, box.y, box.width, box.height);
            g.setFont(font);
            int last = first;
            while (last < count && lines[last] < box.scroll + linesPerPage)
            {
                last++;
            }
            int shown = speed == 0 ? last : first;
            boolean waiting = true;
            while (waiting)
            {
                GameScreen.beginFrame();
                GameScreen.resetInput();
                if (GameScreen.anyKeyPressed())
                {
                    waiting = shown < last;
                    shown = last;
                }
                int upTo = Math.min(last, shown + speed);
                int x = box.x;
                int line = -1;
                for (int i = first; i < upTo; i++)
                {
                    if (lines[i] != line)
                    {
                        line = lines[i];
                        x = box.x;
                    }
                    g.setColor(colors[i]);
                    g.drawChar(chars[i], x, box.y + (line - box.scroll) * lineHeight, 0);
                    x += font.charWidth(chars[i]);
                }
                shown = upTo;
                screen.flush();
                GameScreen.endFrame();
            }
            first = last;
            box.scroll += linesPerPage;
            if (count == 0)
            {
                break;
            }
        }
    }
}
