package com.lantatec.vpn;

/**
 * This class declares no members.
 */
public final class ConfigArchive$$ExternalSyntheticBackport1 {
}
