/*
 * Loads an animation description from a binary resource, shares each instance through a static
 * cache keyed by name, and draws it or steps its events over time. An animation holds names of
 * other animations it can nest, image resources, and sequences made of layered frame tracks. Each
 * frame entry points at an image frame, at another sequence of the same animation, or at a
 * sequence of a named animation. paint and paintMirrored seed a static flip stack that paintFrame
 * pushes onto and pops while recursing into nested sequences, so that stack and the offset fields
 * are shared by every instance. loadResources and runEvents walk the same references to preload
 * images and to collect event codes.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Animation implements Slot {
    /**
     * Created and registered with ResourcePool in the static initializer, so it exists before the
     * first load call.
     */
    private static Cache cache;

    public static ObjectList eventValues = new ObjectList();
    public static IntStack events = new IntStack();
    /**
     * Slot 0 counts the pushed flip codes and slots 1 onward hold them, so at most nine codes fit.
     */
    private static int[] flipStack = new int[10];

    /**
     * Scratch results of mirroring and scaling the current entry's offset, overwritten for every
     * drawn entry.
     */
    private static int offsetX;
    private static int offsetY;

    private String[] animationNames;
    private Resource[] resources;

    private Sequence[] sequences;

    String name;
    /**
     * Bytes charged to the system pool, from the name table here plus whatever addSize adds.
     */
    private int size;
    /**
     * Tick of the most recent load call, read by isFreeable.
     */
    private int lastUsed;
    /**
     * Chooses Sprite resources (true) or Bitmap resources (false), and is handed on to nested
     * animations.
     */
    boolean fastMode;

    public static Animation load(String name, boolean fast) {
        // Instances are shared through the cache by name. Each load stamps the current tick, which
        // isFreeable compares against.
        Animation anim = ((Animation) cache.get(name));
        if(anim == null) {
            anim = new Animation(name, fast);
            cache.add(anim);
        }
        anim.lastUsed = GameScreen.getTickCount();
        return anim;
    }

    private Animation(String name, boolean fast) {
        DataInputStream in = null;
        try {
            in = Utils.openResource(name);
            // The stream must start with this header value. Any read or format failure is reported
            // as a EngineException with code 1.
            if(in.readInt() != 0x6E) {
                throw new RuntimeException();
            }
            animationNames = new String[in.readShort()];
            for(int i = 0; i < animationNames.length; i++) {
                animationNames[i] = in.readUTF();
                // The charge depends on the name count, not on string length: with 3 names each
                // one charges 44 + 6 = 50, so 150 in all.
                int size = 44 + (animationNames.length << 1);
                this.size += size;
                ResourcePool.consumeSys(size);
            }
            // Only handles are created here; the images themselves are fetched through
            // CachedImage.getImage when needed.
            resources = new Resource[in.readShort()];
            for(int i = 0; i < resources.length; i++) {
                if(fast) {
                    resources[i] = CachedImage.loadSprite(in.readUTF(), 0, 0, false);
                }
                else {
                    resources[i] = CachedImage.loadBitmap(in.readUTF(), 0, 0, false);
                }
            }
            sequences = new Sequence[in.readShort()];
            for(int i = 0; i < sequences.length; i++) {
                sequences[i] = new Sequence(this, in);
            }
            this.name = name;
            this.fastMode = fast;
            in.close();
        }
        catch(Exception e) {
            e.printStackTrace();
            // in is still null if openResource failed, and the inner catch absorbs that as well as
            // any close error.
            try { in.close(); } catch(Exception ex) {}
            throw new EngineException(1, "Don't load animation " + name);
        }
    }

    /**
     * Passing -1 as the sequence preloads every sequence. Entry fields are: 0 start time, 1 id, 2
     * frame or sequence, 3 and 4 offset, 5 direction, 6 time shift, 7 and 8 speed. An id above
     * zero picks resources[id - 1], zero means a sequence of this animation, and a negative id
     * picks animationNames[-id - 1]; entries with a negative field 2 are skipped.
     */
    public final void loadResources(int sequence, ObjectList replacements) {
        for(int i = 0; i < sequences.length; i++) {
            if(sequence == i || sequence == -1) {
                for(int n = 0; n < sequences[i].tiles.length; n++) {
                    Frame[] frames = sequences[i].tiles[n];
                    for(int m = 0; m < frames.length; m++) {
                        short[] data = frames[m].data;
                        // each entry in the frame data is 9 shorts long
                        for(int k = 0; k < data.length; k += 9) {
                            int id = data[k + 1];
                            int animFrame = data[k + 2];
                            if(animFrame >= 0) {
                                if(id <= 0) {
                                    if(id != 0) {
                                        // A nested animation is loaded under its replacement name
                                        // and preloads all of its sequences, with the same
                                        // replacements passed down.
                                        Animation.load(remapName(animationNames[-id - 1], replacements), fastMode).loadResources(-1, replacements);
                                    }
                                    else {
                                        loadResources(animFrame, replacements);
                                    }
                                }
                                else {
                                    // Called only to bring the image into memory; the returned
                                    // image is not kept.
                                    CachedImage.getImage(resources[id - 1]);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * replacements holds flattened (from, to) pairs, so ["a", "b"] maps "a" to "b". Names are
     * matched by hashCode alone, and the first matching pair wins.
     */
    private static String remapName(String name, ObjectList replacements) {
        if(replacements == null) {
            return name;
        }
        for(int i = 0; i < replacements.size; i += 2) {
            if(name.hashCode() == ((String) replacements.items[i]).hashCode()) {
                return (String) replacements.items[i + 1];
            }
        }
        return name;
    }

    /**
     * First recurses into nested sequences active at this time, then appends this sequence's own
     * event codes whose time equals time exactly.
     */
    public final void runEvents(IntStack events, int sequence, int time) {
        for(int i = 0; i < sequences[sequence].tiles.length; i++) {
            Frame[] frames = sequences[sequence].tiles[i];
            for(int n = frames.length - 1; n >= 0; n--) {
                int period = frames[n].period;
                // Unlike paintFrame, the time here always wraps by the period, whether or not the
                // sequence loops.
                int localTime = time % period;
                int index = frames[n].indexOf(localTime);
                if(index >= 0) {
                    short[] data = frames[n].data;
                    int id = data[index + 1];
                    int animFrame = data[index + 2];
                    if(animFrame >= 0) {
                        int startTime = data[index];
                        int delta = data[index + 6];
                        if(id <= 0) {
                            Animation anim = null;
                            if(id == 0) {
                                anim = this;
                            }
                            else {
                                anim = Animation.load(animationNames[-id - 1], fastMode);
                            }
                            // Child time is the local time (or the raw time when period is 1 or
                            // less) minus the entry start plus its shift: period 10, time 23,
                            // start 2, shift 1 gives 3 - 2 + 1 = 2.
                            anim.runEvents(events, animFrame, (period <= 1 ? time : localTime) - startTime + delta);
                        }
                    }
                }
            }
        }
        // Each short packs the time in the bits above bit 10 and the event code in the low six
        // bits: 0x0C05 is time 3, code 5. The loop stops at the first later event, so the list is
        // expected in ascending time order.
        short[] b = sequences[sequence].events;
        for(int i = 0; i < b.length; i++) {
            int eventTime = b[i] >>> 10;
            if(eventTime > time) {
                break;
            }
            if(eventTime == time) {
                events.append(b[i] & 0x3F);
            }
        }
    }

    /**
     * The stack is reset on every call, and a nonzero direction becomes its single base flip;
     * scale stays at one.
     */
    public final void paint(Graphics g, int sequence, int layer, int time, int x, int y, int direction, ObjectList replacements) {
        flipStack[0] = 0;
        if(direction != 0) {
            flipStack[++flipStack[0]] = direction;
        }
        this.paintFrame(g, sequence, layer, time, x, y, Fixed.ONE, Fixed.ONE, replacements);
    }

    /**
     * Negative scales turn into flip codes, 4 for X and 6 for Y; both together sum to 10 and
     * reduce to 2, the code paintFrame treats as mirroring both axes. Both scales are then made
     * positive.
     */
    public final void paintMirrored(Graphics g, int sequence, int layer, int time, int x, int y, int scaleX, int scaleY, ObjectList replacements) {
        int negativeCount = 0;
        if(scaleX < 0) {
            negativeCount += 4;
            scaleX = -scaleX;
        }
        if(scaleY < 0) {
            negativeCount += 6;
            scaleY = -scaleY;
        }
        if(negativeCount >= 8) {
            negativeCount -= 8;
        }
        flipStack[0] = 0;
        if(negativeCount != 0) {
            flipStack[++flipStack[0]] = negativeCount;
        }
        this.paintFrame(g, sequence, layer, time, x, y, scaleX, scaleY, replacements);
    }

    /**
     * A layer of -1 draws every track layer, and nested calls always pass -1. Tracks are visited
     * from last to first.
     */
    private void paintFrame(Graphics g, int sequence, int layer, int time, int x, int y, int scaleX, int scaleY, ObjectList replacements) {
        for(int i = 0; i < sequences[sequence].tiles.length; i++) {
            if(layer != -1 && i != layer) {
                continue;
            }
            Frame[] frames = sequences[sequence].tiles[i];
            for(int n = frames.length - 1; n >= 0; n--) {
                int period = frames[n].period;
                int localTime;
                // Looping sequences wrap and others clamp to the last tick: with period 8 and time
                // 11, looping gives 3 and non-looping gives 7.
                if(sequences[sequence].looping && period > 1) {
                    localTime = time % period;
                }
                else {
                    localTime = Math.min(time, period - 1);
                }
                int index = frames[n].indexOf(localTime);
                if(index >= 0) {
                    short[] frameData = frames[n].data;
                    int startTime = frameData[index];
                    int elapsed = Fixed.toFixed(localTime - startTime);
                    int id = frameData[index + 1];
                    int animFrame = frameData[index + 2];
                    if(animFrame >= 0) {
                        int dx = frameData[index + 3];
                        int dy = frameData[index + 4];
                        int animDir = frameData[index + 5];
                        int timeShift = frameData[index + 6];
                        int speedX = frameData[index + 7];
                        int speedY = frameData[index + 8];
                        if(speedX != 0) {
                            // Speed is shifted left by four bits before being multiplied by the
                            // fixed-point elapsed time, and the product is added to the static
                            // offset.
                            dx += Fixed.toInt(Fixed.multiply(speedX << 4, elapsed));
                        }
                        if(speedY != 0) {
                            dy += Fixed.toInt(Fixed.multiply(speedY << 4, elapsed));
                        }
                        // Folds all stacked flips into one code that decides how the offset is
                        // mirrored.
                        int div = CachedImage.remapDirection(flipStack, 0);
                        switch(div) {
                            case 0:
                                offsetX = dx;
                                offsetY = dy;
                                break;
                            case 2:
                                offsetX = -dx;
                                offsetY = -dy;
                                break;
                            case 4:
                                offsetX = -dx;
                                offsetY = dy;
                                break;
                            case 6:
                                offsetX = dx;
                                offsetY = -dy;
                                break;
                        }
                        // Offsets are scaled only when a scale differs from one, which avoids
                        // fixed-point rounding in the common case.
                        if(scaleX != Fixed.ONE || scaleY != Fixed.ONE) {
                            offsetX = Fixed.toInt(Fixed.multiply(Fixed.toFixed(offsetX), scaleX));
                            offsetY = Fixed.toInt(Fixed.multiply(Fixed.toFixed(offsetY), scaleY));
                        }
                        if(id <= 0) {
                            Animation anim = (id == 0) ? this : Animation.load(remapName(animationNames[-id - 1], replacements), fastMode);
                            int nextTime = (sequences[sequence].looping && period > 1) ? localTime : time;
                            if(animDir != 0) {
                                // The entry's own direction stays pushed only while its child is
                                // drawn, so later sibling entries see just the parents' flips.
                                flipStack[++flipStack[0]] = animDir;
                                anim.paintFrame(g, animFrame, -1, nextTime - startTime + timeShift, x + offsetX, y + offsetY, scaleX, scaleY, replacements);
                                flipStack[0]--;
                            }
                            else {
                                anim.paintFrame(g, animFrame, -1, nextTime - startTime + timeShift, x + offsetX, y + offsetY, scaleX, scaleY, replacements);
                            }
                        }
                        else {
                            // Combines the stacked flips with this entry's direction into the
                            // final draw direction.
                            int dir = CachedImage.remapDirection(flipStack, animDir);
                            if(fastMode) {
                                Sprite sprite = (Sprite) CachedImage.getImage(resources[id - 1]);
                                if(scaleX != Fixed.ONE || scaleY != Fixed.ONE) {
                                    // When scaled, the flip is passed as signed scales instead:
                                    // codes 4 or 2 negate X, and codes 2 or 6 negate Y.
                                    int flipX = ((dir == 4) || (dir == 2)) ? -scaleX : scaleX;
                                    int flipY = ((dir == 2) || (dir == 6)) ? -scaleY : scaleY;
                                    sprite.drawMirrored(g, animFrame, x + offsetX, y + offsetY, flipX, flipY);
                                } else {
                                    sprite.draw(g, animFrame, x + offsetX, y + offsetY, dir);
                                }
                            }
                            else {
                                Bitmap bitmap = (Bitmap) CachedImage.getImage(resources[id - 1]);
                                bitmap.draw(g, animFrame, x + offsetX, y + offsetY, dir);
                            }
                        }
                    }
                }
            }
        }
    }

    public final int getSysSize() {
        return size;
    }

    public final int getExtSize() {
        return 0;
    }

    /**
     * Becomes freeable once the tick count has moved past the tick of the last load.
     */
    public final boolean isFreeable() {
        return lastUsed < GameScreen.getTickCount();
    }

    /**
     * Drops the loaded arrays; the instance cannot be drawn after this.
     */
    public final void reset() {
        resources = null;   // array
        animationNames = null;  // array
        sequences = null;   // array
    }

    /**
     * Compares the stored name with the given object, so an Animation equals its name string
     * rather than another Animation.
     */
    public final boolean equals(Object o) {
        return name.equals(o);
    }

    /**
     * Adds to the accounted size and returns the new total.
     */
    static int addSize(Animation anim, int amount) {
        return (anim.size += amount);
    }

    /**
     * Returns the longest track period across all layers, or 0 when the sequence has no frames.
     */
    public final int getSequenceDuration(int sequence) {
        int maxPeriod = 0;
        for(int i = 0; i < sequences[sequence].tiles.length; i++) {
            Frame[] frames = sequences[sequence].tiles[i];
            for(int n = 0; n < frames.length; n++) {
                int period = frames[n].period;
                if(period > maxPeriod) {
                    maxPeriod = period;
                }
            }
        }
        return maxPeriod;
    }

    static {
        // Runs once when the class initializes, so the cache is registered before any load call
        // can use it.
        ResourcePool.register(cache = new Cache());
    }

}
