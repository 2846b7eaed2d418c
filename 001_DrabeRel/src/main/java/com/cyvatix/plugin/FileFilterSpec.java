package com.cyvatix.plugin;

/** A file chooser filter, e.g. new FileFilterSpec("CSV Files", "*.csv"). */
public record FileFilterSpec(String description, String... extensions) {
}
