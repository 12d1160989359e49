package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSNameImpl;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.security.AccessController;
import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

class Krb5NameElement implements GSSNameSpi {
  // Masked message keys and values, decoded once when the class is loaded.
  private static String[] strings = {
      outerString(outerChars(innerString(innerChars("TD,l]c\u0005/cYr\u0005#\"\\vH'\"TeJ/\"S7K7n^7S#nGr")))),
      outerString(outerChars(innerString(innerChars("\u007fJ1v")))),
      outerString(outerChars(innerString(innerChars("Bq\u0004/\n")))),
      outerString(outerChars(innerString(innerChars("\\W 7|vH'G^rH'lF-\u0005'zBxW6gV7K#oW7")))),
      outerString(outerChars(innerString(innerChars("TD,l]c\u0005/cYr\u0005#\"yrW g@xVbr@~K!kBvIblSz@x\"I'X")))),
      outerString(outerChars(innerString(innerChars("^K4c^~AbIWeG'p]d\u00052p[yF+rS{\u0005,c_r\u001fby\u0002j")))),
      outerString(outerChars(innerString(innerChars("CM'\"WoU-pFrAblSz@bv]|@,\"]q\u000592O7G;vWd\u0005+q\u0012cJ-\"A\u007fJ0v")))),
      outerString(outerChars(innerString(innerChars("BK1wBgJ0vWs\u0005,c_r\u00056{Br\u000592O")))),
      outerString(outerChars(innerString(innerChars("YJby\u0002j\u0005+l\u0012cM'\"ArW4kQr\u0005,c_r\u000593O")))),
      outerString(outerChars(innerString(innerChars("\\W 7|vH'G^rH'lF-\u00052p[yF+rS{\u0005,c_r\u0005")))),
      outerString(outerChars(innerString(innerChars("e")))),
      outerString(outerChars(innerString(innerChars("\\W 7|vH'G^rH'lF-\u0005!c\\xK+aS{\u00051g@aL!g\u0012yD/g\u0012")))),
      outerString(outerChars(innerString(innerChars("\\W 7|vH'G^rH'lF-\u00050gS{Hb")))),
      outerString(outerChars(innerString(innerChars("\\W 7|vH'G^rH'lF-\u0005*mAc\u0008 cArAbqWeS+aW7K#oW7")))),
      outerString(outerChars(innerString(innerChars("YJbpWvI/\"TxP,f\u0012qJ0\"I'X")))),
      outerString(outerChars(innerString(innerChars("{L fWqD7nFd")))),
      outerString(outerChars(innerString(innerChars("s@$cG{Q\u001dpWvI/")))),
      outerString(outerChars(innerString(innerChars("\\W 7|vH'G^rH'lF-\u00056jW7M-qF7M#q\u0012yJbf]zD+l\u001e7P1k\\p\u00056jW7A'dSbI6\"@rD.o")))),
      outerString(outerChars(innerString(innerChars("\\W 7|vH'G^rH'lF-\u0005,m\u0012e@#n_7C-p\u0012cM'\"VxH#k\\;\u00057q[yBbvZr\u0005&m_vL,\"[y\u00057rBrWbaSd@")))),
      outerString(outerChars(innerString(innerChars("\\W 7|vH'G^rH'lF-\u0005.m]|L,e\u0012bUbvZr\u00050gS{HbmT7Q*g\u0012sJ/c[y\u0005")))),
      outerString(outerChars(innerString(innerChars("\\W 7|vH'G^rH'lF-\u0005,m\u0012e@#n_7C-p\u0012cM'\"ZxV6.\u0012cW;k\\p\u0005+vA7A-oS~K")))),
      outerString(outerChars(innerString(innerChars("sJ/c[yz0gS{H")))),
      outerString(outerChars(innerString(innerChars("TD,l]c\u00050gSs\u00056jW7n'pPrW-q\u0012tJ,d[pP0cF~J,8\u0012l\u0015?")))),
      outerString(outerChars(innerString(innerChars("\\W 7|vH'G^rH'lF-\u0005*mAc\u0005")))),
      outerString(outerChars(innerString(innerChars("BK1wBgJ0vWs\u0005\tg@u@0mA7K#oW7Q;rW7^r\u007f")))),
      outerString(outerChars(innerString(innerChars("TD,l]c\u0005'zBxW6\"F\u007f@blSz@x\"I'X")))),
      outerString(outerChars(innerString(innerChars("\\W 7|vH'G^rH'lF-\u0005\tg@u@0mA7K#oW7Q;rW7")))),
      outerString(outerChars(innerString(innerChars("CM'\"\\vH'\"I'Xbj]{A1\"F\u007f@bqWgD0cFxWby\u0003j\u0005/m@r\u00056jSy\u0005-lQr")))),
      outerString(outerChars(innerString(innerChars("\\W 7|vH'G^rH'lF-\u00056jW7M-qF7K#oW7A-gA7K-v\u0012e@1m^a@n\"Yr@2k\\p\u0005+v")))),
      outerString(outerChars(innerString(innerChars("CM'\"ArU#pScJ0\"I&Xbk\\7Q*g\u0012yD/g\u0012l\u0015?\"[d\u0005'qQvU'f")))),
      outerString(outerChars(innerString(innerChars("\\W 7|vH'G^rH'lF-\u00050gAxI4gV7M-qF7K#oW7")))),
      outerString(outerChars(innerString(innerChars("TD,l]c\u0005!c\\xK+aS{L8g\u0012cM'\"ArW4kQr\u0005,c_r\u001fby\u0002j")))),
      outerString(outerChars(innerString(innerChars("CM'\"\\vH'\"I'Xb`WpL,q\u0012xWbg\\sVbu[cMbvZr\u00051gBvW#v]e\u000593O")))),
      outerString(outerChars(innerString(innerChars("&\u000bp,\n#\u0015l3\u0003$\u0010w6\u001c&\u000bp,\u00009\u0014")))) };

