/*
 * Encodes bytes into standard Base64 text with '=' padding and decodes such text back, using two
 * lookup tables filled once in the static block. Encoding turns each three input bytes into four
 * characters. Decoding first squeezes whitespace out of a char array in place, decodes every full
 * group but the last, then treats the last group apart so it can end in zero, one or two padding
 * characters. Decoding returns null for null input, a length not a multiple of four, any character
 * outside the alphabet, or padding whose unused bits are not zero.
 */
package com.pelletia.jusgo.util;

public class Base64 {

  private static final char[] encodeTable = new char[64];
  private static final byte[] decodeTable = new byte[128];

  static {
    int i;
    for (i = 0; i < 128; i++) {
      // Every slot starts at -1 so any character the loops below skip counts as invalid in
      // isBase64Char.
      decodeTable[i] = (byte) -1;
    }
    for (i = 'Z'; i >= 'A'; i--) {
      decodeTable[i] = (byte) (i - 'A');
    }
    for (i = 'z'; i >= 'a'; i--) {
      decodeTable[i] = (byte) (i - 'a' + 26);
    }
    for (i = '9'; i >= '0'; i--) {
      decodeTable[i] = (byte) (i - '0' + 52);
    }
    decodeTable['+'] = 62;
    decodeTable['/'] = 63;
    for (i = 0; i <= 25; i++) {
      encodeTable[i] = (char) ('A' + i);
    }
    int j;
    for (j = 0,i = 26; i <= 51; i++,j++) {
      encodeTable[i] = (char) ('a' + j);
    }
    for (j = 0,i = 52; i <= 61; i++,j++) {
      encodeTable[i] = (char) ('0' + j);
    }
    encodeTable[62] = '+';
    encodeTable[63] = '/';
  }

  private static boolean isWhitespace(char ch) {
    return (ch == ' ' || ch == '\r' || ch == '\n' || ch == '\t');
  }

  private static boolean isPadding(char ch) {
    return (ch == '=');
  }

  private static boolean isBase64Char(char ch) {
    // The ch < 128 test keeps non-ASCII characters from indexing past the end of decodeTable.
    return (ch < 128 && decodeTable[ch] != -1);
  }

  public static String encode(byte[] buf) {
    if (buf == null) {
      return null;
    }
    int size = buf.length;
    // Output length rounds up to whole groups: 4 input bytes give ((4 + 2) / 3) * 4 = 8
    // characters.
    char[] ar = new char[((size + 2) / 3) * 4];
    int a = 0;
    int i = 0;
    while (i < size) {
      byte b0 = buf[i++];
      //防止数据越界
      byte b1 = (i < size) ? buf[i++] : 0;
      byte b2 = (i < size) ? buf[i++] : 0;

      int mask = 0x3F;
      ar[a++] = encodeTable[(b0 >> 2) & mask];
      // The & 0xFF stops a negative byte from sign-extending into the shifted bits, and & mask
      // keeps only six bits of the result.
      ar[a++] = encodeTable[((b0 << 4) | ((b1 & 0xFF) >> 4)) & mask];
      ar[a++] = encodeTable[((b1 << 2) | ((b2 & 0xFF) >> 6)) & mask];
      ar[a++] = encodeTable[b2 & mask];
    }
    // The missing break is intended: one leftover byte overwrites the last two characters with
    // '=', two leftover bytes overwrite one. For example 4 bytes give 8 characters ending in "==".
    switch (size % 3) {
      case 1:
        ar[--a] = '=';
      case 2:
        ar[--a] = '=';
    }
    return new String(ar);
  }

  public static byte[] decode(String s) {
    byte[] emptyBytes = new byte[0];

    if (s == null) {
      return null;
    }

    char[] buf = s.toCharArray();
    // Only the first p characters of buf are meaningful after this compaction.
    int p = stripWhitespace(buf);
    if (p % 4 != 0) {
      return null;
    }
    int len = p / 4;
    if (len == 0) {
      return emptyBytes;
    }

    byte d[] = new byte[len * 3];

    int i,i0,i1,i2,i3;
    int o = 0;
    // The loop stops one group early because only the final group may contain padding.
    for (p = 0,i = 0; i < len - 1; i++) {
      if (!isBase64Char(buf[p])) {
        return null;
      }
      i0 = buf[p++];
      if (!isBase64Char(buf[p])) {
        return null;
      }
      i1 = buf[p++];
      if (!isBase64Char(buf[p])) {
        return null;
      }
      i2 = buf[p++];
      if (!isBase64Char(buf[p])) {
        return null;
      }
      i3 = buf[p++];
      i0 = decodeTable[i0];
      i1 = decodeTable[i1];
      i2 = decodeTable[i2];
      i3 = decodeTable[i3];
      // Four 6-bit values rebuild three bytes: the top 6 bits come from i0, then 2 from i1, and so
      // on.
      d[o++] = (byte) ((i0 << 2) | (i1 >> 4));
      d[o++] = (byte) (((i1 & 0xF) << 4) | ((i2 >> 2) & 0xF));
      d[o++] = (byte) ((i2 << 6) | i3);
    }
    if (!isBase64Char(buf[p])) {
      return null;
    }
    i0 = buf[p++];
    if (!isBase64Char(buf[p])) {
      return null;
    }
    i1 = buf[p++];
    i0 = decodeTable[i0];
    i1 = decodeTable[i1];
    i2 = buf[p++];
    i3 = buf[p++];
    if (isBase64Char((char) i2) && isBase64Char((char) i3)) {
      i2 = decodeTable[i2];
      i3 = decodeTable[i3];
      d[o++] = (byte) ((i0 << 2) | (i1 >> 4));
      d[o++] = (byte) (((i1 & 0xF) << 4) | ((i2 >> 2) & 0xF));
      d[o++] = (byte) ((i2 << 6) | i3);
    } else if (isPadding((char) i2) && isPadding((char) i3)) {
      // With "xx==" only 8 data bits are used, so the low 4 bits of i1 must be zero or the text is
      // rejected.
      if ((i1 & 0xF) != 0) {
        return null;
      }
      // Here i equals len - 1 and o equals i * 3, so tmp holds all full groups plus one byte;
      // "QQ==" has len 1 and yields a one-byte array.
      byte tmp[] = new byte[i * 3 + 1];
      System.arraycopy(d, 0, tmp, 0, i * 3);
      tmp[o] = (byte) ((i0 << 2) | (i1 >> 4));
      return tmp;
    } else if (!isPadding((char) i2) && isPadding((char) i3)) {
      i2 = decodeTable[i2];
      // With "xxx=" 16 data bits are used, so the low 2 bits of i2 must be zero.
      if ((i2 & 3) != 0) {
        return null;
      }
      byte tmp[] = new byte[i * 3 + 2];
      System.arraycopy(d, 0, tmp, 0, i * 3);
      tmp[o++] = (byte) ((i0 << 2) | (i1 >> 4));
      tmp[o] = (byte) (((i1 & 0xf) << 4) | ((i2 >> 2) & 0xf));
      return tmp;
    } else {
      return null;
    }
    return d;
  }

  private static int stripWhitespace(char[] data) {
    if (data == null) {
      return 0;
    }
    int p = 0;
    int l = data.length;
    for (int q = 0; q < l; q++) {
      if (!isWhitespace(data[q])) {
        // Copies each kept character forward over the whitespace, so the array is compacted
        // without allocating a new one.
        data[p++] = data[q];
      }
    }
    return p;
  }
}
