/*
 * Checks BitReader on fixed bytes: bits come out most significant first and carry on across byte
 * edges, signed reads subtract half their range, a string restarts at the next byte edge, and a
 * skip can stop partway into a byte.
 */
package selrarel;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class BitReaderTest {

	private static BitReader reader(byte[] bytes) throws Exception {
		return new BitReader(new DataInputStream(new ByteArrayInputStream(bytes)));
	}

	@Test
	public void readsMostSignificantFirstAcrossBytes() throws Exception {
		// 0xB2 0xF0 0x0F reads as 101, 10010, 1111 0000 0000 and 1111, which are 5, 0x12, 0xF00
		// and 0xF. A zero-bit read returns 0 and uses up nothing.
		BitReader r = reader(new byte[] {(byte) 0xB2, (byte) 0xF0, 0x0F});
		assertEquals(5, r.readBits(3));
		assertEquals(0x12, r.readBits(5));
		assertEquals(0, r.readBits(0));
		assertEquals(0xF00, r.readBits(12));
		assertEquals(0xF, r.readBits(4));
	}

	@Test
	public void signedValuesAreStoredPlusHalfTheRange() throws Exception {
		// 0011 is 3 and 3 - 8 = -5, 1111 is 15 - 8 = 7, and 0x80 is 128 - 128 = 0.
		BitReader r = reader(new byte[] {0x3F, (byte) 0x80});
		assertEquals(-5, r.readSignedBits(4));
		assertEquals(7, r.readSignedBits(4));
		assertEquals(0, r.readSignedBits(8));
	}

	@Test
	public void stringsStartOnTheNextByteAndBitsFollowThem() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(0xA0);
		out.writeUTF("HET");
		out.writeByte(0xC0);
		BitReader r = reader(bytes.toByteArray());
		// After 101, the other five bits of 0xA0 are dropped, the UTF string follows, and 0xC0
		// then yields 11.
		assertEquals(5, r.readBits(3));
		assertEquals("HET", r.readString());
		assertEquals(3, r.readBits(2));
	}

	@Test
	public void skipBitsLeavesTheReaderAtThatBit() throws Exception {
		BitReader r = reader(new byte[] {0, 0, 0x2C});
		r.skipBits(20);
		assertEquals(0xC, r.readBits(4));
		r = reader(new byte[] {0x2C});
		r.skipBits(3);
		assertEquals("less than a byte", 0xC, r.readBits(5));
	}
}
