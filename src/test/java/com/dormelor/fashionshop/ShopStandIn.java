package com.dormelor.fashionshop;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the shop and notify stand-in (stubs/shop) once in its own JVM and keeps the requests it logs. */
final class ShopStandIn {

    static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private static Process process;

    private ShopStandIn() {
    }

    /** Starts the stand-in if needed and grants what a device grants the app at install. */
    static synchronized void start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        requests.clear();
        if (process != null) return;
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        process = new ProcessBuilder(java, "stubs/shop/ShopServer.java", "stubs/shop/catalogue.tsv", "target/stub.p12")
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        final CountDownLatch listening = new CountDownLatch(1);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    if (line.startsWith("ShopServer listening")) listening.countDown();
                    else requests.add(line);
                }
            } catch (Exception ignore) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        if (!listening.await(60, TimeUnit.SECONDS)) throw new IllegalStateException("stand-in did not start: " + requests);
    }

    /** Stops the stand-in, so that the app's loads fail. */
    static synchronized void stop() throws InterruptedException {
        process.destroy();
        process.waitFor();
        process = null;
    }

    /** Starts MainActivity with the intent (the launcher's when null) and waits for its first page. */
    static MainActivity startMain(Intent intent) throws Exception {
        start();
        ActivityController<MainActivity> controller = intent == null
                ? Robolectric.buildActivity(MainActivity.class) : Robolectric.buildActivity(MainActivity.class, intent);
        MainActivity activity = controller.setup().get();
        waitUntil(() -> products(activity).getCount() > 0);
        return activity;
    }

    static ListAdapter products(MainActivity activity) {
        return ((GridView) activity.findViewById(R.id.list_products)).getAdapter();
    }

    /** The last request the stand-in got for the path, once one has come. */
    static String lastRequest(String path) throws InterruptedException {
        waitUntil(() -> requests.stream().anyMatch(r -> r.contains(path)));
        synchronized (requests) {
            for (int i = requests.size() - 1; ; i--)
                if (requests.get(i).contains(path)) return requests.get(i);
        }
    }

    /** Runs the main looper, where Ion completes its requests, until the condition holds. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        do {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; requests: " + requests);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        } while (!condition.getAsBoolean());
    }
}
