/**
 * Base animated object: the current frame's three box sets are loaded with each frame, and type
 * holds the animation set index.
 */
public class Actor {
    /**
     * Copy of type used to index GameUtil.records; it changes only when setAnim gets non-negative
     * arguments.
     */
    int mapIndex;
    int flags;
    /**
     * Stays null until setAnim succeeds; setFrame with a non-negative id, loadFrame, advanceFrame
     * and restartAnim all dereference it, so calling them before setAnim throws
     * NullPointerException.
     */
    AnimSet animData = null;
    /**
     * Frame number inside animData for the current step, or -1 when there is none; applyBoxes
     * neither draws nor advances while it is negative.
     */
    int frameId;
    int animId;
    /**
     * Position inside the current animation's frame list; frameTotal is that list's length.
     */
    int frameIndex;
    int frameTotal;
    /**
     * Ticks the current frame is held, counted by frameTimer from 1; both are bytes, so only
     * durations up to 127 keep their value.
     */
    byte frameDuration;
    byte frameTimer;
    int posX;
    int posY;
    int hitRange;
    /**
     * Set when advanceFrame or seekFrame runs past the last frame; checkEnded restarts the
     * animation only if loopAnim is also set.
     */
    boolean animEnded = false;
    boolean skipAdvance = false;
    boolean loopAnim = true;
    boolean mirrored = false;
    boolean visible = true;
    boolean collidable = true;
    /**
     * Number of boxes in each of the three sets for the current frame, which is the array length
     * divided by four.
     */
    short boxCount0;
    short boxCount1;
    short boxCount2;
    /**
     * boxX0 to boxH0 hold one box of this set in world coordinates; loadFrame, setBox and overlaps
     * recompute them, and overlaps leaves them on the last box it tested.
     */
    short[] boxes0;
    int boxX0;
    int boxY0;
    int boxW0;
    int boxH0;
    short[] boxes1;
    int boxX1;
    int boxY1;
    int boxW1;
    int boxH1;
    short[] boxes2;
    int boxX2;
    int boxY2;
    int boxW2;
    int boxH2;
    int unusedB;
    int unusedNull;
    int unusedD;
    int unusedR;
    /**
     * The animation set index last given to setAnim; it is stored even when setAnim returns early
     * on negative input.
     */
    int type;
    int stateIndex;

    public Actor() {
    }

    public Actor(int animIndex, int frame) {
        this();
        setAnim(animIndex, frame);
    }

    void clearAnim() {
        this.animData = null;
    }

    /**
     * Example: setAnim(3, 0) stores 3 in type and mapIndex, takes GameUtil.records[3] as animData
     * and starts animation 0. A negative argument still overwrites type but leaves animData and
     * the frame state unchanged.
     */
    void setAnim(int animIndex, int frame) {
        this.type = animIndex;
        if (this.type < 0 || frame < 0) {
            return;
        }
        this.mapIndex = this.type;
        this.animData = GameUtil.records[this.mapIndex];
        setFrame(frame);
    }

    /**
     * The parameter selects an animation, not a frame. A negative id sets every frame field to -1
     * or 0 and clears the boxes, so drawing stops and the next advanceFrame marks the animation
     * ended.
     */
    void setFrame(int animId) {
        this.animEnded = false;
        if (animId < 0) {
            this.animId = -1;
            this.frameTotal = 0;
            this.frameIndex = -1;
            this.frameId = -1;
            clearBoxes();
            resetTimer();
        } else {
            this.animId = animId;
            this.frameTotal = this.animData.animFrames[this.animId].length;
            this.frameIndex = 0;
            this.frameId = this.animData.getAnimFrame(this.animId, this.frameIndex);
            this.frameDuration = (byte) this.animData.getFrameDuration(this.animId, this.frameIndex);
            // Starting the timer at 1 means a frame with duration 1 is left on the very next
            // advanceFrame.
            this.frameTimer = 1;
            loadFrame(this.frameId);
        }
    }

