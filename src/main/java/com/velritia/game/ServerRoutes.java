package com.velritia.game;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

final class ServerRoutes {
    private ServerRoutes() {}

    /**
     * The realm host Unity selected, in the canonical "host:port" form the directory keys its
     * routes by. Anything that is not exactly host:port is refused.
     */
    static String selectedHost(String host) throws Exception {
        String value = host.trim().toLowerCase(Locale.ROOT);
        URI uri;
        try {
            uri = new URI("ws://" + value);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Selected realm host", e);
        }
        if (uri.getHost() == null || uri.getPort() < 1 || !value.equals(uri.getHost() + ":" + uri.getPort())) {
            throw new IllegalArgumentException("Selected realm host");
        }
        return value;
    }
}
