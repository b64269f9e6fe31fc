package game;

/**
 * Per-block state; reset decides from the block type whether to shuffle or only sum bytes.
 */
final class ShuffleState
{

    RawImage header;
    int passes;
    int weightSum;
    byte permutation[] = new byte[8];
    int length;
    int index;
    byte frame;

    public final void reset(RawImage block, int count)
    {
        header = block;
        frame = 0;
        index = 0;
        passes = 0;
        weightSum = 0;
        length = count;
        // Types other than 170, 171 and 172 return at once, leaving weightSum at 0.
        switch (header.originX)
        {
            default:
                return;

            case 172:
                shuffle(length);
                break;

            case 171:
                for (int j = 0; j < header.pixels.length; j++)
                {
                    weightSum += header.pixels[j];
                }

                break;

            case 170:
                break;
        }
    }

    final void shuffle(int count)
    {
        index = 0;
        passes = 0;
        weightSum = 0;
        for (int j = 0; j < permutation.length; j++)
        {
            // Slots 0 to count-1 get values 1..count and the rest -1; for count = 3 the start is
            // 1,2,3,-1,-1,-1,-1,-1.
            permutation[j] = j >= count ? -1 : (byte)(j + 1);
        }

        // Ten random swaps among the first count slots mix only those values; count above 8 would index
        // past the array.
        for (int k = 0; k < 10; k++)
        {
            int first = Utils.randomInt(0, count);
            int second = Utils.randomInt(0, count);
            byte swap = permutation[first];
            permutation[first] = permutation[second];
            permutation[second] = swap;
        }

        for (int j = 0; j < header.pixels.length; j++)
        {
            weightSum += header.pixels[j];
        }

    }
}
