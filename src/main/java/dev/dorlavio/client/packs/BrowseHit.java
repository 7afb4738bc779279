package dev.dorlavio.client.packs;

/**
 * The minimal cell a browse page renders — identity, display fields, and the
 * install state.
 */
public interface BrowseHit {

    String projectId();

    String title();

    String author();

    String description();

    String iconUrl();

    long downloads();

    /**
     * Read together with progress() to draw the install cell.
     */
    ModrinthBrowse.InstallState state();

    int progress();
}
