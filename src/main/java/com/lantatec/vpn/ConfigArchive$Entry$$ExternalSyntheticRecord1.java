package com.lantatec.vpn;

import java.util.Objects;

public final class ConfigArchive$Entry$$ExternalSyntheticRecord1 {
    /**
     * Combines two hashes as h1 * 31 + h2; a null value hashes to 0.
     */
    public static int m(Object first, Object second) {
        return Objects.hashCode(first) * 0x1F + Objects.hashCode(second);
    }
}
