/*
 * Reads fields of any width from a byte stream, most significant bit first, keeping the unread low
 * bits of the current byte between calls; readString drops those bits and realigns to a byte.
 */
package selrarel;

import java.io.DataInputStream;
import java.io.IOException;

public final class BitReader {

    private DataInputStream byteInputStream;
    
    private int readByte;
    
    private int bitsLeft;

    public BitReader(DataInputStream bytesIn) throws IOException {
        this.byteInputStream = bytesIn;
        this.bitsLeft = 8;
    }    

    public final int readBits(int n) throws IOException {
    	int dif;
    	int outbits = 0;
        // Example: readBits(3) on byte 0xB5 returns 5 and keeps 0x15; a following readBits(7)
        // shifts those 5 bits up by 2 and adds the next byte's top 2 bits.
        while ((dif = n-bitsLeft) >= 0){
        	if (bitsLeft == 8) {
        		this.readByte = readByte();
        	}
        	outbits |= (this.readByte << dif);
            n -= bitsLeft;
            bitsLeft = 8;
        }
        if (bitsLeft == 8 && n > 0) {
        	this.readByte = readByte();
        }
        bitsLeft -= n;
        outbits |= this.readByte >> bitsLeft;
        this.readByte = this.readByte & ((1 << bitsLeft) -1);
        return outbits;
    }
    
    public final void skipBits(int bits) throws IOException {
    	System.out.println("Skipping bytes: "+(bits/8)+" bits: "+(bits%8));
        if (bits >= 8) {
            // Skips whole bytes past the buffered one, then reads 8 and the remainder: 20 bits
            // skips 1 byte, reads 8, reads 4.
            this.byteInputStream.skipBytes(bits/8-1);
            readBits(8);
        }
        readBits(bits%8);
    }
    
    private int readByte() throws IOException {
        return this.byteInputStream.readByte() & 0xFF;
    }
    
    public final int readSignedBits(int n) throws IOException {
        // Excess encoding: with 4 bits, raw 0 gives -8 and 15 gives 7.
        return readBits(n) - (1<<(n-1));
    }

	public final String readString() throws IOException {
	    String s = this.byteInputStream.readUTF();
		this.bitsLeft = 8;
	    return s; 
	}
}
