/**
 * Computes the MD5 hash of a byte array and returns it as 32 uppercase hex characters. hexDigest
 * creates an instance and feeds the input through update, which gathers bytes into 64-byte blocks
 * and hands each full block to transform. transform mixes the block into the four chaining words
 * in state. hexDigest then appends padding and the 8-byte bit length, and encodes state into
 * digest. Arithmetic runs in longs, but only the low 32 bits of each word are meaningful, because
 * encodeLongs writes just those bytes.
 */
public final class Md5Digest {
  /**
   * Rotation amounts per round: row r serves round r+1, and the column cycles with the step's
   * position modulo 4.
   */
  private static final int[][] SHIFTS = {{7, 12, 17, 22}, {5, 9, 14, 20}, {4, 11, 16, 23}, {6, 10, 15, 21}};
  /**
   * Padding source: 0x80 followed by zeros; update never reads more than padlen bytes, at most 63.
   */
  private static final byte[] PADDING = new byte[64];
  /**
   * Chaining words A to D; their bits above 32 are ignored when encoded.
   */
  private long[] state;
  /**
   * count[0] accumulates the number of message bits; the low 32 bits of count[0] and then of
   * count[1] become the 8-byte length field.
   */
  private long[] count;
  /**
   * Holds the unfinished tail block between update calls; its fill level is derived from count[0].
   */
  private byte[] buffer;
  private byte[] digest;

  static {
    // As a byte, -128 is 0x80, the single 1 bit that starts MD5 padding.
    PADDING[0] = -128;
  }

  public Md5Digest() {
    this.state = new long[4];
    this.count = new long[2];
    this.buffer = new byte[64];
    this.digest = new byte[16];
    this.reset();
  }

  private void reset() {
    this.count[0] = 0;
    this.count[1] = 0;
    // Standard MD5 initial chaining values.
    this.state[0] = 0x67452301L;
    this.state[1] = 0xefcdab89L;
    this.state[2] = 0x98badcfeL;
    this.state[3] = 0x10325476L;
  }

  /**
   * Round-1 step: F picks bits of c where l is 1 and bits of d where l is 0, then adds a, the
   * message word and the constant. The int casts make the left rotation by s wrap at 32 bits, and
   * l is added last. Sign extension of the int result is harmless, since only the low 32 bits are
   * kept.
   */
  private static long roundF(long a, long l, long c, long d, long x, long s, long ac) {
    long temp = a + ((l & c | ~l & d) + x + ac);
    return ((int) temp << (int) s | (int) temp >>> (int) (32L - s)) + l;
  }

  /**
   * Round-2 step: G picks bits of l where d is 1 and bits of c where d is 0; the rotation and
   * addition match roundF.
   */
  private static long roundG(long a, long l, long c, long d, long x, long s, long ac) {
    long temp = a + ((l & d | c & ~d) + x + ac);
    return ((int) temp << (int) s | (int) temp >>> (int) (32L - s)) + l;
  }

  /**
   * Round-3 step: H is the XOR of the three words.
   */
  private static long roundH(long a, long l, long c, long d, long x, long s, long ac) {
    long temp = a + ((l ^ c ^ d) + x + ac);
    return ((int) temp << (int) s | (int) temp >>> (int) (32L - s)) + l;
  }

  private static long roundI(long a, long l, long c, long d, long x, long s, long ac) {
    long temp = a + ((c ^ (l | ~d)) + x + ac);
    return ((int) temp << (int) s | (int) temp >>> (int) (32L - s)) + l;
  }

