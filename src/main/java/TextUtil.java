import java.io.UnsupportedEncodingException;

public final class TextUtil {
  private static final String HEX = "0123456789ABCDEF";

  // n stars: what a password field shows
  public static String mask(int n) {
    StringBuffer b = new StringBuffer(n);
    while (n-- > 0) {
      b.append('*');
    }
    return b.toString();
  }

  // UTF-8 percent-encoding of a request parameter (CLDC has no URLEncoder)
  public static String encode(String s) {
    StringBuffer b = new StringBuffer();
    try {
      byte[] data = s.getBytes("UTF-8");
      for (int i = 0; i < data.length; i++) {
        int c = data[i] & 0xff;
        if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
          b.append((char) c);
        } else {
          b.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 15));
        }
      }
    } catch (UnsupportedEncodingException e) {
    }
    return b.toString();
  }
}