  private static Oid principalNameOid;

  private PrincipalName principal = null;

  private Debug debug = new Debug();

  private Oid nameType = null;

  private static final Oid[] supportedNameTypes;

  private static Charset nameCharset;
 
  public Provider getProvider() {
    return Krb5MechFactory.getKrb5Provider();
  }
  
  public boolean equals(GSSNameSpi other) throws GSSException {
    if (other == null || !(other instanceof Krb5NameElement) ||
      isAnonymousName() || other.isAnonymousName())
      return false; 
    Krb5NameElement krb5NameElement = (Krb5NameElement)other;
    if (this.principal != null && krb5NameElement.principal != null)
      return this.principal.equals(krb5NameElement.principal); 
    return false;
  }
  
  public byte[] export() throws GSSException {
    if (this.principal == null)
      return new byte[0];
    try {
      // 4-byte big-endian length followed by the encoded name
      byte[] nameBytes = this.principal.toString().getBytes(nameCharset);
      int length = nameBytes.length;
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      outputStream.write(length >>> 24 & 0xFF);
      outputStream.write(length >>> 16 & 0xFF);
      outputStream.write(length >>> 8 & 0xFF);
      outputStream.write(length >>> 0 & 0xFF);
      outputStream.write(nameBytes, 0, length);
      return outputStream.toByteArray();
    } catch (Exception exception) {
      I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[25], new String[] { exception.toString() });
      return null;
    } 
  }
  
  public Oid getMechanism() {
    return Krb5MechFactory.getKrb5MechOid();
  }
  
  public String toString() {
    if (this.principal != null)
      return this.principal.toString(); 
    return null;
  }
  
  public boolean isAnonymousName() {
    if (this.nameType != null && this.nameType.equals(GSSName.NT_ANONYMOUS))
      return true; 
    return false;
  }
  
  static Oid[] getNameTypes() {
    return supportedNameTypes;
  }
  
  private PrincipalName readPrincipal(byte[] exported) throws GSSException {
    int offset = 0;
    if (exported.length < offset + 4)
      I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[6], new Integer[] {
            new Integer(exported.length) });
    int length = ((exported[offset] & 0xFF) << 24) + ((exported[offset + 1] & 0xFF) << 16)
        + ((exported[offset + 2] & 0xFF) << 8) + ((exported[offset + 3] & 0xFF) << 0);
    offset += 4;
    if (length < 0 || exported.length - offset < length)
      I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[6], new Integer[] {
            new Integer(exported.length) });
    byte[] nameBytes = new byte[length];
    System.arraycopy(exported, offset, nameBytes, 0, length);
    String name = null;
    try {
      name = new String(nameBytes, strings[2]);
    } catch (Exception exception) {
      name = new String(nameBytes);
    } 
    this.debug.out(5, strings[3] + name);
    try {
      return new PrincipalName(name);
    } catch (KrbException krbException) {
      I18NException.throwGSSException(GSSException.BAD_NAME, krbException.returnCode(), strings[5], new String[] {
            krbException.toString() });
    } catch (Exception exception) {
      I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[4], new String[] {
            exception.toString() });
    } 
    return null;
  }
  
  private void init(String name, Oid type) throws GSSException {
    if (name == null)
      I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[0]); 
    if (type == null) {
      type = GSSName.NT_USER_NAME;
    } else if (!type.containedIn(getNameTypes())) {
      I18NException.throwGSSException(GSSException.BAD_NAMETYPE, 0, strings[7], new String[] { type
              .toString() });
    } 
    this.nameType = type;
    parseName(name, type);
  }
  
  Krb5NameElement(String name, Oid type) throws GSSException {
    init(name, type);
  }
  
  Krb5NameElement(byte[] nameBytes, Oid type) throws GSSException {
    if (nameBytes == null)
      I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[0]); 
    if (type != null && type.equals(GSSName.NT_EXPORT_NAME)) {
      this.principal = readPrincipal(nameBytes);
    } else {
      String name = null;
      try {
        name = new String(nameBytes, strings[2]);
      } catch (UnsupportedEncodingException unsupportedEncodingException) {
        name = new String(nameBytes);
      } 
      init(name, type);
    } 
  }
  
  Krb5NameElement(PrincipalName principal) throws GSSException {
    if (principal == null)
      I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[0]); 
    this.principal = principal;
  }
  
  private void parseName(String name, Oid type) throws GSSException {
    String realm = null;
    if (type.equals(GSSName.NT_HOSTBASED_SERVICE) || type
      .equals(GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743)) {
      this.debug.out(5, strings[13] + name);
      String canonicalName = canonicalizeServiceName(name);
      this.debug.out(5, strings[11] + canonicalName);
      int i;
      if ((i = canonicalName.indexOf('@')) == -1) {
        I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[8], new String[] { strings[10], canonicalName });
      } 
      String servicePath = canonicalName.replace('@', '/');
      String host = servicePath.substring(i + 1);
      this.debug.out(5, strings[23] + host);
      Config config = null;
      try {
        config = Config.getInstance();
      } catch (KrbException krbException) {
        I18NException.throwGSSException(GSSException.FAILURE, 0, strings[22], new String[] { krbException
              .toString() });
      } 
      realm = (String)AccessController.doPrivileged(new SystemPropertyAction(this));
      if (realm == null)
        realm = config.getDefault(host, strings[21]); 
      if (realm == null) {
        String domain = null;
        this.debug.out(5, strings[20]);
        int j;
        if ((j = host.indexOf('.')) != -1)
          domain = host.substring(j); 
        if (domain != null) {
          this.debug.out(5, strings[19] + domain);
          realm = config.getDefault(domain, strings[21]);
          if (realm == null) {
            this.debug.out(5, strings[18]);
            realm = domain.substring(1).toUpperCase();
          } 
        } else {
          this.debug.out(5, strings[17]);
          realm = config.getDefault(strings[16], strings[15]);
        } 
      } 
      if (realm == null)
        I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[14], new String[] { servicePath });
      this.debug.out(5, strings[12] + realm);
      name = servicePath + "@" + realm;
    } else if (type.equals(GSSName.NT_USER_NAME)) {
      Config config = null;
      try {
        config = Config.getInstance();
      } catch (Exception exception) {
        I18NException.throwGSSException(GSSException.FAILURE, 0, strings[22], new String[] { exception
              .toString() });
      } 
      int i = name.indexOf('@');
      if (i == -1) {
        realm = config.getDefault(strings[16], strings[15]);
        name = name + "@" + realm;
      } 
    } 
    int krbNameType = toKrb5NameType(type);
    try {
      this.principal = new PrincipalName(name, krbNameType);
    } catch (KrbException krbException) {
      I18NException.throwGSSException(GSSException.BAD_NAME, krbException.returnCode(), strings[5], new String[] {
            krbException.toString() });
    } catch (Exception exception) {
      I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[4], new String[] {
            exception.toString() });
    } 
    this.debug.out(5, strings[9] + this.principal.toString());
  }
  
  public Oid getStringNameType() {
    int krbNameType;
    if (this.principal == null)
      return null; 
    try {
      krbNameType = this.principal.getNameType();
      this.debug.out(5, strings[26] + krbNameType);
      return toNameTypeOid(krbNameType);
    } catch (Exception exception) {
      return null;
    } 
  }
  
  private static Oid toNameTypeOid(int krbNameType) throws GSSException {
    Oid oid = null;
    switch (krbNameType) {
      case 0:
      case 1:
        oid = GSSName.NT_USER_NAME;
        break;
      case 3:
        oid = GSSName.NT_HOSTBASED_SERVICE;
        break;
      default:
        I18NException.throwGSSException(GSSException.BAD_NAMETYPE, 0, strings[24], new Integer[] {new Integer(krbNameType)});
        break;
    } 
    return oid;
  }
  
  private static int toKrb5NameType(Oid type) throws GSSException {
    byte krbNameType;
    if (type.equals(GSSName.NT_USER_NAME) || type
      .equals(principalNameOid)) {
      krbNameType = 1;
    } else if (type.equals(GSSName.NT_HOSTBASED_SERVICE) || type
      .equals(GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743)) {
      krbNameType = 3;
    } else {
      krbNameType = 0;
    } 
    return krbNameType;
  }
  
  private String canonicalizeServiceName(String name) throws GSSException {
    try {
      String separator = new Character('@').toString();
      int j;
      String hostName;
      String service;
      if ((j = name.indexOf('@')) == -1) {
        hostName = InetAddress.getLocalHost().getHostName();
        service = name;
      } else {
        if (name.startsWith(separator) || name.endsWith(separator))
          I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[32], new String[] { name, separator }); 
        if (name.charAt(j - 1) == '\\')
          I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[29], new String[] { name, separator }); 
        int k = name.indexOf('@', j + 1);
        if (k != -1)
          I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[27], new String[] { name, separator }); 
        hostName = name.substring(j + 1);
        service = name.substring(0, j);
      } 
      String resolvedHostName;
      try {
        resolvedHostName = InetAddress.getByName(InetAddress.getByName(hostName).getHostAddress()).getHostName();
        this.debug.out(5, strings[30] + resolvedHostName);
      } catch (Exception exception) {
        this.debug.out(5, strings[28]);
        resolvedHostName = null;
      } 
      if (resolvedHostName != null)
        hostName = resolvedHostName; 
      return service + separator + hostName.toLowerCase();
    } catch (GSSException gssException) {
      throw gssException;
    } catch (Exception exception) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, strings[31], new String[] { exception
              .toString() });
      return null;
    } 
  }
  
  String getRealm() {
    String realm = null;
    if (this.principal != null)
      realm = this.principal.getRealmString(); 
    if (realm == null)
      realm = getDefaultRealm(); 
    return realm;
  }
  
  PrincipalName getPrincipal() {
    return this.principal;
  }
  
  static String normalizeName(String name) throws GSSException {
    return parsePrincipal(name).toString();
  }
  
  static PrincipalName parsePrincipal(String name) throws GSSException {
    if (name == null)
      name = strings[1]; 
    return (new Krb5NameElement(name, GSSName.NT_HOSTBASED_SERVICE)).getPrincipal();
  }
  
  static String getDefaultRealm() {
    Config config = null;
    try {
      config = Config.getInstance();
    } catch (KrbException krbException) {
      return null;
    } 
    String realm = (String)AccessController.doPrivileged(new SystemPropertyAction(null));
    if (realm == null)
      realm = config.getDefault(strings[16], strings[15]); 
    return realm;
  }
  
  private static char[] outerChars(String value) {
    char[] chars = value.toCharArray();
    if (chars.length == 1)
      chars[0] = (char)(chars[0] ^ 0x58);
    return chars;
  }
  
  private static String outerString(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 4;
          break;
        case 1:
          key = 96;
          break;
        case 2:
          key = 22;
          break;
        case 3:
          key = 122;
          break;
        default:
          key = 88;
          break;
      } 
      chars[i] = (char)(chars[i] ^ key);
    } 
    return (new String(chars)).intern();
  }
  
  private static char[] innerChars(String value) {
    char[] chars = value.toCharArray();
    if (chars.length == 1)
      chars[0] = (char)(chars[0] ^ 0x6A);
    return chars;
  }
  
  private static String innerString(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 19;
          break;
        case 1:
          key = 69;
          break;
        case 2:
          key = 84;
          break;
        case 3:
          key = 120;
          break;
        default:
          key = 106;
          break;
      } 
      chars[i] = (char)(chars[i] ^ key);
    } 
    return (new String(chars)).intern();
  }
  
  static {
    nameCharset = Charset.forName(outerString(outerChars(innerString(innerChars("Bq\u0004/\n")))));
    try {
      principalNameOid = new Oid(strings[33]);
    } catch (Exception exception) {
      Debug debug = new Debug();
      debug.out(5, outerString(outerChars(innerString(innerChars("\\W 7|vH'G^rH'lF-\u0005!c\\yJ6\"_vN'\"F\u007f@br@~K!kBvIblSz@bM{S\u001fb")))) + exception);
    } 
    supportedNameTypes = new Oid[] { GSSName.NT_HOSTBASED_SERVICE, GSSName.NT_USER_NAME, 
        GSSName.NT_MACHINE_UID_NAME, GSSName.NT_STRING_UID_NAME, 
        GSSName.NT_EXPORT_NAME, GSSName.NT_ANONYMOUS, 
        GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743, principalNameOid };
  }
}