  /**
   * index is the number of bytes already waiting in buffer. For example, after 70 bytes count[0]
   * is 560 bits, 560 >>> 3 is 70, and 70 & 0x3F is 6.
   */
  private void update(byte[] input, int length) {
		/* Compute number of bytes mod 64 */
    int index = (int) (this.count[0] >>> 3) & 0x3F;

		/* update number of bits */
    if ((this.count[0] += (length << 3)) < (length << 3)) {
      this.count[1]++;
    }
    this.count[1] += (length >>> 29);

		/* Number of bytes we need to fill in buffer */
    int firstpart = 64 - index;

    // Offset of the first input byte not yet consumed; it stays 0 when the input does not complete
    // the buffer.
    int i = 0;

		/* Transform as many times as possible. */
    if (length >= firstpart) {
			/* fill buffer first, transform */
      copyBytes(this.buffer, input, index, 0, firstpart);
      // The pending partial block must be completed and hashed first so that blocks stay in input
      // order.
      this.transform(this.buffer);
		
			/* transform chunks of blocklen (64 bytes) */
      for (i = firstpart; (i + 63) < length; i += 64) {
        // Example: with index 6 and length 200, firstpart is 58, chunks start at offsets 58 and
        // 122, and the loop stops at 186 because 249 is not below 200; the last 14 bytes are
        // buffered.
        final byte temp[] = new byte[64];
        copyBytes(temp, input, 0, i, 64);
        this.transform(temp);
      }

      // The buffer was emptied, so the leftover bytes go to its start.
      index = 0;
    }

		/* buffer remaining input */
    copyBytes(this.buffer, input, index, i, length - i);
  }

  /**
   * Copies length bytes from input at sourceOffset into buffer at targetOffset.
   */
  private static void copyBytes(byte[] buffer, byte[] input, int targetOffset, int sourceOffset, int length) {
    for (int i = 0; i < length; i++) {
      buffer[targetOffset + i] = input[sourceOffset + i];
    }
  }

