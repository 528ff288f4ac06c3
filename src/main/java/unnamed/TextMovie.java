package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Lays out marked-up text into lines of packed character tokens. It then draws ranges of those
 * tokens, each character on the cells the layout counts for it.
 */
public final class TextMovie {
    public Resource sprites;
    public int speed;
    public int timer;
    public int elapsed;
    public int counter;
    public IntStack chars;
    public IntStack lineBreaks;
    public int maxWidth;
    private String text;
    private int colorCode;
    private char[] buffer;
    public int wideWidth;
    public int narrowWidth;

    public TextMovie() {
        wideWidth = Font.getCharWidth();
        // Characters up to 255 take one narrow unit and all others take two. A narrow unit is half
        // the font width, rounded down, so a width of 7 gives 3.
        narrowWidth = wideWidth / 2;
        chars = new IntStack();
        lineBreaks = new IntStack();
    }

    public final void layout(String text, Resource sprites, int maxWidth, int colorCode) {
        // The text is compared by reference, so an equal but separate string is laid out again.
        if (this.text == text && this.sprites == sprites && this.maxWidth == maxWidth && this.colorCode == colorCode) {
            return;
        }
        this.text = text;
        this.sprites = sprites;
        this.maxWidth = maxWidth;
        this.colorCode = colorCode;
        // maxWidth counts narrow units per line. The draw buffer holds that many characters plus
        // one.
        buffer = new char[maxWidth + 1];

        this.chars.count = 0;
        this.lineBreaks.count = 0;

        int attr;
        int color;

        attr = 0;
        color = colorCode;

        // Each token packs the character (bits 16-31), attribute (bits 12-15),
        // palette colour (bits 6-11) and icon index + 1 (bits 0-5)
        IntStack tokens = new IntStack(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c0;
            char c1;

            c0 = text.charAt(i);

            if (c0 == '$') {
                i++;
                c1 = text.charAt(i);
                switch (c1) {
                    case 'N':
                    case 'n':
                        tokens.append(0);
                        break;
                    case 'C':
                    case 'c':
                        color = Utils.parseInt(text, i + 1, i + 3);
                        i += 2;
                        break;
                    case 'A':
                    case 'a':
                        attr = Utils.parseInt(text, i + 1, i + 3);
                        i += 2;
                        break;
                    case 'I':
                    case 'i':
                        // The icon goes on the wide blank that the mark leaves.
                        tokens.append(12288 << 16 | attr << 12 | color << 6 | Utils.parseInt(text, i + 1, i + 3) + 1);
                        i += 2;
                        break;
                    default:
                        break;
                }
            } else {
                // Fields are not masked, so colour must be 0 to 63 and attribute 0 to 15. For
                // example, 'A' with attribute 0, colour 5 and no icon packs to 0x410140.
                tokens.append(c0 << 16 | attr << 12 | color << 6);
                // Colour and attribute persist until changed.
            }
        }

        int pos;
        int i;
        int len;
        int count;
        int broken;

        pos = 0;
        len = 0;
        count = 0;
        broken = 0;

        // Characters that are kept together as one word when wrapping
        String charset = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ+-*/=.%";

        // Each line adds two entries to lineBreaks: the token offset where the line starts, and
        // its width in pixels (pos narrow units times narrowWidth). getLineCount relies on this
        // pairing.
        for (i = 0; i < tokens.count; i++) {
            int t = tokens.data[i];
            int c = (t >>> 16) & 0xffff;
            int width = (c > 255) ? 2 : 1;

            if (c == 0) {
                tokens.removeAt(i--);

                // A break on an empty line is ignored unless the previous line also ended on a
                // break. So a break right after a wrap adds no empty line, but repeated breaks do.
                if (pos != 0 || broken != 0) {
                    this.lineBreaks.append(len);
                    this.lineBreaks.append(pos * narrowWidth);

                    len = i + 1;
                    pos = 0;
                    count = 0;
                    broken = 1;
                }
            } else {
                boolean wrapped = false;

                // At a word's first character, wordLength counts the word characters after it, up
                // to maxWidth. If they do not fit on a line that holds text, the line wraps before
                // the word. Otherwise the word is copied, and its last character goes through the
                // checks below. The rest of a word too long to copy goes on one character at a time.
                if (width == 1 && charset.indexOf(c) >= 0
                        && (i == 0 || charset.indexOf((tokens.data[i - 1] >>> 16) & 0xffff) < 0)) {
                    int lookAhead;
                    for (lookAhead = i + 1; lookAhead < tokens.count && lookAhead - (i + 1) < maxWidth; lookAhead++) {
                        if (charset.indexOf((tokens.data[lookAhead] >>> 16) & 0xffff) < 0) {
                            break;
                        }
                    }

                    int wordLength = lookAhead - (i + 1);

                    if (pos > 0 && pos + wordLength >= maxWidth) {
                        this.lineBreaks.append(len);
                        this.lineBreaks.append(pos * narrowWidth);
                        len = i;
                        pos = 0;
                        wrapped = true;
                        broken = 0;
                    } else {
                        for (lookAhead = i; lookAhead < i + wordLength; lookAhead++) {
                            this.chars.append(tokens.data[lookAhead]);
                            pos++;
                        }

                        t = tokens.data[i + wordLength];
                        c = (t >>> 16) & 0xffff;
                        width = 1;
                        i += wordLength;
                    }
                }

                if (pos + width > maxWidth) {
                    this.lineBreaks.append(len);
                    this.lineBreaks.append(pos * narrowWidth);
                    len = i;
                    pos = 0;
                    wrapped = true;
                    broken = 0;
                }

                // Requiring count > 0 keeps closing punctuation at the very start from widening a
                // line that does not exist.
                if (pos == 0 && wrapped && count > 0 && i > 0 && " ,.!?:;'\"])".indexOf(c) >= 0) {
                    // Closing punctuation that a wrap moves stays at the end of the previous line,
                    // one character only
                    this.lineBreaks.data[(this.lineBreaks.count - 1)] += width * narrowWidth;
                    this.chars.append(t);
                    len++;
                } else {
                    if (pos == 0 && wrapped) {
                        // An opening bracket or quote moves to the new line
                        String open = "([\"'";
                        int prev = (tokens.data[i - 1] >>> 16) & 0xffff;
                        if (open.indexOf(prev) >= 0) {
                            pos = (prev > 255) ? 2 : 1;
                            this.lineBreaks.data[(this.lineBreaks.count - 1)] -= pos * narrowWidth;
                            len--;
                        }
                    }
                    pos += width;
                    count++;

                    this.chars.append(t);
                }
            }
        }
        this.lineBreaks.append(len);
        this.lineBreaks.append(pos * narrowWidth);
        int last = this.lineBreaks.count - 1;
        // A final line of zero width is dropped, so text ending in a break has no empty trailing
        // line.
        if (this.lineBreaks.data[last] == 0) {
            this.lineBreaks.removeAt(last--);
            this.lineBreaks.removeAt(last);
        }
    }

