// Stand-in for the game's net.minecraft.client.gui.components.ChatComponent: not the real game; it
// keeps the messages added to it (and logs them, as the chat is not drawn).
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

import org.slf4j.LoggerFactory;

public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();

    public void addClientSystemMessage(Component message) {
        messages.add(message);
        LoggerFactory.getLogger("Chat").info("[CHAT] {}", message.getString());
    }

    public List<Component> messages() {
        return List.copyOf(messages);
    }
}
