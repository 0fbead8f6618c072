package app.util.bits;

public class Bits {

    /** Swaps the bits selected by mask with the bits shift places above them. */
    public static long deltaSwap(long x, long mask, int shift) {
        long t = ((x >>> shift) ^ x) & mask;
        return (t ^ (t << shift)) ^ x;
    }
}
