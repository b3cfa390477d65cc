/**
 * The area a page of text is written in, and its colours.
 */
public final class TextBox
{
    public int x;

    public int y;

    public int width;

    public int height;

    public int textColor;

    public int backgroundColor;

    /**
     * First line of the page on show; DialogRenderer moves it page by page.
     */
    public int scroll;

    public int page;

    public TextBox(int x, int y, int width, int height, int textColor, int backgroundColor,
            int scroll, int page)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
        this.scroll = scroll;
        this.page = page;
    }
}