  /**
   * Runs the 64 MD5 steps over one 64-byte block in four rounds of 16, each round taking the
   * message words in its own order, and adds the results into state.
   */
  private void transform(byte[] block) {
    long a = this.state[0];
    long b = this.state[1];
    long c = this.state[2];
    long d = this.state[3];

    long[] x = new long[16];

    // Reads the words little-endian. toUnsigned keeps a byte such as 0xFF at 255 rather than -1
    // before it is shifted.
    for (int i = 0, idx = 0; i < 64; i += 4, idx++) {
      x[idx] = toUnsigned(block[i]) | (toUnsigned(block[i + 1]) << 8) | (toUnsigned(block[i + 2]) << 16) | (toUnsigned(block[i + 3]) << 24);
    }

		/* Round 1 */
    a = roundF(a, b, c, d, x[0], SHIFTS[0][0], 0xd76aa478L); /* 1 */
    d = roundF(d, a, b, c, x[1], SHIFTS[0][1], 0xe8c7b756L); /* 2 */
    c = roundF(c, d, a, b, x[2], SHIFTS[0][2], 0x242070dbL); /* 3 */
    b = roundF(b, c, d, a, x[3], SHIFTS[0][3], 0xc1bdceeeL); /* 4 */
    a = roundF(a, b, c, d, x[4], SHIFTS[0][0], 0xf57c0fafL); /* 5 */
    d = roundF(d, a, b, c, x[5], SHIFTS[0][1], 0x4787c62aL); /* 6 */
    c = roundF(c, d, a, b, x[6], SHIFTS[0][2], 0xa8304613L); /* 7 */
    b = roundF(b, c, d, a, x[7], SHIFTS[0][3], 0xfd469501L); /* 8 */
    a = roundF(a, b, c, d, x[8], SHIFTS[0][0], 0x698098d8L); /* 9 */
    d = roundF(d, a, b, c, x[9], SHIFTS[0][1], 0x8b44f7afL); /* 10 */
    c = roundF(c, d, a, b, x[10], SHIFTS[0][2], 0xffff5bb1L); /* 11 */
    b = roundF(b, c, d, a, x[11], SHIFTS[0][3], 0x895cd7beL); /* 12 */
    a = roundF(a, b, c, d, x[12], SHIFTS[0][0], 0x6b901122L); /* 13 */
    d = roundF(d, a, b, c, x[13], SHIFTS[0][1], 0xfd987193L); /* 14 */
    c = roundF(c, d, a, b, x[14], SHIFTS[0][2], 0xa679438eL); /* 15 */
    b = roundF(b, c, d, a, x[15], SHIFTS[0][3], 0x49b40821L); /* 16 */

		/* Round 2 */
    a = roundG(a, b, c, d, x[1], SHIFTS[1][0], 0xf61e2562L); /* 17 */
    d = roundG(d, a, b, c, x[6], SHIFTS[1][1], 0xc040b340L); /* 18 */
    c = roundG(c, d, a, b, x[11], SHIFTS[1][2], 0x265e5a51L); /* 19 */
    b = roundG(b, c, d, a, x[0], SHIFTS[1][3], 0xe9b6c7aaL); /* 20 */
    a = roundG(a, b, c, d, x[5], SHIFTS[1][0], 0xd62f105dL); /* 21 */
    d = roundG(d, a, b, c, x[10], SHIFTS[1][1], 0x02441453L); /* 22 */
    c = roundG(c, d, a, b, x[15], SHIFTS[1][2], 0xd8a1e681L); /* 23 */
    b = roundG(b, c, d, a, x[4], SHIFTS[1][3], 0xe7d3fbc8L); /* 24 */
    a = roundG(a, b, c, d, x[9], SHIFTS[1][0], 0x21e1cde6L); /* 25 */
    d = roundG(d, a, b, c, x[14], SHIFTS[1][1], 0xc33707d6L); /* 26 */
    c = roundG(c, d, a, b, x[3], SHIFTS[1][2], 0xf4d50d87L); /* 27 */
    b = roundG(b, c, d, a, x[8], SHIFTS[1][3], 0x455a14edL); /* 28 */
    a = roundG(a, b, c, d, x[13], SHIFTS[1][0], 0xa9e3e905L); /* 29 */
    d = roundG(d, a, b, c, x[2], SHIFTS[1][1], 0xfcefa3f8L); /* 30 */
    c = roundG(c, d, a, b, x[7], SHIFTS[1][2], 0x676f02d9L); /* 31 */
    b = roundG(b, c, d, a, x[12], SHIFTS[1][3], 0x8d2a4c8aL); /* 32 */

        /* Round 3 */
        a = roundH(a, b, c, d, x[5], SHIFTS[2][0], 0xfffa3942L); /* 33 */
        d = roundH(d, a, b, c, x[8], SHIFTS[2][1], 0x8771f681L); /* 34 */
        c = roundH(c, d, a, b, x[11], SHIFTS[2][2], 0x6d9d6122L); /* 35 */
        b = roundH(b, c, d, a, x[14], SHIFTS[2][3], 0xfde5380cL); /* 36 */
        a = roundH(a, b, c, d, x[1], SHIFTS[2][0], 0xa4beea44L); /* 37 */
        d = roundH(d, a, b, c, x[4], SHIFTS[2][1], 0x4bdecfa9L); /* 38 */
        c = roundH(c, d, a, b, x[7], SHIFTS[2][2], 0xf6bb4b60L); /* 39 */
        b = roundH(b, c, d, a, x[10], SHIFTS[2][3], 0xbebfbc70L); /* 40 */
        a = roundH(a, b, c, d, x[13], SHIFTS[2][0], 0x289b7ec6L); /* 41 */
        d = roundH(d, a, b, c, x[0], SHIFTS[2][1], 0xeaa127faL); /* 42 */
        c = roundH(c, d, a, b, x[3], SHIFTS[2][2], 0xd4ef3085L); /* 43 */
        b = roundH(b, c, d, a, x[6], SHIFTS[2][3], 0x04881d05L); /* 44 */
        a = roundH(a, b, c, d, x[9], SHIFTS[2][0], 0xd9d4d039L); /* 45 */
        d = roundH(d, a, b, c, x[12], SHIFTS[2][1], 0xe6db99e5L); /* 46 */
        c = roundH(c, d, a, b, x[15], SHIFTS[2][2], 0x1fa27cf8L); /* 47 */
        b = roundH(b, c, d, a, x[2], SHIFTS[2][3], 0xc4ac5665L); /* 48 */

        /* Round 4 */
        a = roundI(a, b, c, d, x[0], SHIFTS[3][0], 0xf4292244L); /* 49 */
        d = roundI(d, a, b, c, x[7], SHIFTS[3][1], 0x432aff97L); /* 50 */
        c = roundI(c, d, a, b, x[14], SHIFTS[3][2], 0xab9423a7L); /* 51 */
        b = roundI(b, c, d, a, x[5], SHIFTS[3][3], 0xfc93a039L); /* 52 */
        a = roundI(a, b, c, d, x[12], SHIFTS[3][0], 0x655b59c3L); /* 53 */
        d = roundI(d, a, b, c, x[3], SHIFTS[3][1], 0x8f0ccc92L); /* 54 */
        c = roundI(c, d, a, b, x[10], SHIFTS[3][2], 0xffeff47dL); /* 55 */
        b = roundI(b, c, d, a, x[1], SHIFTS[3][3], 0x85845dd1L); /* 56 */
        a = roundI(a, b, c, d, x[8], SHIFTS[3][0], 0x6fa87e4fL); /* 57 */
        d = roundI(d, a, b, c, x[15], SHIFTS[3][1], 0xfe2ce6e0L); /* 58 */
        c = roundI(c, d, a, b, x[6], SHIFTS[3][2], 0xa3014314L); /* 59 */
        b = roundI(b, c, d, a, x[13], SHIFTS[3][3], 0x4e0811a1L); /* 60 */
        a = roundI(a, b, c, d, x[4], SHIFTS[3][0], 0xf7537e82L); /* 61 */
        d = roundI(d, a, b, c, x[11], SHIFTS[3][1], 0xbd3af235L); /* 62 */
        c = roundI(c, d, a, b, x[2], SHIFTS[3][2], 0x2ad7d2bbL); /* 63 */
        b = roundI(b, c, d, a, x[9], SHIFTS[3][3], 0xeb86d391L); /* 64 */

        // Adding rather than assigning chains this block onto all earlier ones.
        this.state[0] += a;
        this.state[1] += b;
        this.state[2] += c;
        this.state[3] += d;
    }

