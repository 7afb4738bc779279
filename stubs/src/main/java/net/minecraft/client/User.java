// Stand-in for the game's net.minecraft.client.User: not the real game; the signed-in player's name and id.
package net.minecraft.client;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class User {
    private final String name;
    private final UUID profileId;

    public User(String name, UUID profileId) {
        this.name = name;
        this.profileId = profileId;
    }

    /** An offline user: the id is derived from the name as the game does for offline players. */
    public static User offline(String name) {
        return new User(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
    }

    public String getName() {
        return name;
    }

    public UUID getProfileId() {
        return profileId;
    }
}
