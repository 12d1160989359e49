/*
 * Answers, as a privileged action, whether the system property named by a masked string is set to
 * true. The static initializer unmasks that name once, when the class loads, and run reads the
 * property on each call.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedAction;

final class BooleanPropertyAction implements PrivilegedAction {
  private static String propertyName;

  public Object run() {
    // Boolean.getBoolean yields true only when the property exists and equals "true", ignoring
    // case. An absent property gives false.
    return new Boolean(Boolean.getBoolean(propertyName));
  }
  
  static {
    // The property name is stored masked twice.
    char[] chars = "".toCharArray();
    // Each character is XORed with one of five keys picked by its index modulo 5, so index 7 takes
    // the key for case 2.
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 61;
          break;
        case 1:
          key = 123;
          break;
        case 2:
          key = 56;
          break;
        case 3:
          key = 80;
          break;
        default:
          key = 16;
          break;
      } 
      chars[i] = (char)(chars[i] ^ key);
    } 
    String str = (new String(chars)).intern();
    chars = str.toCharArray();
    // A second XOR pass, with its own five-key cycle, runs over the first pass's output before the
    // name is stored.
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 111;
          break;
        case 1:
          key = 71;
          break;
        case 2:
          key = 117;
          break;
        case 3:
          key = 90;
          break;
        default:
          key = 84;
          break;
      } 
      chars[i] = (char)(chars[i] ^ key);
    } 
    propertyName = (new String(chars)).intern();
  }
}
