/* Stand-in of the libbox proxy core (io.nekohasekai.libbox), written for this project from its callers. */
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Libbox {
    static String basePath;
    static String workingPath;
    static String tempPath;

    /** Keeps the app's directories for the core's files. */
    public static void setup(String basePath, String workingPath, String tempPath) {
        Libbox.basePath = basePath;
        Libbox.workingPath = workingPath;
        Libbox.tempPath = tempPath;
    }

    /** Throws on a config that is not a JSON object, with a duplicate tag, or naming a missing tag. */
    public static void checkConfig(String json) throws Exception {
        // Only the JSON shape, duplicate tags and tag references are checked in this stub; the
        // real core's check builds the whole configuration, so it rejects other errors too.
        JSONObject config;
        try {
            config = new JSONObject(json);
        } catch (Exception e) {
            throw new Exception("decode config: not a JSON object");
        }
        Set<String> inbounds = tags(config.optJSONArray("inbounds"), "inbound");
        Set<String> outbounds = tags(config.optJSONArray("outbounds"), "outbound");
        JSONObject dns = config.optJSONObject("dns");
        Set<String> servers = tags(dns == null ? null : dns.optJSONArray("servers"), "dns server");
        JSONArray list = config.optJSONArray("outbounds");
        for (int i = 0; list != null && i < list.length(); i++) {
            require(outbounds, list.getJSONObject(i).optString("detour"), "outbound detour");
        }
        JSONObject route = config.optJSONObject("route");
        if (route != null) {
            JSONArray rules = route.optJSONArray("rules");
            for (int i = 0; rules != null && i < rules.length(); i++) {
                for (String inbound : names(rules.getJSONObject(i).opt("inbound"))) {
                    require(inbounds, inbound, "route rule inbound");
                }
                require(outbounds, rules.getJSONObject(i).optString("outbound"), "route rule outbound");
            }
            require(outbounds, route.optString("final"), "route final");
            require(servers, server(route.opt("default_domain_resolver")), "default domain resolver");
        }
        if (dns != null) require(servers, dns.optString("final"), "dns final");
    }

    /** A tag list's names: one string or an array of them. */
    static List<String> names(Object value) {
        List<String> names = new ArrayList<>();
        if (value instanceof String) names.add((String) value);
        for (int i = 0; value instanceof JSONArray && i < ((JSONArray) value).length(); i++) {
            names.add(((JSONArray) value).optString(i));
        }
        return names;
    }

    /** A resolver's dns server tag: a string, or an object with "server". */
    static String server(Object resolver) {
        return resolver instanceof JSONObject ? ((JSONObject) resolver).optString("server") : resolver instanceof String ? (String) resolver : "";
    }

    private static Set<String> tags(JSONArray items, String kind) throws Exception {
        Set<String> tags = new LinkedHashSet<>();
        for (int i = 0; items != null && i < items.length(); i++) {
            String tag = items.getJSONObject(i).optString("tag");
            if (!tag.isEmpty() && !tags.add(tag)) throw new Exception("duplicate " + kind + " tag: " + tag);
        }
        return tags;
    }

    private static void require(Set<String> tags, String tag, String where) throws Exception {
        if (!tag.isEmpty() && !tags.contains(tag)) throw new Exception(where + ": tag not found: " + tag);
    }
}
