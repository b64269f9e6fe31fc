package game;

/**
 * Per-block state; reset decides from the block type whether to shuffle or only sum bytes.
 */
final class ShuffleState
{

    RawImage header;
    int cursor;
    int checksum;
    byte permutation[] = new byte[8];
    int seed;
    int index;
    byte flag;

    public final void reset(RawImage block, int i)
    {
        header = block;
        flag = 0;
        index = 0;
        cursor = 0;
        checksum = 0;
        seed = i;
        // Types other than 170, 171 and 172 return at once, leaving the checksum at 0.
        switch (header.originX)
        {
            default:
                return;

            case 172:
                shuffle(seed);
                break;

            case 171:
                for (int j = 0; j < header.pixels.length; j++)
                {
                    checksum += header.pixels[j];
                }

                break;

            case 170:
                break;
        }
    }

    final void shuffle(int i)
    {
        index = 0;
        cursor = 0;
        checksum = 0;
        for (int j = 0; j < permutation.length; j++)
        {
            // Slots 0 to i-1 get values 1..i and the rest -1; for i = 3 the start is
            // 1,2,3,-1,-1,-1,-1,-1.
            permutation[j] = j >= i ? -1 : (byte)(j + 1);
        }

        // Ten random swaps among the first i slots mix only those values; i above 8 would index
        // past the array.
        for (int k = 0; k < 10; k++)
        {
            int first = Utils.randomInt(0, i);
            int second = Utils.randomInt(0, i);
            byte swap = permutation[first];
            permutation[first] = permutation[second];
            permutation[second] = swap;
        }

        for (int j = 0; j < header.pixels.length; j++)
        {
            checksum += header.pixels[j];
        }

    }
}