    /**
     * Writes the low 32 bits of each long little-endian; olen counts output bytes, four per input
     * word.
     */
    private static void encodeLongs(byte[] output, long[] input, int olen) {
        for (int i = 0, j = 0; i < olen; j++, i += 4) {
            output[i] = (byte) (input[j] & 0xffL);
            output[i + 1] = (byte) ((input[j] >>> 8) & 0xffL);
            output[i + 2] = (byte) ((input[j] >>> 16) & 0xffL);
            output[i + 3] = (byte) ((input[j] >>> 24) & 0xffL);
        }
    }

    /**
     * Maps byte values -128..-1 to 128..255 and leaves non-negative values unchanged.
     */
    private static long toUnsigned(byte b) {
        return b < 0 ? b & 0xff : b;
    }

    /**
     * For empty input, update does nothing, 56 padding bytes plus 8 length bytes follow, and
     * exactly one block is hashed.
     */
    public static String hexDigest(byte[] input) {
        final Md5Digest md5 = new Md5Digest();
        md5.reset();

        md5.update(input, input.length);

	  /* save number of bits */
        final byte[] bits = new byte[8];
        // The bit length is captured before padding, because the padding updates also advance
        // count.
        encodeLongs(bits, md5.count, 8);

	  /* pad out to 56 mod 64 */
        {
            final int index = (int) ((md5.count[0] >>> 3) & 0x3F);

            // Padding brings the length to 56 mod 64. For example, index 3 gives 53 bytes
            // (3+53+8=64), and index 60 gives 60 bytes (60+60+8=128).
            final int padlen = (index < 56) ? (56 - index) : (120 - index);
            md5.update(Md5Digest.PADDING, padlen);
        }
        md5.update(bits, 8);

	  /* Store the state as the digest bytes */
        encodeLongs(md5.digest, md5.state, 16);

        final byte[] digest = md5.digest;
        StringBuffer sb = new StringBuffer(16);
        for (int i = 0; i < 16; i++) {
            byte b = digest[i];
            char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
            char[] hexChar = {
                    hexDigits[(b >>> 4) & 0x0F], hexDigits[b & 0x0F]};

            sb.append(new String(hexChar));
        }

        return sb.toString();
    }
}
