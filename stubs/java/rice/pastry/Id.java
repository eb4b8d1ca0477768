/* Stand-in for FreePastry 1.4 (no registry serves it): only what this project calls, written from its callers. */
package rice.pastry;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.util.WeakHashMap;

/**
 * A 160-bit id, as 40 digits of 4 bits. Ids are interned: build() and deserialization give the
 * instance already in this JVM, so ids compare with ==.
 */
public class Id implements rice.p2p.commonapi.Id, Comparable {
  public static final int IdBitLength = 160;
  private static final WeakHashMap ids = new WeakHashMap();

  private final byte[] bits; // most significant byte first

  private Id(byte[] b) {
    bits = b;
  }

  public static synchronized Id build(byte[] b) {
    Id id = new Id(b.clone());
    WeakReference known = (WeakReference) ids.get(id);
    if (known != null && known.get() != null)
      return (Id) known.get();
    ids.put(id, new WeakReference(id));
    return id;
  }

  private Object readResolve() {
    return build(bits);
  }

  public byte[] toByteArray() {
    return bits.clone();
  }

  public BigInteger toBigInteger() {
    return new BigInteger(1, bits);
  }

  /** Bit i, counted from the least significant end. */
  public boolean checkBit(int i) {
    return ((bits[bits.length - 1 - i / 8] >> (i % 8)) & 1) == 1;
  }

  /** Digit i of b bits, counted from the least significant end. */
  public int getDigit(int i, int b) {
    int v = 0;
    for (int k = b - 1; k >= 0; k--)
      v = (v << 1) | (checkBit(i * b + k) ? 1 : 0);
    return v;
  }

  /** Index of the most significant differing digit of b bits, -1 when equal. */
  public int indexOfMSDD(Id other, int b) {
    for (int i = IdBitLength / b - 1; i >= 0; i--)
      if (getDigit(i, b) != other.getDigit(i, b))
        return i;
    return -1;
  }

  /** Index of the most significant differing bit, -1 when equal. */
  public int indexOfMSDB(Id other) {
    for (int i = IdBitLength - 1; i >= 0; i--)
      if (checkBit(i) != other.checkBit(i))
        return i;
    return -1;
  }

  public int compareTo(Object o) {
    return toBigInteger().compareTo(((Id) o).toBigInteger());
  }

  public boolean equals(Object o) {
    return (o instanceof Id) && java.util.Arrays.equals(bits, ((Id) o).bits);
  }

  public int hashCode() {
    return java.util.Arrays.hashCode(bits);
  }

  public String toString() {
    String h = toBigInteger().toString(16);
    while (h.length() < IdBitLength / 4)
      h = "0" + h;
    return "<0x" + h.substring(0, 6) + "..>";
  }

  public static class Distance implements Comparable, Serializable {
    private final BigInteger d;

    public Distance(byte[] b) {
      d = new BigInteger(1, b);
    }

    public int compareTo(Object o) {
      return d.compareTo(((Distance) o).d);
    }

    public String toString() {
      return "0x" + d.toString(16);
    }
  }
}
