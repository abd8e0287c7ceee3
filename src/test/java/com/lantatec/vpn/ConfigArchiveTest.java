/*
 * Unit tests for TunnelConfig parsing and for ConfigArchive, which reads either a single config or
 * a ZIP of .conf files into named, normalised entries and writes entries back out. CONFIG uses
 * every supported key plus a header comment and a trailing comment, so one round trip covers
 * comment cutting, IPv6 expansion and each optional line. zip() builds archives in memory from
 * name and text pairs.
 */
package com.lantatec.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class ConfigArchiveTest {
    /**
     * A valid key reused as private, public and preshared key.
     */
    static final String KEY = "BiWYUSDd7Iro7C95p/oWvKxzKo7/ernzuWqT6wNx2aI=";
    static final String CONFIG = "# home\n[Interface]\nPrivateKey = " + KEY + "\nAddress = 10.8.1.7/32, fd00::7/128\n"
            + "DNS = 10.8.1.1\nListenPort = 51820\nMTU = 1420\n\n[Peer]\nPublicKey = " + KEY + "\nPresharedKey = " + KEY
            + "\nAllowedIPs = 0.0.0.0/0, ::/0\nEndpoint = [::1]:51820  # loopback\nPersistentKeepalive = 25\n";

    @Test public void tunnelConfigSurvivesParseAndWrite() throws Exception {
        String written = TunnelConfig.parse(CONFIG).toWgQuickString();
        // Writing, reparsing and writing again gives identical text, so the written form is
        // stable.
        assertEquals(written, TunnelConfig.parse(written).toWgQuickString());
        // IPv6 comes back uncompressed and the endpoint's trailing comment is gone; each line must
        // end in a newline.
        for (String line : new String[] {"PrivateKey = " + KEY, "Address = 10.8.1.7/32, fd00:0:0:0:0:0:0:7/128", "DNS = 10.8.1.1",
                "ListenPort = 51820", "MTU = 1420", "PresharedKey = " + KEY, "AllowedIPs = 0.0.0.0/0, 0:0:0:0:0:0:0:0/0",
                "Endpoint = [::1]:51820", "PersistentKeepalive = 25"}) assertTrue(line, written.contains(line + "\n"));
    }

    @Test public void invalidTunnelConfigsThrow() {
        String peer = "\n[Peer]\nPublicKey = " + KEY + "\n";
        // Each text must throw IllegalArgumentException. The last one has an endpoint that
        // NodeProbe.endpointHost rejects.
        for (String text : new String[] {
                "PrivateKey = " + KEY + peer,                                 // line outside a section
                "[Interface]\nPrivateKey = " + KEY + "\n[Relay]" + peer,     // unknown section
                "[Interface]\nPrivateKey = " + KEY + "\nTable = off" + peer, // unknown key
                "[Interface]\nAddress = 10.0.0.2/32" + peer,                  // no PrivateKey
                "[Interface]\nPrivateKey = " + KEY + "\n[Peer]\nAllowedIPs = 0.0.0.0/0\n", // no PublicKey
                "[Interface]\nPrivateKey = " + KEY + "\n",                    // no peer
                "[Interface]\nPrivateKey = c2hvcnQ=" + peer,                  // key not 32 bytes
                "[Interface]\nPrivateKey = " + KEY + "\nAddress = 10.0.0.300/32" + peer,
                "[Interface]\nPrivateKey = " + KEY + "\nAddress = vpn.example/32" + peer,
                "[Interface]\nPrivateKey = " + KEY + "\nAddress = 10.0.0.2/33" + peer,
                "[Interface]\nPrivateKey = " + KEY + "\nListenPort = 70000" + peer,
                "[Interface]\nPrivateKey = " + KEY + "\nMTU = big" + peer,
                "[Interface]\nPrivateKey = " + KEY + peer + "Endpoint = -f:51820\n"}) {
            assertThrows(text, IllegalArgumentException.class, () -> TunnelConfig.parse(text));
        }
    }

    @Test public void singleConfReturnsReserialisedUnderFallbackName() throws Exception {
        // Bytes that are a plain config give one entry under the fallback name with normalised
        // text. An invalid plain config throws.
        List<ConfigArchive.Entry> entries = ConfigArchive.read(CONFIG.getBytes(StandardCharsets.UTF_8), "家里");
        assertEquals(List.of(new ConfigArchive.Entry("家里", TunnelConfig.parse(CONFIG).toWgQuickString())), entries);
        assertThrows(IllegalArgumentException.class, () -> ConfigArchive.read("[Interface]\n".getBytes(StandardCharsets.UTF_8), "x"));
    }

    @Test public void zipNamesDropFolderAndExtensionAndSkipOtherFiles() throws Exception {
        // Folder paths with either slash and the extension are removed, ".CONF" matches regardless
        // of case, and notes.txt is skipped, keeping archive order.
        List<ConfigArchive.Entry> entries = ConfigArchive.read(zip("a/b/Home.conf", CONFIG, "notes.txt", "hello", "dir\\Office.CONF", CONFIG), "x");
        assertEquals(2, entries.size());
        assertEquals("Home", entries.get(0).name());
        assertEquals("Office", entries.get(1).name());
    }

    @Test public void zipLimitsAndMissingConfThrow() throws Exception {
        String[] many = new String[66];
        // Thirty-three valid .conf entries in one archive, which read must refuse.
        for (int i = 0; i < 33; i++) { many[2 * i] = i + ".conf"; many[2 * i + 1] = CONFIG; }
        // Archives with no .conf, with an invalid config, with too many entries, and with one
        // entry padded by 64 << 10 = 65536 '#' characters all throw.
        for (byte[] raw : new byte[][] {zip("notes.txt", "hello"), zip("bad.conf", "[Peer]\n"), zip(many),
                zip("big.conf", CONFIG + "#".repeat(64 << 10))}) {
            assertThrows(Exception.class, () -> ConfigArchive.read(raw, "x"));
        }
    }

    @Test public void writeNamesEntriesInOrderAndReadsBack() throws Exception {
        // The given names are not kept: entries come back as suda-1 and suda-2 by position, with
        // normalised configs.
        byte[] raw = ConfigArchive.write(List.of(new ConfigArchive.Entry("Home", CONFIG), new ConfigArchive.Entry("Office", CONFIG)));
        List<ConfigArchive.Entry> back = ConfigArchive.read(raw, "x");
        assertEquals("suda-1", back.get(0).name());
        assertEquals("suda-2", back.get(1).name());
        assertEquals(TunnelConfig.parse(CONFIG).toWgQuickString(), back.get(1).config());
    }

    /** A ZIP of name/text pairs. */
    static byte[] zip(String... pairs) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < pairs.length; i += 2) {
                zip.putNextEntry(new ZipEntry(pairs[i]));
                zip.write(pairs[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }
}
