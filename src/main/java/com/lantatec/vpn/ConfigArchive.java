/*
 * Turns imported bytes into named wg-quick config texts, and packs configs into a ZIP for export.
 * Input that starts with "PK" is read as a ZIP; anything else is one config named by the caller's
 * fallback. Every config read or written goes through TunnelConfig.parse and toWgQuickString, so
 * callers get that output rather than the original text.
 */
package com.lantatec.vpn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** 读取单个 .conf 或 ZIP 配置；批量导出用 ZIP，每个 entry 都是一份 wg-quick 文本。 */
public final class ConfigArchive {
    /**
     * Sizes are in bytes: 2 MiB of raw input, 1 MiB decompressed in total and 64 KiB per entry.
     * MAX_ENTRIES counts directories too, while MAX_IMPORT counts only accepted configs.
     */
    private static final int MAX_ZIP = 2 << 20, MAX_TOTAL = 1 << 20, MAX_ENTRY = 64 << 10, MAX_ENTRIES = 100, MAX_IMPORT = 32;
    private ConfigArchive() {}
    public static List<Entry> read(byte[] raw, String fallbackName) throws Exception {
        if (raw.length > MAX_ZIP) throw new IOException("文件超过 2 MB");
        // Only the first two bytes are checked, and any input under 4 bytes is parsed as text.
        if (raw.length < 4 || raw[0] != 'P' || raw[1] != 'K') return List.of(new Entry(fallbackName, TunnelConfig.parse(new String(raw, StandardCharsets.UTF_8)).toWgQuickString()));
        List<Entry> out = new ArrayList<>(); int total = 0, n = 0;
        try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(raw))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null;) {
                if (++n > MAX_ENTRIES) throw new IOException("压缩包条目过多");
                if (e.isDirectory()) continue;
                String path = e.getName();
                // This check runs before the extension filter, so after 32 configs any further
                // file entry, .conf or not, raises the error.
                if (out.size() >= MAX_IMPORT) throw new IOException("每次最多导入 32 条连接");
                // Non-.conf entries are read in full too, so all decompressed bytes count toward
                // MAX_TOTAL.
                ByteArrayOutputStream b = new ByteArrayOutputStream(); byte[] buf = new byte[4096]; for (int r; (r = z.read(buf)) != -1;) { total += r; if (b.size() + r > MAX_ENTRY || total > MAX_TOTAL) throw new IOException("解压配置超过大小限制"); b.write(buf, 0, r); }
                if (!path.toLowerCase(Locale.ROOT).endsWith(".conf")) continue;
                // "dir\\home.conf" becomes "dir/home.conf"; the last slash is at index 3, so
                // substring(4, 8) gives "home". A bare ".conf" gives "".
                String name = path.replace('\\','/'); int i = name.lastIndexOf('/'); name = name.substring(i + 1, name.length() - 5);
                if (name.isBlank()) name = "导入的连接";
                if (name.length() > 60) name = name.substring(0, 60);
                out.add(new Entry(name, TunnelConfig.parse(b.toString("UTF-8")).toWgQuickString()));
            }
        }
        if (out.isEmpty()) throw new IOException("压缩包中没有 .conf 配置");
        return out;
    }
    public static byte[] write(List<Entry> entries) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Entries are named suda-1.conf, suda-2.conf and so on in list order, not by Entry.name.
        try (ZipOutputStream z = new ZipOutputStream(b)) { int i = 0; for (Entry p : entries) { z.putNextEntry(new ZipEntry("suda-" + (++i) + ".conf")); z.write(TunnelConfig.parse(p.config()).toWgQuickString().getBytes(StandardCharsets.UTF_8)); z.closeEntry(); } }
        return b.toByteArray();
    }
    public record Entry(String name, String config) {
        /**
         * Pairs semicolon-separated names with values by index, giving "Type[a=1, b=2]"; an empty
         * names string gives "Type[]".
         */
        public static String describe(Object[] values, Class type, String names) {
            int i = 0;
            String[] fields = names.length() == 0 ? new String[0] : names.split(";");
            StringBuilder builder = new StringBuilder();
            builder.append(type.getSimpleName() + "[");
            while(i < fields.length) {
                builder.append(fields[i] + "=" + values[i]);
                if(i != fields.length - 1) {
                    builder.append(", ");
                }

                ++i;
            }

            builder.append("]");
            return builder.toString();
        }

        /**
         * Computes hash(first) * 31 + hash(second), with null counting as 0.
         */
        public static int combinedHash(Object first, Object second) {
            return Objects.hashCode(first) * 0x1F + Objects.hashCode(second);
        }
    }
}
