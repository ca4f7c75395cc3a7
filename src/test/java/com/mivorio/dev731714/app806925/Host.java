/*
 * Stands in for the system under Robolectric. launch resets the static state, starts a local media
 * server once per JVM, binds the app's services and builds the launcher. open and start bring up a
 * screen and wait for its list. runUntil drives started services, background loopers and the main
 * looper until a condition holds or ten seconds pass. The services map, the served map and startId
 * are static and shared by all tests, so launch must be called before each test's use of them.
 */
package com.mivorio.dev731714.app806925;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric, standing in for the system: starts the launcher, opens a
 * screen the way a tap on its row does, runs the services that the app binds and starts, gives
 * Robolectric's MediaPlayer the tracks' media, and tells what a screen shows.
 */
final class Host {
    /** The length of every track the player is given. */
    static final int TRACK_MILLIS = 5000;
    /**
     * Wall-clock limit for runUntil.
     */
    private static final long WAIT_MILLIS = 10000;

    /**
     * One ServiceController per service class, so service() and deliverStartedServices act on the
     * same instance. launch clears it.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Increases with each delivered start command, so every startCommand gets a fresh id.
     */
    private static int startId;
    /**
     * Started once and kept for the whole JVM; serveMedia returns early once it is set.
     */
    private static HttpServer mediaServer;
    /**
     * Path-to-body overrides checked before the resource files; concurrent because the server's
     * handler reads it on its own thread.
     */
    private static final Map<String, byte[]> served = new ConcurrentHashMap<>();

    private Host() {
    }

