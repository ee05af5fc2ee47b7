/*
 * Drives AndroidVpnPlugin under Robolectric as a single JUnit test. run reads script lines and,
 * for each, either answers a pending consent screen or invokes a plugin command by reflection,
 * then calls await to pump the emulated system. tick is the shared pump: it advances the main
 * looper by real elapsed time, and it starts, restarts and destroys the VPN service from queued
 * intents and stop requests. It also notices consent and browser activities and prints changes to
 * the notification, the interface and the answers. await returns early while consentRequest is
 * set, so the script's next line can answer the screen.
 */
package com.fentevex.wawa.accelerator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import app.tauri.plugin.Invoke;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of Tauri and Android, to run the plugin's commands from a script
 * (-Dhost.script=FILE), one step a line: "<command> <json arguments>" or "consent allow|deny".
 * Prints each answer, the foreground notification and the VPN interface as they come.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VpnBuilderShadow.class)
public class VpnPluginHost {
    /**
     * setup brings the activity up before the plugin is constructed with it.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final AndroidVpnPlugin plugin = new AndroidVpnPlugin(activity);
    /**
     * Insertion order keeps printed answers and the final "no answer" lines in the order the
     * commands were called.
     */
    final Map<Invoke, String> waiting = new LinkedHashMap<>();
    /**
     * Null until the first service intent arrives, and null again once the service stops itself.
     */
    ServiceController<YIVPNVpnService> service;
    /**
     * Counts every onStartCommand across service instances; tick compares it with the id given to
     * stopSelfResult.
     */
    int startId;
    /**
     * -1 means no consent screen is waiting; any other value is the request code the plugin used.
     */
    int consentRequest = -1;
    String notification = "";
    VpnBuilderShadow vpnInterface;
    /**
     * Nanosecond mark up to which the main looper has been idled.
     */
    long clockAt = System.nanoTime();

    @Test
    public void run() throws Exception {
        for (String line : Files.readAllLines(Path.of(System.getProperty("host.script")))) {
            // Splits into at most two parts, so the JSON keeps its spaces: "connect {"config":
            // "x"}" gives the command "connect" and the JSON "{"config": "x"}".
            String[] step = line.trim().split("\\s+", 2);
            // A blank line trims to one empty token, so it is skipped like a comment line.
            if (step[0].isEmpty() || step[0].startsWith("#")) continue;
            if (step[0].equals("consent")) {
                // Anything other than exactly "allow", including a missing word, counts as deny.
                consent(step.length > 1 && step[1].equals("allow"));
            } else {
                call(step[0], step.length > 1 ? step[1] : "{}");
            }
            await(60);
        }
        await(60);
        // Invocations still unanswered after the last wait are listed instead of failing the test.
        waiting.values().forEach(command -> System.out.println(command + " .. no answer"));
    }

