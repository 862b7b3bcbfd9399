/*
 * Process-wide singleton that validates a key against a name. a(name, key) stops on false from i.a
 * on the name or i.b on the key. It then requires nine key characters to equal entries of i.a
 * chosen from a hash and a checksum of the name. Finally, key characters 27 and 28 must match a
 * checksum of key characters 0 to 26.
 */
package com.tencent.map.b;

public final class a_2
{
  private static a_2 a = null;

  private a_2() {}
  
  /**
   * Synchronized so that concurrent first calls still create only one instance.
   */
  public static synchronized a_2 a()
  {
    if (a == null) {
      a = new a_2();
    }
    return a;
  }
  
  // Checks that the key carries check characters derived from the name
  public final boolean a(String name, String key)
  {
    if (!i.a(name)) {
      return false;
    }
    if (!i.b(key)) {
      return false;
    }
    if (!new Object()
    {
      boolean a(String name, String key)
      {
        int sum = 0;
        int length = name.length();
        for (int n = 0; n < length; n++) {
          sum += i.a(name.charAt(n));
        }
        // Addition binds tighter than XOR, so this is (length * 129) ^ sum; a 3-character name
        // gives 387 ^ sum.
        int hash = length + (length << 7) ^ sum;
        // Masking with 0x1F keeps each position in 0–31 even for a negative hash; with hash 387
        // this gives ((3483 + 10) / 3 + 36) & 31 = 1200 & 31 = 16.
        int pos = (hash * 9 + 10) / 3 + 36 & 0x1F;
        if (key.charAt(4) != i.a.charAt(pos)) {
          return false;
        }
        pos = (5 * hash + 11) / 5 & 0x1F;
        if (key.charAt(7) != i.a.charAt(pos)) {
          return false;
        }
        pos = (hash + 10) / 3 << 3 & 0x1F;
        if (key.charAt(12) != i.a.charAt(pos)) {
          return false;
        }
        pos = (3 * hash + 19) / 9 & 0x1F;
        if (key.charAt(14) != i.a.charAt(pos)) {
          return false;
        }
        pos = (3 * hash + 39) / 8 & 0x1F;
        if (key.charAt(19) != i.a.charAt(pos)) {
          return false;
        }
        pos = (hash / 23 + 67) / 7 & 0x1F;
        if (key.charAt(21) != i.a.charAt(pos)) {
          return false;
        }
        pos = ((hash + 23) / 6 + 3) * 7 & 0x1F;
        if (key.charAt(26) != i.a.charAt(pos)) {
          return false;
        }
        // Table-driven checksum over the name
        int crc = 0;
        for (int n = 0; n < name.length(); n++) {
          // By precedence this is i.b[(crc ^ c) & 0xFF] ^ ((crc >> 8) & 0xFF); the mask keeps the
          // table index within 0–255.
          crc = i.b[(crc ^ i.a(name.charAt(n))) & 0xFF] ^ crc >> 8 & 0xFF;
        }
        if (key.charAt(0) != i.a.charAt(crc & 0x1F)) {
          return false;
        }
        // The low 5 bits of the name checksum select key character 0, and bits 5 to 9 select
        // character 1.
        return key.charAt(1) == i.a.charAt(crc >> 5 & 0x1F);
      }
    }.a(name, key)) {
      return false;
    }
    // Table-driven checksum over the first 27 key characters
    int crc = 0;
    for (int n = 0; n < 27; n++) {
      crc = i.b[(crc ^ i.a(key.charAt(n))) & 0xFF] ^ crc >> 8 & 0xFF;
    }
    // The same low-5-bit and next-5-bit split of the key checksum selects characters 27 and 28.
    return key.charAt(27) == i.a.charAt(crc & 0x1F) && key.charAt(28) == i.a.charAt(crc >> 5 & 0x1F);
  }
}
