/*
 * Runs a three-slot matching board fed by four dispensers that sit on the slot boundaries. init
 * centres the slots within the board's x value and places the dispensers. linkSlots gives each
 * dispenser its neighbouring slots, so refreshNext can build its drop sequence from their types.
 * update runs each frame: it steps dispensers and slots, spawns a hazard every three seconds, and
 * moves all slots to the next variant column when every slot is empty or ten seconds pass after
 * the last match. Hits arrive through slotIndexAt or slotIndexAtX, which call handleSlotHit.
 * slots, dispensers and variants are static, so a new Board replaces them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Board extends SpriteAnimator implements GameView {
    /**
     * Three slots, placed left to right by init.
     */
    public static Slot[] slots;
    /**
     * Four dispensers, one at each slot boundary including both outer edges, so entries 0 and 3
     * each touch only one slot.
     */
    public static Dispenser[] dispensers;
    /**
     * Set by update once a match timeout has advanced the variant.
     */
    public boolean cycled;
    public int totalWidth;
    /**
     * Index into sequence of the dispenser that spawned last; it is advanced before each spawn, so
     * the first spawn uses sequence[1].
     */
    public int sequencePos;
    /**
     * Matches scored since the last variant change; while it is non-zero, update stops moving
     * lastMatchTime forward.
     */
    public int matches;
    /**
     * Current column of variants, shared by all slots.
     */
    public int variant;
    public int startX;
    /**
     * Read by Dispenser.paint to place the preview image: modes 0 and 1 measure from the dispenser
     * sheet height, modes 2 and 3 from the preview height.
     */
    public static int layoutMode;
    /**
     * Spawn order: sequencePos advances 1, 2, 3, 0, so the dispensers fire 2, 1, 3, 0 repeatedly.
     */
    public int[] sequence = {0, 2, 1, 3};
    /**
     * Row i lists the types slot i cycles through, and column variant gives every slot's current
     * type; all rows wrap at the length of row 0.
     */
    public static int[][] variants;
    public static Image backImage;
    public long lastStepTime;
    /**
     * Match timeout deadline: a match sets it ten seconds past now, and while matches is zero
     * update keeps it equal to the current time.
     */
    public long lastMatchTime;
    /**
     * Time of the latest update, used by handleSlotHit because hits carry no timestamp of their
     * own.
     */
    public long now;
    /**
     * Running x cursor during init; it ends at the right edge of the last slot.
     */
    public int originX;
    /**
     * Once finish sets it, update stops changing variants and Slot.update does nothing.
     */
    public boolean finished;

    /**
     * Copies each row of var so the board keeps its own table. The slot and dispenser arrays are
     * only allocated here; init fills them and must run before paint or update.
     */
    public Board(int x, int y, int mode, int[][] var) {
        this.position = new Motion();
        layoutMode = mode;
        this.finished = false;
        this.variant = 0;
        this.lastStepTime = 0L;
        this.sequencePos = 0;
        this.matches = 0;
        this.entityKind = 9;
        slots = new Slot[3];
        dispensers = new Dispenser[4];
        this.cycled = false;
        this.position.setX(x);
        this.position.setY(y);
        variants = new int[var.length][];
        for (int i = 0; i < var.length; i++) {
            variants[i] = new int[var[i].length];
            System.arraycopy(var[i], 0, variants[i], 0, var[i].length);
        }
    }

    /**
     * The board's x is treated as the available width, and the three slots are centred in it. For
     * x 240 and a frame width of 60, totalWidth is 180 and originX starts at 30. That puts
     * dispensers at 30, 90, 150 and 210 and slots at 30, 90 and 150. The slots sit 10 pixels below
     * half the dispenser sheet height.
     */
    public void init(Image sheetA, Image back, Image[] sheetB, Image[] sheetC, Image[] sheetD, Image cell, Image[] sheetE) {
        backImage = back;
        // Throwaway slot, built only to learn the frame width before the real slots exist.
        Slot tmp = new Slot(0, 0, variants[0][0], sheetC, sheetD, cell);
        totalWidth = slots.length * tmp.frameWidth;
        int cursor = (this.position.getX() - totalWidth) / 2;
        this.originX = cursor;
        this.startX = this.originX;
        int[][] path = {{-10, 10}};
        // Runs once per slot and puts each dispenser at the left edge of its slot; the fourth
        // dispenser goes at the right edge after the loop.
        for (int i = 0; i < dispensers.length - 1; i++) {
            dispensers[i] = new Dispenser(sheetA, this.originX, this.position.getY(), path, sheetE, sheetB);
            slots[i] = new Slot(this.originX, this.position.getY() + (sheetA.getHeight() >> 1) + 10, variants[i][this.variant], sheetC, sheetD, cell);
            this.originX += slots[i].frameWidth;
        }
        dispensers[3] = new Dispenser(sheetA, this.originX, this.position.getY(), path, sheetE, sheetB);
        // The links must exist before refreshNext, which reads slotLeft and slotRight.
        linkSlots();
        for (int i = 0; i < dispensers.length; i++) {
            dispensers[i].refreshNext();
        }
    }

    /**
     * The two outer dispensers have only one neighbour, so both of their links point to that slot
     * and their whole sequence comes from it.
     */
    public void linkSlots() {
        dispensers[0].slotLeft = slots[0];
        dispensers[0].slotRight = slots[0];
        dispensers[1].slotLeft = slots[0];
        dispensers[1].slotRight = slots[1];
        dispensers[2].slotLeft = slots[1];
        dispensers[2].slotRight = slots[2];
        dispensers[3].slotLeft = slots[2];
        dispensers[3].slotRight = slots[2];
    }

    /**
     * Draws the back image twice, anchored right at the first dispenser and left at the last, so
     * it flanks the row on the outside. Slots in state 4 (emptied or finished) are not drawn.
     */
    public void paint(Graphics g, int offsetX, int offsetY) {
        g.drawImage(backImage, dispensers[0].position.getX() - offsetX, dispensers[0].position.getY() - offsetY, 24);
        g.drawImage(backImage, dispensers[3].position.getX() - offsetX, dispensers[3].position.getY() - offsetY, 20);
        for (int i = 0; i < dispensers.length; i++) {
            dispensers[i].paint(g, offsetX, offsetY);
        }
        for (int i = 0; i < slots.length; i++) {
            if (slots[i].state != 4) {
                slots[i].paint(g, offsetX, offsetY);
            }
        }
    }

    /**
     * Applies a hazard of the given type to a slot in state 0 or 3. A matching type scores:
     * matches rises, the deadline moves ten seconds past now, and the slot enters state 2 to play
     * its clear animation. Otherwise, in state 0 only, a hazard equal to one end of the slot's
     * fromFrame/toFrame pair turns the slot to the other end. For example, a type 2 slot has the
     * pair 0 and 5, so a type 0 hazard turns it to 5.
     */
    public void handleSlotHit(int index, int type) {
        if (slots[index].state == 0 || slots[index].state == 3) {
            if (slots[index].type == type) {
                this.lastMatchTime = this.now + 10000L;
                this.matches++;
                slots[index].state = 2;
            } else if (slots[index].fromFrame == type && slots[index].state == 0) {
                slots[index].setType(slots[index].toFrame, true);
            } else if (slots[index].toFrame == type && slots[index].state == 0) {
                slots[index].setType(slots[index].fromFrame, true);
            }
        }
    }

    /**
     * Returns the index of the first visible slot that isNear accepts and applies the hit to it,
     * or -1 when no slot accepts. x is taken as a centre and shifted by half a frame to match the
     * slot's left-edge position.
     */
    public int slotIndexAt(int x, int y, int type) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i].state != 4 && slots[i].isNear(x - (slots[i].frameWidth >> 1), y)) {
                handleSlotHit(i, type);
                return i;
            }
        }
        return -1;
    }

    /**
     * Like slotIndexAt, but tests only horizontal alignment, so the hit's y plays no part.
     */
    public int slotIndexAtX(int x, int type) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i].state != 4 && slots[i].isAlignedX(x - (slots[i].frameWidth >> 1))) {
                handleSlotHit(i, type);
                return i;
            }
        }
        return -1;
    }

    /**
     * Dispensers move first, then each slot updates and the empty ones (type 10) are counted. A
     * slot that refilled itself sets pending, which makes every dispenser rebuild its sequence
     * from the new types.
     */
    public void update(long time, boolean skip) {
        int idleCount = 0;
        for (int i = 0; i < dispensers.length; i++) {
            dispensers[i].updatePosition();
        }
        // Stored before the slot updates so that hits handled until the next update see this time.
        this.now = time;
        for (int i = 0; i < slots.length; i++) {
            int prevState = slots[i].state;
            slots[i].update(time, i);
            if (slots[i].type == 10) {
                idleCount++;
            }
            if (slots[i].pending) {
                slots[i].pending = false;
                linkSlots();
                for (int d = 0; d < dispensers.length; d++) {
                    dispensers[d].refreshNext();
                }
            }
        }
        if (!this.finished) {
            // When every slot is empty, all slots move to the next variant column, wrapping after
            // the last, and the dispensers are refreshed. Unlike advanceVariant, this path plays
            // no wreath animation.
            if (idleCount == slots.length) {
                this.variant++;
                if (this.variant >= variants[0].length) {
                    this.variant = 0;
                }
                for (int i = 0; i < slots.length; i++) {
                    slots[i].variant = variants[i][this.variant];
                    slots[i].setType(variants[i][this.variant], true);
                }
                linkSlots();
                for (int d = 0; d < dispensers.length; d++) {
                    dispensers[d].refreshNext();
                }
            }
            // Ten seconds after the most recent match, matches is reset and the variant advances;
            // each new match pushes the deadline back.
            if (this.matches > 0 && time - this.lastMatchTime > 0L) {
                this.cycled = true;
                this.matches = 0;
                advanceVariant();
            }
        }
        // Keeps the deadline on the clock while nothing is matched, so the first match counts its
        // ten seconds from that moment.
        if (this.matches == 0) {
            this.lastMatchTime = time;
        }
        // One spawn every three seconds unless skip is set. lastStepTime starts at 0, so the first
        // update with a real clock time spawns at once.
        if (!skip && time - this.lastStepTime > 3000L) {
            this.lastStepTime = time;
            this.sequencePos++;
            // Wraps at four, the length of both dispensers and sequence.
            if (this.sequencePos >= dispensers.length) {
                this.sequencePos = 0;
            }
            dispensers[this.sequence[this.sequencePos]].spawn();
        }
    }

    /**
     * Ends play: state 4 hides every slot and makes it ignore hits, and finished stops slot
     * updates and variant changes.
     */
    public void finish() {
        this.finished = true;
        for (int i = 0; i < slots.length; i++) {
            slots[i].state = 4;
        }
    }

    /**
     * Moves every slot to the next variant column, wrapping to 0, and starts each slot's wreath
     * animation through state 5. State 5 is set after setType because setType resets the state.
     * counter is cleared because Slot.update counts wreath ticks in it. lastTick is taken from the
     * system clock, so the first wreath frame waits a full 200 ms.
     */
    public void advanceVariant() {
        this.variant++;
        if (this.variant >= variants[0].length) {
            this.variant = 0;
        }
        for (int i = 0; i < slots.length; i++) {
            slots[i].variantIndex = this.variant;
            slots[i].variant = variants[i][this.variant];
            slots[i].setType(variants[i][this.variant], true);
            slots[i].state = 5;
            slots[i].lastTick = System.currentTimeMillis();
            slots[i].counter = 0;
        }
        linkSlots();
        for (int d = 0; d < dispensers.length; d++) {
            dispensers[d].refreshNext();
        }
    }

    /**
     * Drops the static images, tables and array entries held for the board, its dispensers and its
     * slots, so they can be collected; the slot and dispenser arrays themselves remain.
     * Dispenser.variants is cleared on the first dispenser visited and skipped after that, because
     * it is then null.
     */
    public static void release() {
        Dispenser.imageSingle = null;
        Dispenser.imageDouble = null;
        Dispenser.imageTriple = null;
        variants = null;
        if (dispensers != null) {
            for (int i = 0; i < dispensers.length; i++) {
                if (dispensers[i] != null) {
                    dispensers[i].slotLeft = null;
                    dispensers[i].slotRight = null;
                    dispensers[i].sequence = null;
                    if (Dispenser.variants != null) {
                        for (int j = 0; j < Dispenser.variants.length; j++) {
                            Dispenser.variants[j] = null;
                        }
                        Dispenser.variants = null;
                    }
                    Dispenser.imageTriple = null;
                    Dispenser.imageSingle = null;
                    Dispenser.imageDouble = null;
                    if (dispensers[i].frames != null) {
                        for (int j = 0; j < dispensers[i].frames.length; j++) {
                            dispensers[i].frames[j] = null;
                        }
                    }
                    if (dispensers[i].image != null) {
                        dispensers[i].image = null;
                    }
                }
            }
        }
        if (slots != null) {
            for (int i = 0; i < slots.length; i++) {
                if (slots[i] != null) {
                    slots[i].cellImage = null;
                    slots[i].lastImage = null;
                    if (slots[i].variantFrames != null) {
                        for (int j = 0; j < slots[i].variantFrames.length; j++) {
                            slots[i].variantFrames[j] = null;
                        }
                    }
                    if (slots[i].frames != null) {
                        for (int j = 0; j < slots[i].frames.length; j++) {
                            slots[i].frames[j] = null;
                        }
                    }
                    if (slots[i].image != null) {
                        slots[i].image = null;
                    }
                }
            }
        }
    }

    /**
     * Drop point at a slot boundary. refreshNext builds a four-entry sequence of hazard types from
     * the two linked slots: entries 0–1 from the left slot, 2–3 from the right. spawn steps
     * through that sequence and queues a falling Hazard, and paint shows a preview of the next
     * type.
     */
    static class Dispenser extends SpriteAnimator implements GameView {
        /**
         * Sheets for hazard types 0, 1 and 5; being static, each new dispenser overwrites them for
         * all.
         */
        public static Image imageSingle;
        public static Image imageDouble;
        public static Image imageTriple;
        public Image[] frames;
        public int baseX;
        public int baseY;
        /**
         * Type shown as the preview and used when the sequence entry is 10; an entry of 10 is
         * replaced here by a random 0 or 1.
         */
        public int nextSlot;
        /**
         * Index of the last spawned entry; the preview is the entry after it, wrapping to 0.
         */
        public int seqPos;
        /**
         * Vertical view offset from the last paint, used by spawn to aim the drop relative to the
         * visible area.
         */
        public int paintY;
        public Slot slotLeft;
        public Slot slotRight;
        public int[] sequence;
        /**
         * Path table copied in by every constructor; because it is static, the last dispenser
         * built sets it for all.
         */
        public static int[][] variants;

        /**
         * Single-frame sprite at (x, y). baseY, where hazards start, is the vertical centre of the
         * sheet, and varSheets become the preview frames indexed by hazard type.
         */
        public Dispenser(Image sheet, int x, int y, int[][] path, Image[] varSheets, Image[] itemSheets) {
            this.position = new Motion();
            this.sequence = new int[4];
            imageSingle = itemSheets[0];
            imageDouble = itemSheets[1];
            imageTriple = itemSheets[2];
            this.image = sheet;
            variants = new int[path.length][];
            for (int i = 0; i < path.length; i++) {
                variants[i] = new int[path[i].length];
                System.arraycopy(path[i], 0, variants[i], 0, path[i].length);
            }
            this.frameCount = 1;
            this.frameWidth = this.image.getWidth();
            this.frameHeight = this.image.getHeight();
            this.index = 0;
            this.position.setX(x);
            this.position.setY(y);
            this.baseX = this.position.getX();
            this.baseY = y + (this.image.getHeight() / 2);
            this.mode = 0;
            this.radius = this.frameWidth >> 1;
            this.step = 1;
            this.frames = varSheets;
        }

        /**
         * Writes two entries at base from the slot's type. Types 3, 4 and 2 give the two hazard
         * types that can turn that slot (3 gives 0,1; 4 gives 5,1; 2 gives 5,0). Any other type,
         * including 10 for an empty slot, is written twice.
         */
        public void setSequenceFrom(Slot slot, int base) {
            if (slot.type == 3) {
                this.sequence[0 + base] = 0;
                this.sequence[1 + base] = 1;
            } else if (slot.type == 4) {
                this.sequence[0 + base] = 5;
                this.sequence[1 + base] = 1;
            } else if (slot.type == 2) {
                this.sequence[0 + base] = 5;
                this.sequence[1 + base] = 0;
            } else {
                this.sequence[0 + base] = slot.type;
                this.sequence[1 + base] = slot.type;
            }
        }

        /**
         * Rebuilds the sequence from the current neighbours and recomputes the preview without
         * changing seqPos. nextInt() % 2 is -1, 0 or 1, so Math.abs yields 0 or 1 for an
         * empty-slot entry.
         */
        public void refreshNext() {
            setSequenceFrom(this.slotLeft, 0);
            setSequenceFrom(this.slotRight, 2);
            if (this.seqPos + 1 >= this.sequence.length) {
                this.nextSlot = this.sequence[0];
            } else {
                this.nextSlot = this.sequence[this.seqPos + 1];
            }
            int rnd = GameDisplay.random.nextInt() % 2;
            if (this.nextSlot == 10) {
                this.nextSlot = Math.abs(rnd);
            }
        }

        /**
         * Draws the dispenser centred on its x, then the preview. The preview offset is: mode 0,
         * sheet height minus twelve preview heights; mode 1, sheet height minus two; modes 2 and
         * 3, one preview height; any other mode, none. offsetY is recorded for spawn.
         */
        public void paint(Graphics g, int offsetX, int offsetY) {
            this.paintY = offsetY;
            drawCurrent(g, this.position.getX() - offsetX, this.position.getY() - offsetY, 17);
            if (this.frames[this.nextSlot] != null) {
                int offY = 0;
                if (layoutMode == 0) {
                    offY = this.image.getHeight() - (this.frames[this.nextSlot].getHeight() * 12);
                } else if (layoutMode == 1) {
                    offY = this.image.getHeight() - (this.frames[this.nextSlot].getHeight() << 1);
                } else if (layoutMode == 2 || layoutMode == 3) {
                    offY = this.frames[this.nextSlot].getHeight();
                }
                g.drawImage(this.frames[this.nextSlot], this.position.getX() - offsetX, (this.position.getY() - offsetY) + offY, 17);
            }
        }

        /**
         * Advances seqPos with wraparound and spawns the hazard for that entry; an entry of 10
         * takes the previewed nextSlot. Types 0, 1 and 5 select the single, double and triple
         * sheet, with entityKind 5, 4 and 6. The hazard starts at baseX, baseY with the first path
         * row. It is sent toward four screen heights below the last paint offset over 300 steps
         * and added to the second task queue.
         */
        public void spawn() {
            Image img = null;
            int start = 0;
            this.seqPos++;
            if (this.seqPos >= this.sequence.length) {
                this.seqPos = 0;
            }
            int type = this.sequence[this.seqPos];
            boolean skip = false;
            if (type == 10) {
                skip = true;
                type = this.nextSlot;
            }
            switch (type) {
                case 0:
                    img = imageSingle;
                    start = 5;
                    break;
                case 1:
                    img = imageDouble;
                    start = 4;
                    break;
                case 5:
                    img = imageTriple;
                    start = 6;
                    break;
            }
            SpriteAnimator s = new Hazard(img, this.baseX, this.baseY, 10, start, variants[0]);
            s.entityKind = start;
            // Recomputes the preview for the entry after the new seqPos, exactly as refreshNext
            // does.
            if (this.seqPos + 1 >= this.sequence.length) {
                this.nextSlot = this.sequence[0];
            } else {
                this.nextSlot = this.sequence[this.seqPos + 1];
            }
            int rnd = GameDisplay.random.nextInt() % 2;
            if (this.nextSlot == 10) {
                this.nextSlot = Math.abs(rnd);
            }
            s.position.moveYTo(this.paintY + (GameCanvas.screenHeight * 4), 300);
            GameDisplay.taskQueues[1].addElement(s);
        }
    }

    /**
     * One target cell. Its type picks the frame strip, and its fromFrame/toFrame pair names the
     * hazard types that flip it. State drives its life: 0 normal; 3 turned, or holding its base
     * type; 2 clearing after a match; 4 empty and hidden; 5 playing the wreath after a board-wide
     * variant change. It is an inner class so it can read the board's finished flag.
     */
    class Slot extends SpriteAnimator implements GameView {
        /**
         * Base type the slot returns to after being turned, taken from the variant table.
         */
        public int variant;
        /**
         * fromFrame and toFrame are the two types a turned slot switches between; both are 11 when
         * the base type has no pair.
         */
        public int fromFrame;
        public int toFrame;
        public int type;
        public int state;
        /**
         * Counts update calls while clearing and 200 ms ticks during the wreath; advanceVariant
         * resets it.
         */
        public int counter;
        /**
         * Start of the current turned or empty phase, used for the 10 s and 1.5 s timeouts.
         */
        public long stateTime;
        public long lastTick;
        public int animCounter;
        /**
         * While true, the hint sprite plays once over the slot, showing the type it just left.
         */
        public boolean showingHint;
        /**
         * Set when the slot refills itself, so Board.update relinks and refreshes the dispensers.
         */
        public boolean pending;
        public Image cellImage;
        public Image lastImage;
        /**
         * Position in this slot's own variant row, advanced on each refill; advanceVariant syncs
         * it to the board's column.
         */
        public int variantIndex;
        public SpriteAnimator wreath;
        public SpriteAnimator hint;
        public Image[] frames;
        public Image[] variantFrames;
        private final Board owner;

        /**
         * setType must run before radius is set, because it sets image and frameWidth from the
         * type; the wreath is then placed below that image. The hint starts on the last variant
         * frame, the one shown for an empty slot.
         */
        public Slot(int x, int y, int variant, Image[] main, Image[] variantSheets, Image cell) {
            this.owner = Board.this;
            this.position = new Motion();
            this.pending = false;
            this.frames = main;
            this.variant = variant;
            this.variantFrames = variantSheets;
            this.lastImage = this.variantFrames[this.variantFrames.length - 1];
            this.hint = new SpriteAnimator(this.lastImage, 3, 0);
            this.hint.position.setX(x);
            this.hint.position.setY(y);
            setType(this.variant, false);
            this.radius = this.frameWidth;
            this.state = 0;
            this.lastTick = 0L;
            this.position.setX(x);
            this.position.setY(y);
            this.cellImage = cell;
            this.wreath = new SpriteAnimator(this.cellImage, 3, 0);
            this.wreath.setSprite(GameDisplay.menuSprite, 3);
            this.wreath.position.setX(x);
            this.wreath.position.setY(y + this.image.getHeight());
            this.animCounter = 0;
            this.showingHint = false;
        }

        public void paint(Graphics g, int offsetX, int offsetY) {
            drawCurrent(g, this.position.getX() - offsetX, this.position.getY() - offsetY, 6);
            if (this.state == 5) {
                this.wreath.drawCurrent(g, this.wreath.position.getX() - offsetX, this.wreath.position.getY() - offsetY, 6);
            }
            if (this.showingHint) {
                this.hint.drawCurrent(g, this.hint.position.getX() - offsetX, this.hint.position.getY() - offsetY, 20);
            }
        }

        /**
         * Switches to a type and resets the sprite to frames 0–2 of a five-frame strip:
         * frames[type], or the last strip for type 10. With showHint, the hint shows the variant
         * frame of the type being left, read before type is overwritten. Type 10 leaves state
         * unchanged, which keeps an emptied slot in state 4. A non-pair type equal to the base
         * gives state 3 and the pair 11/11.
         */
        public void setType(int type, boolean showHint) {
            if (showHint) {
                if (this.type == 10) {
                    this.hint.image = this.variantFrames[this.variantFrames.length - 1];
                } else if (this.type < this.variantFrames.length) {
                    this.hint.image = this.variantFrames[this.type];
                }
                this.showingHint = true;
            }
            this.type = type;
            if (this.type != 10) {
                this.state = 0;
                switch (type) {
                    case 2:
                        this.fromFrame = 0;
                        this.toFrame = 5;
                        break;
                    case 3:
                        this.fromFrame = 0;
                        this.toFrame = 1;
                        break;
                    case 4:
                        this.fromFrame = 5;
                        this.toFrame = 1;
                        break;
                    default:
                        if (type != this.variant) {
                            break;// turned by a hazard: keeps the pair it turns back from
                        }
                        this.state = 3;
                        this.fromFrame = 11;
                        this.toFrame = 11;
                        break;
                }
            }
            if (this.type == 10) {
                this.image = this.frames[this.frames.length - 1];
            } else {
                this.image = this.frames[this.type];
            }
            this.frameCount = 5;
            this.frameWidth = this.image.getWidth() / this.frameCount;
            this.frameHeight = this.image.getHeight();
            setRange(0, 2);
            this.mode = 1;
            this.step = 1;
        }

        /**
         * Every 200 ms a tick advances the slot, the wreath in state 5 (back to state 0 after
         * wreath.frameCount ticks) and the hint (hidden after hint.frameCount ticks). The state
         * logic below runs on every call.
         */
        public void update(long time, int slotIndex) {
            if (!this.owner.finished) {
                if (time - this.lastTick > 200L) {
                    this.lastTick = time;
                    advance();
                    if (this.state == 5) {
                        this.counter++;
                        if (this.counter > this.wreath.frameCount) {
                            this.counter = 0;
                            this.state = 0;
                            this.wreath.index = 0;
                        } else {
                            this.wreath.advance();
                        }
                    }
                    if (this.showingHint) {
                        this.animCounter++;
                        if (this.animCounter > this.hint.frameCount) {
                            this.hint.index = 0;
                            this.animCounter = 0;
                            this.showingHint = false;
                        } else {
                            this.hint.advance();
                        }
                    }
                }
                updatePosition();
                // Clearing: frames 3–5 play for three update calls, then the slot empties with
                // state 4, type 10 and its timer started.
                if (this.state == 2) {
                    if (this.counter == 0) {
                        setRange(3, 5);
                    }
                    this.counter++;
                    if (this.counter >= 3) {
                        setRange(0, 2);
                        this.counter = 0;
                        this.state = 4;
                        setType(10, true);
                        this.stateTime = time;
                    } else {
                        advance();
                    }
                } else if (this.type == this.fromFrame || this.type == this.toFrame) {
                    if (this.state != 3) {
                        this.state = 3;
                        this.stateTime = time;
                    } else if (time - this.stateTime > 10000L) {
                        this.state = 0;
                        setType(this.variant, true);
                    }
                } else if ((this.state == 1 || this.state == 4) && time - this.stateTime > 1500L) {
                    this.pending = true;
                    this.state = 0;
                    this.variantIndex++;
                    if (this.variantIndex > variants[slotIndex].length - 1) {
                        this.variantIndex = 0;
                    }
                    this.variant = variants[slotIndex][this.variantIndex];
                    setType(this.variant, true);
                }
            }
        }
    }
}
