package net.elnolor.replica.parser;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decodes HTML character references: numeric ones, and the named ones of HTML 4 outside the Greek
 * and mathematical sets. An unknown name is left as written.
 */
public final class HTMLEntities {
    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[A-Za-z][A-Za-z0-9]*);");

    /**
     * The Latin-1 names, in code point order from 160 (nbsp) to 255 (yuml).
     */
    private static final String LATIN1 = "nbsp iexcl cent pound curren yen brvbar sect uml copy ordf laquo not shy reg macr"
            + " deg plusmn sup2 sup3 acute micro para middot cedil sup1 ordm raquo frac14 frac12 frac34 iquest"
            + " Agrave Aacute Acirc Atilde Auml Aring AElig Ccedil Egrave Eacute Ecirc Euml Igrave Iacute Icirc Iuml"
            + " ETH Ntilde Ograve Oacute Ocirc Otilde Ouml times Oslash Ugrave Uacute Ucirc Uuml Yacute THORN szlig"
            + " agrave aacute acirc atilde auml aring aelig ccedil egrave eacute ecirc euml igrave iacute icirc iuml"
            + " eth ntilde ograve oacute ocirc otilde ouml divide oslash ugrave uacute ucirc uuml yacute thorn yuml";

    private static final String OTHERS = "quot 34 amp 38 apos 39 lt 60 gt 62 OElig 338 oelig 339 Scaron 352 scaron 353"
            + " Yuml 376 fnof 402 circ 710 tilde 732 ensp 8194 emsp 8195 thinsp 8201 zwnj 8204 zwj 8205 lrm 8206"
            + " rlm 8207 ndash 8211 mdash 8212 lsquo 8216 rsquo 8217 sbquo 8218 ldquo 8220 rdquo 8221 bdquo 8222"
            + " dagger 8224 Dagger 8225 bull 8226 hellip 8230 permil 8240 prime 8242 Prime 8243 lsaquo 8249"
            + " rsaquo 8250 oline 8254 frasl 8260 euro 8364 trade 8482";

    private static final Map<String, Integer> NAMES = new HashMap<String, Integer>();

    static {
        String[] latin1 = LATIN1.split(" ");
        for (int i = 0; i < latin1.length; i++) {
            NAMES.put(latin1[i], 160 + i);
        }
        String[] others = OTHERS.split(" ");
        for (int i = 0; i < others.length; i += 2) {
            NAMES.put(others[i], Integer.valueOf(others[i + 1]));
        }
    }

    public static String unhtmlentities(String str) {
        Matcher m = ENTITY.matcher(str);
        StringBuffer sb = new StringBuffer(str.length());
        while (m.find()) {
            String name = m.group(1);
            Integer code;
            if (name.charAt(0) != '#') {
                code = NAMES.get(name);
            } else if (name.charAt(1) == 'x' || name.charAt(1) == 'X') {
                code = parse(name.substring(2), 16);
            } else {
                code = parse(name.substring(1), 10);
            }
            String text = (code != null) ? new String(Character.toChars(code)) : m.group();
            m.appendReplacement(sb, Matcher.quoteReplacement(text));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Null for a number that is no code point, so the reference stays as written.
     */
    private static Integer parse(String digits, int radix) {
        try {
            int code = Integer.parseInt(digits, radix);
            return Character.isValidCodePoint(code) ? code : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
