/*
 * Parses wg-quick style text into an interface part plus a list of peers, validating each value as
 * it is read, and writes it back in one fixed layout. Parsing goes line by line: text after '#' is
 * cut, section headers decide which object later keys fill, and each key is dispatched on
 * "section.key". Keys must be base64 of 32 bytes, numbers must lie in their range, and addresses
 * must be literals. Writing the parsed form and parsing it again yields the same text, which is
 * why callers store that output rather than the raw input.
 */
package com.lantatec.vpn;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

/** wg-quick 文本的解析与输出；无效文本抛出 IllegalArgumentException。 */
public final class TunnelConfig {
    /**
     * One octet, 0–255, without leading zeros: "0", "99" and "255" match, while "256" and "07" do
     * not.
     */
    private static final String OCTET = "(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])";
    /**
     * Four octets joined by dots, for example 10.8.1.7.
     */
    private static final String IPV4 = OCTET + "(\\." + OCTET + "){3}";

    /**
     * Kept as the base64 text it was given, after the 32-byte check.
     */
    String privateKey;
    final List<Cidr> addresses = new ArrayList<>();
    final List<InetAddress> dns = new ArrayList<>();
    /** 0 when not given. */
    int listenPort, mtu;
    /**
     * In file order; each [Peer] header appends one.
     */
    final List<Peer> peers = new ArrayList<>();

    static final class Cidr {
        final InetAddress address;
        final int prefix;
        Cidr(InetAddress address, int prefix) { this.address = address; this.prefix = prefix; }
        /**
         * getHostAddress writes IPv6 without compression, so fd00::7/128 comes out as
         * fd00:0:0:0:0:0:0:7/128.
         */
        @Override public String toString() { return address.getHostAddress() + "/" + prefix; }
    }

    static final class Peer {
        String publicKey, presharedKey, endpoint;
        final List<Cidr> allowedIps = new ArrayList<>();
        /** 0 when not given. */
        int keepalive;
    }

    private TunnelConfig() {}

