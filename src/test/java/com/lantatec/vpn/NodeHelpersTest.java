/*
 * Tests three helpers. NodeFlags.display puts a flag before a node name found from codes or place
 * names and falls back to a globe. NodeProbe.endpointHost accepts only host:port or [IPv6]:port.
 * NodeProbe.medianMillis turns ping output into a median in whole milliseconds.
 */
package com.lantatec.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class NodeHelpersTest {
    @Test public void flagsFromCodesAndPlaceNames() {
        assertEquals("🇬🇧  London UK-1", NodeFlags.display(" London UK-1 "));
        assertEquals("🇭🇰  hk01", NodeFlags.display("hk01"));
        assertEquals("🇯🇵  东京 01", NodeFlags.display("东京 01"));
        assertEquals("🇸🇬  Singapore", NodeFlags.display("Singapore"));
        assertEquals("🇮🇩  印度尼西亚 雅加达", NodeFlags.display("印度尼西亚 雅加达"));
        assertEquals("🇮🇳  印度 孟买", NodeFlags.display("印度 孟买"));
        // A name that already starts with a flag is only trimmed; no second flag or double space
        // is added.
        assertEquals("🇺🇸 Seattle", NodeFlags.display(" 🇺🇸 Seattle "));
        assertEquals("🌐  Edge", NodeFlags.display("Edge"));
        // null gives the globe followed by an empty name.
        assertEquals("🌐  ", NodeFlags.display(null));
    }

    @Test public void endpointHostAcceptsOnlyHostAndPort() {
        assertEquals("vpn.example.com", NodeProbe.endpointHost("vpn.example.com:51820"));
        assertEquals("2001:db8::1", NodeProbe.endpointHost("[2001:db8::1]:443"));
        // Refused: null, no port, a leading dash, bare IPv6 with a port, IPv4 in brackets, a
        // bracket with no colon, ports 0 and 65536, a non-digit port, a space and an empty host.
        for (String bad : new String[] {null, "vpn.example.com", "-f:51820", "2001:db8::1:80", "[1.2.3.4]:80", "[::1]80",
                "host:0", "host:65536", "host:12a", "a b:80", ":80"}) {
            assertNull(bad, NodeProbe.endpointHost(bad));
        }
    }

    @Test public void medianMillisTakesUpperMedian() {
        // Samples 12.4, 15.0 and 30.1 give 15. The summary "time 2047ms" has no '=' and is not
        // counted.
        assertEquals(15, NodeProbe.medianMillis("time=12.4 ms\ntime=30.1 ms\ntime=15.0 ms\ntime 2047ms"));
        // With two samples the upper one is taken: 30.1 gives 30.
        assertEquals(30, NodeProbe.medianMillis("time=12.4 ms\ntime=30.1 ms"));
        // "time<1" counts as a sample, and the result is 1.
        assertEquals(1, NodeProbe.medianMillis("time<1 ms\ntime=0.2 ms"));
        // Output with no samples, or no output at all, gives -1.
        assertEquals(-1, NodeProbe.medianMillis("100% packet loss"));
        assertEquals(-1, NodeProbe.medianMillis(null));
    }
}
