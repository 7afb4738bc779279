// Stand-in for the game's net.minecraft.world.item.BlockItem: not the real game; an item that places a block.
package net.minecraft.world.item;

import net.minecraft.resources.Identifier;

/**
 * Its description id keeps the item prefix here, unlike the game's, which is the block's.
 */
public class BlockItem extends Item {
    public BlockItem(Identifier id) {
        super(id, 64, 0);
    }
}