    static Activity000 launch() {
        // The media server must be up before the app's screens request remote lists, and its proxy
        // setting must be in place before them too.
        serveMedia();
        served.clear();
        services.clear();
        // A new one, so that the screens of an earlier test get none of this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Every data source gets TRACK_MILLIS of media, which the tests' end-of-track timing
        // depends on.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        Application app = RuntimeEnvironment.getApplication();
        // Binds resolve to the same AudioService instance that service() returns, so tests see the
        // state the screens control.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(new Intent(app, AudioService.class)));
        Intent cache = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.START", null, app,
                AudioCacheService.class);
        // Only a bind with this cache intent is answered, and it gets the one shared
        // AudioCacheService.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                service(AudioCacheService.class).onBind(cache));
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        idle();
        return launcher;
    }

    /**
     * Serves the files under the test resources' media/ folder by their path, whatever host an http
     * address names, and points the JVM's http proxy setting at that server: this machine stands in
     * for the web servers that the screens' remote lists name.
     */
    private static synchronized void serveMedia() {
        if (mediaServer != null) {
            return;
        }
        try {
            mediaServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Serves every path, whatever the host, because the proxy setting sends plain http
        // requests here.
        mediaServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try (InputStream in = Host.class.getResourceAsStream("/media" + path)) {
                // An override counts as found even when no resource file exists. A path with
                // neither gets a 404 and an empty body.
                boolean found = in != null || served.containsKey(path);
                byte[] body = served.containsKey(path) ? served.get(path) : in == null ? new byte[0] : in.readAllBytes();
                // HttpServer reads -1 as "no body" and 0 as chunked, so an empty body is sent as
                // -1.
                exchange.sendResponseHeaders(found ? 200 : 404, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
            } finally {
                exchange.close();
            }
        });
        mediaServer.start();
        // Routes the JVM's plain http requests to this server.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(mediaServer.getAddress().getPort()));
    }

    /** Serves this text at a path in place of the test resources' file, until the next launch. */
    static void serve(String path, String text) {
        served.put(path, text.getBytes(StandardCharsets.UTF_8));
    }

    /** The app's one instance of a service, created when first needed, as the system does. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        // Created on first request only, as the system creates a service once.
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return (T) controller.get();
    }

    /** Hands every started intent to its service, as the system does. */
    @SuppressWarnings("unchecked")
    static boolean deliverStartedServices() {
        boolean delivered = false;
        Intent intent;
        // Drains the queue, so intents started during this loop are delivered in the same call.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(
                        intent.getComponent().getClassName());
                // Makes sure a controller exists before startCommand is called through it.
                service(type);
                services.get(type).withIntent(intent).startCommand(0, ++startId);
                delivered = true;
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return delivered;
    }

    /** Runs the app, services and background work included, until the condition holds. */
    static void runUntil(BooleanSupplier condition) {
        // The deadline is wall-clock time, because background threads run on real time.
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (true) {
            deliverStartedServices();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Background loopers whose threads have ended are skipped.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            // The main looper runs last, so results that background work posts to it are handled
            // in the same pass.
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("The app did not get there in time");
            }
            try {
                // Gives the app's background threads real time to work between passes.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the app until its started services and background tasks have had time to finish. */
    static void settle() {
        // Runs the loop for about 300 ms of wall time with no condition to meet.
        long until = System.currentTimeMillis() + 300;
        runUntil(() -> System.currentTimeMillis() > until);
    }

    /** Taps the launcher's row whose title, class or simple class name is {@code which}. */
    static Activity open(Activity000 launcher, String which) {
        ListView list = findList(launcher);
        ListAdapter adapter = list.getAdapter();
        // The class names are parallel to the adapter's rows, so position i names the screen of
        // row i.
        String[] classes = launcher.getParentClassNamesArray();
        for (int i = 0; i < adapter.getCount(); i++) {
            String cls = classes[i];
            if (which.equals(adapter.getItem(i)) || which.equals(cls)
                    || which.equals(cls.substring(cls.lastIndexOf('.') + 1))) {
                shadowOf(list).performItemClick(i);
                return start(shadowOf(launcher).getNextStartedActivity());
            }
        }
        throw new IllegalArgumentException("The launcher has no row " + which);
    }

    @SuppressWarnings("unchecked")
    static Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(
                    intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            // settle lets services started in onCreate run before the list is checked.
            settle();
            View list = find(activity.getWindow().getDecorView(), RecyclerView.class);
            if (list != null) {
                // Screens with a RecyclerView are returned only after their adapter has rows, so
                // row() can find a holder. Screens with no list have no wait here.
                runUntil(() -> ((RecyclerView) list).getAdapter() != null
                        && ((RecyclerView) list).getAdapter().getItemCount() > 0);
            }
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row of a screen's track list at a position. */
    static View row(Activity activity, int position) {
        RecyclerView recycler = (RecyclerView) find(activity.getWindow().getDecorView(), RecyclerView.class);
        // Scrolling and idling lay out the row, so findViewHolderForAdapterPosition can return its
        // holder.
        recycler.scrollToPosition(position);
        idle();
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    static ListView findList(Activity activity) {
        return (ListView) find(activity.getWindow().getDecorView(), ListView.class);
    }

    /**
     * Depth-first search that returns the first match in child order, or null.
     */
    static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The screen's title, then the texts it shows, list rows marked with a dash. */
    static String describe(Activity activity) {
        StringBuilder out = new StringBuilder("== ").append(activity.getTitle()).append('\n');
        describe(activity.findViewById(android.R.id.content), out);
        return out.toString();
    }

    /**
     * A view that is not visible is skipped along with its children.
     */
    private static void describe(View view, StringBuilder out) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ListView) {
            ListAdapter adapter = ((ListView) view).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                out.append("  - ").append(adapter.getItem(i)).append('\n');
            }
        } else if (view instanceof RecyclerView) {
            RecyclerView recycler = (RecyclerView) view;
            RecyclerView.Adapter adapter = recycler.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
                // Binds a new holder for every position, so rows that are not on screen are listed
                // too. ">" marks a row whose bound view is activated.
                RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, adapter.getItemViewType(i));
                adapter.bindViewHolder(holder, i);
                out.append(holder.itemView.isActivated() ? "  > " : "  - ")
                        .append(String.join(" | ", texts(holder.itemView))).append('\n');
            }
        } else if (view instanceof WebView) {
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            out.append("  page: ").append(url).append('\n');
            // Only bundled pages are added as text; other urls show just the address.
            String text = assetText(url);
            if (text != null) {
                out.append("  ").append(text).append('\n');
            }
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.append("  ").append(text).append('\n');
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out);
            }
        }
    }

    /**
     * Only visible TextViews with text count, and it goes on into groups without checking their
     * visibility.
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (view.getVisibility() == View.VISIBLE && text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.addAll(texts(group.getChildAt(i)));
            }
        }
        return texts;
    }

    /** The words of a bundled page, as the WebView would show them. */
    private static String assetText(String url) {
        String prefix = "file:///android_asset/";
        if (url == null || !url.startsWith(prefix)) {
            return null;
        }
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets()
                .open(url.substring(prefix.length()))) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The head is removed first so that title and style text do not count. Tags then
            // become spaces, and runs of whitespace are collapsed.
            return html.replaceAll("(?s)<head>.*</head>", "").replaceAll("<[^>]+>", " ")
                    .replaceAll("\\s+", " ").trim();
        } catch (java.io.IOException e) {
            return null;
        }
    }
}
