/*
 * STAND-IN for the MostGram update server (updates.example), which can't be had here. It serves
 * the files of the folder given to it under /downloads/: releases.json, the update manifest, and
 * the APK files that it names. Anything else is 404. served lists the paths it answered.
 */
package org.telegram.host;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class UpdateServer extends StandInServer {
    public final List<String> served = new CopyOnWriteArrayList<>();
    private final File folder;

    public UpdateServer(File folder) throws Exception {
        this.folder = folder;
    }

    @Override
    protected void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String name = path.startsWith("/downloads/") ? path.substring("/downloads/".length()) : "";
        File file = new File(folder, name);
        if (name.isEmpty() || name.contains("/") || name.startsWith(".") || !file.isFile()) {
            reply(exchange, 404, new byte[0]);
            return;
        }
        served.add(path);
        reply(exchange, 200, Files.readAllBytes(file.toPath()));
    }
}
