// Stand-in for the game's net.minecraft.commands.CommandBuildContext: not the real game; the
// registry access handed to command registration, which the mod does not read.
package net.minecraft.commands;

public interface CommandBuildContext {
}
