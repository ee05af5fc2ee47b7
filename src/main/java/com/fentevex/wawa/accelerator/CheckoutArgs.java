package com.fentevex.wawa.accelerator;

/** openCheckout's arguments from the web UI. */
public final class CheckoutArgs {
    private String url;

    public String getUrl() {
        return url;
    }
}
