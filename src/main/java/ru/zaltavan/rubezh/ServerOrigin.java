package ru.zaltavan.rubezh;

import java.net.IDN;
import java.net.InetAddress;
import java.net.URI;
import java.util.Locale;

final class ServerOrigin {
  /** Returns the canonical http(s) origin, or null for anything ambiguous or malformed. */
  static String canonical(String value) {
    // Length is capped at 300 characters before any parsing.
    if (value == null || value.length() > 300) return null;
    try {
      URI u = new URI(value.trim());
      String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.ROOT);
      if ((!"http".equals(scheme) && !"https".equals(scheme)) || u.getRawUserInfo() != null ||
          u.getRawQuery() != null || u.getRawFragment() != null) return null;

      String rawAuthority = u.getRawAuthority();
      // Any '@' or '%' in the raw authority is rejected, so embedded credentials and encoded host
      // characters never reach host parsing.
      if (rawAuthority == null || rawAuthority.indexOf('@') >= 0 || rawAuthority.indexOf('%') >= 0) return null;

      String host;
      String portText = "";
      int port = -1;
      if (rawAuthority.startsWith("[")) {
        int close = rawAuthority.indexOf(']');
        if (close < 0) return null;
        String literal = rawAuthority.substring(1, close);
        // Only hex digits and colons are allowed, with at least one colon. This keeps getByName to
        // literal parsing and rejects dotted or zoned forms.
        if (!literal.matches("[a-fA-F0-9:]+") || !literal.contains(":")) return null;
        byte[] bytes = InetAddress.getByName(literal).getAddress();
        // A literal that Java turns into a 4-byte address, such as an IPv4-mapped one, is
        // rejected.
        if (bytes.length != 16) return null;
        host = "[" + ipv6(bytes) + "]";
        // Only ":port" may follow the closing bracket. For example, "[::1]x" and "[::1]:" both
        // return null.
        if (close + 1 < rawAuthority.length()) {
          if (rawAuthority.charAt(close + 1) != ':') return null;
          portText = rawAuthority.substring(close + 2);
          if (portText.isEmpty()) return null;
        }
      } else {
        int colon = rawAuthority.lastIndexOf(':');
        String hostname;
        if (colon >= 0) {
          // A second colon, as in an unbracketed IPv6 address, is rejected.
          if (rawAuthority.indexOf(':') != colon) return null;
          portText = rawAuthority.substring(colon + 1);
          if (portText.isEmpty()) return null;
          hostname = rawAuthority.substring(0, colon);
        } else {
          hostname = rawAuthority;
        }

        host = IDN.toASCII(hostname, IDN.USE_STD3_ASCII_RULES).toLowerCase(Locale.ROOT);
        if (host.isEmpty()) return null;
        // The trailing dot is stripped only for checking labels. A name host keeps it in the
        // result.
        String canonicalHost = host.endsWith(".") ? host.substring(0, host.length() - 1) : host;
        String[] labels = canonicalHost.split("\\.", -1);
        String tld = labels[labels.length - 1];
        if (tld.matches("(?:[0-9]+|0[xX][0-9a-fA-F]+)")) {
          // A numeric-looking host is only admissible as an ordinary four-octet decimal IPv4.
          if (labels.length != 4 || !host.equals(canonicalHost)) return null;
          for (String label : labels) {
            if (!label.matches("0|[1-9][0-9]{0,2}") || Integer.parseInt(label) > 255) return null;
          }
        }
      }

      if (!portText.isEmpty()) {
        if (!portText.matches("[0-9]{1,5}")) return null;
        port = Integer.parseInt(portText);
        // For example, "0" and "70000" fail the range check.
        if (port < 1 || port > 65535) return null;
      }
      if (("https".equals(scheme) && port == 443) || ("http".equals(scheme) && port == 80)) port = -1;
      return scheme + "://" + host + (port < 0 ? "" : ":" + port);
    } catch (Exception ignored) {
      return null;
    }
  }

  /** Canonical IPv6 presentation: lowercase hex groups with the first longest zero run compressed. */
  private static String ipv6(byte[] bytes) {
    int[] groups = new int[8];
    for (int i = 0; i < groups.length; i++) {
      // Each group is built big-endian from two bytes.
      groups[i] = ((bytes[i * 2] & 0xff) << 8) | (bytes[i * 2 + 1] & 0xff);
    }
    // bestLength starts at 1, so only runs of two or more zero groups are compressed, and a strict
    // ">" keeps the first of equal runs. For example, 2001:db8:0:0:1:0:0:1 becomes
    // "2001:db8::1:0:0:1".
    int bestStart = -1, bestLength = 1;
    for (int i = 0; i < groups.length;) {
      if (groups[i] != 0) { i++; continue; }
      int j = i;
      while (j < groups.length && groups[j] == 0) j++;
      if (j - i > bestLength) { bestStart = i; bestLength = j - i; }
      i = j;
    }
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < groups.length; i++) {
      if (i == bestStart) {
        out.append("::");
        i += bestLength - 1;
        continue;
      }
      // No separator is added right after "::". For example, ::1 prints "::" and then "1".
      if (out.length() > 0 && out.charAt(out.length() - 1) != ':') out.append(':');
      out.append(Integer.toHexString(groups[i]));
    }
    return out.toString();
  }
}