    /** Answers the consent screen; once allowed, VpnService.prepare finds consent given. */
    public void consent(boolean allow) throws ReflectiveOperationException {
        if (allow) ShadowVpnService.setPrepareResult(null);
        // The recorded request code is reset afterwards, so await stops treating the screen as
        // open.
        plugin.onActivityResult(consentRequest, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        consentRequest = -1;
    }

    /** Calls a command of the plugin as the host does. */
    public Invoke call(String command, String args) throws Exception {
        Invoke invoke = new Invoke(args);
        // Registered before the call, so an answer given synchronously inside the command is still
        // printed by the next tick.
        waiting.put(invoke, command);
        try {
            // Only a public method named exactly like the command and taking one Invoke is found.
            AndroidVpnPlugin.class.getMethod(command, Invoke.class).invoke(plugin, invoke);
        } catch (NoSuchMethodException e) {
            invoke.reject("no such command", e);
        } catch (InvocationTargetException e) {
            // An exception thrown inside the command becomes a rejection carrying the cause's
            // text.
            invoke.reject(String.valueOf(e.getCause()), null);
        }
        return invoke;
    }

    /** Does Android's and Tauri's part until every answer came or a consent screen is up. */
    public void await(int seconds) throws InterruptedException {
        long deadline = System.nanoTime() + seconds * 1_000_000_000L;
        // Loops until every answer has come, a consent screen opens or the time runs out. The 20
        // ms sleep gives the plugin's worker threads real time to run.
        while (System.nanoTime() < deadline && !waiting.isEmpty() && consentRequest < 0) {
            tick();
            Thread.sleep(20);
        }
        // One last tick prints what happened at the final moment, even when the loop never ran.
        tick();
    }

    void tick() {
        // Android's clock runs with real time, as on a phone: idle the main looper for the time that passed.
        long passedMs = (System.nanoTime() - clockAt) / 1_000_000;
        // Advances only by whole milliseconds and keeps the remainder for the next tick: if 2.7 ms
        // passed, the looper idles 2 ms and 0.7 ms carries over.
        clockAt += passedMs * 1_000_000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(passedMs));
        if (service != null) {
            ShadowService shadow = shadowOf(service.get());
            // Like Android, stopSelfResult stops only with the newest start id; -1 is a plain stopSelf.
            if (shadow.isStoppedBySelf() && (shadow.getStopSelfResultId() == -1 || shadow.getStopSelfResultId() == startId)) {
                service.destroy();
                service = null;
            } else {
                // Otherwise the stop flag is cleared, so a stopSelfResult with an older id, which
                // is not acted on, is not seen again by later ticks.
                ReflectionHelpers.setField(shadow, "selfStopped", false);
            }
        }
        for (Intent intent; (intent = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
            // Only the first intent creates the service; later intents go to the running instance,
            // as restarts do on a device.
            if (service == null) service = Robolectric.buildService(YIVPNVpnService.class, intent).create();
            // Resetting the recorded id before each start makes a later plain stopSelf read as -1
            // rather than as an older stopSelfResult id.
            ReflectionHelpers.setField(shadowOf(service.get()), "stopSelfResultId", -1);
            // Pre-increment, so the first start id is 1.
            service.get().onStartCommand(intent, 0, ++startId);
        }
        ShadowActivity screen = shadowOf(activity);
        ShadowActivity.IntentForResult consent = screen.getNextStartedActivityForResult();
        // Negative request codes are ignored because -1 marks "no screen" in consentRequest.
        if (consent != null && consent.requestCode >= 0) {
            consentRequest = consent.requestCode;
            System.out.println("consent screen is up");
        }
        // Drains every started activity; only VIEW intents are reported, and the rest are
        // discarded.
        for (Intent intent; (intent = screen.getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(intent.getAction())) System.out.println("browser opens " + intent.getData());
        }
        StatusBarNotification[] active = activity.getSystemService(NotificationManager.class).getActiveNotifications();
        // Only the first active notification is read.
        Notification shown = active.length == 0 ? null : active[0].getNotification();
        String text = shown == null ? "" : shown.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + shown.extras.getCharSequence(Notification.EXTRA_TEXT);
        // Text is printed only when it changes and is non-empty; a removed notification prints
        // nothing but resets the remembered text.
        if (!text.equals(notification) && !text.isEmpty()) System.out.println("notification: " + text);
        notification = text;
        if (VpnBuilderShadow.established != vpnInterface) {
            vpnInterface = VpnBuilderShadow.established;
            System.out.println(vpnInterface);
        }
        // Answered invocations are printed and dropped in call order; unanswered ones stay for
        // later ticks.
        waiting.entrySet().removeIf(entry -> {
            Invoke invoke = entry.getKey();
            if (invoke.getError() != null) System.out.println(entry.getValue() + " !! " + invoke.getError());
            else if (invoke.getResult() != null) System.out.println(entry.getValue() + " -> " + invoke.getResult());
            return invoke.getError() != null || invoke.getResult() != null;
        });
    }
}
