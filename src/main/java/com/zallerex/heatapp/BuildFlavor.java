package com.zallerex.heatapp;

/**
 * The flavor names are fixed string literals, so this build always reports basic.
 */
public class BuildFlavor
{
    // Helper class that allows for determining
    // the current build flavor during runtime.

    public static boolean isFullBuild()
    {
        return "full".equals("basic");
    }

    public static boolean isBasicBuild()
    {
        return "basic".equals("basic");
    }
}
