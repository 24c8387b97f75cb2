/*
 * A static toolkit for the game. It does fixed-point trigonometry, integer math and random
 * numbers, hit tests, text drawing with the shared font, HUD placement, a frame-based timer, digit
 * rendering, a bar-wipe screen transition and a rotated or flipped image blit. It also loads text
 * tables, images and animation records from packed resource files. All drawing goes through
 * canvas.currentGraphics, and coordinates are bounded by screenSize[4] and screenSize[5]. canvas,
 * font and random must be assigned before the helpers that use them run. Each loader reuses the
 * shared resourceStream field, so loaders must not overlap.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameUtil
{

    /**
     * Runs once at class load. It sizes the lookup arrays, seeds default colours and flags, and
     * fixes the byte tables readImage wraps around stored chunk data; random, font and canvas are
     * left unset.
     */
    static
    {
        screenSize = new int[14];
        loaded = false;
        active = false;
        ready = false;
        visible = false;
        sinTable = new int[91];
        enabled = true;
        effectRunning = false;
        colorPrimary = 0xddddc2;
        colorSecondary = 0x585a64;
        animating = false;
        animationColor = 0;
        maxLevel = 10;
        specialChars = (new char[] {
            '\u8BF7', '\u6309', '\u5DE6', '\u8F6F', '\u952E', '\u7EE7', '\u7EED'
        });
        headerText = new StringBuffer();
        secondaryText = new StringBuffer();
        scratchText = new StringBuffer();
        textBuffer = new StringBuffer();
        imageOffsets = null;
        pngHeader = new byte[] {
            -119, 80, 78, 71, 13, 10, 26, 10
        };
        pngFooter = new byte[] {
            0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 
            96, -126
        };
        imageBuffer = null;
    }

    static DataInputStream openResource(String path)
    {
        return new DataInputStream(("a").getClass().getResourceAsStream(path));
    }

    /**
     * Shifts a negative remainder into [0, divisor) for a positive divisor; for example, -7 mod 3
     * gives remainder -1, and adding 3 returns 2.
     */
    static int positiveModulo(int value, int divisor)
    {
        int remainder = value % divisor;
        if(remainder >= 0)
            return remainder;
        else
            return remainder + divisor;
    }

    /**
     * Rounds toward negative infinity instead of Java's truncation toward zero; for example, with
     * divisor 2, -7 / 2 truncates to -3, the remainder -1 is negative, so the result is -4.
     */
    static int floorDivide(int value, int divisor)
    {
        if(value >= 0)
            return value / divisor;
        if(value % divisor < 0)
            return value / divisor - 1;
        else
            return value / divisor;
    }

    static int randomBelow(int bound)
    {
        // The left-then-unsigned-right shift clears the sign bit, so the dividend is non-negative
        // and the result lies in [0, bound); bound must be positive, or the modulo throws.
        return (random.nextInt() << 1 >>> 1) % bound;
    }

    static int randomMod(int bound)
    {
        // Unlike randomBelow, the sign of nextInt is kept, so the result lies in (-bound, bound).
        return random.nextInt() % bound;
    }

    static int randomInRange(int min, int max)
    {
        // This guard keeps randomBelow from receiving a zero or negative bound; the result lies in
        // [min, max).
        if(min >= max)
            return min;
        else
            return min + randomBelow(max - min);
    }

    static boolean isPointInCentered(int px, int py, int rx, int ry, int rw, int rh)
    {
        // Treats (rx, ry) as the rectangle's centre and converts it to the top-left corner; odd
        // sizes round the half-extent down.
        return isPointInRect(px, py, rx - rw / 2, ry - rh / 2, rw, rh);
    }

    static boolean isPointInRect(int px, int py, int rx, int ry, int rw, int rh)
    {
        // Empty or negative sizes never contain a point.
        if(rw <= 0 || rh <= 0)
            return false;
        // Edges are inclusive on all sides, so a point at rx + rw still counts as inside, one
        // pixel beyond the width.
        if(px < rx || px > rx + rw || py < ry || py > ry + rh)
            return false;
        else
            return true;
    }

    static boolean rectsOverlapCentered(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh)
    {
        // Converts both centre-based boxes to top-left form before the shared overlap test.
        return rectsOverlap(ax - aw / 2, ay - ah / 2, aw, ah, bx - bw / 2, by - bh / 2, bw, bh);
    }

    static boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh)
    {
        // Uses strict less-than, so boxes that only touch at an edge count as overlapping.
        if(ax + aw < bx || bx + bw < ax || ay + ah < by || by + bh < ay)
            return false;
        else
            return true;
    }

    /**
     * Fills sinTable from the packed data file; on any failure it only logs, leaving zeros in
     * entries 0 to 89.
     */
    static void loadSineTable()
    {
        try
        {
            resourceStream = openResource("/res/date/dt.dat");
            readSineTable(resourceStream);
            resourceStream.close();
            resourceStream = null;
        }
        catch(Exception ex)
        {
            System.out.println("Error! = LoadDate");
        }
    }

    static void readSineTable(DataInputStream stream)
        throws Exception
    {
        // Entries 0 to 89 come from the file as unsigned 16-bit values; entry 90 is set to
        // 0x10000, one past the 16-bit range, which the shorts read here cannot hold.
        for(int i = 0; i < 90; i++)
            sinTable[i] = stream.readShort() & 0xffff;

        sinTable[90] = 0x10000;
    }

    /**
     * Folds the angle into the first quadrant and looks it up in sinTable. The result is negated
     * for 0 to 179 degrees and positive for 180 to 360. Angles outside 0 to 360 return 0 and are
     * not wrapped, so callers must normalise, for example with positiveModulo.
     */
    public static final int sinDegrees(int angle)
    {
        if(angle >= 0 && angle <= 90)
            return -sinTable[angle];
        if(angle > 90 && angle < 180)
            return -sinTable[180 - angle];
        if(angle >= 180 && angle < 270)
            return sinTable[angle - 180];
        if(angle >= 270 && angle <= 360)
            return sinTable[360 - angle];
        else
            return 0;
    }

    /**
     * Mirrors sinDegrees using cos(a) = sin(90 - a) within each quadrant: positive in the first
     * and fourth quadrants, negative in the second and third, and 0 outside 0 to 360.
     */
    public static final int cosDegrees(int angle)
    {
        if(angle >= 0 && angle <= 90)
            return sinTable[90 - angle];
        if(angle > 90 && angle < 180)
            return -sinTable[90 - (180 - angle)];
        if(angle >= 180 && angle < 270)
            return -sinTable[90 - (angle - 180)];
        if(angle >= 270 && angle <= 360)
            return sinTable[90 - (360 - angle)];
        else
            return 0;
    }

    public static final int absValue(int value)
    {
        if(value >= 0)
            return value;
        else
            return -value;
    }

    public static final int minValue(int a, int b)
    {
        if(a > b)
            return b;
        else
            return a;
    }

    // Fast integer approximation of sqrt(x*x + y*y)
    public static final int approximateMagnitude(int x, int y)
    {
        // Computes max + min - min*(1/2 + 1/4 - 1/16), which is roughly max + 0.31*min, using
        // shifts only. For example, (3, 4) gives 7 - 1 - 0 + 0 = 6, and (100, 100) gives 200 - 50
        // - 25 + 6 = 131, against a true value near 141.
        int absX = absValue(x);
        int absY = absValue(y);
        int minXY = minValue(absX, absY);
        return (absX + absY) - (minXY >> 1) - (minXY >> 2) + (minXY >> 4);
    }

    /**
     * Both rect helpers draw on the canvas's current Graphics, so they only work while that
     * graphics context is set.
     */
    static void fillRectColor(int x, int y, int width, int height, int color)
    {
        canvas.currentGraphics.setColor(color);
        canvas.currentGraphics.fillRect(x, y, width, height);
    }

    static void drawRectColor(int x, int y, int width, int height, int color)
    {
        canvas.currentGraphics.setColor(color);
        canvas.currentGraphics.drawRect(x, y, width, height);
    }

    static void drawText(Graphics graphics, String text, int x, int y, int align, int color)
    {
        graphics.setColor(color);
        graphics.setFont(font);
        graphics.drawString(text, x, y, align);
    }

    /**
     * Delegates to drawShadowedText; outline and fill colours pass through, while the extra
     * argument is not used.
     */
    static void drawOutlinedText(Graphics graphics, String text, int x, int y, int align, int color, int outlineColor, int extra)
    {
        drawShadowedText(graphics, text, x, y, align, color, outlineColor);
    }

    static void drawShadowedText(Graphics graphics, String text, int x, int y, int align, int color, int outlineColor)
    {
        // Stamps the text at all eight one-pixel neighbours in the outline colour, then draws the
        // main colour on top. This forms a one-pixel border around each glyph and costs nine
        // drawString calls.
        graphics.setColor(outlineColor);
        graphics.setFont(font);
        graphics.drawString(text, x - 1, y - 1, align);
        graphics.drawString(text, x, y - 1, align);
        graphics.drawString(text, x + 1, y - 1, align);
        graphics.drawString(text, x - 1, y, align);
        graphics.drawString(text, x + 1, y, align);
        graphics.drawString(text, x - 1, y + 1, align);
        graphics.drawString(text, x, y + 1, align);
        graphics.drawString(text, x + 1, y + 1, align);
        graphics.setColor(color);
        graphics.drawString(text, x, y, align);
    }

    /**
     * Item 0, 1 or 2 selects the level, life or score Actor. Slot 2 puts it 3 pixels from the left
     * edge, and slot 3 puts it 3 pixels from the right edge, measured by the Actor's boxW0. Both
     * sit 2 pixels above the bottom, measured by boxH0. Other items or slots leave the position
     * unchanged.
     */
    static void positionHudDisplay(int item, int slot)
    {
        switch(item)
        {
        case 0:
            switch(slot)
            {
            case 2:
                levelDisplay.setPos(3, (screenSize[5] - levelDisplay.boxH0) - 2);
                break;

            case 3:
                levelDisplay.setPos((screenSize[4] - 3) - levelDisplay.boxW0, (screenSize[5] - levelDisplay.boxH0) - 2);
                break;
            }
            break;

        case 1:
            switch(slot)
            {
            case 2:
                lifeDisplay.setPos(3, (screenSize[5] - lifeDisplay.boxH0) - 2);
                break;

            case 3:
                lifeDisplay.setPos((screenSize[4] - 3) - lifeDisplay.boxW0, (screenSize[5] - lifeDisplay.boxH0) - 2);
                break;
            }
            break;

        case 2:
            switch(slot)
            {
            case 2:
                scoreDisplay.setPos(3, (screenSize[5] - scoreDisplay.boxH0) - 2);
                break;

            case 3:
                scoreDisplay.setPos((screenSize[4] - 3) - scoreDisplay.boxW0, (screenSize[5] - scoreDisplay.boxH0) - 2);
                break;
            }
            break;
        }
    }

    static void showHudDisplay(int item, int slot)
    {
        // The position is set first so applyPosition acts on the new coordinates; an unknown item
        // does nothing.
        positionHudDisplay(item, slot);
        switch(item)
        {
        case 0:
            levelDisplay.applyPosition();
            break;

        case 1:
            lifeDisplay.applyPosition();
            break;

        case 2:
            scoreDisplay.applyPosition();
            break;
        }
    }

    static void moveHudDisplay(int item, int x, int y)
    {
        switch(item)
        {
        case 0:
            levelDisplay.setPos(x, y);
            levelDisplay.applyPosition();
            break;

        case 1:
            lifeDisplay.setPos(x, y);
            lifeDisplay.applyPosition();
            break;

        case 2:
            scoreDisplay.setPos(x, y);
            scoreDisplay.applyPosition();
            break;
        }
    }

    /**
     * align picks the anchor corner, measured by the hint box size once the frame is set: 0
     * top-left, 1 top-right, 2 bottom-left, 3 bottom-right. With any other value the position is
     * untouched, but applyPosition still runs.
     */
    static void placeDisplay(int frame, int x, int y, int align)
    {
        hintDisplay.setFrame(frame);
        switch(align)
        {
        case 0:
            hintDisplay.setPos(x, y);
            break;

        case 1:
            hintDisplay.setPos(x - hintDisplay.boxW0, y);
            break;

        case 2:
            hintDisplay.setPos(x, y - hintDisplay.boxH0);
            break;

        case 3:
            hintDisplay.setPos(x - hintDisplay.boxW0, y - hintDisplay.boxH0);
            break;
        }
        hintDisplay.applyPosition();
    }

    /**
     * Clears seconds and ticks but not totalFrames, which keeps counting across resets.
     */
    static void resetTimer()
    {
        ticks = 0;
        seconds = 0;
        tickCounter = 0L;
    }

    static void setTimer(int startSeconds, int startTicks)
    {
        seconds = startSeconds;
        ticks = startTicks;
        tickCounter = 0L;
    }

    /**
     * The timer runs at 60 ticks per second. Counting down from seconds=1, ticks=0, it reloads
     * ticks to 60, drops seconds to 0, and then ticks becomes 59. At 0:00 it stays at zero.
     * Counting up, tick 59 becomes 60, then wraps to 0 and adds a second.
     */
    static void tickTimer(boolean countDown)
    {
        if(countDown)
        {
            if(ticks == 0 && seconds > 0)
            {
                ticks = 60;
                seconds = Math.max(0, seconds - 1);
            }
            ticks = Math.max(0, ticks - 1);
        } else
        {
            ticks = Math.min(60, ticks + 1);
            if(ticks == 60)
            {
                ticks = 0;
                seconds++;
            }
        }
        totalFrames++;
    }

    static int drawTimeDisplay(int x, int y, int align, int extra)
        throws Exception
    {
        return drawTimeString(seconds, ticks, x, y, align, extra);
    }

    static int drawNumberWithColon(int value, int digitCount, int x, int y, int align, int extra)
        throws Exception
    {
        // Frame 10 is the separator glyph. For left anchors (0, 2) the digits are drawn first and
        // the glyph follows at the returned x. For right anchors the glyph is drawn at x and the
        // digits then extend leftwards from it, so the glyph always ends up to the right of the
        // digits.
        if(align == 0 || align == 2)
            return drawSeparatorGlyph(10, drawNumberDigits(value, digitCount, x, y, align, extra), y, align, extra);
        else
            return drawNumberDigits(value, digitCount, drawSeparatorGlyph(10, x, y, align, extra), y, align, extra);
    }

    static int drawTimeString(int secondsValue, int ticksValue, int x, int y, int align, int extra)
        throws Exception
    {
        // Draws two-digit seconds, the frame-11 glyph, and two-digit ticks. Each call's returned x
        // feeds the next call. For right anchors the order is reversed, because drawing moves
        // leftwards, so the layout on screen is the same.
        if(align == 0 || align == 2)
            return drawNumberDigits(ticksValue, 2, drawSeparatorGlyph(11, drawNumberDigits(secondsValue, 2, x, y, align, extra), y, align, extra), y, align, extra);
        else
            return drawNumberDigits(secondsValue, 2, drawSeparatorGlyph(11, drawNumberDigits(ticksValue, 2, x, y, align, extra), y, align, extra), y, align, extra);
    }

    /**
     * Returns the x where the next glyph should go. For left anchors this is just after the last
     * digit. For right anchors it is the left edge of the leftmost digit.
     */
    static int drawNumberDigits(int value, int digitCount, int x, int y, int align, int extra)
        throws Exception
    {
        int drawX = x;
        digitRenderer.setFrame(0);
        // Anchors 2 and 3 treat y as the bottom edge, and anchors 1 and 3 treat x as the right
        // edge, using the box size of frame 0.
        if(align == 2 || align == 3)
            y -= digitRenderer.boxH0;
        if(align == 1 || align == 3)
            drawX -= digitRenderer.boxW0;
        int length;
        int digits[];
        // A negative digitCount uses the value's natural length. A fixed count pads with leading
        // zeros and drops higher digits, so 123 with count 2 shows 23.
        if(digitCount < 0)
        {
            length = String.valueOf(value).length();
            digits = new int[length];
        } else
        {
            length = digitCount;
            digits = new int[digitCount];
        }
        // digits[0] holds the least significant digit.
        for(int d = 0; d < length; d++)
        {
            digits[d] = value % 10;
            value /= 10;
        }

        switch(align)
        {
        case 0:
        case 2:
            // Left anchors draw from the most significant digit rightwards.
            for(int d = length - 1; d >= 0; d--)
            {
                digitRenderer.setFrame(digits[d]);
                digitRenderer.applyBoxes(drawX, y);
                drawX += digitRenderer.boxW0;
            }

            break;

        case 1:
        case 3:
            // Right anchors draw from the least significant digit leftwards. The first digit sits
            // at x - w.
            for(int d = 0; d < length; d++)
            {
                digitRenderer.setFrame(digits[d]);
                digitRenderer.applyBoxes(drawX, y);
                drawX -= digitRenderer.boxW0;
            }

            // The loop steps one width past the last digit drawn, so this adds it back. For three
            // digits of width w, this returns x - 3w, the leftmost digit's left edge.
            drawX += digitRenderer.boxW0;
            break;
        }
        return drawX;
    }

    static int drawSeparatorGlyph(int frame, int x, int y, int align, int extra)
        throws Exception
    {
        int drawX = x;
        // Only frames above the ten digit frames that exist in the animation data are drawn;
        // otherwise x is returned unchanged and nothing is drawn.
        if(frame > 9 && frame < digitRenderer.animData.animCount)
        {
            digitRenderer.setFrame(frame);
            if(align == 2 || align == 3)
                y -= digitRenderer.boxH0;
            if(align == 1 || align == 3)
                drawX -= digitRenderer.boxW0;
            switch(align)
            {
            case 0:
            case 2:
                digitRenderer.setFrame(frame);
                digitRenderer.applyBoxes(drawX, y);
                drawX += digitRenderer.boxW0;
                break;

            case 1:
            case 3:
                digitRenderer.setFrame(frame);
                digitRenderer.applyBoxes(drawX, y);
                // A right-anchored glyph returns its own left edge (x minus its width), so the
                // digits that follow sit to its left.
                break;
            }
        }
        return drawX;
    }

    /**
     * The effect argument is not stored; starting only raises the flag that triggerEffect and
     * updateEffect check.
     */
    public static void startEffect(int effect)
    {
        effectRunning = true;
    }

    public static void triggerEffect(int value)
    {
        if(!effectRunning)
            return;
        // Stops the effect only when the value matches the preset effectTrigger; while the effect
        // is stopped, calls are ignored.
        if(value == effectTrigger)
            stopEffect();
    }

    public static void updateEffect()
    {
        if(!effectRunning)
            return;
        // While the effect runs, the pause Actor is reapplied on every update.
        pauseDisplay.applyPosition();
    }

    public static void stopEffect()
    {
        effectRunning = false;
    }

    public static void setHeaderText(String text)
    {
        setBuffer(headerText, text);
    }

    public static void refreshState()
    {
        if(refreshCounter != 0)
        {
        }
    }

    /**
     * type selects the bar layout. Types 0 and 1 use 24 bars marching from the left or right edge.
     * Type 2 uses 12 pairs converging from both edges. Type 3 uses 12 pairs spreading outward from
     * screenSize[8]. Bars are spaced maxLevel pixels apart. type must be 0 to 3, because
     * animationLevels is only allocated in those cases.
     */
    public static final void startAnimation(int type, boolean reverse, int speed, int color)
    {
        animating = true;
        animationStep = 0;
        animationSpeed = speed;
        animationCounter = 0;
        animationReverse = reverse;
        animationColor = color;
        switch(type)
        {
        case 0:
            animationLevels = new byte[24];
            animationStartX = 5;
            animationEndX = -1;
            animationStride = maxLevel;
            break;

        case 1:
            animationLevels = new byte[24];
            animationStartX = screenSize[4] - 5;
            animationEndX = -1;
            animationStride = -maxLevel;
            break;

        case 2:
            animationLevels = new byte[12];
            animationStartX = 5;
            animationEndX = screenSize[4] - 5;
            animationStride = -maxLevel;
            break;

        case 3:
            animationLevels = new byte[12];
            animationStartX = screenSize[8] - 5;
            animationEndX = screenSize[8] + 5;
            animationStride = maxLevel;
            break;
        }
        // In reverse, bars start at full width and shrink by 2 per update; otherwise they start at
        // zero and grow by 2. With maxLevel 10, each bar takes five updates to finish.
        if(reverse)
        {
            for(int i = 0; i < animationLevels.length; i++)
                animationLevels[i] = (byte)maxLevel;

            animationDelta = -2;
        } else
        {
            for(int i = 0; i < animationLevels.length; i++)
                animationLevels[i] = 0;

            animationDelta = 2;
        }
    }

    public static final void drawAnimation()
    {
        if(!animating)
            return;
        // Once isAnimationDone is true, later calls draw nothing until the animation is restarted
        // or stopped.
        if(!isAnimationDone())
        {
            // Every bar from index 0 up to animationStep moves one delta toward its target and is
            // clamped to [0, maxLevel]. Later bars start later, which produces a wave.
            for(int step = animationStep; step >= 0; step--)
                if(step <= animationLevels.length - 1)
                    animationLevels[step] = (byte)Math.max(0, Math.min(maxLevel, animationLevels[step] + animationDelta));

            // Each bar is a full-height column centred on its position, with width equal to its
            // level. A positive animationEndX draws a mirrored second column per index; otherwise
            // only the single series from animationStartX is drawn.
            for(int index = 0; index < animationLevels.length; index++)
                if(animationEndX > 0)
                {
                    fillRectColor((animationStartX - animationStride * index) - (animationLevels[index] >> 1), 0, animationLevels[index], screenSize[5], animationColor);
                    fillRectColor((animationEndX + animationStride * index) - (animationLevels[index] >> 1), 0, animationLevels[index], screenSize[5], animationColor);
                } else
                {
                    fillRectColor((animationStartX + animationStride * index) - (animationLevels[index] >> 1), 0, animationLevels[index], screenSize[5], animationColor);
                }

            // With speed 1 and 24 bars, the last bar starts on the 24th call and fills on the
            // 28th, which ends the animation.
            animationStep += animationSpeed;
            canvas.currentGraphics.setClip(0, 0, screenSize[4], screenSize[5]);
        }
    }

    public static final boolean isAnimationDone()
    {
        // Completion is judged by the last bar alone, since it is the last to start moving. When
        // no animation is active, the result is true, so waiting callers proceed.
        if(animating)
            return animationDelta < 0 && animationLevels[animationLevels.length - 1] <= 0 || animationDelta > 0 && animationLevels[animationLevels.length - 1] >= maxLevel;
        else
            return true;
    }

    public static final void stopAnimation()
    {
        animating = false;
        animationLevels = null;
    }

    /**
     * File layout: a short count of chars that fill secondaryText. Then two tables, each with an
     * int entry count, an int total char count, and per entry an unsigned short length followed by
     * that many chars. Offsets are prefix sums stored as shorts, so each table's total must stay
     * within 32767 chars.
     */
    static void loadTextTable()
    {
        try
        {
            resourceStream = openResource("/res/date/t.dat");
            short count = resourceStream.readShort();
            secondaryText.delete(0, secondaryText.length());
            for(int i = 0; i < count; i++)
                secondaryText.append(resourceStream.readChar());

            textCount = resourceStream.readInt();
            int textBufferSize = resourceStream.readInt();
            textOffsets = new short[textCount + 1];
            textOffsets[0] = 0;
            textData = new char[textBufferSize];
            for(int i = 0; i < textCount; i++)
            {
                int len = resourceStream.readShort() & 0xffff;
                for(int j = 0; j < len; j++)
                    textData[textOffsets[i] + j] = resourceStream.readChar();

                // Entry i occupies [textOffsets[i], textOffsets[i+1]); for lengths 3 and 4 the
                // offsets are 0, 3 and 7.
                textOffsets[i + 1] = (short)(textOffsets[i] + len);
            }

            textCount2 = resourceStream.readInt();
            int secondaryBufferSize = resourceStream.readInt();
            secondaryTextOffsets = new short[textCount2 + 1];
            secondaryTextOffsets[0] = 0;
            secondaryTextData = new char[secondaryBufferSize];
            for(int i = 0; i < textCount2; i++)
            {
                int len = resourceStream.readShort() & 0xffff;
                for(int j = 0; j < len; j++)
                    secondaryTextData[secondaryTextOffsets[i] + j] = resourceStream.readChar();

                secondaryTextOffsets[i + 1] = (short)(secondaryTextOffsets[i] + len);
            }

            resourceStream.close();
            resourceStream = null;
        }
        catch(Exception ex)
        {
            System.out.println("Error! == LoadText");
        }
    }

    /**
     * Copies entry id into the shared textBuffer and returns a new String. A negative id yields an
     * empty string. id must be below textCount, because textOffsets[id + 1] is read.
     */
    static String getText(int id)
    {
        textBuffer.delete(0, textBuffer.length());
        if(id < 0)
        {
            return textBuffer.toString();
        } else
        {
            for(int pos = textOffsets[id]; pos < textOffsets[id + 1]; pos++)
                textBuffer.append(textData[pos]);

            return textBuffer.toString();
        }
    }

    /**
     * Same lookup as getText, but on the second table, and it shares the same textBuffer.
     */
    static String getSecondaryText(int id)
    {
        textBuffer.delete(0, textBuffer.length());
        if(id < 0)
        {
            return textBuffer.toString();
        } else
        {
            for(int pos = secondaryTextOffsets[id]; pos < secondaryTextOffsets[id + 1]; pos++)
                textBuffer.append(secondaryTextData[pos]);

            return textBuffer.toString();
        }
    }

    /**
     * Clears the buffer and refills it, so the buffer object itself stays shared and only its
     * contents change.
     */
    static void setBuffer(StringBuffer buffer, String text)
    {
        buffer.delete(0, buffer.length());
        buffer.append(text);
    }

    /**
     * The file holds an int image count, a table of that many int offsets, and then the image
     * records. The offsets are byte distances from the end of the table. Each call reopens the
     * file from the start. A negative index loads every image in sequence. An index at or above
     * the count loads nothing.
     */
    static void loadImages(int index)
    {
        try
        {
            resourceStream = openResource("/res/date/p.dat");
            imageCount = resourceStream.readInt();
            // The images array and offset table are built once and kept across calls; later calls
            // skip the table bytes instead of rereading them.
            if(images == null)
                images = new Image[imageCount];
            if(imageOffsets == null)
            {
                imageOffsets = new int[imageCount];
                imageOffsets[0] = 0;
                for(int i = 0; i < imageCount; i++)
                    imageOffsets[i] = resourceStream.readInt();

            } else
            {
                resourceStream.skipBytes(imageCount * 4);
            }
            if(index < 0)
            {
                for(int i = 0; i < imageCount; i++)
                    images[i] = readImage(resourceStream);

            } else
            if(index < imageCount)
            {
                // Skipping from the end of the offset table lands on the requested record, so only
                // that image is decoded.
                resourceStream.skipBytes(imageOffsets[index]);
                images[index] = readImage(resourceStream);
            }
            resourceStream.close();
            resourceStream = null;
        }
        catch(Exception ex)
        {
            System.out.println("Error! === LoadImage");
        }
    }

    // Rebuilds a full PNG by wrapping the stored chunk data with the PNG signature and IEND chunk
    static Image readImage(DataInputStream stream)
        throws Exception
    {
        int length = stream.readInt();
        // The extra 20 bytes hold the 8-byte prefix and the 12-byte suffix. A record of 100 bytes
        // becomes 120: prefix at 0 to 7, stored bytes at 8 to 107, suffix at 108 to 119.
        byte data[] = new byte[length + 20];
        System.arraycopy(pngHeader, 0, data, 0, 8);
        stream.readFully(data, 8, length);
        System.arraycopy(pngFooter, 0, data, length + 8, 12);
        return Image.createImage(data, 0, data.length);
    }

    /**
     * The record holds an int length, then three shorts (row count, row size, patch offset), then
     * row-count rows of row-size bytes, then the image body. The row chosen by frameIndex is
     * copied over the body at the patch offset before decoding, so one body yields several images.
     */
    static Image readImageFrame(DataInputStream stream, int frameIndex)
        throws Exception
    {
        int length = stream.readInt();
        short rowCount = stream.readShort();
        short rowBytes = stream.readShort();
        short dataOffset = stream.readShort();
        int rowTableSize = rowBytes * rowCount;
        stream.skipBytes(frameIndex * rowBytes);
        byte row[] = new byte[rowBytes];
        stream.readFully(row);
        stream.skipBytes((rowCount - frameIndex - 1) * rowBytes);
        // length counts the 6 header bytes and the row table, so both are subtracted. With length
        // 1000, 4 rows of 12 bytes, the body is 1000 - 6 - 48 = 946 bytes.
        byte frameData[] = new byte[(length - 6) - rowTableSize];
        stream.readFully(frameData);
        System.arraycopy(row, 0, frameData, dataOffset, rowBytes);
        return Image.createImage(frameData, 0, frameData.length);
    }

    /**
     * Uses the same layout as readImageFrame, but without the leading length and taken from an
     * array. The chosen row is written over the body in place, so the caller's array is modified.
     * Each call overwrites the patch area with its own frame's row.
     */
    static Image extractImageFrame(byte data[], int frameIndex)
        throws Exception
    {
        int offset = 0;
        int rowCount = readInt16(data, offset);
        offset += 2;
        int rowBytes = readInt16(data, offset);
        offset += 2;
        int bodyOffset = readInt16(data, offset);
        int rowTableSize = rowBytes * rowCount;
        System.arraycopy(data, 6 + frameIndex * rowBytes, data, (6 + rowTableSize) + bodyOffset, rowBytes);
        return Image.createImage(data, 6 + rowTableSize, data.length - (6 + rowTableSize));
    }

    static int readInt32(byte data[], int offset)
    {
        // Big-endian; the increments only advance the local copy of offset, so the caller's index
        // is unchanged.
        return ((data[offset++] & 0xff) << 24) + ((data[offset++] & 0xff) << 16) + ((data[offset++] & 0xff) << 8) + (data[offset++] & 0xff);
    }

    static int readInt16(byte data[], int offset)
    {
        // Big-endian and unsigned, giving 0 to 65535.
        return ((data[offset++] & 0xff) << 8) + (data[offset++] & 0xff);
    }

    /**
     * The file holds a short count followed by that many records. Each AnimSet reads its own
     * bytes, so records must be parsed in file order. Unlike the other loaders, failures print a
     * stack trace.
     */
    public static void loadRecords()
    {
        try
        {
            resourceStream = openResource("/res/date/a.dat");
            recordCount = resourceStream.readShort();
            records = new AnimSet[recordCount];
            for(int i = 0; i < recordCount; i++)
            {
                records[i] = new AnimSet();
                records[i].readFrom(resourceStream);
            }

            resourceStream.close();
            resourceStream = null;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    static boolean hasBitOne(int flags){
        if ((flags & 1) != 0)
            return true;
        else return false;
    }

    /**
     * Bit 1 marks a horizontal flip and swaps 90 with 270. Bit 4 wins over bit 8, which wins over
     * bit 0x10.
     */
    static int rotationFromFlags(int flags)
    {
        boolean flipX = hasBitOne(flags);
        if((flags & 4) != 0)
            return flipX ? 90 : 270;
        if((flags & 8) != 0)
            return 180;
        if((flags & 0x10) != 0)
            return flipX ? 270 : 90;
        else
            return 0;
    }

    /**
     * Draws the region (regionX, regionY, regionW, regionH) of images[imageIndex] at (x + offsetX,
     * y + offsetY). It applies the rotation and flip taken from flags. mirrored also reflects the
     * drawing around x and toggles the flip.
     */
    static void drawRotatedImage(int x, int y, int offsetX, int offsetY, int regionX, int regionY, int regionW, int regionH, int flags, int imageIndex, boolean mirrored)
    {
        int transform = 0;
        int rotation = rotationFromFlags(flags);
        boolean flipX = hasBitOne(flags);
        int newRegionX = regionX;
        int newRegionY = regionY;
        int newRegionW = regionW;
        int newRegionH = regionH;
        int width = images[imageIndex].getWidth();
        int height = images[imageIndex].getHeight();
        if(mirrored)
            flipX = !flipX;
        int dstX;
        int dstY;
        if(rotation != 0)
        {
            switch(rotation)
            {
            // Maps the source region into the rotated image's coordinates and swaps width and
            // height, using XOR. For a 40x20 image with region (5, 2, 10, 6), the region becomes
            // (2, 25, 6, 10) in a 20x40 frame.
            case 90:
                newRegionX = regionY;
                newRegionY = width - (regionX + regionW);
                newRegionW = regionH;
                newRegionH = regionW;
                width ^= height;
                height = width ^ height;
                width ^= height;
                // 0x5a, 0xb4 and 0x10e equal 90, 180 and 270, the rotation values passed to the
                // DirectGraphics drawImage call.
                transform |= 0x5a;
                break;

            case 180: 
                newRegionX = width - (regionX + regionW);
                newRegionY = height - (regionY + regionH);
                transform |= 0xb4;
                break;

            case 270: 
                newRegionX = height - (regionY + regionH);
                newRegionY = regionX;
                newRegionW = regionH;
                newRegionH = regionW;
                width ^= height;
                height = width ^ height;
                width ^= height;
                transform |= 0x10e;
                break;
            }
            regionX = newRegionX;
            regionY = newRegionY;
            regionW = newRegionW;
            regionH = newRegionH;
        }
        if(flipX)
        {
            transform |= DirectGraphics.FLIP_HORIZONTAL;
            // The flip is applied after rotation, so the region is mirrored within the
            // already-rotated width.
            regionX = width - (regionX + regionW);
        }
        // When mirrored, the offset is measured leftwards from x, and the region's right edge
        // lands at x - offsetX.
        if(mirrored)
            dstX = x - (offsetX + regionW);
        else
            dstX = x + offsetX;
        dstY = y + offsetY;
        canvas.currentGraphics.setClip(0, 0, screenSize[4], screenSize[5]);
        // Regions entirely off screen are skipped; the clip was already reset to full screen.
        if(!rectsOverlap(0, 0, screenSize[4], screenSize[5], dstX, dstY, regionW, regionH))
            return;
        // Clipping to the destination box, and then drawing the whole image shifted by the
        // region's origin, shows only the wanted region.
        canvas.currentGraphics.clipRect(dstX, dstY, regionW, regionH);
        if(transform == 0)
        {
            // With no transform, the plain MIDP drawImage is enough.
            canvas.currentGraphics.drawImage(images[imageIndex], dstX - regionX, dstY - regionY, Graphics.TOP | Graphics.LEFT);
        } else
        {
            DirectUtils.getDirectGraphics(canvas.currentGraphics).drawImage(images[imageIndex], dstX - regionX, dstY - regionY, Graphics.TOP | Graphics.LEFT, transform);
        }
        // Restores the full-screen clip for the next drawing call.
        canvas.currentGraphics.setClip(0, 0, screenSize[4], screenSize[5]);
    }

    /**
     * Must be assigned before any drawing helper runs; every fill, clip and blit goes through its
     * currentGraphics.
     */
    static GameCanvas canvas;
    /**
     * Index 4 is used as the drawing width and index 5 as the height. Index 8 is the centre column
     * of the type 3 animation.
     */
    static int screenSize[];
    static boolean loaded;
    static boolean active;
    static boolean ready;
    static boolean visible;
    static Font font;
    static Font smallFont;
    static Random random;
    /**
     * Shared by all loaders. Each loader nulls it after closing, but a failed load leaves the
     * stream unclosed.
     */
    static DataInputStream resourceStream;
    static ByteArrayInputStream inputBuffer;
    static DataOutputStream outputStream;
    static ByteArrayOutputStream outputBuffer;
    /**
     * Quarter-wave lookup table with entries 0 to 90, indexed by whole degrees.
     */
    static int sinTable[];
    /**
     * Digit and separator glyphs are frames of this Actor; frames 0 to 9 are digits.
     */
    static Actor digitRenderer;
    static Actor timerDisplay;
    static Actor scoreDisplay;
    static Actor levelDisplay;
    static Actor lifeDisplay;
    static Actor hintDisplay;
    static Actor messageDisplay;
    static Actor pauseDisplay;
    public static long startTime;
    public static long tickCounter;
    public static int seconds;
    public static int ticks;
    public static int totalFrames;
    public static boolean enabled;
    public static boolean effectRunning;
    public static int effectTrigger;
    public static int selectedIndex;
    public static int pendingLevel;
    public static int pendingScore;
    public static int refreshCounter;
    public static int lastValue;
    public static int lastIndex;
    public static boolean dirty;
    public static int colorPrimary;
    public static int colorSecondary;
    public static boolean animating = false;
    public static boolean animationReverse;
    public static int animationStep;
    public static int animationSpeed;
    /**
     * One width per bar, from 0 to maxLevel; null when no animation is set up.
     */
    public static byte animationLevels[];
    public static int animationStartX;
    public static int animationEndX;
    public static int animationStride;
    public static int animationCounter;
    public static int animationDelta;
    /**
     * Upper bar width, and also the spacing between bars in the transition.
     */
    public static int maxLevel;
    public static int animationColor;
    public static int pendingTransition;
    static char specialChars[];
    static StringBuffer headerText;
    static StringBuffer secondaryText;
    static StringBuffer scratchText;
    static StringBuffer textBuffer;
    static char secondaryTextData[];
    static char textData[];
    /**
     * Prefix-sum offsets into textData, with one more entry than textCount.
     */
    static short textOffsets[];
    static short secondaryTextOffsets[];
    static int textCount;
    static int textCount2;
    static Image images[];
    static int imageCount;
    /**
     * Per-image byte offsets, measured from the end of the offset table in the image file; cached
     * after the first load.
     */
    static int imageOffsets[];
    static byte pngHeader[];
    static byte pngFooter[];
    static byte imageBuffer[];
    static AnimSet records[];
    static int recordCount;

}