    public static TunnelConfig parse(String text) throws Exception {
        TunnelConfig config = new TunnelConfig();
        String section = null;
        // Accepts both LF and CRLF line ends.
        for (String raw : text.split("\r?\n")) {
            int hash = raw.indexOf('#');
            // Everything after the first '#' is dropped, including a '#' inside a value.
            String line = (hash >= 0 ? raw.substring(0, hash) : raw).trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("[")) {
                // Lowercased so [PEER] and [Peer] are the same. Any extra text after the bracket
                // makes the header unknown.
                section = line.toLowerCase(Locale.ROOT);
                if (section.equals("[peer]")) config.peers.add(new Peer());
                else if (!section.equals("[interface]")) throw new IllegalArgumentException("未知的配置段：" + line);
                continue;
            }
            int eq = line.indexOf('=');
            // Rejects key lines before the first header, and lines with no '=' or starting with
            // '='.
            if (section == null || eq < 1) throw new IllegalArgumentException("无法识别的配置行：" + line);
            // Splits at the first '=', so base64 padding such as "…aI=" stays in the value. Keys
            // match regardless of case.
            String key = line.substring(0, eq).trim().toLowerCase(Locale.ROOT), value = line.substring(eq + 1).trim();
            Peer peer = section.equals("[peer]") ? config.peers.get(config.peers.size() - 1) : null;
            // Scalar keys overwrite when repeated, and list keys append. Two Address lines add
            // both sets of addresses.
            switch ((peer == null ? "interface." : "peer.") + key) {
                case "interface.privatekey": config.privateKey = key(value); break;
                case "interface.address": for (String a : list(value)) config.addresses.add(cidr(a)); break;
                case "interface.dns": for (String a : list(value)) config.dns.add(ip(a)); break;
                // 0 is accepted here and reads as "not given" when written.
                case "interface.listenport": config.listenPort = number(value, 0, 65535); break;
                // MTU below 576 is refused.
                case "interface.mtu": config.mtu = number(value, 576, 65535); break;
                case "peer.publickey": peer.publicKey = key(value); break;
                case "peer.presharedkey": peer.presharedKey = key(value); break;
                case "peer.allowedips": for (String a : list(value)) peer.allowedIps.add(cidr(a)); break;
                case "peer.endpoint":
                    // Accepted only when NodeProbe.endpointHost finds a host; the text is then
                    // stored verbatim.
                    if (NodeProbe.endpointHost(value) == null) throw new IllegalArgumentException("端点无效：" + value);
                    peer.endpoint = value;
                    break;
                case "peer.persistentkeepalive": peer.keepalive = number(value, 0, 65535); break;
                default: throw new IllegalArgumentException("未知的配置项：" + line);
            }
        }
        // Required keys are checked after the whole text is read, since they may appear anywhere
        // in their section.
        if (config.privateKey == null) throw new IllegalArgumentException("缺少 PrivateKey");
        if (config.peers.isEmpty()) throw new IllegalArgumentException("缺少 [Peer]");
        for (Peer peer : config.peers) if (peer.publicKey == null) throw new IllegalArgumentException("缺少 PublicKey");
        return config;
    }

    /**
     * Writes [Interface], then each peer after a blank line. Zero port, MTU or keepalive and empty
     * lists are left out, so they come back as absent.
     */
    public String toWgQuickString() {
        StringBuilder out = new StringBuilder("[Interface]\nPrivateKey = ").append(privateKey).append('\n');
        if (!addresses.isEmpty()) out.append("Address = ").append(join(addresses)).append('\n');
        if (!dns.isEmpty()) {
            List<String> servers = new ArrayList<>();
            for (InetAddress server : dns) servers.add(server.getHostAddress());
            out.append("DNS = ").append(String.join(", ", servers)).append('\n');
        }
        if (listenPort > 0) out.append("ListenPort = ").append(listenPort).append('\n');
        if (mtu > 0) out.append("MTU = ").append(mtu).append('\n');
        for (Peer peer : peers) {
            out.append("\n[Peer]\nPublicKey = ").append(peer.publicKey).append('\n');
            if (peer.presharedKey != null) out.append("PresharedKey = ").append(peer.presharedKey).append('\n');
            if (!peer.allowedIps.isEmpty()) out.append("AllowedIPs = ").append(join(peer.allowedIps)).append('\n');
            if (peer.endpoint != null) out.append("Endpoint = ").append(peer.endpoint).append('\n');
            if (peer.keepalive > 0) out.append("PersistentKeepalive = ").append(peer.keepalive).append('\n');
        }
        return out.toString();
    }

    /**
     * Splits on commas with any surrounding spaces: "a , b" gives "a" and "b". An empty value
     * gives one empty item, which ip() rejects.
     */
    private static String[] list(String value) { return value.split("\\s*,\\s*"); }

    private static String join(List<Cidr> values) {
        List<String> parts = new ArrayList<>();
        for (Cidr value : values) parts.add(value.toString());
        return String.join(", ", parts);
    }

    private static String key(String value) {
        byte[] decoded;
        // Undecodable text is mapped to an empty array, so bad base64 and wrong length give the
        // same error.
        try { decoded = Base64.getDecoder().decode(value); } catch (IllegalArgumentException e) { decoded = new byte[0]; }
        if (decoded.length != 32) throw new IllegalArgumentException("密钥无效：" + value);
        return value;
    }

    private static int number(String value, int min, int max) {
        // Up to five digits and no sign. "70000" parses and then fails max 65535; "big" becomes -1
        // and fails any min.
        int number = value.matches("[0-9]{1,5}") ? Integer.parseInt(value) : -1;
        if (number < min || number > max) throw new IllegalArgumentException("数值无效：" + value);
        return number;
    }

    /** Accepts address literals only, so no name is ever looked up. */
    private static InetAddress ip(String value) throws Exception {
        // An IPv6 candidate needs a colon and only hex digits, colons and dots. getByName then
        // does the real IPv6 check, and its failures are rethrown as IllegalArgumentException.
        if (!value.matches(IPV4) && !value.matches("[0-9a-fA-F:.]*:[0-9a-fA-F:.]*")) throw new IllegalArgumentException("地址无效：" + value);
        try { return InetAddress.getByName(value); } catch (Exception e) { throw new IllegalArgumentException("地址无效：" + value); }
    }

    private static Cidr cidr(String value) throws Exception {
        int slash = value.indexOf('/');
        InetAddress address = ip(slash < 0 ? value : value.substring(0, slash));
        int bits = address.getAddress().length * 8;
        return new Cidr(address, slash < 0 ? bits : number(value.substring(slash + 1), 0, bits));
    }
}
