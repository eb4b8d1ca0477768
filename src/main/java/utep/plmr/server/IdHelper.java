package utep.plmr.server;

import rice.pastry.Id;

/**
 * XOR metric on ids, as BuildMessage.sendDown builds its tree with it.
 */
public class IdHelper {

	public static Id.Distance XORDist(Id a, Id b) {
		byte[] x = a.toByteArray();
		byte[] y = b.toByteArray();
		for (int i = 0; i < x.length; i++)
			x[i] ^= y[i];
		return new Id.Distance(x);
	}

	/** Negative when d1 is the smaller distance. */
	public static int XORDistanceComparator(Id.Distance d1, Id.Distance d2) {
		return d1.compareTo(d2);
	}

	/** id with bit i, counted from the least significant end, flipped. */
	public static Id flipBit(Id id, int i) {
		byte[] b = id.toByteArray();
		// The last byte holds the lowest bits, so i = 9 flips mask 0x02 in the byte before the
		// last.
		b[b.length - 1 - i / 8] ^= (byte) (1 << (i % 8));
		return Id.build(b);
	}
}
