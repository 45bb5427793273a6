/*
 * Validates URLs for a credential and ticket flow by exact string checks against a base origin,
 * and throws IllegalArgumentException on any mismatch. origin accepts only a bare HTTPS origin,
 * whose output has no path or trailing slash, which is what the concatenations in the other two
 * methods assume.
 */
package com.velritia.game;

import java.net.URI;

public final class NavigationPolicy {
    private NavigationPolicy() {}

    public static String origin(String rawUrl) throws Exception {
        URI uri = new URI(rawUrl);
        if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null
                || uri.getQuery() != null || uri.getFragment() != null || !uri.getRawPath().isEmpty()
                || (uri.getPort() != -1 && uri.getPort() != 443)) {
            throw new IllegalArgumentException("Invalid HTTPS origin");
        }
        return uri.toASCIIString();
    }

    public static void requireIssueUrl(String base, String candidate, String callback) {
        String expectedIssueUrl = base + "/api/commerce/player/ticket/issue";
        String expectedLogin = base + "/login";
        if (!candidate.equals(expectedIssueUrl) || !callback.equals(expectedLogin)) {
            throw new IllegalArgumentException("Cross-origin credentials refused");
        }
    }

    public static String ticketUrl(String base, String loginUrl) throws Exception {
        URI uri = new URI(loginUrl);
        String expectedPrefix = base + "/recharge/#ticket=";
        // The ticket is the fragment after the prefix and must be exactly 43 letters, digits,
        // underscores or hyphens.
        if (!loginUrl.startsWith(expectedPrefix) ||
                !loginUrl.substring(expectedPrefix.length()).matches("[A-Za-z0-9_-]{43}") ||
                uri.getUserInfo() != null || uri.getQuery() != null) {
            throw new IllegalArgumentException("Invalid ticket destination");
        }
        return loginUrl;
    }
}
