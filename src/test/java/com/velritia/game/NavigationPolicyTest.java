/*
 * Checks NavigationPolicy's URL rules by example. The accepted inputs come back unchanged, and
 * each rejected one must throw IllegalArgumentException. Any other exception type escapes the
 * catch, and a call that returns reaches fail("accepted"), so either fails the test.
 */
package com.velritia.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.concurrent.Callable;

import org.junit.Test;

public class NavigationPolicyTest {
    private static final String BASE = "https://203.0.113.10";
    /**
     * TICKET has 43 characters; the refused case below drops the first one, so 42 characters from
     * the same alphabet are rejected.
     */
    private static final String TICKET = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJ_-01234";

    @Test
    public void acceptsOnlyTheExpectedUrls() throws Exception {
        assertEquals(BASE, NavigationPolicy.origin(BASE));
        // An explicit :443 is kept as written, while :8443, a trailing slash, plain http and a
        // user part before the host are all refused below.
        assertEquals(BASE + ":443", NavigationPolicy.origin(BASE + ":443"));
        NavigationPolicy.requireIssueUrl(BASE, BASE + "/api/commerce/player/ticket/issue", BASE + "/login");
        assertEquals(BASE + "/recharge/#ticket=" + TICKET, NavigationPolicy.ticketUrl(BASE, BASE + "/recharge/#ticket=" + TICKET));

        for (Callable<?> call : new Callable<?>[] {
                () -> NavigationPolicy.origin("http://203.0.113.10"),
                () -> NavigationPolicy.origin(BASE + "/"),
                () -> NavigationPolicy.origin(BASE + ":8443"),
                () -> NavigationPolicy.origin("https://user@203.0.113.10"),
                () -> { NavigationPolicy.requireIssueUrl(BASE, BASE + "/api/commerce/player/ticket/issue/", BASE + "/login"); return null; },
                () -> { NavigationPolicy.requireIssueUrl(BASE, BASE + "/api/commerce/player/ticket/issue", "https://evil.example/login"); return null; },
                () -> NavigationPolicy.ticketUrl(BASE, BASE + "/recharge/#ticket=" + TICKET.substring(1)),
                () -> NavigationPolicy.ticketUrl(BASE, "https://evil.example/recharge/#ticket=" + TICKET)}) {
            try {
                call.call();
                fail("accepted");
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