    /**
     * isRunning depends on timer, so a delay of 0 is not running. This method also sets the global
     * textMovie setting.
     */
    public final void start(int delay, int interval) {
        this.timer = delay;
        this.speed = interval;
        this.counter = delay;
        this.elapsed = 0;

        Settings.setBool("textMovie", true);
    }

    public final boolean isRunning() {
        if (this.timer > 0) {
            return true;
        }
        return false;
    }

    public final int getLineCount() {
        return this.lineBreaks.count / 2;
    }

    /**
     * Draws tokens from start to end, end excluded. Each character is drawn alone at the left of
     * its cell, a narrow or a wide one as layout counts it, since the system font is proportional.
     */
    public void draw(Graphics gc, Font font, CachedImage image, int start,
            int end, int x, int y) {
        int imageAdv = 0;

        for (int i = start; i < end; i++) {
            int attrs = this.chars.data[i];

            int ch = attrs >>> 16;

            buffer[0] = (char) ch;
            font.setColor(Settings.palette[(attrs & 0xfc0) >> 6]);
            font.drawChars(buffer, 0, 1, gc, x + imageAdv, y, 0);

            int imageIdx = attrs & 0x3f;

            if (imageIdx > 0 && image != null) {
                // Type 1 is drawn as a Bitmap and any other type as a Sprite. Icon fields hold the
                // frame index plus one.
                if (image.getType() == 1) {
                    ((Bitmap) image).drawFrame(gc, imageIdx - 1, x + imageAdv, y, 0);
                } else {
                    ((Sprite) image).drawFrame(gc, imageIdx - 1, x + imageAdv, y, 0);
                }
            }

            if (ch >= 0 && ch <= 255) {
                imageAdv += this.narrowWidth;
            } else {
                imageAdv += this.wideWidth;
            }
        }
    }
}
