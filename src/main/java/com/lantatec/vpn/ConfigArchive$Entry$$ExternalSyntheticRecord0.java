package com.lantatec.vpn;

public final class ConfigArchive$Entry$$ExternalSyntheticRecord0 {
    /**
     * Builds "Type[a=x, b=y]" from ";"-separated names, e.g. "Entry[name=Home, config=...]". Empty
     * names give "Entry[]". values must hold at least one value per name.
     */
    public static String m(Object[] values, Class type, String names) {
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
}
