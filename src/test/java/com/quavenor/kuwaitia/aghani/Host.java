/*
 * Gives Robolectric tests the parts of a real host that the app's screens need, through
 * process-wide hooks installed in the constructor. It records each source the decoder plays,
 * mounts external storage and moves AsyncTasks onto one counted worker thread. It also binds the
 * two audio services, so a screen's bindService reaches live instances kept in services. network
 * and assetTags are optional builder steps. settle is called after a screen starts and repeats
 * rounds of idling the main looper, starting requested services and waiting for workers until
 * nothing is left. close must come last, since it puts back the global proxy selector and resets
 * the shadows' shared state.
 */
package com.quavenor.kuwaitia.aghani;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The host's part that Robolectric leaves out: the services a screen binds and starts, the
 * decoder's media info, a mounted storage, and a network on this machine that serves the
 * playlists' remote files.
 */
final class Host {

    /**
     * Every binding, started-service query and service start in this class goes through this
     * application's shadow.
     */
    final Application app;
    /** What the decoder was asked to play, in order; each track lasts three minutes. */
    final List<DataSource> played = new ArrayList<>();
    /**
     * One instance per service class, made lazily by service() and shared by bind and start, so a
     * screen's binding and its start commands reach the same object; close calls onDestroy on
     * each.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /** Robolectric lists a bind among the started services too. */
    private final List<Intent> binds = new ArrayList<>();
    /** AsyncTasks run on a worker of their own, as on a device; settle waits for them. */
    private final ExecutorService tasks = Executors.newSingleThreadExecutor();
    /**
     * Raised on the submitting thread before the task is queued, so settle never reads zero while
     * a task is only waiting in the executor.
     */
    private final AtomicInteger runningTasks = new AtomicInteger();
    /**
     * Taken at construction so close can restore the selector that network replaces.
     */
    private final ProxySelector systemProxies = ProxySelector.getDefault();
    /**
     * Stays null unless network is called; close checks for that before stopping it.
     */
    private HttpServer server;

    Host(Application app) {
        this.app = app;
        // Every prepare reports 180000 ms, which is three minutes, and a preparation delay of 0,
        // so playback can start without waiting on the looper.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(180000, 0);
        });
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The count goes up before execute and down in finally, so a task that throws still lowers
        // it and settle does not hang until its timeout.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            runningTasks.incrementAndGet();
            tasks.execute(() -> {
                try {
                    task.run();
                } finally {
                    runningTasks.decrementAndGet();
                }
            });
        });
        // The intent is kept in binds, so the copy Robolectric also lists as a started service is
        // not started a second time.
        bind(AudioService.class, new Intent("com.quavenor.kuwaitia.aghani.audio.action.START", null, app, AudioService.class)
                .putExtra("com.quavenor.kuwaitia.aghani.extra.PLAYER_TYPE", 0));
        bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));
    }

    <S extends Service> S service(Class<S> serviceClass) {
        // The first request builds the service and runs onCreate; every later request for the same
        // class returns that cached instance.
        return serviceClass.cast(services.computeIfAbsent(serviceClass,
                c -> Robolectric.buildService(serviceClass).create().get()));
    }

    private void bind(Class<? extends Service> serviceClass, Intent intent) {
        binds.add(intent);
        // Any bindService with an equal intent then receives this instance's own binder, so the
        // screen talks to the object held in services.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service(serviceClass).onBind(intent));
    }

    /** Serves each http URL's path with its body; every http request goes to this machine. */
    Host network(Map<String, String> bodies) throws IOException {
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = bodies.get(exchange.getRequestURI().getPath());
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, so an unknown path gets an empty
            // 404. A known path with an empty body also gets -1, because 0 would mean a chunked
            // reply.
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(proxy);
            }

            // There is no other route to fall back to, so connection failures are ignored.
            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        return this;
    }

    /** The tags the decoder finds in every asset. */
    Host assetTags(String artist, String album, String year) {
        // Every file-descriptor source is mapped to the key "asset", so each asset the app opens
        // finds the same three tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
        return this;
    }

    /** Ends the services and the network; the process-wide state goes back as it was. */
    void close() {
        for (Service service : services.values()) {
            service.onDestroy();
        }
        // shutdownNow interrupts a worker that is still running instead of waiting for it.
        tasks.shutdownNow();
        if (server != null) {
            server.stop(0);
        }
        ProxySelector.setDefault(systemProxies);
        // The registration is static and outlives this host, so null is handed in for
        // audio_cache.dat.
        AudioCacheService.registerMap("audio_cache.dat", null);
        // Clears the descriptor transform and the sources that assetTags registered.
        DataSource.reset();
    }

    /**
     * Runs the services the app started and waits for their workers and the AsyncTasks, delivering
     * what they send, until all is quiet.
     */
    void settle() throws InterruptedException {
        // A round ends the loop only if it started no service, no AsyncTask is running and the
        // main looper is still idle after the workers were awaited; work the workers posted back
        // starts another round.
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean started = false;
            // getNextStartedService removes each intent as it returns it, so a start is handled at
            // most once.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                // filterEquals compares action, data, type, component and categories but not
                // extras, so the recorded bind intents still match.
                if (binds.stream().noneMatch(intent::filterEquals)) {
                    started = true;
                    start(intent);
                }
            }
            awaitWorkers();
            if (!started && runningTasks.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        try {
            // The service class comes from the intent's component, so a start needs an explicit
            // component. Every call passes flags 0 and start id 1.
            service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName())).onStartCommand(intent, 0, 1);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private void awaitWorkers() throws InterruptedException {
        // Polls every 2 ms for up to 30 s.
        long end = System.currentTimeMillis() + 30000;
        while (runningTasks.get() > 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("an AsyncTask is still running");
            }
            Thread.sleep(2);
        }
        // For each other live looper, a countdown is posted and awaited for up to 30 s; it runs
        // only after the messages queued before it, so reaching it proves that earlier work
        // finished. A looper that refuses the post (post returns false) is skipped.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            CountDownLatch reached = new CountDownLatch(1);
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()
                    && new Handler(looper).post(reached::countDown) && !reached.await(30, TimeUnit.SECONDS)) {
                throw new AssertionError(looper.getThread().getName() + " is still busy");
            }
        }
    }
}
