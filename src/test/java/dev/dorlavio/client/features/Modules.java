package dev.dorlavio.client.features;

import dev.dorlavio.client.TestClient;

/** Switches modules and reads what a HUD widget shows, as the feature tests do in the booted client. */
final class Modules {
    private Modules() {}

    static void set(String id, boolean on) {
        FeaturesManager.setEnabled(FeaturesManager.byId(id), on);
    }

    /** The widget's content key for the current game state. */
    static Object key(String id) {
        // Each read boots the client through TestClient.boot() and asks the widget for its key
        // against that game state.
        return ((HudModule) FeaturesManager.byId(id)).contentKey(TestClient.boot());
    }

    static String shown(String id) {
        // String.valueOf turns a null content key into the text "null" instead of throwing, so a
        // test can compare against it.
        return String.valueOf(key(id));
    }
}
