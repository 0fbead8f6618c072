package app.util.bits;

public class BitSpreader
{
    /**
     * out must have room at offset and offset + 1, or an ArrayIndexOutOfBoundsException is thrown.
     */
    public static void spreadBits(long value, long[] out, int offset)
    {
        // Five swaps at distances 16, 8, 4, 2 and 1 run in this order before the split below;
        // reordering them gives a different bit layout.
        value = Bits.deltaSwap(value, 4294901760L, 16);
        value = Bits.deltaSwap(value, 280375465148160L, 8);
        value = Bits.deltaSwap(value, 67555025218437360L, 4);
        value = Bits.deltaSwap(value, 868082074056920076L, 2);
        value = Bits.deltaSwap(value, 2459565876494606882L, 1);

        /*
         * The odd bit positions go to out[offset]; the even ones are shifted
         * into odd positions and go to out[offset + 1].
         */
        out[offset] = value & 0xAAAAAAAAAAAAAAAAL;
        // Bit 63 is odd and already kept above, so losing it in the shift drops nothing. For a
        // permuted value of 6 (binary 0110), out[offset] is 2 and out[offset + 1] is 8.
        out[offset + 1] = (value << 1) & 0xAAAAAAAAAAAAAAAAL;
    }
}
