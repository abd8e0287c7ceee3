/*
 * Prefixes a node name with a flag emoji and two spaces. It tries, in order, an existing leading
 * flag, a standalone two-letter ISO code, and then Chinese or English place names from NAMES. With
 * no match it uses 🌐.
 */
package com.lantatec.vpn;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 按节点名称推断国旗；无可靠线索时使用地球图标。 */
final class NodeFlags {
    private static final Set<String> CODES = new HashSet<>(Arrays.asList(Locale.getISOCountries()));
    /**
     * Only letters break a token, so the code still matches in "HK01" or in "us-west" once it is
     * uppercased.
     */
    private static final Pattern CODE = Pattern.compile("(?<![A-Za-z])([A-Z]{2})(?![A-Za-z])");
    private static final String[][] NAMES = {{"HK","香港","hong kong"},{"MO","澳门","澳門","macau","macao"},{"TW","台湾","台灣","taiwan"},{"SG","新加坡","singapore"},{"US","美国","美國","united states","洛杉矶","硅谷","西雅图"},{"JP","日本","东京","東京","大阪","japan"},{"KR","韩国","韓國","首尔","首爾","korea"},{"GB","英国","英國","伦敦","倫敦","united kingdom"},{"DE","德国","德國","法兰克福","germany"},{"FR","法国","法國","巴黎","france"},{"CA","加拿大","canada"},{"AU","澳大利亚","澳洲","悉尼","australia"},{"NL","荷兰","荷蘭","netherlands"},{"RU","俄罗斯","俄羅斯","russia"},{"IN","印度","india"},{"TH","泰国","泰國","thailand"},{"VN","越南","vietnam"},{"MY","马来西亚","馬來西亞","malaysia"},{"ID","印度尼西亚","印尼","indonesia"},{"PH","菲律宾","菲律賓","philippines"},{"TR","土耳其","turkey"},{"BR","巴西","brazil"},{"ZA","南非","south africa"},{"CN","中国","中國","大陆","大陸","china"}};
    /**
     * A leading regional-indicator code point means a flag is already present, so the trimmed name
     * is returned unchanged.
     */
    static String display(String name) { String n=name==null?"":name.trim(); if(!n.isEmpty()){int c=n.codePointAt(0); if(c>=0x1F1E6&&c<=0x1F1FF) return n;}
        String code=null; Matcher m=CODE.matcher(n.toUpperCase(Locale.ROOT)); while(m.find()){String c=m.group(1); if(c.equals("UK")) c="GB"; if(CODES.contains(c)){code=c;break;}}
        // Rows are tried in table order, so "中国香港" hits HK before CN. IN is skipped for Indonesia
        // names because "印度" is a prefix of "印度尼西亚".
        if(code==null){String lower=n.toLowerCase(Locale.ROOT); search: for(String[] row:NAMES) for(int i=1;i<row.length;i++) if(lower.contains(row[i])&&!(row[0].equals("IN")&&(lower.contains("印度尼西亚")||lower.contains("indonesia")))){code=row[0];break search;}}
        // Each letter maps to a regional indicator by its offset from 'A'.
        String flag=code==null?"🌐":new String(Character.toChars(code.charAt(0)+0x1F1E6-'A'))+new String(Character.toChars(code.charAt(1)+0x1F1E6-'A'));
        return flag+"  "+n;
    }
}
