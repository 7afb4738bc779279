// Stand-in for Fabric Loader's pre-launch entrypoint interface: not the real loader.
package net.fabricmc.loader.api.entrypoint;

public interface PreLaunchEntrypoint {
    void onPreLaunch();
}
