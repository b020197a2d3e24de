/*
 * Provides two shared Gson instances, one that writes indented JSON and one that writes compact
 * JSON.
 */
package me.wd40.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public final class SharedGson {
    private SharedGson() {}

    public static final Gson INSTANCE = new GsonBuilder().setPrettyPrinting().create();
    public static final Gson INSTANCE_NO_PRETTY = new GsonBuilder().create();
}
