package uk.co.dallefen.StreamingApplet;

/**
 *
 *  Class for storing image processing and block information.
 *
 */

public class EncodingData {

    public int PacketType=0;  // Packet type received.

    public int int_Width;  // Source image Width/Height as specified by origin specifications.
    public int int_Height;

    public int BlockSize;  // Dimensions of image blocks.
    public int iSize;
    public int mapsize;
    public int TotalBlocks;
    public int tx,ty;  // Number of tile in the x,y axis.
    public byte[] mapData;  // Data stream received from server.
    public byte[] BlockMap;

    /** Analyse the block map data.
     * @param Width Original image width.
     * @param Height Original image height.
     */
    public void ProcessMapData(int Width,int Height)
    {
        PacketType = 1;
        // Byte 0 is the map version and byte 1 the block size. Versions other than 1 and 2 leave
        // every block 0 and TotalBlocks 0.
        int MapVersion = mapData[0];

        //  Get the size of the individual tiles to split the image into.
        BlockSize = mapData[1];
        // Also guards the divisions below; a byte gives at most 127.
        if (BlockSize <= 0) throw new IllegalArgumentException("Invalid block size: " + BlockSize);

        //  Set up the number of tiles in each direction.
        tx = Width/BlockSize;
        while (tx*BlockSize<Width) tx++;

        ty = Height/BlockSize;
        while (ty*BlockSize<Height) ty++;

        int_Width = Width;
        int_Height = Height;

        //  Set the total mapsize accordingly.
        mapsize = tx*ty;

        //  Create the new array, and set every block to 0.
        BlockMap = new byte[mapsize];
        for (int n=0;n<mapsize;n++)
        {
            BlockMap[n] = 0;
        }

        int MapEncoding;
        int BlockNum;
        TotalBlocks = 0;

        //  Main switch statment.  This controls the way that the block order information
        //  is decoded.
        switch(MapVersion)
        {
            //  Uncompressed block map.
        case 1:

            //  First byte after version number tells us the encoding method.
            int InPtr=3;
            // Entries start at byte 3. Encoding 0 uses one byte per entry; any other value uses
            // two, low byte first.
            MapEncoding = mapData[2];

            //  MapEncoding 0 is a block map using only a single byte to store which
            //  block should be processed next.
            boolean MapDone = false;

            while(!MapDone)
            {
                if (MapEncoding==0)
                {
                    // A trailing byte that cannot form a whole entry is ignored.
                    if (InPtr >= mapData.length)
                    {
                        MapDone = true;
                        continue;
                    }
                    BlockNum =mapData[InPtr++]&0xff;
                    TotalBlocks++;
                }
                else
                {
                    //  MapEncoding 1 is a block map using two bytes (short) to store the
                    //  block order information.
                    if (InPtr + 1 >= mapData.length)
                    {
                        MapDone = true;
                        continue;
                    }
                    BlockNum = (mapData[InPtr]&0xff) + 256*(mapData[InPtr+1]&0xff);
                    InPtr+=2;
                    TotalBlocks++;
                }

                // Numbers outside 0..mapsize-1 are counted in TotalBlocks but never index
                // BlockMap.
                if (BlockNum >= 0 && BlockNum < mapsize) BlockMap[BlockNum]=1;
            }
            break;

        case 2:


            //  Initialise the bit/byte streams.
            StreamPtr = 2;
            // The bit reader starts at byte 2, just after the version and block size bytes.
            CBit=0;
            CByte=0;

            //  Set options for creating the bitmap.
            int OutPtr=0;
            MapDone = false;
            int BitWidth = (int)getBits(8);  // Number of bits used per run length.

            //  Value of the first run; runs alternate between 0 and 1.
            int CBitVal = (int)getBits(1);
            // Each run or single block flips the value, so a run of length 1 can be coded either
            // way. Once the data runs out, zeros are read and the next run token ends the loop.
            while(!MapDone)
            {
                //  Is this an RLE block?
                int BitType = (int)getBits(1);

                if (BitType==0)
                {
                    //  Pull # of repeats from stream.  A repeat of 0 indicates end of stream.
                    int Repeats = (int) getBits(BitWidth);
                    // With a BitWidth of 0, every run token reads 0 and ends the map.
                    if (Repeats == 0) MapDone = true;
                    else
                    {
                        //  Write the run into the block map, counting the number of ones
                        //  that are coming at this point.
                        for (BlockNum=0;BlockNum<Repeats && OutPtr<mapsize;BlockNum++)
                        {
                            if (CBitVal==1) TotalBlocks++;
                            BlockMap[OutPtr++]=(byte)CBitVal;
                        }
                    }
                }
                else
                {
                    //  Single block, update block count if it's a set block.

                    if (OutPtr < mapsize)
                    {
                        if (CBitVal==1) TotalBlocks++;
                        BlockMap[OutPtr++] = (byte)CBitVal;
                    }
                }

                // Invert the bit we're currently working on.
                CBitVal = (1-CBitVal);
            }
            break;
        }

        //  Get the rough edge length.
        double iSizeF = Math.sqrt(TotalBlocks);
        // Rounds the square root up, e.g. 10 blocks give iSize 4 and 9 give 3. iSize is 0 when no
        // blocks are counted, and getBlockX/getBlockY need it above 0.
        if (Math.floor(iSizeF)!=iSizeF) iSizeF+=1.0d;
        iSize = (int)(Math.floor(iSizeF));
    }


    // Bit reading functions.
    private int StreamPtr;
    private int CBit;
    private int CByte;

    /**
     * Reads bits most significant first across bytes, keeping its position in StreamPtr and CBit
     * between calls.
     */
    private long getBits(int Width)
    {
        //  Get a set number of bits off the data stream.
        long out=0;
        for (int n=0;n<Width;n++)
        {
            //  Have we used all the bits in this byte yet?
            //  Past the end of the stream, only zero bits are read.
            if (CBit==0)
            {
                CByte = (StreamPtr < mapData.length) ? mapData[StreamPtr] : 0;
                StreamPtr++;
            }

            //  Grab the top of this byte.
            out = (out<<1);
            out |= ((CByte&128)>>7);

            //  Shift up by 1 bit.
            CByte = (CByte<<1)&255;

            CBit++;
            CBit%=8;
        }

        //  Return the integer constructed.
        return out;
    }

    public int getBlockY(int BlockNum)
    {
        // Rows run from the bottom of an iSize square, e.g. iSize 4 and BlockNum 5 give X 1, Y 2.
        int bx = BlockNum/iSize;
        return (iSize - bx - 1);
    }

    public int getBlockX(int BlockNum)
    {
        int bx = BlockNum/iSize;
        return BlockNum - (bx*iSize);
    }

    public int getImageX(int BlockNum)
    {
        // Same layout as getBlockX/getBlockY, but on the tx by ty tile grid of the full image.
        int bx = BlockNum/tx;
        return BlockNum - (bx*tx);
    }

    public int getImageY(int BlockNum)
    {
        int bx = BlockNum/tx;
        return (ty-bx-1);
    }
}
