/*
 * Table test for ServerOrigin.canonical: each case is an input and the canonical origin it should
 * give, where null means rejected. The cases cover dropped default ports, lowercase hosts,
 * compressed IPv6, punycode for Cyrillic hosts, and refusal of user info, query, fragment, ports 0
 * and 65536, IPv4 that is not plain decimal, mapped IPv6 and zone ids.
 */
package ru.zaltavan.rubezh;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ServerOriginTest {
    @Test public void canonicalOriginRules() {
        String[][] cases = {
            {"HTTPS://Game.Example:443/play", "https://game.example"},
            {"http://game.example:8080", "http://game.example:8080"},
            {"https://[2001:DB8:0:0:1:0:0:1]", "https://[2001:db8::1:0:0:1]"},
            {"https://[1:0:0:1:0:0:0:1]:8443", "https://[1:0:0:1::1]:8443"},
            {"http://[::ffff:1.2.3.4]", null},
            {"http://[::ffff:102:304]", null},
            {"http://[fe80::1%25eth0]", null},
            {"http://203.0.113.7:65535", "http://203.0.113.7:65535"},
            {"http://203.0.113.07", null},
            {"http://203.0.113", null},
            {"http://0xcb.0.113.7", null},
            {"http://256.0.113.7", null},
            {"http://user@game.example", null},
            {"http://game.example/?q=1", null},
            {"http://game.example/#top", null},
            {"http://game.example:0", null},
            {"http://game.example:65536", null},
            {"https://пример.рф", "https://xn--e1afmkfd.xn--p1ai"},
            {"ftp://game.example", null},
        };
        // The input is the assertion message, so a failing case names itself; in
        // 2001:db8:0:0:1:0:0:1 the two zero runs tie and the first becomes "::", while in
        // 1:0:0:1:0:0:0:1 the longer run of three is compressed.
        for (String[] c : cases) assertEquals(c[0], c[1], ServerOrigin.canonical(c[0]));
    }
}
