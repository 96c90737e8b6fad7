/*
 * Models one actor on the battle map and keeps most of its values in two index-addressed arrays:
 * stats (pixel x and y at 0 and 1, sprite row at 5, frame at 9) and state (tile at 0 and 1, home
 * tile at 2 and 3, script id at 7, facing at 8, action at 9). place and loadData set a unit up,
 * and update drives it on each tick. It advances the animation and then reacts to the action,
 * calling act to pick a move, attackTargets while attacking and die after the death animation. A
 * strike passes through isEnemyAt, calcDamage and takeDamage. paint draws the result, and save and
 * load share one field order.
 */
package game.battle;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Unit
{
    byte effectFrame = -1; /* Stores the current frame of the hit spark drawn over the sprite.*/
    byte effectFrames = 0; /* The amount of frames that belong to the hit spark.*/
    private byte questMarker = -1; /* The quest flag byte, selects the marker overlay drawn over this sprite.*/
    boolean aggressive = true; /* If true, the sprite takes part in fights.*/
    protected short stats[]; /* Various non-permanent attributes.*/
    protected byte state[]; /* Various semi-permanent attributes.*/
    protected int attributes[] = null; /* Various important permanent attributes.*/
    /**
     * Shared map that supplies the camera offsets, canvas assets, the player, sprite lists and
     * script state to most methods here.
     */
    protected WorldMap world;
    private boolean wasVisible; /* Result of the last check in isVisibleIn.*/
    protected short frames[][]; /* Stores the frame data for the sprite.*/
    protected int typeCode; /* Stores a variety of data from the frames for this sprite.*/
    protected short overlay[]; /* Array storing an overlay sprite for this sprite.*/
    protected int timer; /* Overlay animation delay in its low four bits.*/
    protected byte speedFactor; /* Multiplier for the overlay animation delay.*/
    protected byte animRate; /* Multiplier for the animation delay.*/
    private short strikeX1; /* Left edge of the current frame's strike area, relative to the sprite position.*/
    protected short strikeX2; /* Right edge of the current frame's strike area.*/
    private short strikeY1; /* Top edge of the current frame's strike area.*/
    protected short strikeY2; /* Bottom edge of the current frame's strike area.*/
    private short hurtX1, /* Left edge of the first frame's collision area, where the unit is hit, relative to the sprite position.*/
        hurtX2, /* Right edge of the first frame's collision area.*/
        hurtY1, /* Top edge of the first frame's collision area.*/
        hurtY2; /* Bottom edge of the first frame's collision area.*/
    private Vector effects = new Vector(); /* Effects that are being animated on top of this sprite.*/
    Vector statuses = new Vector(); /* Stores the KEYS for what statuses are active currently.*/
    boolean enraged = false; /* Flag for whether this sprite is enraged or not.*/
    boolean reflecting = false; /* Flag for whether this sprite reflects damage back to its attackers.*/
    int counter = 0; /* Reset whenever reflecting is switched.*/
    private boolean shielded = false; /* Set when skill 2 stuns the sprite in its hit animation; draws the shield sprite.*/
    public int pathIndex = 0; /* The current step in the path being carried out by the sprite.*/
    public int pathStep = 0; /* The amount of moves made towards the current path step.*/
    public int lastDir = 0; /* The last path direction that occurred.*/
    public Vector path = new Vector(); /* The currently calculated path.*/
    short skillChances[]; /* Skill ids and their cumulative chances in percent, read from the data table.*/
    /**
     * Percent chances for the five drop slots attributes[7] to attributes[11]. dropLoot rolls each
     * filled slot separately, so one death can drop several items.
     */
    public static final int DROP_CHANCES[] = {10, 7, 4, 2, 1};

    /**
     * Walks from the end so that removing an entry doesn't shift entries not yet checked. Every
     * copy of the key is removed, and a key that isn't present changes nothing.
     */
    protected final void removeStatus(int status)
    {
        for(int index = this.statuses.size() - 1; index >= 0; --index)
            if(((Integer)this.statuses.elementAt(index)).intValue() == status)
                this.statuses.removeElementAt(index);

    }

    /**
     * Counts of zero or less fall back to 12 stats and 20 state bytes. stats[5] = -1 means no
     * sprite row is selected, so the unit is inactive and paint draws nothing until setAction
     * picks a row. Both animation multipliers start at 1.
     */
    public Unit(WorldMap world, int statCount, int stateCount)
    {
        this.world = world;
        if(statCount <= 0)
            statCount = 12;

        if(stateCount <= 0)
            stateCount = 20;

        this.stats = new short[statCount];
        this.state = new byte[stateCount];
        this.stats[5] = -1;
        this.animRate = 1;
        this.speedFactor = 1;
    }

    /**
     * True when no sprite row is selected or when the action in state[9] is 3, the death action
     * that takeDamage and die set.
     */
    boolean isInactive(boolean strict)
    {
        if(this.stats[5] < 0)
            return true;
        else if(this.state[9] == 3)
            return true;
        else
            return false;
    }

    /**
     * Units with frames that are inactive never collide; units without frames skip that test. The
     * point from pixelToTile is boxed 8 units each way, so (40, 24) gives (32, 16, 48, 32), and
     * that box is checked against rect.
     */
    boolean collidesWith(short rect[])
    {
        if(this.frames != null && this.isInactive(false))
            return false;
        else
        {
            short point[] = this.world.pixelToTile(this.stats[0], this.stats[1], null, false);
            return GameCanvas.rectsOverlap(rect, new short[]
                {
                    (short)(point[0] - 8), (short)(point[1] - 8), (short)(point[0] + 8), (short)(point[1] + 8)
                });
        }
    }

    /**
     * Starts an action: the facing goes to state[8], the action to state[9], and stats[3] restarts
     * the frame-delay count. With frames, the sprite row is facing + 4 * action, so facing 1 with
     * action 2 (hit) picks row 9, and the frame restarts at 0.
     */
    void setAction(int direction, int animation)
    {
        // Any direction above 3 is replaced by a random one of the four.
        if(direction > 3)
            direction = WorldMap.randomBelow(4);
        this.stats[3] = 0;
        this.state[8] = (byte)direction;
        this.state[9] = (byte)animation;
        if(this.frames == null)
        {
            // Without frames no row exists, so the unit stays hidden and inactive.
            this.stats[5] = -1;
        }
        else
        {
            this.stats[9] = 0;
            // Kind 48 always shows row 0 with facing 0, whatever the action, and only action 6
            // keeps the shield drawn.
            if(this.getKind() == 48)
            {
                this.state[8] = 0;
                this.stats[5] = 0;
                if(this.state[9] != 6)
                    this.shielded = false;
            }
            else
            {
                // Action 6 holds the unit on the idle row for its facing and keeps shielded, which
                // attackTargets sets just before it enters this action.
                if(this.state[9] == 6)
                    this.stats[5] = this.state[8];
                else
                {
                    this.shielded = false;
                    this.stats[5] = (short)(this.state[8] + 4 * this.state[9]);
                }
                // Refreshes the strike box and animRate for frame 0 of the new row.
                this.loadFrame(this.stats[5], this.stats[9]);
            }
            // Hit and death push a floating number effect laid out as {lifetime, age, icon code,
            // value}. The lifetime is the icon sprite count, the icon code is 15 for a normal hit
            // and 14 after a critical (stats[8] = 1), and the value is the last damage in
            // stats[7]. update ages the entry and drops it when age reaches lifetime.
            if(this.state[9] == 2 || this.state[9] == 3)
            {
                this.effects.addElement(new short[]
                {
                    (short)GameCanvas.getSpriteCount(this.stats[8] == 0 ? this.world.canvas.altIconSprites : this.world.canvas.iconSprites), 0, (short)(this.stats[8] == 0 ? 15 : 14), this.stats[7]
                });
                // state[12] keeps the health bar on screen for 10 paints, or for 20 after a
                // critical.
                this.state[12] = (byte)(10 * (this.stats[8] == 0 ? 1 : 2));
            }
            // Only the hit action starts the spark, at frame 0. Its length is the frame count of
            // the normal or the critical spark, chosen by stats[8].
            if(animation == 2)
            {
                this.effectFrame = 0;
                this.effectFrames = (byte)GameCanvas.getSpriteCount(this.stats[8] == 0 ? this.world.canvas.hitSprite : this.world.canvas.critHitSprite);
            }
            else
            {
                this.effectFrame = -1;
            }
        }
    }

    /**
     * Puts the unit on a tile that also becomes its home tile in state[2] and state[3], which
     * revive returns to. tileToPixel fills the pixel position in stats[0] and stats[1]. The sprite
     * stays hidden (stats[5] = -1) until setAction picks a row.
     */
    final void place(int tileX, int tileY, int type, int scriptId, int kind)
    {
        this.state[0] = this.state[2] = (byte)tileX;
        this.state[1] = this.state[3] = (byte)tileY;
        // Clearing wasVisible makes the next isVisibleIn call that finds the unit visible raise
        // the redraw flag.
        this.wasVisible = false;
        this.overlay = null;
        this.world.tileToPixel(this.state[2], this.state[3], this.stats);
        this.state[7] = (byte)scriptId;
        this.stats[5] = -1;
        this.state[11] = (byte)kind;
        this.stats[6] = (short)type;
        // Type -1 keeps whatever frames and typeCode were set before. Otherwise they come from the
        // canvas tables, state[10] = 2 makes act wait two calls before moving, and computeRect
        // reads the hurt box from the first frame.
        if(type != -1)
        {
            this.typeCode = this.world.canvas.animIds[type];
            this.frames = this.world.canvas.animFrames[type];
            this.state[10] = 2;
            this.computeRect();
        }
        // stats[2] is the countdown that update runs for hidden units; a value of zero means it
        // never fires event 8.
        this.stats[2] = 0;
    }

    /**
     * Like place, this sets the pixel position and resets the home tile. moveBy and walking change
     * only the current tile.
     */
    final void setPosition(int tileX, int tileY, boolean immediate)
    {
        this.state[0] = this.state[2] = (byte)tileX;
        this.state[1] = this.state[3] = (byte)tileY;
        this.world.tileToPixel(this.state[2], this.state[3], this.stats);
    }

    /**
     * Fills attributes from row index of the unit table, and state[18] keeps that row for the kill
     * count in takeDamage. Text columns are skipped, so their slots stay 0.
     */
    final void loadData(int index)
    {
        if(index < 0)
            return;
        this.state[18] = (byte)index;
        // columnCount is the number of columns. Columns 2 to columnCount-2 map to attributes[0..],
        // column 1 holds digits and the last column holds the drop list.
        int columnCount = ((int[])Main.canvas.unitTable.elementAt(1)).length;
        // Slot 0 holds the remaining hit points and slot 17 their maximum. act reads slot 4 (chase
        // distance in tiles) and slot 6 through getRange. The attack code reads slot 1 (power),
        // slot 2 (critical chance) and slot 5 (hold ticks), and calcDamage reads slot 3. dropLoot
        // reads slots 7 to 11, and takeDamage reads slots 12 and 13.
        this.attributes = new int[18];
        for(int column = 2; column < columnCount - 1; column++)
            if(!GameCanvas.isTextCell(Main.canvas.unitTable, column))
                this.attributes[column - 2] = GameCanvas.readCellBits(Main.canvas.unitTable, index, column, 0, null, false);
        String cell[] = 
        {
            ""
        };
        GameCanvas.readCellBits(Main.canvas.unitTable, index, 1, 0, cell, false);
        // Column 1 is used only when it is longer than two characters. Its first three characters
        // are single digits for attributes[14] to attributes[16], so "132" gives 1, 3 and 2. A
        // non-digit in those places makes parseInt throw.
        if(cell[0].length() > 2)
        {
            for(int y = 0; y < 3; y++)
                this.attributes[y + 14] = Integer.parseInt(cell[0].substring(y, y + 1));

        }
        // Digit to percent: 3 becomes 30, the chance that attackOrCast picks from skillChances.
        this.attributes[15] *= 10;
        // Slot 17 keeps the starting hit points as the maximum used by revive, drawCapacity and
        // the threshold check in update.
        this.attributes[17] = this.attributes[0];
        cell = (new String[]
                {
                    ""
                });
        GameCanvas.readCellBits(Main.canvas.unitTable, index, columnCount - 1, 0, cell, false);
        // The last column alternates skill id and chance, split on '|'. Odd positions become
        // running totals, so "0|30|3|50" gives {0, 30, 3, 80}, and attackOrCast reads these pairs.
        if(cell[0].length() > 2)
        {
            cell = GameCanvas.splitBy(cell[0], '|');
            this.skillChances = new short[cell.length];
            short total = 0;
            for(int y = 0; y < this.skillChances.length; y++)
            {
                if(y % 2 == 1)
                {
                    this.skillChances[y] = (short)(total + Integer.parseInt(cell[y]));
                    total = this.skillChances[y];
                }
                else
                    this.skillChances[y] = (short)Integer.parseInt(cell[y]);
            }
        }
        else
            this.skillChances = null;
    }

    /**
     * Sort key for drawing order. Modes below 2 use the pixel y. Higher modes use the tile as row
     * * 100 + 100 - column, so tile (3, 5) gives 597: later rows sort after earlier ones, and
     * within a row lower columns sort later.
     */
    final int getDepth(int mode)
    {
        if(mode < 2)
            return this.stats[1];
        else
            return this.state[1] * 100 + 100 - this.state[0];
    }

    /**
     * Units with frames count as visible only while a sprite row is selected. Units without frames
     * are checked by tile against camera[2] to camera[5], widened by one tile on each side.
     * camera[6] and camera[7] shift map pixels to screen pixels before each bounds test.
     */
    final boolean isVisibleIn(short rect[])
    {
        boolean visible;
        if(visible = this.stats[5] >= 0 || this.frames == null)
        {
            if(this.frames == null)
                visible = this.state[0] >= this.world.camera[2] - 1 && this.state[0] < this.world.camera[4] + 1 && this.state[1] >= this.world.camera[3] - 1 && this.state[1] < this.world.camera[5] + 1;
            else if(this.stats[5] == 255)
            {
                short bounds[] = 
                {
                    0, 0, 0, 0
                };
                int px = this.stats[0] + this.world.camera[6];
                int py = this.stats[1] + this.world.camera[7];
                // Sprite 255 (loot) takes its bounds from frame 11 of digitSprites, the item icons.
                this.world.canvas.getFrameBounds(px, py, this.world.canvas.digitSprites, 11, bounds, 0);
                visible = GameCanvas.rectsOverlap(rect, bounds);
            }
            else
            {
                short bounds[] = 
                {
                    0, 0, 0, 0
                };
                int px = this.stats[0] + this.world.camera[6];
                int py = this.stats[1] + this.world.camera[7];
                short sprite[] = this.frames[this.stats[5]];
                // Clamps the frame to the row's last one, since stats[9] can point past the end of
                // a shorter row.
                int frame = Math.min(this.stats[9], sprite.length - 1);
                this.world.canvas.computeBounds(px, py, sprite[frame], bounds, -1);
                visible = GameCanvas.rectsOverlap(rect, bounds);
            }
        }
        // Only a change in visibility sets bit 4 of redrawFlags, so a unit that stays on screen or
        // off screen doesn't force a redraw.
        if(this.wasVisible != visible)
        {
            this.world.redrawFlags |= 4;
            this.wasVisible = visible;
        }
        return visible;
    }

    /**
     * Draws the current frame at the map position, shifted to the screen and against the shake
     * offset. Then it draws the hit spark, health bar, damage numbers and status icons. Nothing is
     * drawn without a sprite row.
     */
    void paint(Graphics gr, short clip[])
    {
        if(this.stats[5] < 0)
            return;
        int sx = this.stats[0] + this.world.camera[6] - this.world.shakeDx;
        int sy = this.stats[1] + this.world.camera[7] - this.world.shakeDy;
        this.world.canvas.drawSpriteFrame(gr, this.frames[this.stats[5]], sx, sy, Math.min(this.stats[9], this.frames[this.stats[5]].length - 1), -1, clip);
        // The hit spark advances one frame per paint and sits at the centre of the hurt box.
        if(this.effectFrame != -1 && this.state[9] == 2)
        {
            this.world.canvas.drawVectorSprite(gr, this.stats[8] == 0 ? this.world.canvas.hitSprite : this.world.canvas.critHitSprite, sx + (this.hurtX1 + this.hurtX2) / 2, sy + (this.hurtY1 + this.hurtY2) / 2, this.effectFrame, -1);
            this.effectFrame++;
            // After its last frame the spark ends by going back to -1.
            if(this.effectFrame == this.effectFrames)
                this.effectFrame = -1;
        }
        gr.setColor(255, 0, 0);
        short rect[] = 
        {
            0, 0, 0, 0
        };
        // rect takes the bounds of the first frame of row 0 at the origin. Its height places the
        // shield and reflect sprites, and its top places the health bar.
        this.world.canvas.computeBounds(0, 0, this.frames[0][0], rect, -1);
        // The hurt box width replaces the frame width only when both x edges are nonzero.
        if(this.hurtX1 != 0 && this.hurtX2 != 0)
        {
            rect[0] = this.hurtX1;
            rect[2] = this.hurtX2;
        }
        // Kind 0 never shows the bar. For other kinds, state[12] counts paints down to zero.
        if(this.getKind() != 0 && this.state[12] > 0)
        {
            this.state[12]--;
            this.drawCapacity(rect, gr);
        }
        // Damage numbers are drawn 10 pixels above the position, newest entry first.
        if(this.effects.size() > 0)
            for(int index = this.effects.size() - 1; index >= 0; index--)
            {
                short effect[] = (short[])this.effects.elementAt(index);
                this.world.canvas.drawIcon(gr, sx, sy - 10, effect);
            }
        if(this.statuses.size() > 0 || this.shielded || this.stats[11] > 0)
        {
            short bounds[] = 
            {
                0, 0, 0, 0
            };
            this.world.canvas.computeBounds(0, 0, this.frames[0][0], bounds, -1);
            // A single status icon is centred. With two or more, the first sits 10 pixels left and
            // every later one sits 10 pixels right. The icons switch between frames 0 and 1 every
            // 4 ticks.
            int iconOffset = this.statuses.size() == 1 ? 0 : 10;
            for(int index = 0; index < this.statuses.size(); index++)
            {
                int status = ((Integer)this.statuses.elementAt(index)).intValue();
                this.world.canvas.drawVectorSprite(gr, status == 1 ? this.world.canvas.rageSprite : this.world.canvas.armorSprite, index == 0 ? sx - iconOffset : sx + iconOffset, sy - (bounds[3] - bounds[1]), this.world.canvas.tick / 4 % 2, -1);
            }
            if(this.shielded)
                this.world.canvas.drawVectorSprite(gr, this.world.canvas.shieldSprite, sx, sy - (rect[3] - rect[1]), this.world.canvas.tick / 4 % ((short[])this.world.canvas.shieldSprite.elementAt(1)).length, -1);
            // stats[11] plays the reflect sprite backwards: the current value is the frame drawn,
            // and it then drops by one on each paint until it reaches zero.
            if(this.stats[11] > 0)
                this.world.canvas.drawVectorSprite(gr, this.world.canvas.reflectSprite, sx, sy - (rect[3] - rect[1]), this.stats[11]--, -1);
        }
    }

    /**
     * Draws the marker overlay at frame state[17], which update advances. Unlike paint, no shake
     * offset is applied.
     */
    void paintOverlay(Graphics g, short clip[])
    {
        if(this.overlay != null)
            this.world.canvas.drawSpriteFrame(g, this.overlay, this.stats[0] + this.world.camera[6], this.stats[1] + this.world.camera[7], Math.min(this.state[17], this.overlay.length - 1), -1, clip);
    }

    /**
     * Hook that update calls while the action is idle or walking; frameAdvanced is true when the
     * animation frame changed on this tick. It is empty here.
     */
    void onMove(int key, boolean frameAdvanced) {}

    /**
     * Puts the unit in its death state and hides it. If the unit was still visible and has a
     * script id in range, trigger 2 of that script runs. A script that stops before its end is
     * queued on pendingEvents with flag (0, 14) set.
     */
    void die()
    {
        this.timer = 0;
        this.overlay = null;
        this.effects.removeAllElements();
        this.state[9] = 3;
        if(this.stats[5] >= 0 && this.state[7] != 0 && this.state[7] < this.world.scripts.length)
        {
            // The sprite is hidden before the trigger runs, so a second die call won't run the
            // trigger again.
            this.stats[5] = -1;
            Effect effect = new Effect(this.state[7], 2, this.world.scriptState(-1, this.state[7], 0, false), this);
            this.world.runTrigger(effect);
            if(this.world.scripts[this.state[7]] != null && effect.cursor != this.world.scripts[this.state[7]].length)
            {
                this.world.pendingEvents.addElement(effect);
                this.world.flagVar(0, 14, true);
            }
        }
        // Sets all three redraw bits.
        this.world.redrawFlags = 7;
        this.state[9] = 3;
        this.state[12] = 0;
        this.stats[5] = -1;
    }

    /**
     * Reads fields in the same order that save writes them. The last readArray argument matches
     * the one writeArray got: 2 for the short arrays, 1 for the int array. state is read into the
     * array built by the constructor, so its length must match the saved one. frames, typeCode and
     * the hit boxes are not part of the stream.
     */
    void load(DataInputStream stream) throws IOException
    {
        this.stats = (short[])GameCanvas.readArray(stream, 0, 2);
        stream.read(this.state);
        this.attributes = (int[])GameCanvas.readArray(stream, 0, 1);
        this.overlay = (short[])GameCanvas.readArray(stream, 0, 2);
        this.timer = stream.readInt();
        this.skillChances = (short[])GameCanvas.readArray(stream, 0, 2);
    }

    /**
     * Writes stats, the raw state bytes, attributes, overlay, timer and skillChances; load must
     * read them in this same order.
     */
    void save(DataOutputStream stream) throws IOException
    {
        GameCanvas.writeArray(stream, this.stats, 2);
        stream.write(this.state);
        GameCanvas.writeArray(stream, this.attributes, 1);
        GameCanvas.writeArray(stream, this.overlay, 2);
        stream.writeInt(this.timer);
        GameCanvas.writeArray(stream, this.skillChances, 2);
    }

    /**
     * Reorders dirs so that the directions pointing at the target come first, then randomly
     * reverses the front group and the rest. As in directionTo, 0 means toward larger y, 1 larger
     * x, 2 smaller y and 3 smaller x. Positions are compared in pixels from stats[0] and stats[1].
     */
    final void shuffleDirections(byte dirs[], int targetX, int targetY)
    {
        for(byte s = 0; s < dirs.length; s++)
            dirs[s] = s;
        // frontCount counts how many target-facing directions were moved to the front.
        int frontCount = 0;
        // Each test moves one matching direction into the next front slot, and a diagonal target
        // can pass two tests. For dx = 10 and dy = 10, the larger-x test gives {1, 0, 2, 3}. The
        // larger-y test then swaps positions 1 and 0, giving {0, 1, 2, 3} with frontCount 2.
        if(targetX - this.stats[0] > 0 && targetX - this.stats[0] >= Math.abs(targetY - this.stats[1]))
        {
            byte tmp = dirs[0];
            dirs[0] = dirs[1];
            dirs[1] = tmp;
            frontCount++;
        }
        if(targetX - this.stats[0] < 0 && targetX - this.stats[0] <= -Math.abs(targetY - this.stats[1]))
        {
            byte tmp = dirs[frontCount];
            dirs[frontCount] = dirs[3];
            dirs[3] = tmp;
            frontCount++;
        }
        if(targetY - this.stats[1] > 0 && targetY - this.stats[1] >= Math.abs(targetX - this.stats[0]))
        {
            byte tmp = dirs[frontCount];
            dirs[frontCount] = dirs[0];
            dirs[0] = tmp;
            frontCount++;
        }
        if(targetY - this.stats[1] < 0 && targetY - this.stats[1] <= -Math.abs(targetX - this.stats[0]))
        {
            byte tmp = dirs[frontCount];
            dirs[frontCount] = dirs[2];
            dirs[2] = tmp;
            frontCount++;
        }
        // With two front directions this may swap them, at a 50% chance; with one or none it does
        // nothing.
        for(int i = 0; i < frontCount / 2; i++)
            if(WorldMap.randomBelow(2) > 0)
            {
                byte tmp = dirs[i];
                dirs[i] = dirs[frontCount - 1 - i];
                dirs[frontCount - 1 - i] = tmp;
            }

        // For example, frontCount = 1 gives (4 - 1) / 2 = 1 possible swap, between positions 1
        // and 3.
        for(int i = 0; i < (4 - frontCount) / 2; i++)
            if(WorldMap.randomBelow(2) > 0)
            {
                byte tmp = dirs[i + frontCount];
                dirs[i + frontCount] = dirs[3 - i];
                dirs[3 - i] = tmp;
            }

    }

    /**
     * Clamps damage to the range from 0 to the remaining hit points and subtracts it unless the
     * kind is 48. It stores the amount in stats[7] for the damage number and returns it, so a hit
     * of 50 against 30 remaining returns 30.
     */
    int takeDamage(int dmg, Unit attacker)
    {
        if(dmg <= 0)
            dmg = 0;
        if(dmg > this.attributes[0])
            dmg = this.attributes[0];
        if(this.getKind() != 48)
            this.attributes[0] -= dmg;
        this.stats[7] = (short)dmg;
        if(this.attributes[0] <= 0)
        {
            this.setAction(this.state[8], 3);
            int reward = (100 + this.world.player.bonuses[2]) * this.attributes[12] / 100;
            this.world.player.adjustStat(this.attributes[13], 10);
            this.world.player.adjustStat(reward, 4);

            this.world.canvas.showMessage(GameCanvas.getLine(this.world.canvas.texts[25], 0) + this.attributes[13], null, 0);

            // Counts the kill under the unit-table row from loadData, then rolls the drops.
            if(this.state[9] == 3)
            {
                TowerScreen.countKill(this.state[18]);
                this.dropLoot();
            }
        }
        else
        {
            // A surviving unit turns to face its attacker: the attacker's facing 1 gives 3.
            // attacker must not be null here.
            this.state[8] = (byte)((attacker.state[8] + 2) % 4);
            this.setAction(this.state[8], 2);
        }
        // Any hit, fatal or not, ends the shield state set by the skill 2 stun.
        this.shielded = false;
        return dmg;
    }

    /**
     * Chooses the next action once the current one ends. For kinds other than 0 it waits out
     * state[10], returns from a hit to idle, and otherwise either walks in a chosen direction or
     * idles.
     */
    public final void act(int kind)
    {
        if(this.frames == null)
            return;
        switch(kind)
        {
        default:
            // state[10] is a wait counter: each call spends one tick of it and does nothing else.
            if(this.state[10] > 0)
            {
                this.state[10]--;
                return;
            }
            // A finished hit returns the unit to idle with a two-call wait.
            if(this.state[9] == 2)
            {
                this.setAction(this.state[8], 0);
                this.state[10] = 2;
                return;
            }
            byte dirs[] = 
            {
                0, 1, 2, 3
            };
            boolean engage = false;
            // Within attributes[4] tiles of the player on both axes, which is a square around the
            // player, units other than kind 49 order their directions toward the player and try to
            // move.
            if(this.getKind() != 49 && (Math.abs(this.state[0] - this.world.player.state[0]) <= this.attributes[4] && Math.abs(this.state[1] - this.world.player.state[1]) <= this.attributes[4]))
            {
                this.shuffleDirections(dirs, this.world.player.stats[0], this.world.player.stats[1]);
                engage = true;
            }
            else
            {
                // Otherwise a random move starts with a 20% chance for kind 49 and a 50% chance
                // for other kinds, trying a random direction first.
                int roll = WorldMap.randomBelow(100);
                if(this.getKind() == 49 && roll < 20 || this.getKind() != 49 && roll < 50)
                {
                    int index = WorldMap.randomBelow(dirs.length);
                    byte tmp = dirs[index];
                    dirs[index] = dirs[0];
                    dirs[0] = tmp;
                    engage = true;
                }
            }
            if(engage)
            {
                int range = this.getRange();
                // Walks in the first direction whose projected step is empty, holds only the
                // player, or holds a hidden unit. If all four are blocked, the action is left as
                // it is.
                for(int i = 0; i < dirs.length; i++)
                {
                    byte dir = dirs[i];
                    short step[];
                    short nx = (step = this.world.projectStep(this.stats[0], this.stats[1], range, dir))[0];
                    short ny = step[1];
                    Unit target;
                    if((target = this.world.findTargetAt(nx, ny, 8, 8, this, true)) == null || target == this.world.player || target.stats[5] < 0)
                    {
                        this.setAction(dir, 1);
                        return;
                    }
                }
            }
            else
            {
                // No move this time, so the unit idles with a four-call wait.
                this.setAction(this.state[8], 0);
                this.state[10] = 4;
            }
            return;

        // Kind 0 only ever returns to idle here.
        case 0: 
            this.setAction(this.state[8], 0);
            return;
        }
    }

    /**
     * Kind 0 drops nothing. Each filled slot rolls on its own, so slot 0 drops on rolls 0 to 9 out
     * of 100. Each drop is a Projectile placed on the unit's tile and added to the world's ground
     * items.
     */
    private void dropLoot()
    {
        if(this.getKind() == 0)
            return;
        for(int j = 0; j < Unit.DROP_CHANCES.length; j++)
            if(this.attributes[j + 7] > 0 && WorldMap.randomBelow(100) < Unit.DROP_CHANCES[j])
            {
                Projectile proj;
                (proj = new Projectile(this.world, 0, 0, this.attributes[j + 7])).setPosition(this.state[0], this.state[1], true);
                this.world.groundItems.addElement(proj);
            }

    }

    /**
     * The kind is bits 4 to 9 of typeCode, so 0x312 gives 0x31 = 49. The low four bits hold the
     * animation delay that update and followPath use.
     */
    final int getKind()
    {
        return typeCode >> 4 & 0x3f;
    }

    /**
     * Step distance that act and update pass to projectStep; it is 4 until attributes are loaded.
     */
    int getRange()
    {
        if(this.attributes == null)
            return 4;
        else
            return this.attributes[6];
    }

    /**
     * Kind 0 units with frames and dead units never qualify. Otherwise the unit's script must have
     * the event.
     */
    final boolean hasScriptEvent(int event)
    {
        if(this.getKind() <= 0 && this.frames != null)
            return false;
        if(this.state[9] == 3)
            return false;
        if(this.state[7] > 0)
        {
            // state[7] indexes world.scripts, and the test uses the value that scriptState returns
            // for that script.
            return WorldMap.hasEvent(this.world.scripts[this.state[7]], event, this.world.scriptState(-1, this.state[7], 0, false));
        }
        else
        {
            return false;
        }
    }

    /**
     * Runs script event event for this unit and returns what runTrigger returned. Kind 0 units
     * with frames and units without a script id return false. A script that stops before its end
     * is queued, as in die.
     */
    final boolean runEvent(int event)
    {
        boolean handled = false;
        if(event >= 0)
        {
            if(this.getKind() <= 0 && this.frames != null)
                return false;
            // Event 8 is still allowed for dead units. A negative event does nothing and
            // returns false.
            if(this.state[9] == 3 && event != 8)
                return false;
            if(this.state[7] <= 0)
                return false;
            Effect effect = new Effect(this.state[7], event, this.world.scriptState(-1, this.state[7], 0, false), this, false);
            handled = this.world.runTrigger(effect);
            if(this.world.scripts[this.state[7]] != null && effect.cursor != this.world.scripts[this.state[7]].length)
            {
                this.world.pendingEvents.addElement(effect);
                this.world.flagVar(0, 14, true);
            }
        }
        return handled;
    }

    /**
     * Per-tick step. It ends rage, checks the hit-point threshold, advances the animation, overlay
     * and effects, and reacts to the current action. Then it advances the counters and script
     * countdowns. Returns true when an event was handled or when kind 0 bumped into something.
     */
    boolean update(int key)
    {
        boolean cycleDone = false;
        int kind;
        // Rage lasts 100 ticks of stats[10], which attackOrCast resets when rage starts.
        if((kind = this.getKind()) != 0 && this.enraged && this.stats[10] >= 100)
        {
            this.enraged = false;
            this.removeStatus(1);
        }
        // state[16] is a hit-point percent at which event 13 is queued. A threshold of 30 with 25
        // of 100 left fires, because 30 >= 25. The tick stops there, and while the condition holds
        // the event is queued again on every tick.
        if(this.state[16] > 0 && this.state[16] >= this.attributes[0] * 100 / this.attributes[17])
        {
            this.world.pendingEvents.addElement(new Effect(this.state[7], 13, this.world.scriptState(-1, this.state[7], 0, false), this, false));
            this.world.flagVar(0, 14, true);
            return false;
        }
        boolean redrawn = false;
        if(this.stats[5] >= 0 && this.frames != null)
        {
            int delay;
            // The frame delay is the low four bits of typeCode times animRate. Under 2, the frame
            // advances on each tick; otherwise it advances when stats[3] reaches a multiple of the
            // delay. A delay of 3 * 2 = 6 advances every sixth tick, since stats[3] restarts here.
            if((delay = (this.typeCode & 0xf) * this.animRate) < 2 || this.stats[3] % delay == 0)
            {
                this.stats[3] = 0;
                if(this.stats[9] + 1 < this.frames[this.stats[5]].length)
                    this.stats[9]++;
                else
                {
                    this.stats[9] = 0;
                    // cycleDone marks a completed cycle of the current animation; the action switch
                    // below reacts to it.
                    cycleDone = true;
                }
                // loadFrame reloads the strike box and animRate for the new frame, so the delay
                // can change from one frame to the next.
                this.loadFrame(this.stats[5], this.stats[9]);

                // Sets redraw bits 1 and 4.
                this.world.redrawFlags |= 5;
                redrawn = true;
            }
            int overlayDelay;
            // The overlay has its own delay, the low four bits of timer times speedFactor, counted
            // in stats[4]. It loops without signalling that a cycle is complete.
            if(this.overlay != null && ((overlayDelay = (this.timer & 0xf) * this.speedFactor) < 2 || this.stats[4] % overlayDelay == 0))
            {
                this.stats[4] = 0;
                if(this.state[17] + 1 < this.overlay.length)
                    this.state[17]++;
                else
                    this.state[17] = 0;
                this.world.redrawFlags |= 5;
            }
            // Effect entries age by one tick per update and are removed when age reaches lifetime.
            // Walking backwards keeps the removals from skipping entries.
            for(int index = this.effects.size() - 1; index >= 0; index--)
            {
                short entry[] = (short[])this.effects.elementAt(index);
                entry[1]++;
                if(entry[1] == entry[0])
                    this.effects.removeElementAt(index);
            }

        }
        switch(this.state[9])
        {
        // Idle: state[4] is a hold count. At the end of an idle cycle, a remaining hold switches
        // the unit to action 6; otherwise units of kind above 0 choose a new action.
        case 0: 
            if(this.state[4] > 0)
                this.state[4]--;
            if(cycleDone)
            {
                if(this.state[4] > 0)
                    this.setAction(this.state[8], 6);
                else if(kind > 0)
                    this.act(kind);
            }
            break;

        case 1: 
            if(this.frames != null)
            {
                // Kinds 48 and 49 skip the reach probe. For other kinds, the probe below tests
                // whether an attack toward the player would land, and if so the unit attacks
                // instead of stepping.
                if(kind != 48 && kind != 49)
                {
                    Unit player = this.world.player;
                    Unit owner = this;
                    int frame;
                    int direction = this.directionTo(this.world.player);
                    short savedSprite = this.stats[5];
                    short savedFrame = this.stats[9];
                    byte savedDir = this.state[8];
                    this.state[8] = (byte)direction;
                    // Row 16 + direction is action 4 (attack) for that facing, since 4 * 4 +
                    // direction. Each of its frames is loaded so that isEnemyAt can test its
                    // strike box against the player.
                    this.stats[5] = (byte)(direction + 16);
                    this.stats[9] = 0;
                    boolean playerInReach = false;
                    // When the player's state[13] is above zero, the probe is skipped and nothing
                    // is found.
                    if(player.state[13] <= 0)
                    {
                        for(frame = 0; frame < owner.frames[owner.stats[5]].length; frame++)
                        {
                            owner.loadFrame(owner.stats[5], frame);
                            if(playerInReach = owner.isEnemyAt(owner.world.player))
                                break;
                        }

                        // Restoring the row, frame and facing undoes the probe, so the walk
                        // animation continues unchanged.
                        owner.stats[5] = savedSprite;
                        owner.stats[9] = savedFrame;
                        owner.state[8] = savedDir;
                        owner.loadFrame(owner.stats[5], owner.stats[9]);
                        // Only an aggressive unit acts on a positive probe.
                        if(owner.aggressive && playerInReach)
                            playerInReach = true;
                        else
                            playerInReach = false;
                    }
                    else
                    {
                        owner.stats[5] = savedSprite;
                        owner.stats[9] = savedFrame;
                        owner.state[8] = savedDir;
                    }
                    if(playerInReach)
                    {
                        this.attackOrCast(this.directionTo(this.world.player));
                        break;
                    }
                }
                // Otherwise the unit tries to step range pixels in the direction it faces.
                int range = this.getRange();
                short step[];
                short nx = (step = this.world.projectStep(this.stats[0], this.stats[1], range, this.state[8]))[0];
                short ny = step[1];
                Unit target = this.world.findTargetAt(nx, ny, 8, 8, this, true);
                // Kind 49 ignores blockers. Kind 0 stops and returns true on a unit without
                // frames, or queues that unit's event 4 when its script has that event. Other
                // kinds attack, facing the first direction toward the player.
                if(kind != 49 && target != null && target != this)
                {
                    if(kind == 0)
                    {
                        if(target.frames == null)
                            return true;
                        if(target.hasScriptEvent(4))
                        {
                            this.world.pendingEvents.addElement(new Effect(target.state[7], 4, this.world.scriptState(-1, target.state[7], 0, false), target));
                            this.world.flagVar(0, 14, true);
                            return true;
                        }
                    }
                    else
                    {
                        byte directions[] = 
                        {
                            0, 0, 0, 0
                        };
                        this.shuffleDirections(directions, this.world.player.stats[0], this.world.player.stats[1]);
                        this.attackOrCast(directions[0]);
                    }
                    // For kinds other than 0, a blocker without frames doesn't stop the move.
                    if(target.frames == null)
                        target = null;
                }
                if(target == null)
                {
                    // The move is committed in map pixels, and the tile is then recomputed from
                    // the new position.
                    this.stats[0] = nx;
                    this.stats[1] = ny;
                    short coords[];
                    this.state[0] = (byte)(coords = this.world.pixelToTile(this.stats[0], this.stats[1], null, true))[0];
                    this.state[1] = (byte)coords[1];
                    if(kind == 0)
                        this.world.centerCamera(this.stats[0], this.stats[1], false, false);
                    this.world.redrawFlags |= 6;
                }
            }
            // At the end of a walk cycle, units other than kind 0 choose again.
            if(cycleDone && kind != 0)
                this.act(kind);
            break;

        case 2: 
            if(cycleDone)
                this.act(kind);
            break;

        case 3: 
            // The death animation plays one full cycle before die hides the unit.
            if(this.stats[5] >= 0 && cycleDone)
                this.die();
            break;

        case 4: 
            // Strikes on every tick of the attack animation. isEnemyAt skips targets already in
            // their hit action, so one swing doesn't land again while the hit plays. A finished
            // swing holds the unit in action 6 for attributes[5] ticks.
            this.attackTargets(this == this.world.player, this.attributes[1], -1);
            if(cycleDone)
            {
                this.setAction(this.state[8], 6);
                this.state[4] = (byte)this.attributes[5];
            }
            break;

        case 5: 
            // Action 5, which the reflect skill starts, picks a new action after one cycle.
            if(cycleDone)
                this.act(kind);
            break;

        case 6: 
            // Holds until state[4] runs out, then idles.
            if(this.state[4] > 0)
                this.state[4]--;
            else
                this.setAction(this.state[8], 0);
            break;
        }
        if(this.state[9] < 2)
            this.onMove(key, redrawn);
        // stats[3] and stats[4] feed the frame and overlay delays, and stats[10] measures how long
        // rage has lasted.
        this.stats[3]++;
        this.stats[4]++;
        this.stats[10]++;
        if(this.stats[5] < 0 && this.frames != null)
        {
            // A hidden unit with frames counts stats[2] down and runs event 8 when the count
            // reaches zero.
            if(this.stats[2] > 0)
            {
                this.stats[2]--;
                if(this.stats[2] <= 0)
                    return this.runEvent(8);
            }
        }
        else if(this.state[7] != 0 && WorldMap.scriptCountdowns[this.world.flagVar(2, 0, false)][this.state[7]] > 0)
        {
            // Visible units with a script count down their entry in scriptCountdowns, selected by
            // flagVar(2, 0, false) and the script id. Reaching zero fires trigger 8.
            WorldMap.scriptCountdowns[this.world.flagVar(2, 0, false)][this.state[7]]--;
            if(WorldMap.scriptCountdowns[this.world.flagVar(2, 0, false)][this.state[7]] <= 0)
                return this.runEvent(8);
        }
        return false;
    }

    /**
     * The first roll decides between casting and attacking. A unit with skills casts when the roll
     * is under attributes[15], the percent set by loadData; otherwise it makes a plain attack in
     * direction. Casting starts the attack action and spawns the summon kind given by
     * TowerScreen.skills[skill][3].
     */
    private void attackOrCast(int direction)
    {
        int chance = WorldMap.randomBelow(100);
        if(this.skillChances != null && chance < this.attributes[15])
        {
            short skill = 0;
            chance = WorldMap.randomBelow(100);
            // A second roll picks the first id whose cumulative chance exceeds it. A roll at or
            // past the last total leaves skill 0.
            for(int index = 0; index < this.skillChances.length; index += 2)
                if(chance < this.skillChances[index + 1])
                {
                    skill = this.skillChances[index];
                    break;
                }
            this.setAction(direction, 4);
            Unit summon = this.spawnUnit(TowerScreen.skills[skill][3], skill, 0, false);
            switch(skill)
            {
            default:
                // Skill ids without a case hide their summon at once and repeat the attack action.
                summon.stats[5] = -1;
                this.setAction(direction, 4);
                break;

            // The summon's damage is the player's stat 8 plus twice attributes[1], so 5 and 10
            // give 5 + 20 = 25. Skills 3 and 5 also add stat 6 or stat 7.
            case 0: 
                ((Summon)summon).damage = this.world.player.getStat(8) + (this.attributes[1] << 1);
                break;

            case 1: 
                // Rage: removing the status first keeps only one copy of status 1, and stats[10]
                // restarts so that update ends rage 100 ticks later.
                this.enraged = true;
                this.removeStatus(1);
                this.statuses.addElement(new Integer(1));
                this.stats[10] = 0;
                break;

            case 3: 
                ((Summon)summon).damage = this.world.player.getStat(8) + this.world.player.getStat(6) + (this.attributes[1] << 1);
                // The skill 3 summon starts idle, facing the caster's direction.
                summon.setAction(this.state[8], 0);
                break;

            case 4: 
                // Skill 4 toggles reflecting. Turning it on plays action 5, spawns a second summon
                // and shows status 0; turning it off only removes the status. counter restarts on
                // each switch.
                if(!this.reflecting)
                {
                    this.setAction(this.state[8], 5);
                    this.spawnUnit(TowerScreen.skills[skill][3], skill, 0, false);
                    this.removeStatus(0);
                    this.statuses.addElement(new Integer(0));
                }
                else
                    this.removeStatus(0);
                this.reflecting = !this.reflecting;
                this.counter = 0;
                break;

            // Skill 5 also sets duration to skills[5][5] times 1000 and sets the summon type to
            // 14.
            case 5: 
                ((Summon)summon).damage = this.world.player.getStat(8) + this.world.player.getStat(7) + (this.attributes[1] << 1);
                ((Summon)summon).duration = TowerScreen.skills[skill][5] * 1000;
                ((Summon)summon).summonType = 14;
                break;

            // Skill 2 keeps its summon unchanged.
            case 2: 
                break;
            }
        }
        else
            this.setAction(direction, 4);
    }

    /**
     * The result is 2 when unit is at a smaller y, else 0. If the x gap is strictly larger than
     * the y gap, it is 1 for a larger x and 3 otherwise, so dx = -5 and dy = 3 give 3. A null unit
     * keeps the current facing.
     */
    private int directionTo(Unit unit)
    {
        if(unit == null)
            return this.state[8];
        short x = unit.stats[0];
        short y = unit.stats[1];
        int direction = 0;
        if(y < this.stats[1])
            direction = 2;
        if(Math.abs(x - this.stats[0]) > Math.abs(y - this.stats[1]))
        {
            direction = 1;
            if(x <= this.stats[0])
                direction = 3;
        }
        return direction;
    }

    /**
     * Computes the raw damage and sets target.stats[8], the critical flag that setAction and paint
     * read. The result can be negative, and takeDamage clamps it.
     */
    private int calcDamage(boolean byPlayer, int power, Unit target, int skill)
    {
        int damage = 0;
        if(byPlayer)
        {
            switch(skill)
            {
            default:
                break;

            case -1: 
                // Basic player attack: power minus a roll below the weapon's spread minus the
                // target's attributes[3].
                damage = power - this.world.player.getDamagePenalty() - target.attributes[3];
                break;

            case 0: 
                // TowerScreen.skills[skill][2] is a 1-based rank used to index the player's skillValues.
                damage = this.world.player.skillValues[skill][TowerScreen.skills[skill][2] - 1][0];
                break;

            // Skill 2 deals a fixed 50 from either side.
            case 2: 
                damage = 50;
                break;

            case 3: 
                damage = WorldMap.randomRange(this.world.player.skillValues[skill][TowerScreen.skills[skill][2] - 1][0], this.world.player.skillValues[skill][TowerScreen.skills[skill][2] - 1][1]);
                break;

            case 4: 
                // Skill 4 always reads the player's row for skill 4 and rolls between its min and
                // max.
                damage = WorldMap.randomRange(this.world.player.skillValues[4][TowerScreen.skills[skill][2] - 1][0], this.world.player.skillValues[4][TowerScreen.skills[skill][2] - 1][1]);
                break;

            case 5: 
                damage = WorldMap.randomRange(this.world.player.skillValues[skill][TowerScreen.skills[skill][2] - 1][0], this.world.player.skillValues[skill][TowerScreen.skills[skill][2] - 1][1]);
                break;
            }
            int roll;
            // Player criticals roll below 1000 against stat 13, so a stat of 50 means 5%. A
            // critical scales the damage by the bonus percent, so 40 with a bonus of 50 gives 60,
            // or doubles it when there is no bonus. It also shakes the screen for 10 ticks.
            if((roll = WorldMap.randomBelow(1000)) < this.world.player.getStat(13))
            {
                target.stats[8] = 1;
                if(this.world.player.bonuses[4] > 0)
                    damage = damage * (100 + this.world.player.bonuses[4]) / 100;
                else
                    damage <<= 1;
                this.world.shakeTicks = 10;
            }
            else
                target.stats[8] = 0;
        }
        else
        {
            // Enemy attacks subtract the player's stat 3 from power. Skill 4, used for reflected
            // damage, instead rolls within the range in the player's skillValues[4][6].
            switch(skill)
            {
            default:
                damage = power - this.world.player.getStat(3);
                break;

            case 0: 
                damage = power - this.world.player.getStat(3);
                break;

            case 2: 
                damage = 50;
                break;

            case 3: 
                damage = power - this.world.player.getStat(3);
                break;

            case 4: 
                damage = WorldMap.randomRange(this.world.player.skillValues[4][6][0], this.world.player.skillValues[4][6][1]);
                break;

            case 5: 
                damage = power - this.world.player.getStat(3);
                break;
            }
            // Rage multiplies the damage by 1.5 using integer division, so 21 gives 31.
            if(this.enraged)
                damage = damage * 150 / 100;
            int roll = WorldMap.randomBelow(100);
            // Enemy criticals happen only on plain attacks (skill -1) and only under the
            // attributes[2] percent. They shake the screen and set the flag but leave the damage
            // unchanged.
            if(-1 == skill && roll < this.attributes[2])
            {
                this.world.shakeTicks = 10;
                target.stats[8] = 1;
            }
            else
                target.stats[8] = 0;
        }
        return damage;
    }

    /**
     * Applies one strike. With byPlayer, it hits every sprite other than the player and this unit
     * whose hurt box meets this unit's strike box; otherwise it can hit only the player.
     */
    final void attackTargets(boolean byPlayer, int power, int skill)
    {
        if(byPlayer)
        {
            for(int index = 0; index < this.world.sprites.size(); index++)
            {
                Unit target;
                if((target = (Unit)this.world.sprites.elementAt(index)) != this.world.player && target != this)
                {
                    if(this.isEnemyAt(target))
                    {
                        // A power of -1 means the player's stat 2. Once replaced, that value is
                        // also used for the later targets in the loop.
                        if(power == -1)
                            power = this.world.player.getStat(2);
                        int hit = this.calcDamage(byPlayer, power, target, skill);
                        int dealt = target.takeDamage(hit, this.world.player);
                        // When the player strikes, stat 17 percent of the dealt damage goes back
                        // through adjustStat with code 0, so 10 and 50 give 5.
                        if(this == this.world.player)
                            this.world.player.adjustStat(this.world.player.getStat(17) * dealt / 100, 0);
                        // A target with reflecting set reflects damage back to non-summon attackers.
                        // The attacker takes it as enemy skill 4 and is pushed opposite its
                        // facing.
                        if(hit > 0 && target.reflecting && !(this instanceof Summon))
                        {
                            hit = this.calcDamage(false, hit, this, 4);
                            if((dealt = this.takeDamage(hit, target)) > 0)
                            {
                                // stats[11] starts the reflect sprite at the shield sprite's frame
                                // count, and paint then runs it down.
                                this.stats[11] = (short)((short[])this.world.canvas.shieldSprite.elementAt(1)).length;
                                this.moveBy((this.state[8] + 2) % 4, 10);
                            }
                        }
                        // Skill 2 stuns a target that is in its hit action: the target becomes
                        // shielded and is held in action 6 for 15 times the skill value ticks.
                        // Other hits knock the target 10 pixels opposite its facing. For a
                        // surviving target, takeDamage has just set that facing opposite the
                        // player's, so the push goes in the player's facing direction.
                        if(skill == 2 && target.state[9] == 2)
                        {
                            target.shielded = true;
                            target.setAction(target.state[8], 6);
                            target.state[4] = (byte)(15 * this.world.player.skillValues[2][TowerScreen.skills[2][2] - 1][0]);
                        }
                        else
                            target.moveBy((target.state[8] + 2) % 4, 10);
                    }
                }
            }

        }
        else if((this.world.fast || Timers.elapsed(16) > 5000L) && this.isEnemyAt(this.world.player))
        {
            // Enemy hits on the player only count when world.fast is set or Timers.elapsed(16)
            // exceeds 5000.
            power = this.calcDamage(byPlayer, power, this.world.player, skill);
            // The player takes the damage with this unit as the attacker. A reflecting player
            // answers using the player formula for skill 4, including its critical roll.
            this.world.player.takeDamage(power, this);
            if(power > 0 && this.world.player.reflecting && !(this instanceof Summon))
            {
                power = this.calcDamage(true, power, this, 4);
                if((power = this.takeDamage(power, this.world.player)) > 0)
                {
                    this.stats[11] = (short)((short[])this.world.canvas.shieldSprite.elementAt(1)).length;
                    this.moveBy((this.state[8] + 2) % 4, 10);
                }
            }
        }
    }

    /**
     * Pushes the unit distance pixels along WorldMap.DIRS[direction], and kind 48 never moves.
     * Only a unit with frames at the destination blocks the push. The current tile is recomputed,
     * the home tile is left alone, and kind 0 recentres the camera.
     */
    private void moveBy(int direction, int distance)
    {
        if(this.getKind() == 48)
            return;
        int sx = this.stats[0] + WorldMap.DIRS[direction][0] * distance;
        int sy = this.stats[1] + WorldMap.DIRS[direction][1] * distance;
        Unit unit;
        if((unit = this.world.findTargetAt(sx, sy, 8, 8, this, true)) != null && unit != this && unit.frames == null)
            unit = null;
        if(unit == null)
        {
            this.stats[0] += WorldMap.DIRS[direction][0] * distance;
            this.stats[1] += WorldMap.DIRS[direction][1] * distance;
            short tile[];
            this.state[0] = (byte)(tile = this.world.pixelToTile(this.stats[0], this.stats[1], null, true))[0];
            this.state[1] = (byte)tile[1];
            if(this.getKind() == 0)
                this.world.centerCamera(this.stats[0], this.stats[1], false, false);
            this.world.redrawFlags |= 2;
        }
    }

    /**
     * True when this unit's current-frame strike box overlaps target's first-frame hurt box, both
     * in screen coordinates.
     */
    private boolean isEnemyAt(Unit target)
    {
        // Both boxes are shifted by the same camera offset, so the test gives the same result as
        // one done in map pixels.
        int originX = this.stats[0] + this.world.camera[6];
        int originY = this.stats[1] + this.world.camera[7];
        // target must have frames and a visible sprite other than 255, kind below 49, not be dead
        // or mid-hit, be aggressive and not be a Summon. Kind 49 never counts anything as an enemy.
        boolean hit = this.getKind() != 49 && (target != this && target.frames != null && target.stats[5] != -1 && target.stats[5] != 255 && target.getKind() < 49 && (target == this.world.player ? target.state[9] != 16 : target.state[9] != 3) && target.state[9] != 2 && target.aggressive && !(target instanceof Summon));
        if(hit)
        {
            hit = GameCanvas.rectsOverlap(new short[]
                {
                    (short)(this.strikeX1 + originX), (short)(this.strikeY1 + originY), (short)(this.strikeX2 + originX), (short)(this.strikeY2 + originY)
                }, new short[]
                {
                    (short)(target.hurtX1 + target.stats[0] + this.world.camera[6]), (short)(target.hurtY1 + target.stats[1] + this.world.camera[7]), (short)(target.hurtX2 + target.stats[0] + this.world.camera[6]), (short)(target.hurtY2 + target.stats[1] + this.world.camera[7])
                });
            if(hit)
                return true;
        }
        return false;
    }

    /**
     * Health bar that is 20 pixels wide and filled in proportion to the hit points, so 30 of 120
     * gives 5 red pixels. It is centred on x and drawn 2 pixels above rect[1], the top of the
     * first frame. The clip is widened to the whole screen so that paint's clip region can't cut
     * the bar. An exception is printed and the bar is skipped.
     */
    private void drawCapacity(short rect[], Graphics gr)
    {
        try
        {
            int width = this.attributes[0] * 20 / this.attributes[17];
            int x = this.stats[0] + this.world.camera[6];
            int y = this.stats[1] + this.world.camera[7];
            int sx = x - 10;
            int sy = y - (-rect[1] + 2);
            gr.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            gr.setColor(0, 0, 0);
            gr.fillRect(sx, sy, 20, 4);
            gr.setColor(255, 0, 0);
            gr.fillRect(sx, sy, width, 4);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Moves one tick along path, a list of byte[] tile pairs, for an Effect that keeps this unit
     * in its walkers. Once pathIndex reaches the end, the unit stops animating and leaves walkers.
     */
    final void followPath(Effect effect)
    {
        byte dirs[] = 
        {
            0, 0, 0, 0
        };
        if(this.pathIndex == this.path.size())
        {
            this.stats[9] = 0;
            effect.walkers.removeElement(this);
            return;
        }
        byte step[] = (byte[])this.path.elementAt(this.pathIndex);
        short position[] = 
        {
            0, 0
        };
        this.world.tileToPixel(step[0], step[1], position);
        short x = position[0];
        short y = position[1];
        // Project the target far ahead to pick the preferred direction order
        int farX = (x - this.stats[0]) * 10 + this.stats[0];
        int farY = (y - this.stats[1]) * 10 + this.stats[1];
        // The tenfold projection makes a short pixel gap reach another tile, so 6 pixels becomes
        // 60, and the direction stays defined until the unit arrives.
        short tile[] = this.world.pixelToTile(farX, farY, null, true);
        int dx = tile[0] - this.state[0];
        int dy = tile[1] - this.state[1];
        // dirs[0] is the direction toward the target along the axis with the larger tile gap, and
        // ties go to the x axis.
        if(Math.abs(dy) > Math.abs(dx))
        {
            if(dy > 0)
            {
                dirs[0] = 0;
                dirs[3] = 2;
            }
            else
            {
                dirs[0] = 2;
                dirs[3] = 0;
            }
            if(dx > 0)
            {
                dirs[1] = 1;
                dirs[2] = 3;
            }
            else
            {
                dirs[1] = 3;
                dirs[2] = 1;
            }
        }
        else
        {
            if(dx > 0)
            {
                dirs[0] = 1;
                dirs[3] = 3;
            }
            else
            {
                dirs[0] = 3;
                dirs[3] = 1;
            }
            if(dy > 0)
            {
                dirs[1] = 0;
                dirs[2] = 2;
            }
            else
            {
                dirs[1] = 2;
                dirs[2] = 0;
            }
        }
        // The walk animation restarts on a waypoint's first step whenever the new direction
        // differs from the facing of the last finished waypoint.
        if(this.pathStep == 0 && this.lastDir != dirs[0])
            this.setAction(dirs[0], 1);
        this.pathStep++;
        int delay;
        // Frames advance with the same delay rule as in update but wrap without signalling that a
        // cycle is complete.
        if((delay = (this.typeCode & 15) * this.animRate) < 2 || this.stats[3] % delay == 0)
        {
            this.stats[9]++;
            this.stats[9] %= this.frames[this.stats[5]].length;
        }
        this.stats[3]++;
        // Moves 6 pixels toward the waypoint on the chosen axis without overshooting, so y 100
        // moving toward 104 stops at 104.
        switch(dirs[0])
        {
        case 0:
            if(this.stats[1] < position[1])
            {
                this.stats[1] += 6;
                if(this.stats[1] > position[1])
                    this.stats[1] = position[1];
            }
            break;

        case 1:
            if(this.stats[0] < position[0])
            {
                this.stats[0] += 6;
                if(this.stats[0] > position[0])
                    this.stats[0] = position[0];
            }
            break;

        case 2:
            if(this.stats[1] > position[1])
            {
                this.stats[1] -= 6;
                if(this.stats[1] < position[1])
                    this.stats[1] = position[1];
            }
            break;

        case 3:
            if(this.stats[0] > position[0])
            {
                this.stats[0] -= 6;
                if(this.stats[0] < position[0])
                    this.stats[0] = position[0];
            }
            break;
        }
        short coords[];
        this.state[0] = (byte)(coords = this.world.pixelToTile(this.stats[0], this.stats[1], null, true))[0];
        this.state[1] = (byte)coords[1];
        this.world.centerCamera(this.stats[0], this.stats[1], false, true);
        // The sprite list is rebuilt from the player, npcs and effects on every step.
        this.world.sprites.removeAllElements();
        this.world.addSprite(this.world.player);
        int i;
        for(i = 0; i < this.world.npcs.size(); i++)
            this.world.addSprite((Unit)this.world.npcs.elementAt(i));

        for(i = 0; i < this.world.effects.size(); i++)
            this.world.addSprite((Unit)this.world.effects.elementAt(i));

        this.world.redrawFlags = 3;
        // A waypoint ends on arrival or after 5 steps (at most 30 pixels), even if it was not
        // reached. lastDir then takes the current facing.
        if(this.pathStep >= 5 || this.stats[0] == position[0] && this.stats[1] == position[1])
        {
            this.lastDir = this.state[8];
            this.pathStep = 0;
            this.pathIndex++;
            if(this.pathIndex == this.path.size())
            {
                this.stats[9] = 0;
                effect.walkers.removeElement(this);
            }
        }
    }

    /**
     * The hurt box comes from the first frame of sprite 0 and stays zero without data.
     */
    final void computeRect()
    {
        this.hurtY2 = 0;
        this.hurtY1 = 0;
        this.hurtX2 = 0;
        this.hurtX1 = 0;
        int cell;
        if((cell = this.world.canvas.getLastCell(this.frames[0][0])) != -1)
        {
            // animRate comes from bits 26 to 29 of the cell.
            this.animRate = (byte)(cell >> 26 & 15);
            short box;
            // When the low eight bits are all ones, the index stays -1; otherwise the full 13-bit
            // value is used.
            if((box = (byte)(cell & 8191)) != -1)
                box = (short)(cell & 8191);
            int packed;
            if((packed = this.world.canvas.getLookup(box)) != 0)
            {
                // Each byte of packed is an edge stored with a bias of 128, so 120 gives -8 and
                // 136 gives 8.
                this.hurtX1 = (byte)((byte)(packed >>> 24) - 128);
                this.hurtY1 = (byte)((byte)(packed >> 16) - 128);
                this.hurtX2 = (byte)((byte)(packed >> 8) - 128);
                this.hurtY2 = (byte)((byte)packed - 128);
            }
        }
    }

    /**
     * The strike box follows the given frame. Sprite -1 clears it and returns false.
     */
    final boolean loadFrame(int spriteIndex, int frameIndex)
    {
        this.strikeY2 = 0;
        this.strikeY1 = 0;
        this.strikeX2 = 0;
        this.strikeX1 = 0;
        if(spriteIndex == -1)
            return false;
        // animRate falls back to 1 when the frame has no cell.
        this.animRate = 1;
        int cell;
        if((cell = this.world.canvas.getLastCell(this.frames[spriteIndex][frameIndex])) != -1)
        {
            this.animRate = (byte)(cell >> 26 & 15);
            short box;
            // The strike index is bits 13 to 25, and -1 is kept when bits 13 to 20 are all ones.
            if((box = (byte)(cell >> 13 & 511)) != -1)
                box = (short)(cell >> 13 & 8191);
            int packed;
            if((packed = this.world.canvas.getLookup(box)) != 0)
            {
                this.strikeX1 = (byte)((byte)(packed >>> 24) - 128);
                this.strikeY1 = (byte)((byte)(packed >> 16) - 128);
                this.strikeX2 = (byte)((byte)(packed >> 8) - 128);
                this.strikeY2 = (byte)((byte)packed - 128);
                // An edge at the byte limit, -128 or 127, is pushed out by the box's own size, so
                // x1 = -128 with x2 = -100 becomes -156. The short fields hold values past the
                // byte range.
                if(this.strikeX1 == -128)
                    this.strikeX1 -= this.strikeX2 - this.strikeX1;
                if(this.strikeY1 == -128)
                    this.strikeY1 -= this.strikeY2 - this.strikeY1;
                if(this.strikeX2 == 127)
                    this.strikeX2 += this.strikeX2 - this.strikeX1;
                if(this.strikeY2 == 127)
                    this.strikeY2 += this.strikeY2 - this.strikeY1;
            }
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Restores full hit points, returns to the home tile set by place and idles in the current
     * facing.
     */
    public final void revive()
    {
        this.attributes[0] = this.attributes[17];
        this.setPosition(this.state[2], this.state[3], true);
        this.setAction(this.state[8], 0);
    }

    /**
     * The first type in typeLists[1] with the given kind is used; if none matches, kind itself is
     * used as the type.
     */
    final Unit spawnUnit(int kind, int skill, int direction, boolean byPlayer)
    {
        Unit unit;
        int type = kind;
        for(int i = 0; i < this.world.typeLists[1].length; i++)
            if((this.world.canvas.animIds[this.world.typeLists[1][i]] >> 4 & 63) == kind)
            {
                type = this.world.typeLists[1][i];
                break;
            }
        ((Summon)(unit = new Summon(this.world, 0, 0, byPlayer))).loadSkill(skill);
        // The summon starts on this unit's tile with kind 2 and script id 0.
        unit.place(this.state[0], this.state[1], type, 0, 2);
        unit.setAction(direction, 0);
        // Adding the summon to world.effects keeps it in the sprite list that followPath rebuilds.
        this.world.effects.addElement(unit);
        this.world.addSprite(unit);
        return unit;
    }

    /**
     * Stores the marker and picks the overlay row that update animates and paintOverlay draws.
     * Markers -1 and 7 remove the overlay, and values not listed keep the current one.
     */
    public final void setQuestMarker(int marker)
    {
        this.questMarker = (byte)marker;
        switch(this.questMarker)
        {
        case 0:
            this.overlay = (short[])this.world.canvas.overlaySprites.elementAt(1);
            break;

        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
            this.overlay = (short[])this.world.canvas.panelSprites.elementAt(1);
            break;

        case 1:
            this.overlay = (short[])this.world.canvas.iconSprites.elementAt(1);
            break;

        case -1: 
        case 7:
            this.overlay = null;
            break;
        }
    }
}
