package com.quavenor.kuwaitia.aghani;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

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

/**
 * The host's part that Robolectric leaves out: the services a screen binds and starts, the
 * decoder's media info, and a network on this machine that serves the playlists' remote files.
 */
final class Host {

    final Application app;
    private final Map<Class<?>, Service> services = new HashMap<>();
    /** Robolectric lists a bind among the started services too. */
    private final List<Intent> binds = new ArrayList<>();
    private HttpServer server;
    /** The JVM's selector before network(); restored by close() so later tests connect directly. */
    private ProxySelector previousSelector;

    Host(Application app) {
        this.app = app;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        bind(AudioService.class, new Intent("com.quavenor.kuwaitia.aghani.audio.action.START", null, app, AudioService.class)
                .putExtra("com.quavenor.kuwaitia.aghani.extra.PLAYER_TYPE", 0));
        bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));
    }

    <S extends Service> S service(Class<S> serviceClass) {
        return serviceClass.cast(services.computeIfAbsent(serviceClass,
                c -> Robolectric.buildService(serviceClass).create().get()));
    }

    private void bind(Class<? extends Service> serviceClass, Intent intent) {
        binds.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service(serviceClass).onBind(intent));
    }

    /** Serves each http URL's path with its body; every http request goes to this machine. */
    Host network(Map<String, String> bodies) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = bodies.get(exchange.getRequestURI().getPath());
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
        previousSelector = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(proxy);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        return this;
    }

    /** Ends what the host started: its services (their receivers outlive a test otherwise) and its network. */
    void close() {
        services.values().forEach(Service::onDestroy);
        if (server != null) {
            server.stop(0);
            ProxySelector.setDefault(previousSelector);
        }
    }

    /** Runs the services the app started and delivers what they send, until all is quiet. */
    void settle() throws InterruptedException {
        int quiet = 0;
        while (quiet < 20) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null && binds.stream().anyMatch(started::filterEquals)) {
                continue;
            }
            if (started == null) {
                quiet++;
                Thread.sleep(10);
                continue;
            }
            quiet = 0;
            try {
                Service service = service((Class<? extends Service>) Class.forName(started.getComponent().getClassName()));
                service.onStartCommand(started, 0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }
}
