// Stand-in for the app's back-end (www.appserver.example), written from the app's calls
// (ApiClient and its callers). This file: the JSON object it keeps its state in, with a
// minimal reader and writer, so the server needs nothing beyond the JDK.
package stub.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class J extends LinkedHashMap<String, Object> {
    public static J of(Object... kv) {
        J j = new J();
        for (int n = 0; n < kv.length; n += 2) j.put((String) kv[n], kv[n + 1]);
        return j;
    }

    public J p(String k, Object v) { put(k, v); return this; }
    public String s(String k) { Object v = get(k); return v == null ? "" : v.toString(); }
    public int i(String k) { return (int) l(k); }
    public double d(String k) { Object v = get(k); return v instanceof Number ? ((Number) v).doubleValue() : 0; }
    public boolean b(String k) { Object v = get(k); return Boolean.TRUE.equals(v) || "true".equals(v); }

    public long l(String k) {
        Object v = get(k);
        if (v instanceof Number) return ((Number) v).longValue();
        try { return Long.parseLong(s(k)); } catch (NumberFormatException e) { return 0; }
    }

    @SuppressWarnings("unchecked")
    public List<Object> a(String k) { Object v = get(k); return v instanceof List ? (List<Object>) v : new ArrayList<>(); }

    public J copy() { J j = new J(); j.putAll(this); return j; }

    /** A copy of the keys named, space-separated, that this object holds. */
    public J pick(String keys) {
        J j = new J();
        for (String k : keys.split(" ")) if (containsKey(k)) j.put(k, get(k));
        return j;
    }

    public static String write(Object o) { StringBuilder b = new StringBuilder(); w(b, o); return b.toString(); }

    static void w(StringBuilder b, Object o) {
        String sep = "";
        if (o instanceof Map) {
            b.append('{');
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                b.append(sep); q(b, e.getKey().toString()); b.append(':'); w(b, e.getValue()); sep = ",";
            }
            b.append('}');
        } else if (o instanceof Collection) {
            b.append('[');
            for (Object e : (Collection<?>) o) { b.append(sep); w(b, e); sep = ","; }
            b.append(']');
        } else if (o == null || o instanceof Number || o instanceof Boolean) b.append(o);
        else q(b, o.toString());
    }

    static void q(StringBuilder b, String s) {
        b.append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        b.append('"');
    }

    /** Parses JSON text into J, ArrayList, String, Long, Double, Boolean or null. */
    public static Object parse(String s) { return new Reader(s).value(); }

    static class Reader {
        final String s;
        int n;
        Reader(String s) { this.s = s; }

        char peek() { while (Character.isWhitespace(s.charAt(n))) n++; return s.charAt(n); }

        Object value() {
            char c = peek();
            if (c == '{') {
                J j = new J();
                n++;
                if (peek() == '}') { n++; return j; }
                do { String k = (String) value(); peek(); n++; j.put(k, value()); } while (next(','));
                return j;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                n++;
                if (peek() == ']') { n++; return l; }
                do l.add(value()); while (next(','));
                return l;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (n++; (c = s.charAt(n++)) != '"'; ) {
                    if (c == '\\') {
                        c = s.charAt(n++);
                        if (c == 'u') { c = (char) Integer.parseInt(s.substring(n, n + 4), 16); n += 4; }
                        else if (c == 'n') c = '\n';
                        else if (c == 't') c = '\t';
                        else if (c == 'r') c = '\r';
                        else if (c == 'b') c = '\b';
                        else if (c == 'f') c = '\f';
                    }
                    b.append(c);
                }
                return b.toString();
            }
            int start = n;
            while (n < s.length() && ",]} \t\r\n".indexOf(s.charAt(n)) < 0) n++;
            String t = s.substring(start, n);
            if (t.equals("true") || t.equals("false")) return Boolean.valueOf(t);
            if (t.equals("null")) return null;
            return t.matches("-?\\d+") ? (Object) Long.valueOf(t) : (Object) Double.valueOf(t);
        }

        boolean next(char sep) {
            char c = peek();
            n++;
            return c == sep;
        }
    }
}
