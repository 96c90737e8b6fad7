package game.battle;

import javax.microedition.lcdui.Graphics;

/**
 * Loot on the ground: sprite 255, drawn as the item's icon (frame 11 of digitSprites).
 */
final class Projectile extends Unit {
  final int itemId;

  Projectile(WorldMap world, int statCount, int stateCount, int itemId) {
    super(world, statCount, stateCount);
    this.itemId = itemId;
    this.frames = new short[0][];
    this.stats[5] = 255;
  }

  void paint(Graphics g, short[] clip) {
    this.world.canvas.drawVectorSprite(g, this.world.canvas.digitSprites, this.stats[0] + this.world.camera[6],
        this.stats[1] + this.world.camera[7], 11, this.world.player.readField(this.itemId, 2, null) - 1);
  }
}