    void setPos(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    void setStateIndex(int stateIndex) {
        this.stateIndex = stateIndex;
    }

    /**
     * These int setters treat any non-zero value as true.
     */
    void setVisible(int value) {
        this.visible = (value != 0);
    }

    void setCollidable(int value) {
        this.collidable = (value != 0);
    }

    void setLoop(int value) {
        this.loopAnim = (value != 0);
    }

    void setSkipAdvance(int value) {
        this.skipAdvance = (value != 0);
    }

    void setMirrored(int value) {
        this.mirrored = (value != 0);
    }

    /**
     * Zero counts keep drawBoxes and overlaps from indexing the nulled arrays.
     */
    void clearBoxes() {
        this.boxes0 = null;
        this.boxes1 = null;
        this.boxes2 = null;
        this.boxCount2 = 0;
        this.boxCount1 = 0;
        this.boxCount0 = 0;
    }

    /**
     * Recomputes the box rectangles from the current posX, posY and mirrored flag, so it must run
     * after the actor moves or flips.
     */
    void reloadFrame() {
        loadFrame(this.frameId);
    }

    // Box arrays hold four shorts per box: x offset, y offset, width, height
    void loadFrame(int frame) {
        if (frame < 0) {
            clearBoxes();
            return;
        }
        // The arrays are assigned, not copied, so any write into boxes0, boxes1 or boxes2 changes
        // animData's tables.
        this.boxes0 = this.animData.boxes0[frame];
        this.boxCount0 = (short) (this.boxes0.length / 4);
        this.boxes1 = this.animData.boxes1[frame];
        this.boxCount1 = (short) (this.boxes1.length / 4);
        this.boxes2 = this.animData.boxes2[frame];
        this.boxCount2 = (short) (this.boxes2.length / 4);
        // Only the first box of each set is loaded here. Mirroring reflects the box around posX:
        // with posX 100, x offset 4 and width 10, the box starts at 104 normally and at 100 - 14 =
        // 86 when mirrored, spanning 86 to 96.
        if (this.boxCount0 > 0) {
            short bx = this.boxes0[0];
            this.boxY0 = this.posY + this.boxes0[1];
            this.boxW0 = this.boxes0[2];
            this.boxH0 = this.boxes0[3];
            this.boxX0 = this.mirrored ? (this.posX - (bx + this.boxW0)) : (this.posX + bx);
        }
        if (this.boxCount1 > 0) {
            short bx = this.boxes1[0];
            this.boxY1 = this.posY + this.boxes1[1];
            this.boxW1 = this.boxes1[2];
            this.boxH1 = this.boxes1[3];
            this.boxX1 = this.mirrored ? (this.posX - (bx + this.boxW1)) : (this.posX + bx);
        }
        if (this.boxCount2 > 0) {
            short bx = this.boxes2[0];
            this.boxY2 = this.posY + this.boxes2[1];
            this.boxW2 = this.boxes2[2];
            this.boxH2 = this.boxes2[3];
            this.boxX2 = this.mirrored ? (this.posX - (bx + this.boxW2)) : (this.posX + bx);
        }
    }

    /**
     * reloadFrame first resets all three sets to their first box, then set 0's rectangle is
     * replaced by box boxIndex (offset boxIndex times 4, so box 2 starts at short 8); an index
     * past the count leaves box 0 in place.
     */
    void setBox(int boxIndex) {
        if (boxIndex < 0) {
            return;
        }
        reloadFrame();
        if (this.boxCount0 > 0 && boxIndex < this.boxCount0) {
            short bx = this.boxes0[boxIndex << 2];
            this.boxY0 = this.posY + this.boxes0[(boxIndex << 2) + 1];
            this.boxW0 = this.boxes0[(boxIndex << 2) + 2];
            this.boxH0 = this.boxes0[(boxIndex << 2) + 3];
            this.boxX0 = this.mirrored ? (this.posX - (bx + this.boxW0)) : (this.posX + bx);
        }
    }

    void resetTimer() {
        this.frameDuration = 1;
        this.frameTimer = 1;
    }

    /**
     * Any exception thrown while drawing or advancing is discarded.
     */
    public void applyPosition() {
        try {
            applyBoxes(this.posX, this.posY);
        } catch (Exception ex) {
        }
    }

    /**
     * Drawing comes before advancing, so each call shows the current frame and then moves the
     * animation one tick; x and y are shifted by the canvas offsetRect before drawing.
     */
    public void applyBoxes(int x, int y) throws Exception {
        if (this.frameId < 0) {
            return;
        }
        if (this.visible) {
            this.animData.drawFrame(GameUtil.canvas.offsetRect.x + x, GameUtil.canvas.offsetRect.y + y, this.frameId, this.mirrored);
        }
        if (!this.skipAdvance) {
            advanceFrame();
        }
    }

    /**
     * Outlines every box of all three sets relative to the given x and y, not posX and posY; set 0
     * uses one colour, and sets 1 and 2 share another.
     */
    public void drawBoxes(int x, int y) {
        for (int box = 0; box < this.boxCount0; ++box) {
            short bx = this.boxes0[box * 4];
            int by = y + this.boxes0[box * 4 + 1];
            short bw = this.boxes0[box * 4 + 2];
            short bh = this.boxes0[box * 4 + 3];
            int drawX = this.mirrored ? x - (bx + bw) : (x + bx);
            GameCanvas.currentGraphics.setColor(65280);
            GameCanvas.currentGraphics.drawRect(drawX, by, bw, bh);
        }
        for (int box = 0; box < this.boxCount1; ++box) {
            short bx = this.boxes1[box * 4];
            int by = y + this.boxes1[box * 4 + 1];
            short bw = this.boxes1[box * 4 + 2];
            short bh = this.boxes1[box * 4 + 3];
            int drawX = this.mirrored ? x - (bx + bw) : (x + bx);
            GameCanvas.currentGraphics.setColor(16711680);
            GameCanvas.currentGraphics.drawRect(drawX, by, bw, bh);
        }
        for (int box = 0; box < this.boxCount2; ++box) {
            short bx = this.boxes2[box * 4];
            int by = y + this.boxes2[box * 4 + 1];
            short bw = this.boxes2[box * 4 + 2];
            short bh = this.boxes2[box * 4 + 3];
            int drawX = this.mirrored ? x - (bx + bw) : (x + bx);
            GameCanvas.currentGraphics.setColor(16711680);
            GameCanvas.currentGraphics.drawRect(drawX, by, bw, bh);
        }
    }

    /**
     * Example with duration 3: the first two calls raise frameTimer to 2 and 3, and the third
     * finds 3 >= 3 and moves to the next frame, so each frame lasts duration calls. Past the end,
     * frameIndex stays on the last frame and animEnded is set, so that frame repeats until
     * restarted.
     */
    int advanceFrame() {
        if (this.frameIndex < 0 || this.frameId < 0) {
            this.frameTotal = 0;
            this.frameIndex = -1;
            this.frameId = -1;
            this.animEnded = true;
            return this.frameId;
        }
        if (this.frameTimer >= this.frameDuration) {
            ++this.frameIndex;
            this.frameTimer = 1;
        } else {
            ++this.frameTimer;
        }
        if (this.frameIndex >= this.frameTotal) {
            --this.frameIndex;
            this.animEnded = true;
        }
        this.frameId = this.animData.getAnimFrame(this.animId, this.frameIndex);
        this.frameDuration = (byte) this.animData.getFrameDuration(this.animId, this.frameIndex);
        loadFrame(this.frameId);
        return this.frameId;
    }

    int seekFrame(int frameIndex) {
        if (frameIndex < 0) {
            // A negative index picks a position from GameUtil.randomBelow(frameTotal); frameTimer
            // is not reset here.
            frameIndex = GameUtil.randomBelow(this.frameTotal);
        }
        this.frameIndex = frameIndex;
        if (this.frameIndex >= this.frameTotal) {
            this.frameIndex = this.frameTotal - 1;
            this.animEnded = true;
        }
        this.frameId = this.animData.getAnimFrame(this.animId, this.frameIndex);
        this.frameDuration = (byte) this.animData.getFrameDuration(this.animId, this.frameIndex);
        loadFrame(this.frameId);
        return this.frameId;
    }

    public void checkEnded() {
        if (this.animEnded && this.loopAnim) {
            restartAnim();
        }
    }

    /**
     * Only the index, frame id and ended flag are reset; the timer, duration and boxes keep their
     * old values until the next advanceFrame.
     */
    void restartAnim() {
        this.frameIndex = 0;
        this.frameId = this.animData.getAnimFrame(this.animId, this.frameIndex);
        this.animEnded = false;
    }

    /**
     * Returns false at once when this actor is not collidable; the other actor's collidable flag
     * is not checked. Modes not listed, including 2, also return false. The box fields of both
     * actors end up holding the last boxes tested.
     */
    boolean overlaps(Actor other, int mode) {
        if (this.collidable) {
            switch (mode) {
                // Mode 0: any box of this actor's set 0 overlapping any box of the other's set 0.
                case 0: {
                    for (int i = 0; i < this.boxCount0; ++i) {
                        short bx = this.boxes0[i * 4];
                        this.boxY0 = this.posY + this.boxes0[i * 4 + 1];
                        this.boxW0 = this.boxes0[i * 4 + 2];
                        this.boxH0 = this.boxes0[i * 4 + 3];
                        this.boxX0 = this.mirrored ? (this.posX - (bx + this.boxW0)) : (this.posX + bx);
                        for (int j = 0; j < other.boxCount0; ++j) {
                            short obx = other.boxes0[j * 4];
                            other.boxY0 = other.posY + other.boxes0[j * 4 + 1];
                            other.boxW0 = other.boxes0[j * 4 + 2];
                            other.boxH0 = other.boxes0[j * 4 + 3];
                            other.boxX0 = other.mirrored ? (other.posX - (obx + other.boxW0)) : (other.posX + obx);
                            if (GameUtil.rectsOverlap(this.boxX0, this.boxY0, this.boxW0, this.boxH0, other.boxX0, other.boxY0, other.boxW0, other.boxH0)) {
                                return true;
                            }
                        }
                    }
                    break;
                }
                // Mode 1: this actor's set 1 boxes against the other's set 0 boxes.
                case 1: {
                    for (int i = 0; i < this.boxCount1; ++i) {
                        short bx = this.boxes1[i * 4];
                        this.boxY1 = this.posY + this.boxes1[i * 4 + 1];
                        this.boxW1 = this.boxes1[i * 4 + 2];
                        this.boxH1 = this.boxes1[i * 4 + 3];
                        this.boxX1 = this.mirrored ? (this.posX - (bx + this.boxW1)) : (this.posX + bx);
                        for (int j = 0; j < other.boxCount0; ++j) {
                            short obx = other.boxes0[j * 4];
                            other.boxY0 = other.posY + other.boxes0[j * 4 + 1];
                            other.boxW0 = other.boxes0[j * 4 + 2];
                            other.boxH0 = other.boxes0[j * 4 + 3];
                            other.boxX0 = other.mirrored ? (other.posX - (obx + other.boxW0)) : (other.posX + obx);
                            if (GameUtil.rectsOverlap(this.boxX1, this.boxY1, this.boxW1, this.boxH1, other.boxX0, other.boxY0, other.boxW0, other.boxH0)) {
                                return true;
                            }
                        }
                    }
                    break;
                }
                // Mode 3: this actor's position point inside any of the other's set 0 boxes.
                case 3: {
                    for (int i = 0; i < other.boxCount0; ++i) {
                        short bx = other.boxes0[i * 4];
                        other.boxY0 = other.posY + other.boxes0[i * 4 + 1];
                        other.boxW0 = other.boxes0[i * 4 + 2];
                        other.boxH0 = other.boxes0[i * 4 + 3];
                        other.boxX0 = other.mirrored ? (other.posX - (bx + other.boxW0)) : (other.posX + bx);
                        if (GameUtil.isPointInRect(this.posX, this.posY, other.boxX0, other.boxY0, other.boxW0, other.boxH0)) {
                            return true;
                        }
                    }
                    break;
                }
                // Mode 4: the other actor's position inside any of this actor's set 0 boxes.
                case 4: {
                    for (int i = 0; i < this.boxCount0; ++i) {
                        short bx = this.boxes0[i * 4];
                        this.boxY0 = this.posY + this.boxes0[i * 4 + 1];
                        this.boxW0 = this.boxes0[i * 4 + 2];
                        this.boxH0 = this.boxes0[i * 4 + 3];
                        this.boxX0 = this.mirrored ? (this.posX - (bx + this.boxW0)) : (this.posX + bx);
                        if (GameUtil.isPointInRect(other.posX, other.posY, this.boxX0, this.boxY0, this.boxW0, this.boxH0)) {
                            return true;
                        }
                    }
                    break;
                }
                // Mode 5: the other actor's position inside any of this actor's set 1 boxes.
                case 5: {
                    for (int i = 0; i < this.boxCount1; ++i) {
                        short bx = this.boxes1[i * 4];
                        this.boxY1 = this.posY + this.boxes1[i * 4 + 1];
                        this.boxW1 = this.boxes1[i * 4 + 2];
                        this.boxH1 = this.boxes1[i * 4 + 3];
                        this.boxX1 = this.mirrored ? (this.posX - (bx + this.boxW1)) : (this.posX + bx);
                        if (GameUtil.isPointInRect(other.posX, other.posY, this.boxX1, this.boxY1, this.boxW1, this.boxH1)) {
                            return true;
                        }
                    }
                    break;
                }
                // Mode 6: this actor's position inside any of the other's set 1 boxes.
                case 6: {
                    for (int i = 0; i < other.boxCount1; ++i) {
                        short bx = other.boxes1[i * 4];
                        other.boxY1 = other.posY + other.boxes1[i * 4 + 1];
                        other.boxW1 = other.boxes1[i * 4 + 2];
                        other.boxH1 = other.boxes1[i * 4 + 3];
                        other.boxX1 = other.mirrored ? (other.posX - (bx + other.boxW1)) : (other.posX + bx);
                        if (GameUtil.isPointInRect(this.posX, this.posY, other.boxX1, other.boxY1, other.boxW1, other.boxH1)) {
                            return true;
                        }
                    }
                    break;
                }
            }
        }
        return false;
    }
}
