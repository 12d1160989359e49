package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedAction;

final class SystemPropertyAction implements PrivilegedAction {
  final Krb5NameElement nameElement;
  
  private static String propertyName;
  
  SystemPropertyAction(Krb5NameElement nameElement) {
    this.nameElement = nameElement;
  }
  
  public Object run() {
    return System.getProperty(propertyName);
  }
  
  static {
    // The property name is stored masked twice.
    char[] chars = "x5\u000f\u0014\ta1\u001a\u0000U{ \u0000[L`6L[Uw5\u0015\u0018".toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 69;
          break;
        case 1:
          key = 118;
          break;
        case 2:
          key = 51;
          break;
        case 3:
          key = 24;
          break;
        default:
          key = 13;
          break;
      } 
      chars[i] = (char)(chars[i] ^ key);
    } 
    String str = (new String(chars)).intern();
    chars = str.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 87;
          break;
        case 1:
          key = 34;
          break;
        case 2:
          key = 74;
          break;
        case 3:
          key = 109;
          break;
        default:
          key = 42;
          break;
      } 
      chars[i] = (char)(chars[i] ^ key);
    } 
    propertyName = (new String(chars)).intern();
  }
}
