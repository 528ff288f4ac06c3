/*
 * Records drawing calls as reusable command objects and replays them later onto a MIDP Graphics.
 * Each recording method takes the next entry from a fixed pool, sets its kind code and parameters,
 * and appends it to the current layer queue. render walks queues 1 to 9 in index order, so higher
 * layers paint over lower ones, and dispatches on the kind code. Buffer mode sends recording to
 * queue 0 and draws it at endBuffer. Each frame is meant to record, render, then reset, since
 * reset is what returns pool entries.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DrawCommands {

  /**
   * Entries are handed out in order by poolIndex; more than 256 recordings without a reset run
   * past the array and throw ArrayIndexOutOfBoundsException.
   */
  private static final DrawCommand[] pool;
  private static       int           poolIndex;
  /**
   * Queue 0 belongs to buffer mode; normal rendering draws only queues 1 to 9.
   */
  private static final ObjectList[]  queues;        // 10 layer vectors
  /**
   * Only checked in normal rendering; the buffered queue 0 ignores it.
   */
  private static final boolean[]     queueEnabled;
  private static       int           currentQueue;
  private static       boolean       buffering;
  /**
   * Queue and pool position at beginBuffer; endBuffer restores the queue and reset rewinds the
   * pool to this index, so only buffered entries are reused.
   */
  private static       int           savedQueue;
  private static       int           savedPoolIndex;
  private static       Graphics      targetGraphics;

  static {
    pool = new DrawCommand[256];
    for (int i=0; i<pool.length; i++) pool[i] = new DrawCommand();
    // Charges 256 * 60 = 15360 to the system budget in ResourcePool for the pool.
    ResourcePool.consumeSys(pool.length * 60);
    queues       = new ObjectList[10];
    queueEnabled = new boolean[10];
    for (int i=0; i<queues.length; i++) {
      queues[i] = new ObjectList();
      queueEnabled[i] = true;
    }
    currentQueue = 5;  // 기본 레이어
  }

  /**
   * A disabled layer still accepts commands and is still cleared by reset; render just skips it.
   */
  public static void setQueueEnabled(int q,boolean enabled) { queueEnabled[q] = enabled; }

  public static void setQueue(int v) {
    // Only 1 to 9 are accepted, since queue 0 belongs to buffer mode.
    if (v <= 0 || 9 < v) throw new IllegalArgumentException();
    // Switching layers while buffering would send commands to a queue that endBuffer neither draws
    // nor clears.
    if (buffering) throw new EngineException(4, "In bufferMode");
    currentQueue = v;
  }
  public static int getQueue() { return currentQueue; }

  public static void beginBuffer(Graphics g) {
    // Nested calls are ignored, so the first beginBuffer's graphics and saved state stay in force.
    if (!buffering) {
      savedQueue = currentQueue;
      currentQueue = 0;
      savedPoolIndex = poolIndex;
      targetGraphics = g;
      buffering = true;
    }
  }

  public static void endBuffer() {
    if (buffering) {
      // Draws only queue 0, because buffering is still true at this point.
      render(targetGraphics);
      currentQueue = savedQueue;
      // reset must run before buffering is cleared: with the flag set it clears only queue 0 and
      // rewinds to savedPoolIndex, keeping the commands recorded before beginBuffer.
      reset();                 // releases buffered commands
      targetGraphics = null; buffering = false;
    }
  }

  // --- drawing commands ---
  public static void setClip(int x, int y, int w, int h) {
    // Every recorder follows this pattern: take the next pool entry, set kind and parameters,
    // append to the current queue; the kind code picks the case in render.
    DrawCommand c = pool[poolIndex++];
    c.kind = 3;
    c.p1=x; c.p2=y; c.p3=w; c.p4=h;
    queues[currentQueue].addElement(c);
  }

  public static void clearScreen(int color) {
    DrawCommand c = pool[poolIndex++];
    // Kind 0 fills the whole screen, sized from the ScreenW and ScreenH settings at render time.
    c.kind = 0;
    c.p1=color;
    queues[currentQueue].addElement(c);
  }

  public static void setColor(int color) {
    DrawCommand c = pool[poolIndex++];
    c.kind = 10;
    c.p1=color;
    queues[currentQueue].addElement(c);
  }

  public static void drawLine(int x1, int y1, int x2, int y2) {
    DrawCommand c = pool[poolIndex++];
    c.kind = 11;
    c.p1=x1; c.p2=y1; c.p3=x2; c.p4=y2;
    queues[currentQueue].addElement(c);
  }

  public static void drawRect(int x, int y, int w, int h) {
    DrawCommand c = pool[poolIndex++];
    c.kind = 12;
    c.p1=x; c.p2=y; c.p3=w; c.p4=h;
    queues[currentQueue].addElement(c);
  }

  public static void fillRect(int x, int y, int w, int h) {
    DrawCommand c = pool[poolIndex++];
    c.kind = 13;
    c.p1=x; c.p2=y; c.p3=w; c.p4=h;
    queues[currentQueue].addElement(c);
  }

  public static void drawArc(int x, int y, int w, int h, int deg, int angle) {
    DrawCommand c = pool[poolIndex++];
    c.kind = 15;
    c.p1=x; c.p2=y; c.p3=w; c.p4=h;
    c.p5=deg; c.p6=angle;
    queues[currentQueue].addElement(c);
  }

  public static void fillArc(int x, int y, int w, int h, int deg, int angle) {
    DrawCommand c = pool[poolIndex++];
    c.kind = 16;
    c.p1=x; c.p2=y; c.p3=w; c.p4=h;
    c.p5=deg; c.p6=angle;
    queues[currentQueue].addElement(c);
  }

  public static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
    DrawCommand c = pool[poolIndex++];
    c.kind = 14;
    c.p1=x1; c.p2=y1; c.p3=x2; c.p4=y2; c.p5=x3; c.p6=y3;
    queues[currentQueue].addElement(c);
  }

  /**
   * Kind 50 pushes the font state before styling, so each beginText needs a matching endText (kind
   * 53) to pop it; -1 in any argument leaves that attribute unchanged.
   */
  public static void beginText(int cc, int co, int st) {
    DrawCommand c = pool[poolIndex++];
    c.kind = 50;
    c.p1=cc; c.p2=co; c.p3=st;
    queues[currentQueue].addElement(c);
  }

  public static void endText() {
    DrawCommand c = pool[poolIndex++];
    c.kind = 53;
    queues[currentQueue].addElement(c);
  }

  /**
   * Unlike beginText this does not push, so the change lasts until the enclosing pop.
   */
  public static void setTextStyle(int cc, int co, int st) {
    DrawCommand c = pool[poolIndex++];
    c.kind = 51;
    c.p1=cc; c.p2=co; c.p3=st;
    queues[currentQueue].addElement(c);
  }

  public static void setFontSize(int size) {
    DrawCommand c = pool[poolIndex++];
    c.kind = 52;
    c.p1=size;
    queues[currentQueue].addElement(c);
  }

  /**
   * The command keeps the host, and render hands the whole command back to host.drawCustom, which
   * reads arg1 to arg7 and p8 itself.
   */
  public static void drawCustom(ScriptHost owner, String name, int a, int b, int c2, int d, int e, int f, int g, int h) {
    DrawCommand c = pool[poolIndex++];
    c.kind = 90;
    // store owner/name
    c.host = owner; c.name = name;
    c.arg1=a; c.arg2=b; c.arg3=c2; c.arg4=d; c.arg5=e; c.arg6=f; c.arg7=g; c.p8=h;
    queues[currentQueue].addElement(c);
  }

  public static void drawPicture(Picture pic,int srcX,int srcY,int w,int h,int dir,int x,int y,int anchor) {
    DrawCommand c = pool[poolIndex++];
    c.kind = 20;
    c.payload = pic; c.p1=srcX; c.p2=srcY; c.p3=w; c.p4=h; c.p5=dir; c.p6=x; c.p7=y; c.p8=anchor;
    queues[currentQueue].addElement(c);
  }

  public static void drawBitmap(Bitmap image, int frame, int x, int y, int dir) {
    DrawCommand c = pool[poolIndex++];
    c.kind = 31;
    c.payload = image; c.p1=frame; c.p2=x; c.p3=y; c.p4=dir;
    queues[currentQueue].addElement(c);
  }

  public static void drawSpriteFrame(Sprite sprite,int frame,int x,int y,int scaleX,int scaleY,int alpha) {
    DrawCommand c = pool[poolIndex++];
    c.kind = 41;
    c.payload = sprite; c.p1=frame; c.p2=x; c.p3=y; c.p4=scaleX; c.p5=scaleY; c.p6=alpha;
    queues[currentQueue].addElement(c);
  }

  public static void drawBitmapFlipped(CachedImage cimg, int frame, boolean flip, int x, int y, int width, int height) {
    DrawCommand c = pool[poolIndex++];
    c.kind = 30;
    c.payload = cimg; c.p1=frame; c.p2=flip?1:0; c.p3=x; c.p4=y; c.p5=width; c.p6=height;
    queues[currentQueue].addElement(c);
  }

  public static void drawSpriteFlipped(Sprite spr,int frame,boolean flip,int x,int y,int width,int height,int alpha) {
    DrawCommand c = pool[poolIndex++];
    c.kind = 40;
    c.payload = spr; c.p1=frame; c.p2=flip?1:0; c.p3=x; c.p4=y; c.p5=width; c.p6=height; c.p7=alpha;
    queues[currentQueue].addElement(c);
  }

  public static void drawNumber(int number, boolean signed, int x, int y, int anchor) {
    DrawCommand c = pool[poolIndex++];
    c.kind = 60;
    c.p1=number; c.p2=signed?1:0; c.p3=x; c.p4=y; c.p5=anchor;
    queues[currentQueue].addElement(c);
  }

  public static void drawString(String s, int x, int y, int anchor) {
    DrawCommand c = pool[poolIndex++];
    c.kind = 61;
    c.payload = s; c.p1=x; c.p2=y; c.p3=anchor;
    queues[currentQueue].addElement(c);
  }

  public static void drawTextMovie(TextMovie tm, int start, int count, int spacing, int x, int y, int anchor) {
    DrawCommand c = pool[poolIndex++];
    c.kind = 62;
    c.payload = tm; c.p1=start; c.p2=count; c.p3=spacing; c.p4=x; c.p5=y; c.p6=anchor;
    queues[currentQueue].addElement(c);
  }

  public static void drawAnimation(Animation anim, int sequence, int layer, int time, int x, int y, int direction, ObjectList replacements) {
    DrawCommand c = pool[poolIndex++];
    c.kind = 70;
    c.payload = anim;
    // Render passes these six values to Animation.paint along with the array restored from the
    // slot id in p7.
    c.p1=sequence; c.p2=layer; c.p3=time; c.p4=x; c.p5=y; c.p6=direction;
    // store the replacements' slot id
    c.p7 = Utils.addObject(replacements);
    queues[currentQueue].addElement(c);
  }

  public static void drawAnimationScaled(Animation anim, int sequence, int layer, int time, int x, int y, int scaleX, int scaleY, ObjectList replacements) {
    DrawCommand c = pool[poolIndex++];
    c.kind = 71;
    c.payload = anim;
    c.p1=sequence; c.p2=layer; c.p3=time; c.p4=x; c.p5=y; c.p6=scaleX; c.p7=scaleY;
    // The scaled form needs p7 for scaleY, so the slot id moves to p8.
    c.p8 = Utils.addObject(replacements);
    queues[currentQueue].addElement(c);
  }

  public static void fillAlphaRect(int x, int y, int w, int h, int color, int alpha) {
    DrawCommand c = pool[poolIndex++];
    c.kind = 2;
    c.payload = null;
    // render places alpha in the top byte over color; alpha=128, color=0x0000FF give 0x800000FF.
    c.p1=x; c.p2=y; c.p3=w; c.p4=h; c.p5=color; c.p6=alpha;
    queues[currentQueue].addElement(c);
  }

  /**
   * Outside buffer mode this clears every layer, rewinds the pool to 0 and returns to layer 5; in
   * buffer mode it clears only queue 0 and rewinds to where beginBuffer started.
   */
  public static void reset() {
    int i;
    if (!buffering) {
      for (i = 0; i < queues.length; i++) queues[i].removeAllElements();
      poolIndex = 0;
    } else {
      queues[0].removeAllElements();
      poolIndex = savedPoolIndex;
    }
    // Drops host and payload references from every released entry so recycled commands stop
    // holding those objects.
    for (i = poolIndex; i < pool.length; i++) pool[i].host = null;
    for (i = poolIndex; i < pool.length; i++) pool[i].payload = null;
    // Skipped while buffering because setQueue throws in buffer mode.
    if (!buffering) setQueue(5);
  }

  /**
   * -1 keeps the current value; cc and co index Settings.palette, st is passed unchanged.
   */
  private static void applyTextStyle(Font fnt,int cc,int co,int st) {
    if (cc != -1) fnt.setColor(Settings.palette[cc]);
    if (co != -1) fnt.setOutlineColor(Settings.palette[co]);
    if (st != -1) fnt.setStyle(st);
  }

  /**
   * The font singleton is shared by all text kinds, so the recorded push and pop pairs decide
   * which style each string uses.
   */
  public static void render(Graphics g) {
    Font fnt = Font.getInstance();
    for (int q = 0; q < queues.length; q++) {
      // Buffer mode draws queue 0 and returns on reaching queue 1; normal mode skips queue 0 and
      // every disabled layer.
      if (buffering) { if (q > 0) return; }
      else if (!queueEnabled[q] || q <= 0) continue;
      ObjectList queue = queues[q];
      for (int idx = 0; idx < queue.size(); idx++) {
        DrawCommand c = (DrawCommand) queue.elementAt(idx);
        // A kind with no matching case is skipped without effect.
        switch (c.kind) {
          case 1: g.drawRegion((Image) c.payload, c.p1, c.p2, c.p3, c.p4, c.p5, c.p6, c.p7, c.p8);
                  break;
          case 2: Sprite.fillAlphaRect(g, c.p1, c.p2, c.p3, c.p4,
                       (c.p6 << 24) | c.p5);
                  break;
          case 3: g.setClip(c.p1, c.p2, c.p3, c.p4); break;
          case 0: g.setColor(c.p1);
                  g.fillRect(0, 0, Settings.getInt("ScreenW"), Settings.getInt("ScreenH"));
                  break;
          case 10: g.setColor(c.p1); break;
          case 11: g.drawLine(c.p1, c.p2, c.p3, c.p4); break;
          case 12: g.drawRect(c.p1, c.p2, c.p3, c.p4); break;
          case 13: g.fillRect(c.p1, c.p2, c.p3, c.p4); break;
          case 14: g.fillTriangle(c.p1, c.p2, c.p3, c.p4, c.p5, c.p6); break;
          case 15: g.drawArc(c.p1, c.p2, c.p3, c.p4, c.p5, c.p6); break;
          case 16: g.fillArc(c.p1, c.p2, c.p3, c.p4, c.p5, c.p6); break;
          case 17: g.drawImage((Image) c.payload, c.p1, c.p2, c.p3); break;
          case 20: ((Picture) c.payload).drawRegion(
                      g, c.p1, c.p2, c.p3, c.p4, c.p5, c.p6, c.p7, c.p8);
                   break;
          case 21: ((Picture) c.payload).drawRegion(
                      g, 0, 0,
                      ((Picture) c.payload).width,
                      ((Picture) c.payload).height,
                      c.p2, c.p4, 0, c.p3);
                   break;
          case 30: ((Bitmap) c.payload).drawFlipped(g, c.p1, c.p2 == 1, c.p3, c.p4, c.p5, c.p6);
                   break;
          case 31: ((Bitmap) c.payload).draw(g, c.p1, c.p2, c.p3, c.p4); break;
          case 41: ((Sprite) c.payload).drawFrame(g, c.p1, c.p2, c.p3, c.p4, c.p5); break;
          case 40: ((Sprite) c.payload).drawFlipped(g, c.p1, c.p2 == 1, c.p3, c.p4, c.p5, c.p6); break;
          case 50: fnt.push();
                   applyTextStyle(fnt, c.p1, c.p2, c.p3); break;
          case 51: applyTextStyle(fnt, c.p1, c.p2, c.p3); break;
          case 52: fnt.setSize(c.p1); break;
          case 53: fnt.pop(); break;
          case 60: fnt.drawNumber(g, c.p1, c.p2 == 1, c.p3, c.p4, c.p5); break;
          case 61: fnt.drawString((String) c.payload, g, c.p1, c.p2, c.p3); break;
          case 62: {
            TextMovie tm = (TextMovie) c.payload;
            fnt.push();
            int start = c.p1;
            int count = c.p2;
            int spacing = c.p3;
            int x = c.p4;
            int y = c.p5;
            int anchor = c.p6;
            Font font = Font.getInstance();
            CachedImage glyphs = null;
            // Glyph images are looked up only when the movie has sprites; otherwise null goes to
            // tm.draw.
            if (tm.sprites != null) glyphs = CachedImage.getImage(tm.sprites);
            // the line table holds a (text offset, pixel width) pair per line
            int lineCount = tm.lineBreaks.size() / 2;
            // A negative count means every line; otherwise end is start plus count, clamped, e.g.
            // start 2 and count 5 with 4 lines give end 4.
            int end = count < 0 ? lineCount : start + count;
            if (end > lineCount) end = lineCount;
            // From here count sizes the block height, so a negative count sizes it for all lines
            // even when start is above 0.
            if (count < 0) count = lineCount;
            // The block is narrowWidth * maxWidth wide and (wideWidth + spacing) * count - spacing
            // tall, e.g. 3 lines of 12 with spacing 2 give 40; the anchor deltas move its corner.
            int left = x + CachedImage.getDeltaX(anchor, tm.narrowWidth * tm.maxWidth);
            int lineY = y + CachedImage.getDeltaY(anchor, (tm.wideWidth + spacing) * count - spacing);
            // reveal more characters every few frames
            if (tm.timer <= 0) {
              // A timer of zero or less shows all text at once.
              tm.elapsed = Integer.MAX_VALUE;
            } else if (++tm.counter >= tm.timer) {
              tm.elapsed += tm.speed;
              tm.counter = 0;
            }
            int lineX = left;
            boolean finished = true;
            int shown = 0;
            int from;
            // Stops at end of range or when a line starts at or past the last character.
            for (int line = start; line < end && (from = tm.lineBreaks.get(line << 1)) < tm.chars.size(); line++) {
              // A line ends where the next one starts; the last line ends at the character count.
              int to = line < lineCount - 1 ? tm.lineBreaks.get(line + 1 << 1) : tm.chars.size();
              // shown is the running character total; once it passes elapsed the line is cut, e.g.
              // elapsed 5 and a line from 0 to 8 give shown 8 and to 5.
              if ((shown += to - from) > tm.elapsed) {
                finished = false;
                to -= shown - tm.elapsed;
              }
              // Continuing that example, a next line from 8 to 12 gives shown 12 and to 5, below
              // 8, so drawing stops.
              if (to < from) break;
              int lineWidth = tm.lineBreaks.get((line << 1) + 1);
              // alignment sits in the top bits of the line's first character
              switch ((tm.chars.get(from) & 0xf000) >> 12) {
                case 0: lineX = left; break;
                case 1: lineX = left + (tm.narrowWidth * tm.maxWidth - lineWidth) / 2; break;
                case 2: lineX = left + tm.narrowWidth * tm.maxWidth - lineWidth; break;
                default: break;
              }
              tm.draw(g, font, glyphs, from, to, lineX, lineY);
              lineY += tm.wideWidth + spacing;
            }
            // Reached only when no drawn line was cut, so lines outside start to end do not hold
            // back the end of the movie.
            if (finished) {
              tm.timer = 0;
              Settings.setBool("textMovie", false);
            }
            fnt.pop();
            break;
          }
          case 70: ((Animation) c.payload).paint(
                     g, c.p1, c.p2, c.p3, c.p4, c.p5, c.p6,
                     Utils.getEntry(c.p7).getArray());
                   break;
          case 71: ((Animation) c.payload).paintMirrored(
                     g, c.p1, c.p2, c.p3, c.p4, c.p5, c.p6, c.p7,
                     Utils.getEntry(c.p8).getArray());
                   break;
          // The host draws its own command and gets the whole command object.
          case 90: c.host.drawCustom(g, c); break;
        }
      }
    }
  }
}
