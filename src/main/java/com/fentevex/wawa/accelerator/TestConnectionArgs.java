package com.fentevex.wawa.accelerator;

import java.util.Map;

/** testConnection's arguments: one line config, several by id, or hosts by id. */
public final class TestConnectionArgs {
    private String config;
    private Map<String, String> proxyConfigs;
    private Map<String, String> targets;

    public String getConfig() {
        return config;
    }

    public Map<String, String> getProxyConfigs() {
        return proxyConfigs;
    }

    public Map<String, String> getTargets() {
        return targets;
    }
}
