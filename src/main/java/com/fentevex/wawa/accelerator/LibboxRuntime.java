package com.fentevex.wawa.accelerator;

import android.content.Context;

import io.nekohasekai.libbox.Libbox;

/** Sets libbox up once per process with the app's own directories. */
public final class LibboxRuntime {
    public static final LibboxRuntime INSTANCE = new LibboxRuntime();

    private boolean ready;

    public synchronized void setup(Context context) {
        if (ready) return;
        Libbox.setup(context.getFilesDir().getPath(), context.getNoBackupFilesDir().getPath(), context.getCacheDir().getPath());
        ready = true;
    }
}
