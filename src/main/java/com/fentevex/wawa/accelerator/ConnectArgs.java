package com.fentevex.wawa.accelerator;

/** connect's arguments from the web UI. */
public final class ConnectArgs {
    private String config;

    public String getConfig() {
        return config;
    }
}
