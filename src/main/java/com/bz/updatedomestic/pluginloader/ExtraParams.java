package com.bz.updatedomestic.pluginloader;

public class ExtraParams {
    /**
     * Public and non-final, so any code can reassign this value at runtime.
     */
    public static String gameId = "78652";
}
