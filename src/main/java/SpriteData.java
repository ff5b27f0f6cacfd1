import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteData
{
    private int           formatFlags;


    static int[]  pixelBuffer;
    private static byte[] indexBuffer;

    private static int[] sharedPalette;


    private int                   frameCount;
    private byte[]                widths;
    private byte[]                heights;

    private short[]               shapeCoords;
    private short[]               shapeIndex;

    private byte[]                partCounts;
    private short[]               partStart;
    private byte[]                rectBytes;
    private short[]               rectShorts;

    private byte[]                pointBytes;
    private short[]               pointShorts;
    private short[]               pointOffsets;

    private byte[]                charMap;
    private byte[]                attributes;
    private short[]               xOffsets;
    private short[]               yOffsets;
    private byte[]                xOffsetBytes;
    private byte[]                yOffsetBytes;
    private byte[]                extraBytes;
    private short[][] glyphMap;
    private short    glyphMapSize;

    private byte[]                byteIds;
    private short[]               shortIds;
    public short[]               frameStarts;

    private byte[]                indexBytes;
    private short[]               indexShorts;
    private byte[]                frameBytes;
    private short[]               xOffsetShorts;
    private short[]               yOffsetShorts;
    private byte[]                xOffsetByteValues;
    private byte[]                yOffsetByteValues;
    private byte[]                flags;

    private short[][] paletteMaps;

    private int                   paletteIndex;


    private byte[]                pixelData;
    private int[]                 pixelOffsets;
    int[][][] decodedPixels;
    private int                   setCount;
    private int[]                 paletteSizes;
    private int                   currentSet;
    private boolean hasAlpha;
    private boolean hasTranslucency;
    private int stateFlags;
    private short compression;
    private int[]                 bitMasks;
    private int[]                 bitShifts;


    static int    viewWidth         = Config.screenWidth;
    static int    viewHeight        = Config.screenHeight;
    private int lineGap;
    private int lineHeight;
    private int    spaceWidth;
    private int    baseline;
    private int[][][] argbPixels;
    private Image[][]            images;

    private static int[] transformMap1 = new int[] { 0, 2, 1, 3, 5, 7, 4, 6 };
    private static int[] transformMap2 = new int[] { 1, 0, 3, 2, 6, 7, 4, 5 };
    private static int[] transformMap3 = new int[] { 2, 3, 0, 1, 5, 4, 7, 6 };
    private static int[] transformMap4 = new int[] { 4, 5, 6, 7, 3, 2, 1, 0 };

    private byte[]                specialTypes;
    private byte[]                alphaValues;
    private int[]                 colors;

    private static int    minX;
    private static int    minY;
    private static int    maxX;
    private static int    maxY;

    private static int[] frameBox = new int[4];

    public static int     textWidth;
    public static int     textHeight;

    private static boolean forceGc          = true;

    private int    scale             = -1;

    // One table per slot: module images kept as ( set << 10 ) | module, -1 for an empty entry,
    // and the sprite each entry belongs to.
    static short[][]      savedTiles;
    static SpriteData[][] savedTileOwners;


    static final void setCount(int count)
    {
        savedTiles = new short[count][];
        savedTileOwners = new SpriteData[count][];
    }


    static final void setLayerSize(int layer, int size)
    {
        savedTiles[layer] = new short[size];
        savedTileOwners[layer] = new SpriteData[size];
        resetLayer( layer );
    }


    static final void resetLayer(int layer)
    {
        for ( int i = 0; i < savedTiles[layer].length; i++ )
        {
            savedTiles[layer][i] = -1;
            savedTileOwners[layer][i] = null;
        }
    }

    final void release()
    {
        widths = null;
        heights = null;
        charMap = null;
        partCounts = null;
        if ( Config.shortModuleIds )
        {
            indexShorts = null;
        }
        indexBytes = null;
        if ( Config.shortAnimIds )
        {
            shortIds = null;
        }
        byteIds = null;
        partStart = null;
        rectBytes = null;
        rectShorts = null;
        pointBytes = null;
        pointShorts = null;
        pointOffsets = null;
        frameStarts = null;

        if ( paletteMaps != null )
        {
            for ( int i = 0; i < paletteMaps.length; i++ )
            {
                paletteMaps[i] = null;
            }
            paletteMaps = null;
        }

        if ( Config.trueColorPalettes && ( decodedPixels != null ) )
        {
            for ( int i = 0; i < decodedPixels.length; i++ )
            {
                decodedPixels[i] = null;
            }
            decodedPixels = null;
        }

        if ( Config.cacheRgbFrames && ( ( stateFlags & 1 ) != 0 ) )
        {
            if ( argbPixels != null )
            {
                for ( int i = 0; i < argbPixels.length; i++ )
                {
                    if ( argbPixels[i] != null )
                    {
                        for ( int j = 0; j < argbPixels[i].length; j++ )
                        {
                            argbPixels[i][j] = null;
                        }
                        argbPixels[i] = null;
                    }
                }
                argbPixels = null;
            }
        }
        else
        {
            if ( images != null )
            {
                for ( int i = 0; i < images.length; i++ )
                {
                    images[i] = null;
                }
                images = null;
            }
        }
    }

    public final void loadData(byte[] data, int i)
    {
        if ( data == null )
        {
            return;
        }

        try
        {
            if ( forceGc )
            {
                System.gc();
            }

            formatFlags = ( data[2] & 0xFF ) + ( ( data[3] & 0xFF ) << 8 )
                            + ( ( data[4] & 0xFF ) << 16 )
                            + ( ( data[5] & 0xFF ) << 24 );
            int num = 6;
            num++;
            num++;
            frameCount = (short)( ( data[6] & 0xFF ) + ( ( data[7] & 0xFF ) << 8 ) );

            if ( frameCount > 0 )
            {
                widths = new byte[frameCount];
                heights = new byte[frameCount];
                int numSpecialShapes = 0;
                int numSpecialPoints = 0;
                short[][] shapeDefinitions = null;

                if ( Config.shapeModules && ( ( formatFlags & 4 ) != 0 ) )
                {
                    alphaValues = new byte[frameCount];
                }

                // These two carry over to the next module when its marker byte is not recognised
                boolean hasSpecial = false;
                boolean hasGeometry = false;
                for ( int i2 = 0; i2 < frameCount; i2++ )
                {
                    boolean hasRect = false;
                    boolean hasPoints = false;
                    boolean hasColor = false;

                    if ( Config.shapeModules )
                    {
                        if ( ( data[num] & 0xFF ) == 0 )
                        {
                            num++;
                            hasSpecial = false;
                            hasGeometry = true;

                            if ( ( formatFlags & 4 ) != 0 )
                            {
                                alphaValues[i2] = (byte)data[num++];
                            }
                        }
                        else if ( ( data[num] & 0xFF ) == 255 )
                        {
                            num++;

                            allocateSpecial( frameCount );
                            specialTypes[i2] = 1;
                            hasSpecial = true;
                            hasGeometry = true;
                        }
                        else if ( ( data[num] & 0xFF ) == 254 )
                        {
                            num++;

                            allocateSpecial( frameCount );
                            specialTypes[i2] = 2;
                            hasSpecial = true;
                            hasGeometry = true;
                        }
                        else if ( ( data[num] & 0xFF ) == 253 )
                        {
                            num++;

                            allocateSpecial( frameCount );
                            specialTypes[i2] = 5;
                            hasSpecial = false;
                            hasGeometry = true;
                        }
                        else if ( ( data[num] & 0xFF ) == 252 )
                        {
                            num++;

                            allocateSpecial( frameCount );
                            specialTypes[i2] = 3;
                            hasSpecial = true;
                            hasGeometry = true;
                            hasRect = true;
                        }
                        else if ( ( data[num] & 0xFF ) == 251 )
                        {
                            num++;

                            allocateSpecial( frameCount );
                            specialTypes[i2] = 4;
                            hasSpecial = true;
                            hasGeometry = true;
                            hasRect = true;
                        }
                        else if ( ( data[num] & 0xFF ) == 250 )
                        {
                            num++;

                            allocateSpecial( frameCount );
                            specialTypes[i2] = 6;
                            hasSpecial = true;
                            hasGeometry = false;
                            hasPoints = true;
                        }
                        else if ( ( data[num] & 0xFF ) == 249 )
                        {
                            num++;

                            allocateSpecial( frameCount );
                            specialTypes[i2] = 7;
                            hasSpecial = true;
                            hasGeometry = false;
                            hasPoints = true;
                        }
                        else if ( ( data[num] & 0xFF ) == 248 )
                        {
                            num++;

                            allocateSpecial( frameCount );
                            specialTypes[i2] = 8;
                            hasSpecial = true;
                            hasGeometry = true;
                            hasPoints = false;
                        }
                        else if ( ( data[num] & 0xFF ) == 247 )
                        {
                            num++;

                            allocateSpecial( frameCount );
                            specialTypes[i2] = 9;
                            hasSpecial = true;
                            hasColor = true;
                            hasGeometry = true;
                            hasPoints = false;
                        }
                    }
                    else
                    {
                        if ( ( data[num] & 0xFF ) == 0 )
                        {
                            num++;
                            hasSpecial = false;
                            hasGeometry = true;
                        }
                    }

                    if ( Config.shapeModules )
                    {
                        if ( hasSpecial )
                        {
                            colors[i2] = ( data[num++] & 0xFF ) + ( ( data[num++] & 0xFF ) << 8 )
                                    + ( ( data[num++] & 0xFF ) << 16 )
                                    + ( ( data[num++] & 0xFF ) << 24 );
                        }

                        if ( hasColor )
                        {
                            if ( shapeDefinitions == null )
                            {
                                shapeDefinitions = new short[frameCount][];
                            }
                            short[] coords = new short[3];
                            int l2 = ( data[num++] & 0xFF ) + ( ( data[num++] & 0xFF ) << 8 )
                                    + ( ( data[num++] & 0xFF ) << 16 )
                                    + ( ( data[num++] & 0xFF ) << 24 );
                            coords[0] = (short)l2;
                            coords[1] = (short)( l2 >> 16 );
                            coords[2] = data[num++];

                            shapeDefinitions[i2] = coords;
                            numSpecialShapes++;
                            numSpecialPoints += 3;
                        }
                    }

                    if ( hasGeometry )
                    {
                        widths[i2] = data[num++];
                        heights[i2] = data[num++];
                    }

                    if ( Config.shapeModules )
                    {
                        if ( hasRect )
                        {
                            if ( shapeDefinitions == null )
                            {
                                shapeDefinitions = new short[frameCount][];
                            }
                            short[] coords = new short[2];
                            coords[0] = (short)( ( data[num++] & 0xFF )
                                    + ( ( data[num++] & 0xFF ) << 8 ) );
                            coords[1] = (short)( ( data[num++] & 0xFF )
                                    + ( ( data[num++] & 0xFF ) << 8 ) );

                            shapeDefinitions[i2] = coords;
                            numSpecialShapes++;
                            numSpecialPoints += 2;
                        }

                        if ( hasPoints )
                        {
                            if ( shapeDefinitions == null )
                            {
                                shapeDefinitions = new short[frameCount][];
                            }
                            short[] coords = new short[4];
                            coords[0] = (short)( ( data[num++] & 0xFF )
                                    + ( ( data[num++] & 0xFF ) << 8 ) );
                            coords[1] = (short)( ( data[num++] & 0xFF )
                                    + ( ( data[num++] & 0xFF ) << 8 ) );
                            coords[2] = (short)( ( data[num++] & 0xFF )
                                    + ( ( data[num++] & 0xFF ) << 8 ) );
                            coords[3] = (short)( ( data[num++] & 0xFF )
                                    + ( ( data[num++] & 0xFF ) << 8 ) );

                            shapeDefinitions[i2] = coords;
                            numSpecialShapes++;
                            numSpecialPoints += 4;
                        }
                    }
                }
                if ( Config.shapeModules )
                {
                    if ( numSpecialShapes > 0 )
                    {
                        shapeCoords = new short[numSpecialPoints];
                        shapeIndex = new short[numSpecialShapes << 1];
                        int i4 = 0;
                        short k4 = 0;
                        for ( int j4 = 0; j4 < frameCount; j4++ )
                        {
                            int cnt = -1;
                            if ( specialTypes[j4] == 3 || specialTypes[j4] == 4 )
                            {
                                cnt = 2;
                            }
                            else if ( specialTypes[j4] == 6 || specialTypes[j4] == 7 )
                            {
                                cnt = 4;
                            }
                            else if ( specialTypes[j4] == 9 )
                            {
                                cnt = 3;
                            }

                            if ( cnt > 0 )
                            {
                                shapeIndex[i4 << 1] = (short)j4;
                                shapeIndex[( i4 << 1 ) + 1] = k4;
                                for ( int k5 = 0; k5 < cnt; k5++ )
                                {
                                    shapeCoords[k4++] = shapeDefinitions[j4][k5];
                                }
                                shapeDefinitions[j4] = null;
                                i4++;
                            }
                        }
                    }
                }
            }

            short num2 = (short)( ( data[num++] & 0xFF ) + ( ( data[num++] & 0xFF ) << 8 ) );

            if ( num2 > 0 )
            {
                charMap = new byte[num2];
                if ( Config.shortPartOffsets && ( formatFlags & 0x400 ) != 0 )
                {
                    xOffsets = new short[num2];
                    yOffsets = new short[num2];
                }
                else
                {
                    xOffsetBytes = new byte[num2];
                    yOffsetBytes = new byte[num2];
                }
                attributes = new byte[num2];
                if ( Config.partPaletteSets )
                {
                    if ( !Config.checkFormatFlags || ( formatFlags & 0x4000 ) != 0 )
                    {
                        extraBytes = new byte[num2];
                    }
                }
                for ( int i3 = 0; i3 < num2; i3++ )
                {
                    charMap[i3] = data[num++];
                    if ( Config.shortPartOffsets && ( formatFlags & 0x400 ) != 0 )
                    {
                        if ( !Config.shortPartOffsets && Config.checkFormatFlags && ( formatFlags & 0x400 ) == 0 )
                        {
                            xOffsets[i3] = (short)data[num++];
                            yOffsets[i3] = (short)data[num++];
                        }
                        else
                        {
                            xOffsets[i3] = (short)( ( data[num++] & 0xFF ) + ( ( data[num++] & 0xFF ) << 8 ) );
                            yOffsets[i3] = (short)( ( data[num++] & 0xFF ) + ( ( data[num++] & 0xFF ) << 8 ) );
                        }
                    }
                    else
                    {
                        xOffsetBytes[i3] = data[num++];
                        yOffsetBytes[i3] = data[num++];
                    }

                    if ( Config.partPaletteSets )
                    {
                        if ( !Config.checkFormatFlags || ( formatFlags & 0x4000 ) != 0 )
                        {
                            extraBytes[i3] = data[num++];
                        }
                    }
                    attributes[i3] = data[num++];
                }
            }

            if ( Config.collisionRects && ( ( formatFlags & 0x8000 ) != 0 ) )
            {
                short width = (short)( ( data[num++] & 0xFF ) + ( ( data[num++] & 0xFF ) << 8 ) );

                if ( ( formatFlags & 0x400 ) == 0 )
                {
                    pointBytes = new byte[width << 2];
                    System.arraycopy( data, num, pointBytes, 0, width << 2 );
                    num += width << 2;
                }
                else
                {
                    pointShorts = new short[width << 2];
                    for ( int l3 = 0, i4 = width << 2; l3 < i4; l3++ )
                    {
                        pointShorts[l3] = (short)( ( data[num++] & 0xFF )
                                + ( ( data[num++] & 0xFF ) << 8 ) );

                    }

                }
            }

            short num3 = (short)( ( data[num++] & 0xFF ) + ( ( data[num++] & 0xFF ) << 8 ) );

            if ( num3 > 0 )
            {
                partCounts = new byte[num3];
                partStart = new short[num3];

                if ( Config.collisionRects && ( formatFlags & 0x8000 ) != 0 )
                {
                    pointOffsets = new short[ ( num3 + 1 )];
                }
                short offset = 0;
                for ( int l3 = 0; l3 < num3; l3++ )
                {
                    partCounts[l3] = data[num++];
                    partStart[l3] = (short)( ( data[num++] & 0xFF ) + ( ( data[num++] & 0xFF ) << 8 ) );

                    if ( Config.collisionRects && ( ( formatFlags & 0x8000 ) != 0 )
                            && ( formatFlags & 0x8000 ) != 0 )
                    {
                        pointOffsets[l3] = offset;
                        offset += data[num++];
                    }
                }
                if ( Config.collisionRects && ( formatFlags & 0x8000 ) != 0 )
                {
                    pointOffsets[pointOffsets.length - 1] = offset;
                }

                if ( ( formatFlags & 0x1000 ) == 0 )
                {
                    if ( Config.storeFrameRects )
                    {
                        int l3 = num3 << 2;
                        if ( ( formatFlags & 0x400 ) == 0 )
                        {
                            rectBytes = new byte[l3];
                            for ( int i4 = 0; i4 < l3; i4++ )
                            {
                                rectBytes[i4] = data[num++];
                            }
                        }
                        else
                        {
                            rectShorts = new short[l3];
                            for ( int i4 = 0; i4 < l3; i4++ )
                            {
                                rectShorts[i4] = (short)( ( data[num++] & 0xFF ) + ( ( data[num++] & 0xFF ) << 8 ) );
                            }

                        }
                    }
                    else
                    {
                        if ( ( formatFlags & 0x400 ) == 0 )
                        {
                            num += num3 << 2;
                        }
                        else
                        {
                            num += num3 << 3;
                        }
                    }
                }
            }

            short num4 = (short)( ( data[num++] & 0xFF ) + ( ( data[num++] & 0xFF ) << 8 ) );

            if ( num4 > 0 )
            {
                if ( Config.shortModuleIds && ( ( formatFlags & 0x200000 ) != 0 ) )
                {
                    indexShorts = new short[num4];
                }
                else
                {
                    indexBytes = new byte[num4];
                }
                frameBytes = new byte[num4];
                if ( Config.shortFrameOffsets )
                {
                    xOffsetShorts = new short[num4];
                    yOffsetShorts = new short[num4];
                }
                else
                {
                    xOffsetByteValues = new byte[num4];
                    yOffsetByteValues = new byte[num4];
                }
                flags = new byte[num4];
                for ( int k4 = 0; k4 < num4; k4++ )
                {
                    if ( Config.shortModuleIds && ( ( formatFlags & 0x200000 ) != 0 ) )
                    {
                        indexShorts[k4] = (short)( ( data[num++] & 0xFF ) + ( ( data[num++] & 0xFF ) << 8 ) );

                    }
                    else
                    {
                        indexBytes[k4] = data[num++];
                    }
                    frameBytes[k4] = data[num++];
                    if ( Config.shortFrameOffsets )
                    {
                        if ( Config.checkFormatFlags && ( formatFlags & 0x40000 ) == 0 )
                        {
                            xOffsetShorts[k4] = (short)data[num++];
                            yOffsetShorts[k4] = (short)data[num++];
                        }
                        else
                        {
                            xOffsetShorts[k4] = (short)( ( data[num++] & 0xFF ) + ( ( data[num++] & 0xFF ) << 8 ) );
                            yOffsetShorts[k4] = (short)( ( data[num++] & 0xFF ) + ( ( data[num++] & 0xFF ) << 8 ) );
                        }
                    }
                    else
                    {
                        xOffsetByteValues[k4] = data[num++];
                        yOffsetByteValues[k4] = data[num++];
                    }
                    flags[k4] = data[num++];
                }
            }

            short indexCount = (short)( ( data[num++] & 0xFF ) + ( ( data[num++] & 0xFF ) << 8 ) );

            if ( indexCount > 0 )
            {
                if ( Config.shortAnimIds && ( ( formatFlags & 0x80000 ) != 0 ) )
                {
                    shortIds = new short[indexCount];
                }
                else
                {
                    byteIds = new byte[indexCount];
                }
                frameStarts = new short[indexCount];
                for ( int k4 = 0; k4 < indexCount; k4++ )
                {
                    if ( Config.shortAnimIds && ( ( formatFlags & 0x80000 ) != 0 ) )
                    {
                        shortIds[k4] = (short)( ( data[num++] & 0xFF ) + ( ( data[num++] & 0xFF ) << 8 ) );
                    }
                    else
                    {
                        byteIds[k4] = data[num++];
                    }
                    frameStarts[k4] = (short)( ( data[num++] & 0xFF ) + ( ( data[num++] & 0xFF ) << 8 ) );

                }

            }

            if ( frameCount <= 0 )
            {
                if ( forceGc )
                {
                    System.gc();
                }
                return;
            }

            if ( Config.bitmapModules )
            {
                if ( !Config.checkFormatFlags || ( formatFlags & 0x1000000 ) != 0 )
                {
                    if ( ( !Config.checkFormatFlags || ( formatFlags & 0x1000000 ) != 0 )
                            && num < data.length )
                    {
                        short depth = (short)( ( data[num++] & 0xFF ) + ( ( data[num++] & 0xFF ) << 8 ) );
                        byte bitmapCount = 1;

                        if ( ( formatFlags & 0x40000000 ) != 0 )
                        {
                            bitmapCount = (byte)data[num++];
                        }

                        if ( paletteSizes == null )
                        {
                            paletteSizes = new int[bitmapCount];
                        }
                        for ( int i5 = 0; i5 < bitmapCount; i5++ )
                        {
                            setCount = data[num++] & 0xFF;
                            int paletteSize = data[num++] & 0xFF;
                            if ( Config.rleSigned || Config.rleAlpha )
                            {
                                if ( paletteSize == 0 )
                                {
                                    paletteSize = 256;
                                }
                            }
                            paletteSizes[i5] = paletteSize;

                            if ( decodedPixels == null )
                            {
                                decodedPixels = new int[bitmapCount][ Config.maxPaletteSets][];
                            }
                            for ( int j5 = 0; j5 < setCount; j5++ )
                            {
                                decodedPixels[i5][j5] = new int[paletteSize];
                                int[] pixels = decodedPixels[i5][j5];
                                if ( Config.pixel8888 && depth == -30584 )
                                {
                                    for ( int l5 = 0; l5 < paletteSize; l5++ )
                                    {
                                        int color = ( data[num++] & 0xFF ) + ( ( data[num++] & 0xFF ) << 8 )
                                                + ( ( data[num++] & 0xFF ) << 16 )
                                                + ( ( data[num++] & 0xFF ) << 24 );
                                        if ( ( color & 0xFF000000 ) != 0xFF000000 )
                                        {
                                            hasAlpha = true;
                                            if ( ( color & 0xFF000000 ) != 0 )
                                            {
                                                hasTranslucency = true;
                                            }
                                        }
                                        pixels[l5] = color;
                                    }

                                }
                                else if ( Config.pixel4444 && depth == 17476 )
                                {
                                    for ( int l5 = 0; l5 < paletteSize; l5++ )
                                    {
                                        short c = (short)( ( data[num++] & 0xFF ) + ( ( data[num++] & 0xFF ) << 8 ) );

                                        if ( ( c & 0xF000 ) != 61440 )
                                        {
                                            hasAlpha = true;
                                            if ( ( c & 0xF000 ) != 0 )
                                            {
                                                hasTranslucency = true;
                                            }
                                        }
                                        pixels[l5] = ( c & 0xF000 ) << 16 | ( c & 0xF000 ) << 12
                                                | ( c & 0xF00 ) << 12 | ( c & 0xF00 ) << 8
                                                | ( c & 0xF0 ) << 8 | ( c & 0xF0 ) << 4 | ( c & 0xF ) << 4 | c & 0xF;
                                    }

                                }
                                else if ( Config.pixel1555 && depth == 21781 )
                                {
                                    for ( int l5 = 0; l5 < paletteSize; l5++ )
                                    {
                                        short c = (short)( ( data[num++] & 0xFF ) + ( ( data[num++] & 0xFF ) << 8 ) );

                                        int color = 0xff000000;
                                        if ( ( c & 0x8000 ) != 0x8000 )
                                        {
                                            hasAlpha = true;
                                            color = 0;
                                        }
                                        color |= ( c & 0x7c00 ) << 9 | ( c & 0x3e0 ) << 6 | ( c & 0x1f ) << 3;

                                        if ( color == 16253176 )
                                        {
                                            color = 16711935;
                                        }
                                        pixels[l5] = color;
                                    }

                                }
                                else if ( Config.pixel565 && depth == 25861 )
                                {
                                    for ( int l5 = 0; l5 < paletteSize; l5++ )
                                    {
                                        short c = (short)( ( data[num++] & 0xFF ) + ( ( data[num++] & 0xFF ) << 8 ) );

                                        int color = 0xff000000;
                                        if ( ( c & 0xffff ) == 63519 )
                                        {
                                            color = 0;
                                            hasAlpha = true;
                                        }
                                        color |= ( c & 0xf800 ) << 8 | ( c & 0x7e0 ) << 5 | ( c & 0x1f ) << 3;

                                        if ( color == 16253176 )
                                        {
                                            color = 16711935;
                                        }
                                        pixels[l5] = color;
                                    }

                                }
                                else if ( Config.pixel888 && depth == -30712 )
                                {
                                    hasTranslucency = false;
                                    for ( int l5 = 0; l5 < paletteSize; l5++ )
                                    {
                                        int color = ( data[num++] & 0xFF ) + ( ( data[num++] & 0xFF ) << 8 )
                                                + ( ( data[num++] & 0xFF ) << 16 );
                                        if ( color == 16711935 )
                                        {
                                            hasAlpha = true;
                                        }
                                        else
                                        {
                                            color |= 0xff000000;
                                        }
                                        pixels[l5] = color;
                                    }

                                }
                            }
                        }
                        compression = (short)( ( data[num++] & 0xFF ) + ( ( data[num++] & 0xFF ) << 8 ) );
                        if ( Config.rleAlpha && compression == -23978 )
                        {
                            hasAlpha = true;
                            hasTranslucency = true;
                        }
                        if ( Config.rleMasked
                                && ( compression == 25840 || compression == -22976 ) )
                        {
                            if ( bitMasks == null )
                            {
                                bitMasks = new int[bitmapCount];
                                bitShifts = new int[bitmapCount];
                            }

                            // Number of bits needed for a palette index, and the mask over them
                            for ( int index = 0; index < bitmapCount; index++ )
                            {
                                int val = paletteSizes[index] - 1;
                                bitMasks[index] = 1;
                                bitShifts[index] = 0;
                                while ( val != 0 )
                                {
                                    val >>= 1;
                                    bitMasks[index] <<= 1;
                                    bitShifts[index]++;
                                }
                                bitMasks[index]--;
                            }
                        }
                        if ( frameCount > 0 )
                        {
                            pixelOffsets = new int[frameCount];
                            int offset = 0;
                            int pos = num;
                            for ( int i7 = 0; i7 < frameCount; i7++ )
                            {
                                int length;
                                if ( ( formatFlags & 0x80 ) != 0 )
                                {
                                    length = ( data[num++] & 0xFF )
                                             + ( ( data[num++] & 0xFF ) << 8 )
                                             + ( ( data[num++] & 0xFF ) << 16 )
                                             + ( ( data[num++] & 0xFF ) << 24 );
                                }
                                else
                                {
                                    length = (short)( ( data[num++] & 0xFF ) + ( ( data[num++] & 0xFF ) << 8 ) );
                                }
                                pixelOffsets[i7] = offset;
                                offset += length;
                                num += length;
                            }
                            int num6 = pos;
                            pixelData = new byte[offset];
                            for ( int frameIndex = 0; frameIndex < frameCount; frameIndex++ )
                            {
                                int dataLength;
                                if ( ( formatFlags & 0x80 ) != 0 )
                                {
                                    dataLength = ( data[num6++] & 0xFF )
                                                 + ( ( data[num6++] & 0xFF ) << 8 )
                                                 + ( ( data[num6++] & 0xFF ) << 16 )
                                                 + ( ( data[num6++] & 0xFF ) << 24 );
                                }
                                else
                                {
                                    dataLength = (short)( ( data[num6++] & 0xFF ) + ( ( data[num6++] & 0xFF ) << 8 ) );
                                }
                                System.arraycopy( data, num6, pixelData,
                                        getPixelOffset( frameIndex ), dataLength );
                                num6 += dataLength;
                            }
                        }
                    }
                }
            }
            if ( Config.paletteRemap )
            {
                paletteMaps = new short[Config.maxPaletteMaps][];
                paletteIndex = -1;
            }

            if ( Config.storeFrameRects && ( ( formatFlags & 0x1000 ) != 0 ) )
            {
                int frameCount = getEntryCount();
                if ( frameCount > 0 )
                {
                    int k6 = 0;
                    if ( ( formatFlags & 0x400 ) != 0 || ( stateFlags & 4 ) != 0 )
                    {
                        rectShorts = new short[frameCount << 2];
                        for ( int i7 = 0; i7 < frameCount; i7++ )
                        {
                            computeBounds( frameBox, i7 );
                            rectShorts[k6++] = (short)frameBox[0];
                            rectShorts[k6++] = (short)frameBox[1];
                            rectShorts[k6++] = (short)( frameBox[2] - frameBox[0] );
                            rectShorts[k6++] = (short)( frameBox[3] - frameBox[1] );
                        }
                    }
                    else
                    {
                        rectBytes = new byte[frameCount << 2];
                        for ( int i7 = 0; i7 < frameCount; i7++ )
                        {
                            computeBounds( frameBox, i7 );
                            rectBytes[k6++] = (byte)frameBox[0];
                            rectBytes[k6++] = (byte)frameBox[1];
                            rectBytes[k6++] = (byte)( frameBox[2] - frameBox[0] );
                            rectBytes[k6++] = (byte)( frameBox[3] - frameBox[1] );
                        }
                    }
                }
            }
            else
            {
                if ( ( stateFlags & 4 ) != 0 && Config.storeFrameRects )
                {
                    stateFlags &= -5;
                }
            }

            if ( forceGc )
            {
                System.gc();
            }
        }
        catch ( Exception e )
        {
        }
    }

    private void allocateSpecial(int count)
    {
        if ( specialTypes == null )
        {
            specialTypes = new byte[count];
            for ( int i = 0; i < count; i++ )
            {
                specialTypes[i] = 0;
            }
        }
        if ( colors == null )
        {
            colors = new int[count];
        }
    }

    final void releaseDecoded()
    {
        decodedPixels = null;
        pixelData = null;
        pixelOffsets = null;
        if ( forceGc )
            System.gc();
    }


    // The encoded module pixels; null before loadData and after releaseDecoded.
    final byte[] getPixelData()
    {
        return pixelData;
    }


    final void setPaletteMap(int index, byte[] data)
    {
        if ( Config.paletteRemap )
        {
            if ( paletteMaps[index] == null )
            {
                paletteMaps[index] = new short[frameCount];
                for ( int i = 0; i < frameCount; i++ )
                {
                    paletteMaps[index][i] = (short)i;
                }
            }
            if ( data == null )
            {
                return;
            }
            for ( int i = 0; i < data.length; )
            {
                int key = ( data[i++] & 0xFF ) + ( ( data[i++] & 0xFF ) << 8 );
                int value = ( data[i++] & 0xFF ) + ( ( data[i++] & 0xFF ) << 8 );

                paletteMaps[index][key] = (short)value;
            }
        }
    }


    final void setPaletteIndex(int index)
    {
        if ( Config.paletteRemap )
        {
            paletteIndex = index;
        }
    }


    final int getPaletteIndex()
    {
        if ( Config.paletteRemap )
        {
            return paletteIndex;
        }

        return -1;
    }

    public final int getFrameByte(int frameIndex, int partOffset)
    {
        return frameBytes[frameStarts[frameIndex] + partOffset] & 0xFF;
    }


    public final int getTileId(int partIndex)
    {
        if ( Config.shortAnimIds && ( formatFlags & 0x80000 ) != 0 )
        {
            return shortIds[partIndex];
        }
        return ( byteIds[partIndex] & 0xFF );
    }


    private int getPartCount(int partIndex)
    {
        return ( partCounts[partIndex] & 0xFF );
    }


    private int getSpecial(int index)
    {
        if ( Config.shapeModules && specialTypes != null )
        {
            return specialTypes[index];
        }
        return 0;
    }


    private int getWidth(int index)
    {
        return ( widths[index] & 0xFF );
    }


    private int getHeight(int index)
    {
        return ( heights[index] & 0xFF );
    }

    final int getXOffset(int val)
    {
        if ( Config.shortFrameOffsets )
        {
            return xOffsetShorts[val];
        }

        return xOffsetByteValues[val];
    }

    final int getFrameXOffset(int index, int offset)
    {
        return getXOffset( frameStarts[index] + offset );
    }


    final int getYOffset(int val)
    {
        if ( Config.shortFrameOffsets )
        {
            return yOffsetShorts[val];
        }
        return yOffsetByteValues[val];
    }


    final int getFrameYOffset(int frameIndex)
    {
        return getYOffset( frameStarts[frameIndex] );
    }


    private int getPartX(int index)
    {
        if ( Config.shortPartOffsets && ( formatFlags & 0x400 ) != 0 )
        {
            return xOffsets[index];
        }

        return xOffsetBytes[index];
    }


    private int getPartY(int index)
    {
        if ( Config.shortPartOffsets && ( formatFlags & 0x400 ) != 0 )
        {
            return yOffsets[index];
        }
        return yOffsetBytes[index];
    }


    final int getRectWidth(int setIndex)
    {
        if ( Config.storeFrameRects )
        {
            if ( ( formatFlags & 0x400 ) != 0 || ( stateFlags & 4 ) != 0 )
            {
                return rectShorts[( setIndex << 2 ) + 2] & 0xFFFF;
            }
            return rectBytes[( setIndex << 2 ) + 2] & 0xFF;
        }
        computeBounds( frameBox, setIndex );

        return frameBox[2] - frameBox[0];
    }


    final int getRectHeight(int partIndex)
    {
        if ( Config.storeFrameRects )
        {
            if ( ( formatFlags & 0x400 ) != 0 || ( stateFlags & 4 ) != 0 )
            {
                return rectShorts[( partIndex << 2 ) + 3] & 0xFFFF;
            }

            return rectBytes[( partIndex << 2 ) + 3] & 0xFF;
        }
        computeBounds( frameBox, partIndex );

        return frameBox[3] - frameBox[1];
    }


    final int getRectX(int partIndex)
    {
        if ( Config.storeFrameRects )
        {
            if ( ( formatFlags & 0x400 ) != 0 || ( stateFlags & 4 ) != 0 )
            {
                return rectShorts[partIndex << 2];
            }

            return rectBytes[partIndex << 2];
        }
        computeBounds( frameBox, partIndex );

        return frameBox[0];
    }


    final int getRectY(int index)
    {
        if ( Config.storeFrameRects )
        {
            if ( ( formatFlags & 0x400 ) != 0 || ( stateFlags & 4 ) != 0 )
            {
                return rectShorts[( index << 2 ) + 1];
            }

            return rectBytes[( index << 2 ) + 1];
        }
        computeBounds( frameBox, index );

        return frameBox[1];
    }


    private int getPartXByIndex(int index)
    {
        return getPartX( partStart[index] );
    }


    private int getPartYByIndex(int index)
    {
        return getPartY( partStart[0] + index );
    }


    final int getFrameFlags(int animIndex, int frameIndex)
    {
        int index = frameStarts[animIndex] + frameIndex;
        int val;
        if ( Config.shortModuleIds && ( ( formatFlags & 0x200000 ) != 0 ) )
        {
            val = indexShorts[index];
        }
        else
        {
            val = indexBytes[index] & 0xFF;
        }
        if ( Config.extendedFrameModules )
        {
            if ( !Config.shortModuleIds )
            {
                val |= ( flags[index] & 0xC0 ) << 2;
            }
            else if ( ( formatFlags & 0x200000 ) == 0 )
            {
                val |= ( flags[index] & 0xC0 ) << 2;
            }
        }
        return val;
    }


    // Measures a frame by running the drawing code in measuring mode
    private void computeBounds(int[] rect, int frameIndex)
    {
        minX = Integer.MAX_VALUE;
        minY = Integer.MAX_VALUE;
        maxX = Integer.MIN_VALUE;
        maxY = Integer.MIN_VALUE;
        measuring = 1;
        drawFrameAt( ( Graphics ) ( null ), frameIndex, 0, 0, 0 );
        measuring = 0;
        rect[0] = minX;
        rect[1] = minY;
        rect[2] = maxX;
        rect[3] = maxY;
    }

    private Object getDecodedPixels(int index, int set)
    {
        if ( ( set >= 0 ) && ( set < setCount ) )
        {
            if ( decodedPixels != null && set < decodedPixels[index].length )
            {
                return decodedPixels[index][set];
            }
        }
        return null;
    }


    final int getEntryCount()
    {
        if ( partCounts == null )
        {
            return 0;
        }

        return partCounts.length;
    }


    private int getPixelOffset(int index)
    {
        if ( pixelOffsets != null )
        {
            return pixelOffsets[index];
        }

        return -1;
    }


    final int getPointCount(int frameIndex)
    {
        if ( Config.collisionRects )
        {
            if ( pointOffsets != null )
            {
                return pointOffsets[frameIndex + 1] - pointOffsets[frameIndex];
            }
        }
        return 0;
    }


    final void getPartBounds(int set, int dir, int frame, int[] rect, int transform)
    {
        if ( Config.collisionRects )
        {
            if ( Config.collisionRects )
            {
                int f = frameStarts[set] + dir;
                int frameIndex;
                if ( Config.shortModuleIds && ( ( formatFlags & 0x200000 ) != 0 ) )
                {
                    frameIndex = indexShorts[f];
                }
                else
                {
                    frameIndex = indexBytes[f] & 0xFF;
                }

                if ( Config.extendedFrameModules )
                {
                    if ( !Config.shortModuleIds )
                    {
                        frameIndex |= ( flags[f] & 0xC0 ) << 2;
                    }
                    else if ( ( formatFlags & 0x200000 ) == 0 )
                    {
                        frameIndex |= ( flags[f] & 0xC0 ) << 2;
                    }
                }
                transform ^= flags[f] & 0xF;
                int[] rectOut = rect;
                int partIndex = frame;
                int flagsVal = frameIndex;
                SpriteData data = this;

                if ( Config.collisionRects )
                {
                    if ( data.pointOffsets != null )
                    {
                        if ( rectOut == null )
                        {
                            return;
                        }
                        int start = data.pointOffsets[flagsVal];
                        int count = data.pointOffsets[flagsVal + 1] - start;
                        if ( count > 0 && partIndex < count )
                        {
                            int pos = ( start + partIndex ) << 2;

                            if ( Config.shortPartOffsets && ( data.formatFlags & 0x400 ) != 0 )
                            {
                                if ( data.pointShorts != null )
                                {
                                    rectOut[0] = data.pointShorts[pos];
                                    rectOut[1] = data.pointShorts[pos + 1];
                                    rectOut[2] = data.pointShorts[pos + 2] & 0xFFFF;
                                    rectOut[3] = data.pointShorts[pos + 3] & 0xFFFF;
                                }
                            }
                            else
                            {
                                if ( data.pointBytes != null )
                                {
                                    rectOut[0] = data.pointBytes[pos];
                                    rectOut[1] = data.pointBytes[pos + 1];
                                    rectOut[2] = data.pointBytes[pos + 2] & 0xFF;
                                    rectOut[3] = data.pointBytes[pos + 3] & 0xFF;
                                }
                            }
                            if ( ( transform & 0x1 ) != 0 )
                            {
                                rectOut[0] = -rectOut[0] - rectOut[2];
                            }
                            if ( ( transform & 0x2 ) != 0 )
                            {
                                rectOut[1] = -rectOut[1] - rectOut[3];
                            }
                        }
                        else
                        {
                            rectOut[0] = 0;
                            rectOut[1] = 0;
                            rectOut[2] = 0;
                            rectOut[3] = 0;
                        }
                    }
                }
            }
        }
    }


    // Hands out one of two shared buffers, whichever is not the one passed in
    public static int[] getIntBuffer(int[] original)
    {
        if ( original != null && original == pixelBuffer )
        {
            if ( original != null && original == sharedPalette )
            {
                return null;
            }

            if ( sharedPalette == null )
            {
                if ( Config.secondPixelBufferSize > 0 )
                {
                    sharedPalette = new int[Config.secondPixelBufferSize];
                }
                else
                {
                    sharedPalette = new int[Config.pixelBufferSize];
                }
            }
            return sharedPalette;
        }
        if ( pixelBuffer == null )
        {
            pixelBuffer = new int[Config.pixelBufferSize];
        }

        return pixelBuffer;
    }


    final void enableBitmapMask()
    {
        if ( Config.cacheRgbFrames )
        {
            stateFlags |= 1;
        }
    }


    final void enableSpecialFlag()
    {
        if ( Config.partPaletteSets )
        {
            stateFlags |= 16;
        }
    }


    public static final void setViewSize(int width, int height)
    {
        viewWidth = width;
        viewHeight = height;
    }


    public final void drawFrame(Graphics g, int animIndex, int x, int y, int transform)
    {
        drawPartsOf( g, animIndex, 0, x, y, transform, 0, 0 );
    }


    public final void drawPartsOf(Graphics g, int animIndex, int frameIndex, int x, int y, int transform, int reservedWidth, int reservedHeight)
    {
        if ( Config.transformTables )
        {
            int f = frameStarts[animIndex] + frameIndex;
            int moduleIndex;
            if ( Config.shortModuleIds && ( ( formatFlags & 0x200000 ) != 0 ) )
            {
                moduleIndex = indexShorts[f];
            }
            else
            {
                moduleIndex = indexBytes[f] & 0xFF;
            }

            if ( Config.extendedFrameModules )
            {
                if ( !Config.shortModuleIds )
                {
                    moduleIndex |= ( flags[f] & 0xC0 ) << 2;
                }
                else if ( ( formatFlags & 0x200000 ) == 0 )
                {
                    moduleIndex |= ( flags[f] & 0xC0 ) << 2;
                }
            }
            int offsetX = getXOffset( f );
            int offsetY = getYOffset( f );
            int flags0 = flags[f] & 0xF;
            if ( ( transform & 0x1 ) != 0 )
            {
                flags0 = transformMap2[flags0 & 0x7] | ( flags0 & 0xFFFFFFF8 );

                offsetX = -offsetX;
            }
            if ( ( transform & 0x2 ) != 0 )
            {
                flags0 = transformMap3[flags0 & 0x7] | ( flags0 & 0xFFFFFFF8 );

                offsetY = -offsetY;
            }
            if ( ( transform & 0x4 ) != 0 )
            {
                flags0 = transformMap4[flags0 & 0x7] | ( flags0 & 0xFFFFFFF8 );

                int tmp = offsetX;
                offsetX = -offsetY;
                offsetY = tmp;
            }
            if ( Config.scaling )
            {
                if ( MathUtil.isEffectOn( 13 ) )
                {
                    int scaleX = MathUtil.getScaleX();
                    int scaleY = MathUtil.getScaleY();
                    offsetX = scaleX * offsetX / 100;
                    offsetY = scaleY * offsetY / 100;
                }
            }
            drawParts( g, moduleIndex, x + offsetX, y + offsetY, flags0,
                    0, 0 );
        }
        else
        {
            int f = frameStarts[animIndex] + frameIndex;
            int moduleIndex;
            if ( Config.shortModuleIds && ( ( formatFlags & 0x200000 ) != 0 ) )
            {
                moduleIndex = indexShorts[f];
            }
            else
            {
                moduleIndex = indexBytes[f] & 0xFF;
            }

            if ( Config.extendedFrameModules )
            {
                if ( !Config.shortModuleIds )
                {
                    moduleIndex |= ( flags[f] & 0xC0 ) << 2;
                }
                else if ( ( formatFlags & 0x200000 ) == 0 )
                {
                    moduleIndex |= ( flags[f] & 0xC0 ) << 2;
                }
            }
            int xOff;
            int yOff;
            if ( Config.flipOffsets )
            {
                if ( ( transform & 0x1 ) != 0 )
                {
                    xOff = getXOffset( f );
                }
                else
                {
                    xOff = -getXOffset( f );
                }

                if ( ( transform & 0x2 ) != 0 )
                {
                    yOff = getYOffset( f );
                }
                else
                {
                    yOff = -getYOffset( f );
                }

            }
            else
            {
                xOff = -getXOffset( f );
                yOff = -getYOffset( f );
            }
            drawParts( g, moduleIndex, x - xOff, y - yOff, transform
                    ^ flags[f] & 0xF, xOff, yOff );
        }
    }

    public final void drawFrameAt(Graphics g, int frameIndex, int x, int y, int transform)
    {
        drawParts( g, frameIndex, x, y, transform, 0, 0 );
    }


    public void drawCentered(Graphics g, int x, int y)
    {
        if ( Config.storeFrameRects )
        {
            if ( ( this.formatFlags & 0x400 ) != 0
                    || ( this.stateFlags & 4 ) != 0 )
            {
                frameBox[0] = this.rectShorts[0];
                frameBox[1] = this.rectShorts[1];
                frameBox[2] = ( this.rectShorts[2] & 0xFFFF )
                        + frameBox[0];
                frameBox[3] = ( this.rectShorts[3] & 0xFFFF )
                        + frameBox[1];
            }
            else
            {
                frameBox[0] = this.rectBytes[0];
                frameBox[1] = this.rectBytes[1];
                frameBox[2] = ( this.rectBytes[2] & 0xFF )
                        + frameBox[0];
                frameBox[3] = ( this.rectBytes[3] & 0xFF )
                        + frameBox[1];
            }
        }
        else
        {
            if ( !Config.measureByDrawing )
            {
                this.drawParts( g, 0, x, y, 0, 240, 320 );
                return;
            }
            this.computeBounds( frameBox, 0 );
        }
        this.drawParts( g, 0, x - frameBox[0], y - frameBox[1], 0,
                240, 320 );
    }


    private void drawParts(Graphics g, int frameIndex, int x, int y, int transform, int hyperWidth, int hyperHeight)
    {
        drawPartsOf( g, frameIndex, x, y, transform, hyperWidth, hyperHeight );
    }


    final void drawPartsOf(Graphics g, int frameIndex, int x, int y, int transform, int hyperWidth, int hyperHeight)
    {
        int count;

        if ( ( count = getPartCount( frameIndex ) ) > 0 )
        {
            for ( int i = 0; i < count; i++ )
            {
                drawFramePart( g, frameIndex, i, x, y, transform, hyperWidth,
                        hyperHeight );
            }
        }
    }


    private void drawFramePart(Graphics g, int frameIndex, int part, int x, int y, int transform, int hyperWidth, int hyperHeight)
    {
        int i = partStart[frameIndex] + part;
        int attrValue = attributes[i] & 0xFF;
        int charIdx = charMap[i] & 0xFF;
        if ( Config.extendedPartModules )
        {
            charIdx |= ( attrValue & 0xC0 ) << 2;
        }
        if ( Config.partPaletteSets )
        {
            if ( !Config.checkFormatFlags || ( formatFlags & 0x4000 ) != 0 )
            {
                if ( ( stateFlags & 0x10 ) == 0 )
                {
                    currentSet = extraBytes[i] & 0xFF;
                }
            }
        }
        int originalCharIdx = charIdx;
        if ( Config.paletteRemap )
        {
            if ( !Config.hyperFrames || ( attrValue & 0x10 ) == 0 )
            {
                if ( paletteIndex >= 0 )
                {
                    charIdx = paletteMaps[paletteIndex][charIdx];
                }
            }
        }
        int partWidth = 0;
        int partHeight = 0;
        if ( !Config.hyperFrames || ( attrValue & 0x10 ) == 0 )
        {
            partWidth = getWidth( charIdx );
            partHeight = getHeight( charIdx );
        }
        int width = partWidth;
        int height = partHeight;
        int relX;
        int relY;
        if ( Config.transformTables )
        {
            relX = getPartX( i );
            relY = getPartY( i );
            if ( ( attrValue & 0x4 ) != 0 )
            {
                int temp = partWidth;
                partWidth = partHeight;
                partHeight = temp;
            }
            if ( ( transform & 0x1 ) != 0 )
            {
                attrValue = transformMap2[attrValue & 0x7]
                        | ( attrValue & 0xFFFFFFF8 );

                relX = -relX - partWidth;
            }
            if ( ( transform & 0x2 ) != 0 )
            {
                attrValue = transformMap3[attrValue & 0x7]
                        | ( attrValue & 0xFFFFFFF8 );

                relY = -relY - partHeight;
            }
            if ( ( transform & 0x4 ) != 0 )
            {
                attrValue = transformMap4[attrValue & 0x7]
                        | ( attrValue & 0xFFFFFFF8 );

                int tmp = relX;
                relX = -relY - partHeight;
                relY = tmp;
            }
        }
        else
        {
            attrValue = transform ^ attrValue;
            if ( ( attrValue & 0x4 ) != 0 )
            {
                int tmp = partWidth;
                partWidth = partHeight;
                partHeight = tmp;
            }
            if ( Config.rotateOffsets && ( transform & 0x4 ) != 0 )
            {
                if ( Config.flipOffsets )
                {
                    if ( ( transform & 0x1 ) != 0 )
                    {
                        relY = -( getPartX( i ) + partHeight );
                    }
                    else
                    {
                        relY = getPartX( i );
                    }
                    if ( ( transform & 0x2 ) != 0 )
                    {
                        relX = getPartY( i ) + partWidth;
                    }
                    else
                    {
                        relX = -( getPartY( i ) + partWidth );
                    }
                }
                else
                {
                    relY = getPartX( i );
                    relX = -( getPartY( i ) + partWidth );
                }
            }
            else
            {
                if ( Config.flipOffsets )
                {
                    if ( ( transform & 0x1 ) != 0 )
                    {
                        relX = -( getPartX( i ) + partWidth );
                    }
                    else
                    {
                        relX = getPartX( i );
                    }
                    if ( ( transform & 0x2 ) != 0 )
                    {
                        relY = -( getPartY( i ) + partHeight );
                    }
                    else
                    {
                        relY = getPartY( i );
                    }
                }
                else
                {
                    relX = getPartX( i );
                    relY = getPartY( i );
                }
            }
        }
        if ( Config.scaling )
        {
            if ( MathUtil.isEffectOn( 13 ) )
            {
                if ( !Config.measureByDrawing || measuring != 1 )
                {
                    int scaleX = MathUtil.getScaleX();
                    int scaleY = MathUtil.getScaleY();
                    relX = scaleX * relX / 100;
                    relY = scaleY * relY / 100;
                }
            }
        }
        int destX = x + relX;
        int destY = y + relY;
        if ( Config.hyperFrames && ( attrValue & 0x10 ) != 0 )
        {
            drawParts( g, charIdx, destX, destY, attrValue & 0xF,
                    hyperWidth, hyperHeight );
            return;
        }
        drawShape( g, originalCharIdx, destX, destY, attrValue & 0xF, width,
                height );
    }


    // Builds the images of modules firstModule..lastModule of palette set frameSet; lastModule
    // -1 stands for the last module.
    public final void decodeSet(int frameSet, int firstModule, int lastModule, int setsToKeep)
    {
        if ( Config.cacheRgbFrames && ( ( stateFlags & 1 ) != 0 ) )
        {
            if ( argbPixels == null )
            {
                argbPixels = new int[setCount][][];
            }
            if ( argbPixels[frameSet] == null )
            {
                argbPixels[frameSet] = new int[frameCount][];
            }
        }
        else
        {
            if ( images == null )
            {
                images = new Image[setCount][];
            }
            if ( images[frameSet] == null )
            {
                images[frameSet] = new Image[frameCount];
            }
        }

        if ( frameCount == 0 )
        {
            return;
        }

        int maxIndex = lastModule < 0 ? frameCount - 1 : lastModule;
        if ( Config.bitmapModules )
        {
            if ( !Config.checkFormatFlags || ( formatFlags & 0x1000008 ) != 0 )
            {
                int oldCurrentSet = currentSet;
                currentSet = frameSet;

                if ( forceGc )
                    System.gc();
                for ( int moduleIndex = firstModule; moduleIndex <= maxIndex; moduleIndex++ )
                {
                    if ( !Config.shapeModules || getSpecial( moduleIndex ) == 0 )
                    {
                        int frameW = getWidth( moduleIndex );
                        int frameH = getHeight( moduleIndex );
                        int[] decoded;

                        if ( frameW > 0 && frameH > 0 && ( decoded = decodeFrame( moduleIndex ) ) != null )
                        {
                            if ( MathUtil.pixelTransformEnabled && MathUtil.getPixelTransform() != 0 )
                            {
                                decoded = MathUtil.transformRgb( ( Graphics ) null, decoded, 0, 0,
                                                      frameW, frameH, 0, hasAlpha,
                                                      hasTranslucency, false );

                                frameW = MathUtil.transformedWidth;
                                frameH = MathUtil.transformedHeight;
                            }
                            int size = frameW * frameH;
                            if ( !Config.cacheRgbFrames || ( stateFlags & 1 ) == 0 )
                            {
                                boolean setAlpha = false;
                                for ( int i = 0; i < size; i++ )
                                {
                                    if ( ( decoded[i] & ~0xffffff ) != -16777216 )
                                    {
                                        setAlpha = true;
                                        break;
                                    }
                                }
                                images[frameSet][moduleIndex] = MathUtil.createRgbImage( decoded,
                                        frameW, frameH, setAlpha );
                                continue;
                            }
                            if ( ( argbPixels[frameSet][moduleIndex] == null )
                                    || ( argbPixels[frameSet][moduleIndex].length != size ) )
                            {
                                argbPixels[frameSet][moduleIndex] = new int[size];
                            }
                            System.arraycopy( decoded, 0,
                                    argbPixels[frameSet][moduleIndex], 0, size );
                        }
                    }
                }
                if ( forceGc )
                    System.gc();
                currentSet = oldCurrentSet;
            }
        }
        if ( forceGc )
            System.gc();
    }



    private int findShapeIndex(int frameIndex)
    {
        if ( shapeIndex != null )
        {
            for ( int i = 0; i < shapeIndex.length; i += 2 )
            {
                if ( shapeIndex[i] == frameIndex )
                {
                    return shapeIndex[i + 1];
                }
            }
        }

        return -1;
    }


    public final void drawShape(Graphics g, int moduleIndex, int x, int y, int transform, int width, int height)
    {
        frameBox[0] = width;
        frameBox[1] = height;
        drawModule( g, moduleIndex, x, y, transform, frameBox );
    }

    private void drawModule(Graphics g, int moduleIndex, int x, int y, int transform, int[] size)
    {
        int originX = x;
        int originY = y;
        int index = moduleIndex;

        if ( Config.paletteRemap )
        {
            if ( paletteIndex >= 0 )
            {
                index = paletteMaps[paletteIndex][index];
            }
        }
        int fullWidth = size[0];
        int fullHeight = size[1];
        int width = fullWidth;
        int height = fullHeight;
        int drawX = fullWidth;
        int drawY = fullHeight;
        if ( ( transform & 0x4 ) != 0 )
        {
            int tmp = width;
            width = height;
            height = tmp;
        }
        if ( Config.shapeModules )
        {
            if ( getSpecial( index ) != 0 )
            {
                if ( g != null )
                {
                    g.setColor( colors[index] );
                    if ( Config.scaling )
                    {
                        if ( MathUtil.isEffectOn( 13 ) )
                        {
                            int scaleX = MathUtil.getScaleX();
                            int scaleY = MathUtil.getScaleY();
                            width = width * scaleX / 100;
                            height = height * scaleY / 100;
                        }
                    }
                    switch ( specialTypes[index] )
                    {
                        case 1:
                            MathUtil.drawRect( g, x, y, width - 1, height - 1 );
                            break;
                        case 2:
                            if ( ( colors[index] & ~0xffffff ) == -16777216 || ( colors[index] & ~0xffffff ) == 0 )
                            {
                                MathUtil.fillRect( g, x, y, width, height );
                            }
                            else
                            {
                                MathUtil.setAlphaColor( colors[index] );
                                MathUtil.fillAlphaRect( g, x, y, width, height );
                            }
                            break;
                        case 3:
                        case 4:
                            {
                                int shapeOff;
                                if ( ( shapeOff = findShapeIndex( index ) ) != -1 )
                                {
                                    int startAngle = shapeCoords[shapeOff];
                                    int arcAngle = shapeCoords[shapeOff + 1];

                                    if ( ( transform & 0x1 ) != 0 )
                                    {
                                        startAngle = 90 - startAngle;
                                    }
                                    if ( ( transform & 0x2 ) != 0 )
                                    {
                                        startAngle = -startAngle;
                                        arcAngle = -arcAngle;
                                    }
                                    if ( ( transform & 0x4 ) != 0 )
                                    {
                                        startAngle -= 90;
                                    }
                                    if ( specialTypes[index] == 3 )
                                    {
                                        MathUtil.drawArc( g, x, y, width, height, startAngle, arcAngle );
                                    }
                                    else
                                    {
                                        MathUtil.fillArc( g, x, y, width, height, startAngle, arcAngle );
                                    }
                                }
                            }
                            break;
                        case 6:
                        case 7:
                            {
                                int shapeOff;
                                if ( ( shapeOff = findShapeIndex( index ) ) != -1 )
                                {
                                    int x1 = shapeCoords[shapeOff];
                                    int y1 = shapeCoords[shapeOff + 1];
                                    int x2 = shapeCoords[shapeOff + 2];
                                    int y2 = shapeCoords[shapeOff + 3];

                                    if ( ( transform & 0x1 ) != 0 )
                                    {
                                        x1 = -x1;
                                        x2 = -x2;
                                        x += ( MathUtil.abs( x1 ) > MathUtil.abs( x2 ) ) ? MathUtil.abs( x1 )
                                                                            : MathUtil.abs( x2 );
                                    }
                                    if ( ( transform & 0x2 ) != 0 )
                                    {
                                        y1 = -y1;
                                        y2 = -y2;
                                        y += ( MathUtil.abs( y1 ) > MathUtil.abs( y2 ) ) ? MathUtil.abs( y1 )
                                                                            : MathUtil.abs( y2 );
                                    }
                                    if ( ( transform & 0x4 ) != 0 )
                                    {
                                        int maxAbsY = ( MathUtil.abs( y1 ) > MathUtil.abs( y2 ) )
                                                      ? MathUtil.abs( y1 ) : MathUtil.abs( y2 );
                                        int dy = y - originY;
                                        y = originY + ( x - originX );
                                        x = originX - dy + maxAbsY;
                                        int tmp = x1;
                                        x1 = -y1;
                                        y1 = tmp;
                                        tmp = x2;
                                        x2 = -y2;
                                        y2 = tmp;
                                    }
                                    if ( specialTypes[index] == 6 )
                                    {
                                        MathUtil.drawLine( g, x, y, x + x1, y + y1 );
                                        MathUtil.drawLine( g, x + x1, y + y1, x + x2, y + y2 );
                                        MathUtil.drawLine( g, x, y, x + x2, y + y2 );
                                    }
                                    else
                                    {
                                        MathUtil.fillTriangle( g, x, y, x + x1, y + y1, x + x2, y + y2 );
                                    }
                                }
                            }
                            break;
                        case 8:
                            {
                                int rectX1 = x;
                                int rectX2 = x + width;
                                int rectY1 = y;
                                int rectY2 = y + height;

                                if ( ( transform & 0x1 ) != 0 )
                                {
                                    int tmp = rectX1;
                                    rectX1 = rectX2;
                                    rectX2 = tmp;
                                }
                                if ( ( transform & 0x2 ) != 0 )
                                {
                                    int tmp = rectY1;
                                    rectY1 = rectY2;
                                    rectY2 = tmp;
                                }
                                if ( ( transform & 0x4 ) != 0 )
                                {
                                    int tmp = rectX1;
                                    rectX1 = rectX2;
                                    rectX2 = tmp;
                                }
                                MathUtil.drawLine( g, rectX1, rectY1, rectX2, rectY2 );
                            }
                            break;
                        case 9:
                            {
                                int shapeOff;
                                if ( ( shapeOff = findShapeIndex( index ) ) != -1 )
                                {
                                    int startColor = colors[index];
                                    int endColor = shapeCoords[shapeOff] & 0xFFFF | ( shapeCoords[shapeOff + 1] << 16 )
                                            & 0xFFFF0000;
                                    short direction = shapeCoords[shapeOff + 2];
                                    int gradientW = width;
                                    int gradientH = height;
                                    if ( ( transform & 0x1 ) != 0 && direction < 2 )
                                    {
                                        int tmp = startColor;
                                        startColor = endColor;
                                        endColor = tmp;
                                    }
                                    if ( ( transform & 0x2 ) != 0 && direction > 1 )
                                    {
                                        int tmp = startColor;
                                        startColor = endColor;
                                        endColor = tmp;
                                    }
                                    int directionFlag;
                                    if ( direction == 0 )
                                    {
                                        directionFlag = 4;
                                    }
                                    else if ( direction == 1 )
                                    {
                                        directionFlag = 8;
                                    }
                                    else if ( direction == 2 )
                                    {
                                        directionFlag = 16;
                                    }
                                    else
                                    {
                                        directionFlag = 32;
                                    }
                                    if ( ( transform & 0x4 ) != 0 )
                                    {
                                        if ( directionFlag == 4 )
                                        {
                                            directionFlag = 16;
                                        }
                                        else if ( directionFlag == 8 )
                                        {
                                            directionFlag = 32;
                                        }
                                        else if ( directionFlag == 16 )
                                        {
                                            directionFlag = 8;
                                        }
                                        else if ( directionFlag == 32 )
                                        {
                                            directionFlag = 4;
                                        }
                                    }
                                    MathUtil.fillGradientRect( g, x, y, gradientW,
                                            gradientH, startColor,
                                            endColor, directionFlag );
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
            }
        }
        if ( ( measuring == 1 ) && Config.measureByDrawing )
        {
            if ( Config.shapeModules )
            {
                if ( getSpecial( index ) == 5 )
                {
                    x -= width >> 1;
                    y -= height >> 1;
                }
            }
            if ( x < minX )
            {
                minX = x;
            }
            if ( y < minY )
            {
                minY = y;
            }
            if ( x + width > maxX )
            {
                maxX = x + width;
            }
            if ( y + height > maxY )
            {
                maxY = y + height;
            }
            return;
        }
        if ( width <= 0 || height <= 0 )
            return;

        if ( MathUtil.hasClip( g ) )
        {
            int scaledHeight = height;
            int scaledWidth = width;
            int clipX = MathUtil.getClipX( g );
            int clipY = MathUtil.getClipY( g );
            int clipW = MathUtil.getClipWidth( g );
            int clipH = MathUtil.getClipHeight( g );

            boolean isInsideClip = false;
            if ( Config.scaling )
            {
                if ( MathUtil.isEffectOn( 13 ) )
                {
                    int scaleX = MathUtil.getScaleX();
                    int scaleY = MathUtil.getScaleY();
                    scaledWidth = scaledWidth * scaleX / 100;
                    scaledHeight = scaledHeight * scaleY / 100;
                }
                else
                    if ( MathUtil.isEffectOn( 15 ) )
                    {
                        isInsideClip = true;
                    }
            }
            if ( ( x + scaledWidth >= clipX ) && ( y + scaledHeight >= clipY )
                    && ( x < clipX + clipW ) && ( y < clipY + clipH ) )
            {
                isInsideClip = true;
            }
            if (!isInsideClip)
                return;
        }

        Image image = null;
        int[] argbData = null;
        if ( Config.bitmapModules )
        {
            if ( !Config.checkFormatFlags || ( formatFlags & 0x1000008 ) != 0 )
            {
                if ( images != null && images[currentSet] != null )
                {
                    image = images[currentSet][index];
                }
                if ( ( argbPixels != null )
                        && ( argbPixels[currentSet] != null ) )
                {
                    argbData = argbPixels[currentSet][index];
                }

                boolean alpha = hasAlpha;
                if ( Config.cacheRgbFrames )
                {
                    if ( ( stateFlags & 1 ) != 0 )
                    {
                        if ( argbData == null )
                        {
                            argbData = decodeFrame( index );
                        }
                        if ( MathUtil.pixelTransformEnabled && MathUtil.getPixelTransform() != 0 )
                        {
                            argbData = MathUtil.transformRgbAt( g, argbData, x, y, drawX,
                                    drawY, transform, alpha, hasTranslucency );

                            if ( argbData == null )
                                return;
                            alpha = MathUtil.transformedAlpha;
                            transform = 0;
                            drawX = MathUtil.drawWidth;
                            drawY = MathUtil.drawHeight;
                        }
                        if ( argbData != null )
                        {
                            MathUtil.drawRgb( g, argbData, 0, drawX, x, y, drawX, drawY, alpha, transform );
                        }
                        return;
                    }
                }
                if ( image == null )
                {
                    int[] pixels = argbData;
                    if ( argbData == null )
                    {
                        pixels = decodeFrame( index );
                    }
                    if ( pixels == null )
                    {
                        return;
                    }
                    if ( Config.drawRgbDirect || MathUtil.pixelTransformEnabled && MathUtil.getPixelTransform() != 0 )
                    {
                        if ( MathUtil.pixelTransformEnabled && MathUtil.getPixelTransform() != 0 )
                        {
                            pixels = MathUtil.transformRgbAt( g, pixels, x, y,
                                    drawX, drawY, transform, alpha, hasTranslucency );

                            if ( pixels == null )
                                return;
                            alpha = MathUtil.transformedAlpha;
                            transform = 0;
                            drawX = MathUtil.drawWidth;
                            drawY = MathUtil.drawHeight;
                        }
                        MathUtil.drawRgb( g, pixels, 0, drawX, x, y, drawX, drawY, alpha, transform );
                        return;
                    }
                    if ( ( transform & 0x4 ) != 0 )
                    {
                        image = MathUtil.createRgbImage( pixels, height, width, hasAlpha );
                    }
                    else
                    {
                        image = MathUtil.createRgbImage( pixels, width, height, hasAlpha );
                    }
                }
                if ( MathUtil.pixelTransformEnabled && MathUtil.getPixelTransform() != 0 )
                {
                    int[] pixels = MathUtil.transformImageAt( g, image, x, y, drawX, drawY, transform,
                            alpha, hasTranslucency );

                    if ( pixels != null )
                    {
                        boolean transformedAlpha = MathUtil.transformedAlpha;
                        int outW = MathUtil.drawWidth;
                        int outH = MathUtil.drawHeight;
                        MathUtil.drawRgb( g, pixels, 0, outW, x, y, outW, outH, transformedAlpha );
                        return;
                    }
                }
                else
                {
                    if ( image != null )
                    {
                        if ( transformMap1[transform & 0x7] == 0 )
                        {
                            g.drawImage( image, x, y, 0 );
                            return;
                        }
                        g.drawRegion( image, 0, 0, fullWidth, fullHeight, transformMap1[transform
                                & 0x7], x, y, 0 );
                    }
                }
            }
        }
    }


    final Image renderToImage(int index)
    {
        int aW;
        int aH;
        SpriteData data = this;
        Image image = null;
        int frameIndex = index;
        aW = data.getRectWidth( frameIndex );
        aH = data.getRectHeight( frameIndex );
        if ( Config.scaling )
        {
            if ( MathUtil.isEffectOn( 13 ) )
            {
                int scaleX = MathUtil.getScaleX();
                int scaleY = MathUtil.getScaleY();
                aW = aW * scaleX / 100;
                aH = aH * scaleY / 100;
            }
        }
        if ( aW == 0 || aH == 0 )
        {
            return null;
        }

        int[] pixelData2 = getFramePixels( frameIndex, null );
        if ( pixelData2 == null )
        {
            return null;
        }
        image = MathUtil.createRgbImage( pixelData2, aW, aH, hasColorKey );

        return image;
    }


    // The ARGB pixels of frame frameIndex over its bounding rectangle, one row of getRectWidth
    // after another, magenta where nothing is drawn. They go into buffer when it is long enough.
    final int[] getFramePixels(int frameIndex, int[] buffer)
    {
        int set = currentSet;
        SpriteData data = this;
        boolean hasAlpha = false;
        int width = data.getRectWidth( frameIndex );
        int height = data.getRectHeight( frameIndex );
        int relX = data.getRectX( frameIndex );
        int relY = data.getRectY( frameIndex );
        int adjustedTransX = -relX;
        int adjustedTransY = -relY;
        if ( Config.scaling )
        {
            if ( MathUtil.isEffectOn( 13 ) )
            {
                int scaleX = MathUtil.getScaleX();
                int scaleY = MathUtil.getScaleY();
                width = width * scaleX / 100;
                height = height * scaleY / 100;
                adjustedTransX = adjustedTransX * scaleX / 100;
                adjustedTransY = adjustedTransY * scaleY / 100;
            }
        }
        int bufferSize = width * height;
        int[] pixelData2 = null;
        if ( width == 0 || height == 0 )
        {
            return null;
        }
        pixelData2 = buffer != null && buffer.length >= bufferSize ? buffer : new int[bufferSize];
        int resetSet = currentSet;
        currentSet = set;

        // Render onto a magenta background, then turn magenta into the color key
        Graphics tempG1;
        Image tempImg1 = MathUtil.createImage( width, height );
        ( tempG1 = tempImg1.getGraphics() ).setColor( 0xFFFF00FF );
        tempG1.fillRect( 0, 0, width, height );

        drawFrameAt( tempG1, frameIndex, adjustedTransX,
                adjustedTransY, 0 );
        MathUtil.getRGB( tempImg1, pixelData2, 0, width, 0, 0, width, height );

        int transColor = MathUtil.toDisplayColor( 16711935 );
        int idx = bufferSize;
        while ( --idx >= 0 )
        {
            if ( ( pixelData2[idx] & 0xFFFFFF ) == transColor )
            {
                pixelData2[idx] = 16711935;
                hasAlpha = true;
            }
        }

        hasColorKey = hasAlpha;
        currentSet = resetSet;
        return pixelData2;
    }


    private int[] decodeFrame(int index)
    {
        boolean decoded = false;

        SpriteData data = this;
        if ( Config.trueColorPalettes && data.pixelOffsets != null && data.pixelData != null )
        {
            byte alphaVal = data.alphaValues == null ? ( byte ) 0
                                                     : data.alphaValues[index];
            byte[] pixels = data.pixelData;
            int pixelOffset = data.getPixelOffset( index );
            int width = data.getWidth( index );
            int height = data.getHeight( index );

            if ( Config.trueColorPalettes )
            {
                if ( pixelBuffer == null )
                {
                    pixelBuffer = new int[Config.pixelBufferSize];
                }
            }
            else if ( indexBuffer == null )
            {
                indexBuffer = new byte[Config.pixelBufferSize];
            }
            int frameSize = width * height;
            int k = pixelOffset;
            int j = 0;
            int lastColorInt = 0;
            byte lastColorByte = 0;
            int[] palette = null;
            if ( Config.trueColorPalettes && ( palette = ( int[] ) data.getDecodedPixels( alphaVal, data.currentSet ) ) == null )
            {
                decoded = false;
            }
            else
            {
                if ( Config.rleMasked && data.compression == 25840 )
                {
                    int count = frameSize;
                    while ( j < count )
                    {
                        int idx = pixels[k++] & 0xFF;
                        if ( Config.trueColorPalettes )
                        {
                            lastColorInt = palette[idx & data.bitMasks[alphaVal]];
                        }
                        else
                        {
                            lastColorByte = ( byte ) ( idx & data.bitMasks[alphaVal] );
                        }
                        int runLength = idx >> data.bitShifts[alphaVal];
                        while ( runLength-- >= 0 )
                        {
                            if ( Config.trueColorPalettes )
                            {
                                pixelBuffer[j++] = lastColorInt;
                            }
                            else
                            {
                                indexBuffer[j++] = lastColorByte;
                            }
                        }
                    }
                }
                else if ( Config.rle128 && ( data.compression == 10225 ) )
                {
                    int count = frameSize;
                    while ( j < count )
                    {
                        int idx;
                        if ( ( idx = pixels[k++] & 0xFF ) > 127 )
                        {
                            int colorIndex = pixels[k++] & 0xFF;
                            if ( Config.trueColorPalettes )
                            {
                                lastColorInt = palette[colorIndex];
                            }
                            else
                            {
                                lastColorByte = ( byte ) colorIndex;
                            }
                            for ( idx -= 0x80; idx-- > 0; )
                            {
                                if ( Config.trueColorPalettes )
                                {
                                    pixelBuffer[j++] = lastColorInt;
                                }
                                else
                                {
                                    indexBuffer[j++] = lastColorByte;
                                }
                            }

                        }
                        else if ( Config.trueColorPalettes )
                        {
                            pixelBuffer[j++] = palette[idx];
                        }
                        else
                        {
                            indexBuffer[j++] = ( byte ) idx;
                        }
                    }
                }
                else if ( Config.rleSigned && ( data.compression == 22258 ) )
                {
                    int count = frameSize;
                    --k;
                    --j;
                    --count;
                    while ( j < count )
                    {
                        int count2;
                        if ( ( count2 = pixels[++k] ) < 0 )
                        {
                            count2 += 128;
                            do
                            {
                                if ( Config.trueColorPalettes )
                                {
                                    pixelBuffer[++j] = palette[pixels[++k] & 0xFF];
                                }
                                else
                                {
                                    indexBuffer[++j] = ( byte ) pixels[++k];
                                }
                            }
                            while ( --count2 > 0 );

                        }
                        else
                        {
                            if ( Config.trueColorPalettes )
                            {
                                lastColorInt = palette[pixels[++k] & 0xFF];
                            }
                            else
                            {
                                lastColorByte = ( byte ) pixels[++k];
                            }
                            do
                            {
                                if ( Config.trueColorPalettes )
                                {
                                    pixelBuffer[++j] = lastColorInt;
                                }
                                else
                                {
                                    indexBuffer[++j] = lastColorByte;
                                }
                            }
                            while ( --count2 > 0 );
                        }
                    }
                }
                else if ( Config.packed4Bit && ( data.compression == 5632 ) )
                {
                    int count = frameSize;
                    int outerCount = count + ( ( ( count & 0x1 ) != 0 ) ? 2
                                                                        : 0 );
                    outerCount >>= 1;
                    while ( --outerCount >= 0 )
                    {
                        int shorter = pixels[k++];
                        if ( Config.trueColorPalettes )
                        {
                            pixelBuffer[j++] = palette[shorter >> 4 & 0xF];
                            pixelBuffer[j++] = palette[shorter & 0xF];
                        }
                        else
                        {
                            indexBuffer[j++] = ( byte ) ( shorter >> 4 & 0xF );
                            indexBuffer[j++] = ( byte ) ( shorter & 0xF );
                        }
                    }
                }
                else if ( Config.packed2Bit && ( data.compression == 1024 ) )
                {
                    int count = frameSize;
                    int outerCount = count + ( ( ( count & 0x3 ) != 0 ) ? 4
                                                                        : 0 );
                    outerCount >>= 2;
                    while ( --outerCount >= 0 )
                    {
                        int shorter = pixels[k++];
                        if ( Config.trueColorPalettes )
                        {
                            pixelBuffer[j++] = palette[shorter >> 6 & 0x3];
                            pixelBuffer[j++] = palette[shorter >> 4 & 0x3];
                            pixelBuffer[j++] = palette[shorter >> 2 & 0x3];
                            pixelBuffer[j++] = palette[shorter & 0x3];
                        }
                        else
                        {
                            indexBuffer[j++] = ( byte ) ( shorter >> 6 & 0x3 );
                            indexBuffer[j++] = ( byte ) ( shorter >> 4 & 0x3 );
                            indexBuffer[j++] = ( byte ) ( shorter >> 2 & 0x3 );
                            indexBuffer[j++] = ( byte ) ( shorter & 0x3 );
                        }
                    }
                }
                else if ( Config.packed1Bit && ( data.compression == 512 ) )
                {
                    int count = frameSize;
                    int outerCount = count + ( ( ( count & 0x7 ) != 0 ) ? 8
                                                                        : 0 );
                    outerCount >>= 3;
                    while ( --outerCount >= 0 )
                    {
                        int shorter = pixels[k++];
                        if ( Config.trueColorPalettes )
                        {
                            pixelBuffer[j++] = palette[shorter >> 7 & 0x1];
                            pixelBuffer[j++] = palette[shorter >> 6 & 0x1];
                            pixelBuffer[j++] = palette[shorter >> 5 & 0x1];
                            pixelBuffer[j++] = palette[shorter >> 4 & 0x1];
                            pixelBuffer[j++] = palette[shorter >> 3 & 0x1];
                            pixelBuffer[j++] = palette[shorter >> 2 & 0x1];
                            pixelBuffer[j++] = palette[shorter >> 1 & 0x1];
                            pixelBuffer[j++] = palette[shorter & 0x1];
                        }
                        else
                        {
                            indexBuffer[j++] = ( byte ) ( shorter >> 7 & 0x1 );
                            indexBuffer[j++] = ( byte ) ( shorter >> 6 & 0x1 );
                            indexBuffer[j++] = ( byte ) ( shorter >> 5 & 0x1 );
                            indexBuffer[j++] = ( byte ) ( shorter >> 4 & 0x1 );
                            indexBuffer[j++] = ( byte ) ( shorter >> 3 & 0x1 );
                            indexBuffer[j++] = ( byte ) ( shorter >> 2 & 0x1 );
                            indexBuffer[j++] = ( byte ) ( shorter >> 1 & 0x1 );
                            indexBuffer[j++] = ( byte ) ( shorter & 0x1 );
                        }
                    }
                }
                else if ( Config.rleAlpha && ( data.compression == -23978 ) )
                {
                    int count = frameSize;
                    while ( j < count )
                    {
                        int count2;
                        if ( ( count2 = pixels[k++] & 0xFF ) > 127 )
                        {
                            count2 -= 128;
                            while ( count2-- > 0 )
                            {
                                if ( Config.trueColorPalettes )
                                {
                                    pixelBuffer[j++] = palette[pixels[k++] & 0xFF];
                                }
                                else
                                {
                                    indexBuffer[j++] = ( byte ) pixels[k++];
                                }
                            }

                        }
                        else
                        {
                            if ( Config.trueColorPalettes )
                            {
                                lastColorInt = palette[pixels[k++] & 0xFF];
                            }
                            else
                            {
                                lastColorByte = ( byte ) pixels[k++];
                            }
                            while ( count2-- > 0 )
                            {
                                if ( Config.trueColorPalettes )
                                {
                                    pixelBuffer[j++] = lastColorInt;
                                }
                                else
                                {
                                    indexBuffer[j++] = lastColorByte;
                                }
                            }
                        }
                    }
                    // Second pass: alpha channel, 254 starts a run of one alpha value
                    j = 0;
                    while ( j < count )
                    {
                        int valAlpha;
                        if ( ( valAlpha = pixels[k++] & 0xFF ) == 254 )
                        {
                            int runLength = pixels[k++] & 0xFF;
                            valAlpha = pixels[k++] & 0xFF;
                            while ( runLength-- > 0 )
                            {
                                if ( Config.trueColorPalettes )
                                {
                                    pixelBuffer[j] = valAlpha << 24 | pixelBuffer[j] & 0xFFFFFF;
                                    j++;
                                }
                            }
                            continue;
                        }
                        if ( Config.trueColorPalettes )
                        {
                            pixelBuffer[j] = valAlpha << 24 | pixelBuffer[j] & 0xFFFFFF;
                            j++;
                        }
                    }
                }
                decoded = true;
            }
            if ( decoded )
            {
                return pixelBuffer;
            }
        }
        return null;
    }


    static final int getTextWidth()
    {
        return textWidth;
    }


    static final int getTextHeight()
    {
        return textHeight;
    }


    public final void setGlyphTable(short[] table)
    {
        if ( Config.glyphMapFonts )
        {
            SpriteData data = this;
            data.glyphMapSize = table[0];
            data.glyphMap = new short[data.glyphMapSize][];
            int glyphCount = 1;
            for ( int i = 0; i < data.glyphMapSize; i++ )
            {
                data.glyphMap[i] = new short[2];
                data.glyphMap[i][0] = table[glyphCount++];
                data.glyphMap[i][1] = table[glyphCount++];
            }

            // Extra (character, glyph) pairs for hash buckets with collisions
            while ( glyphCount < table.length )
            {
                short idx1 = table[glyphCount++];
                short count2;
                short[] glyphs = new short[ ( ( count2 = table[glyphCount++] ) << 1 ) + 2];
                glyphs[0] = data.glyphMap[idx1][0];
                glyphs[1] = data.glyphMap[idx1][1];
                for ( int j = 0; j < count2; j++ )
                {
                    glyphs[ ( j << 1 ) + 2] = table[glyphCount++];
                    glyphs[ ( j << 1 ) + 3] = table[glyphCount++];
                }
                data.glyphMap[idx1] = glyphs;
            }

            data.baseline = -data.getPartYByIndex( 0 );
            int baseOffset = data.getPartYByIndex( 1 );
            data.lineHeight = data.baseline + baseOffset;
            data.lineGap = ( Config.glyphMapFonts ? data.getPartYByIndex( 2 )
                                                                     - data.getPartYByIndex( 1 )
                                                                  : data.getHeight( 0 ) >> 1 );
            data.spaceWidth = ( Config.glyphMapFonts ? data.getPartXByIndex( data.getGlyphIndex( 32 ) )
                                                                   : data.getWidth( 0 ) );
        }
    }


    private int getGlyphIndex(int character)
    {
        if ( glyphMap == null )
        {
            return 0;
        }

        int index = character % glyphMapSize;

        if ( glyphMap[index][0] == character )
        {
            return glyphMap[index][1];
        }

        int pairStart = 2;
        int pairMax = glyphMap[index].length;
        while ( ( pairStart < pairMax ) && ( glyphMap[index][pairStart] != character ) )
        {
            pairStart += 2;
        }
        if ( pairStart >= pairMax )
        {
            return 1;
        }
        return glyphMap[index][pairStart + 1];
    }


    final int getLineSpacing()
    {
        if ( Config.scaling )
        {
            if ( this.scale >= 0 )
            {
                return this.lineGap * this.scale >> 8;
            }
        }
        return this.lineGap;
    }


    public final void invalidateSpacing()
    {
        this.lineGap = -1;
    }


    private int getSpaceWidth()
    {
        if ( Config.scaling )
        {
            if ( this.scale >= 0 )
            {
                return this.spaceWidth * this.scale >> 8;
            }
        }
        return this.spaceWidth;
    }


    private int getCharSpacing()
    {
        if ( Config.scaling )
        {
            if ( this.scale >= 0 )
            {
                return 0
                         * this.scale >> 8;
            }
        }
        return 0;
    }


    final int getLineHeight()
    {
        if ( Config.scaling )
        {
            if ( this.scale >= 0 )
            {
                return this.lineHeight * this.scale >> 8;
            }
        }
        return this.lineHeight;
    }


    private static final int getStride()
    {
        return 2 + ( Config.lineStyles ? 1 : 0 );
    }


    private static final int getLineEnd(short[] wrapped, int i)
    {
        return wrapped[i * getStride() + 1];
    }


    private static final int getLineWidth(short[] wrapped, int i)
    {
        return wrapped[i * getStride() + 2];
    }

    private boolean   bold              = false;
    private boolean   underlined        = false;
    private static short[]    lineBreaks;
    private static int       rangeStart        = -1;
    private static int       rangeEnd          = -1;
    private static int       maxChars          = -1;

    private static int measuring       = 0;

    // Returns {lineCount, (endIndex, width[, style])...}; style packs font set, bold and underline
    public final short[] wrapText(String text, int width, int unused)
    {
        if ( lineBreaks == null )
        {
            lineBreaks = new short[Config.lineBreakBufferSize];
        }
        int len = text.length();
        short wordWidth = 0;
        short wrapIndex = 1;

        short lastSpace = 0;
        boolean wasBold = this.bold;
        boolean wasUnderlined = this.underlined;
        int startPartSet = this.currentSet;
        boolean wasSpace = false;
        short charCount = 0;
        boolean curBold = this.bold;
        boolean curUnderlined = this.underlined;
        int curSet = this.currentSet;

        int lineFlags = 0;
        if ( Config.lineStyles )
        {
            lineFlags = ( curSet & 0xFFF ) | ( curBold ? 0x1000 : 0 )
                    | ( curUnderlined ? 8192 : 0 );
        }
        for ( int i = 0; i < len; i++ )
        {
            char c = text.charAt( i );
            if ( c == ' ' )
            {
                wordWidth += ( short ) getSpaceWidth();
                lastSpace = ( short ) i;
                wasBold = curBold;
                wasSpace = true;
                charCount = 0;
                if ( Config.lineStyles )
                {
                    wasUnderlined = curUnderlined;
                    startPartSet = curSet;
                }

                if ( wordWidth > width )
                {
                    wasSpace = false;
                    for ( int j = lastSpace; j >= 0 && text.charAt( j ) == ' '; j-- )
                    {
                        wordWidth -= ( short ) getSpaceWidth();
                    }

                    for ( ; lastSpace < len && text.charAt( lastSpace ) == ' '; lastSpace++ )
                    {
                    }
                    i = --lastSpace;
                    curBold = wasBold;
                    lineBreaks[wrapIndex++] = ( short ) ( lastSpace + 1 );
                    lineBreaks[wrapIndex++] = ( short ) wordWidth;
                    if ( Config.lineStyles )
                    {
                        lineBreaks[wrapIndex++] = ( short ) ( lineFlags );
                        curUnderlined = wasUnderlined;
                        curSet = startPartSet;
                        lineFlags = startPartSet & 0xFFF | ( wasBold ? 4096 : 0 )
                                | ( wasUnderlined ? 8192 : 0 );

                    }

                    wordWidth = 0;
                }
            }
            else if ( Config.textEscapes && c == '\\' )
            {
                i++;
                char next = text.charAt( i );
                if ( next == '^' )
                {
                    curBold = !curBold;
                }
                else if ( Config.lineStyles )
                {
                    if ( next == '_' )
                    {
                        curUnderlined = !curUnderlined;
                    }
                    else
                    {
                        int charCode = next & 0xFF;
                        charCode -= 48;
                        if ( charCode < setCount )
                        {
                            curSet = charCode;
                        }
                    }
                }
            }
            else if ( c == '\n' )
            {
                lineBreaks[wrapIndex++] = ( short ) i;
                lineBreaks[wrapIndex++] = wordWidth;
                wordWidth = 0;
                charCount = 0;
                if ( Config.lineStyles )
                {
                    lineBreaks[wrapIndex++] = ( short ) ( lineFlags );
                    lineFlags = curSet & 0xFFF | ( curBold ? 4096 : 0 )
                            | ( curUnderlined ? 8192 : 0 );
                }

            }
            else
            {
                int glyphIndex;
                if ( c < ' ' )
                {
                    if ( c == '\u0001' )
                    {
                        i++;
                        continue;
                    }

                    if ( c != '\u0002' )
                    {
                        continue;
                    }
                    i++;
                    glyphIndex = text.charAt( i );
                }
                else if ( Config.glyphMapFonts )
                {
                    glyphIndex = getGlyphIndex( c );
                }
                else
                {
                    glyphIndex = ( ( byte[] ) null )[c] & 0xFF;
                }

                int charWidth;
                if ( Config.glyphMapFonts )
                {
                    if ( glyphIndex >= getEntryCount() )
                    {
                        glyphIndex = 0;
                    }
                    charWidth = getGlyphAdvance( glyphIndex ) + getCharSpacing();

                }
                else
                {
                    if ( glyphIndex >= getPartCount( 0 ) )
                    {
                        glyphIndex = 0;
                    }
                    charWidth = getGlyphAdvance( glyphIndex ) + getCharSpacing();
                }

                if ( curBold )
                {
                    charWidth++;
                }

                charCount += ( short ) charWidth;
                wordWidth += ( short ) charWidth;
                if ( wordWidth > width && wasSpace )
                {
                    wasSpace = false;
                    for ( int j = lastSpace; j >= 0 && text.charAt( j ) == ' '; j-- )
                    {
                        wordWidth -= ( short ) getSpaceWidth();
                    }

                    lineBreaks[wrapIndex++] = ( short ) ( lastSpace + 1 );
                    lineBreaks[wrapIndex++] = ( short ) ( wordWidth - charCount );
                    if ( Config.lineStyles )
                    {
                        lineBreaks[wrapIndex++] = ( short ) ( lineFlags );
                        curUnderlined = wasUnderlined;
                        curSet = startPartSet;
                        lineFlags = startPartSet & 0xFFF | ( wasBold ? 4096 : 0 )
                                | ( wasUnderlined ? 8192 : 0 );

                    }

                    wordWidth = 0;
                    i = lastSpace;
                    curBold = wasBold;
                }
            }
        }
        lineBreaks[wrapIndex++] = ( short ) len;
        lineBreaks[wrapIndex++] = ( short ) wordWidth;
        if ( Config.lineStyles )
        {
            lineBreaks[wrapIndex++] = ( short ) ( lineFlags );
        }
        lineBreaks[0] = ( short ) ( wrapIndex / getStride() );
        return lineBreaks;
    }


    final String wrapTextLines(String text, int width)
    {
        String wrappedLines = "";
        short start = 0;
        short[] wrapped;
        for ( int i = 0, count = ( wrapped = wrapText( text, width, 0 ) )[0]; i < count; i++ )
        {
            if ( ( start != 0 ) && ( ( start >= text.length() )
                    || ( text.charAt( start ) != '\n' ) ) )
            {
                wrappedLines = wrappedLines + "\n";
            }
            if ( Config.lineStyles )
            {
                wrappedLines = wrappedLines + text.substring( start, wrapped[i * 3 + 1] );
                start = wrapped[ ( i * 3 + 1 )];
            }
            else
            {
                wrappedLines = wrappedLines + text.substring( start, wrapped[ ( i << 1 ) + 1] );
                start = wrapped[ ( ( i << 1 ) + 1 )];
            }
        }

        return wrappedLines;
    }


    public final void drawWrappedText(Graphics g, String text, short[] wrapped, int x, int y, int firstLine, int lineCount, int anchor)
    {
        short totalLines = wrapped[0];
        int lineHeight = getLineHeight();
        if ( lineCount == -1 )
        {
            lineCount = totalLines;
        }
        if ( firstLine + lineCount > totalLines )
        {
            lineCount = totalLines - firstLine;
        }

        int totalLineHeight = getLineSpacing() + lineHeight;
        if ( ( anchor & 0x20 ) != 0 )
        {
            y -= totalLineHeight * ( lineCount - 1 );
        }
        else
        {
            if ( ( anchor & 0x2 ) != 0 )
            {
                y -= ( totalLineHeight * ( lineCount - 1 ) ) >> 1;
            }

        }
        savedSet = currentSet;
        boolean prevBold = bold;
        boolean prevUnderline = underlined;
        int clipTop = MathUtil.getClipY( g );
        int clipBottom = clipTop + MathUtil.getClipHeight( g );

        int topLimit = clipTop - totalLineHeight;
        int bottomLimit = clipBottom + totalLineHeight;
        for ( int i = firstLine, n = 0; i < totalLines && n <= lineCount - 1; i++, n++ )
        {
            rangeStart = i > 0 ? getLineEnd( wrapped, i - 1 ) : 0;
            rangeEnd = getLineEnd( wrapped, i );

            if ( ( rangeStart < text.length() ) && ( text.charAt( rangeStart ) == '\n' ) )
            {
                rangeStart++;
            }

            int startX = x;
            int startY = y + n * totalLineHeight;
            if ( startY >= topLimit )
            {
                if ( startY > bottomLimit )
                {
                    break;
                }
                if ( ( anchor & ( 43 ) ) != 0 )
                {
                    if ( Config.scaling && this.scale >= 0 )
                    {
                        if ( ( anchor & ( 8 ) ) != 0 )
                        {
                            startX = x - ( getLineWidth( wrapped, i ) * this.scale >> 8 );
                        }
                        else if ( ( anchor & ( 1 ) ) != 0 )
                        {
                            startX = x - ( getLineWidth( wrapped, i ) * this.scale >> 9 );
                        }
                    }
                    else if ( ( anchor & ( 8 ) ) != 0 )
                    {
                        startX = x - getLineWidth( wrapped, i );
                    }
                    else if ( ( anchor & ( 1 ) ) != 0 )
                    {
                        startX = x - ( getLineWidth( wrapped, i ) >> 1 );
                    }

                    if ( ( anchor & 0x20 ) != 0 )
                    {
                        if ( Config.glyphMapFonts )
                        {
                            startY -= getLineHeight();
                        }
                        else
                        {
                            startY -= getHeight( 1 );
                        }

                    }
                    else if ( ( anchor & 0x2 ) != 0 )
                    {
                        if ( Config.glyphMapFonts )
                        {
                            startY -= getLineHeight() >> 1;
                        }
                        else
                        {
                            startY -= getHeight( 1 ) >> 1;
                        }

                    }
                }

                if ( Config.lineStyles )
                {
                    short style = wrapped[i * getStride() + 3];

                    bold = ( style & 0x1000 ) != 0;
                    underlined = ( style & 8192 ) != 0;
                    setFontSet( style & 0xFFF );
                }

                drawTextInternal( g, text, startX, startY, 0, false );
            }
        }

        rangeStart = -1;
        rangeEnd = -1;
        maxChars = -1;
        currentSet = savedSet;
        if ( Config.lineStyles )
        {
            bold = prevBold;
            underlined = prevUnderline;
        }
    }


    public final void measureText(String text)
    {
        measure( text, ( ( char[] ) null ) );
    }


    private void measure(String text, char[] chars)
    {
        if ( text == null )
        {
            return;
        }
        textWidth = 0;
        textHeight = getLineHeight();
        int lineWidth = 0;
        boolean fromString = text != null;
        int actualStart = rangeStart >= 0 ? rangeStart : 0;
        int actualEnd;
        if ( fromString )
        {
            actualEnd = rangeEnd >= 0 ? rangeEnd : text.length();
        }
        else
        {
            actualEnd = rangeEnd >= 0 ? rangeEnd : chars.length;
        }
        boolean prevBold = bold;

        for ( int i = actualStart; i < actualEnd; i++ )
        {
            char c = fromString ? text.charAt( i ) : chars[i];

            if ( ( Config.textEscapes ) && ( c == '\\' ) )
            {
                i++;
                if ( ( fromString ? text.charAt( i ) : chars[i] ) == '^' )
                {
                    prevBold = !prevBold;
                }
                continue;
            }
            int glyphIndex;
            if ( c > ' ' )
            {
                glyphIndex = ( Config.glyphMapFonts ? getGlyphIndex( c )
                        : ( ( byte[] ) null )[c] & 0xFF );

            }
            else
            {
                if ( c == ' ' )
                {
                    lineWidth += getSpaceWidth();
                    continue;
                }

                if ( c == ' ' )
                {
                    lineWidth += getSpaceWidth();
                    continue;
                }

                if ( c == '\n' )
                {
                    if ( lineWidth > textWidth )
                    {
                        textWidth = lineWidth;
                    }
                    lineWidth = 0;
                    textHeight += getLineSpacing() + getLineHeight();
                    continue;
                }

                if ( c == '\u0001' )
                {
                    i++;
                    continue;
                }

                if ( c != '\u0002' )
                {
                    continue;
                }
                i++;
                glyphIndex = fromString ? text.charAt( i ) : chars[i];
            }

            lineWidth += getGlyphAdvance( glyphIndex ) + getCharSpacing();
            if ( prevBold )
            {
                lineWidth++;
            }
        }
        if ( lineWidth > textWidth )
        {
            textWidth = lineWidth;
        }

        if ( Config.glyphMapFonts )
        {
            if ( textWidth > 0 )
            {
                textWidth -= getCharSpacing();
            }
            return;
        }

        if ( textWidth > 0 )
        {
            textWidth -= getCharSpacing();
        }
    }


    public final void drawText(Graphics g, String text, int x, int y, int alignment)
    {
        drawTextInternal( g, text, x, y, alignment, true );
    }


    // Draws text at percent of its size, as MediaEngine.render draws a frame under effect 13.
    final void drawScaledText(Graphics g, String text, int x, int y, int alignment, int percent)
    {
        MathUtil.beginEffect( 13 );
        MathUtil.setEffectScale( percent );
        this.scale = ( percent << 8 ) / 100;
        drawText( g, text, x, y, alignment );
        this.scale = -1;
        MathUtil.endEffect( 13 );
    }


    private static int savedSet;


    private void drawTextInternal(Graphics g, String text, int x, int y, int alignment, boolean save)
    {
        if ( text != null )
        {
            if ( Config.glyphMapFonts )
            {
                if ( Config.scaling && this.scale >= 0 )
                {
                    y += this.baseline * this.scale >> 8;
                }
                else
                {
                    y += this.baseline;
                }
            }
            else
            {
                y -= getPartY( 0 );
            }
            boolean fromString = text != null;
            measure( text, ( ( char[] ) null ) );

            if ( ( alignment & 0x2B ) != 0 )
            {
                if ( ( alignment & 0x8 ) != 0 )
                {
                    x -= textWidth;
                }
                else if ( ( alignment & 0x1 ) != 0 )
                {
                    x -= ( textWidth >> 1 );
                }

                if ( ( alignment & 0x20 ) != 0 )
                {
                    y -= textHeight;
                }
                else if ( ( alignment & 0x2 ) != 0 )
                {
                    y -= ( textHeight >> 1 );
                }
            }

            int startX = x;

            if ( save )
            {
                savedSet = currentSet;
            }
            int actualStart = rangeStart >= 0 ? rangeStart : 0;
            int actualEnd;
            if ( fromString )
            {
                actualEnd = rangeEnd >= 0 ? rangeEnd : text.length();

            }
            else
            {
                actualEnd = rangeEnd >= 0 ? rangeEnd : ( ( char[] ) null ).length;
            }

            if ( ( maxChars >= 0 ) && ( actualEnd > maxChars ) )
            {
                actualEnd = maxChars;
            }

            for ( int i = actualStart; i < actualEnd; i++ )
            {
                char c = fromString ? text.charAt( i ) : ( ( char[] ) null )[i];

                if ( ( Config.textEscapes ) && ( c == '\\' ) )
                {
                    i++;
                    char c2 = fromString ? text.charAt( i ) : ( ( char[] ) null )[i];

                    if ( c2 == '_' )
                    {
                        underlined = !underlined;
                    }
                    else if ( c2 == '^' )
                    {
                        bold = !bold;
                    }
                    else
                    {
                        setFontSet( ( c2 & 0xFF ) - 48 );
                    }
                    continue;
                }
                int glyphIndex;
                if ( c > ' ' )
                {
                    glyphIndex = ( Config.glyphMapFonts ? getGlyphIndex( c ) : ( ( byte[] ) null )[c] & 0xFF );

                }
                else
                {
                    if ( c == ' ' )
                    {
                        if ( underlined )
                        {
                            if ( Config.glyphMapFonts )
                            {
                                int underlineIndex = getGlyphIndex( 95 );
                                drawFrameAt( g, underlineIndex, x + ( getSpaceWidth() - getGlyphAdvance( underlineIndex ) >> 1 ), y, 0 );

                            }
                            else
                            {
                                int underlineIndex = ( ( byte[] ) null )[95] & 0xFF;
                                drawFramePart( g, 0, underlineIndex, x + ( getSpaceWidth() - getGlyphAdvance( underlineIndex ) >> 1 ), y, 0, 0, 0 );
                            }

                        }
                        x += getSpaceWidth();
                        continue;
                    }
                    if ( c == '\n' )
                    {
                        x = startX;
                        y += getLineSpacing() + getLineHeight();
                        continue;
                    }
                    if ( c == '\u0001' )
                    {
                        i++;
                        char setChar = fromString ? text.charAt( i ) : ( ( char[] ) null )[i];

                        if ( setChar < setCount )
                        {
                            setFontSet( setChar );
                        }
                        if ( setChar == '\u00FF' )
                        {
                            currentSet = savedSet;
                        }
                        continue;
                    }
                    if ( c != '\u0002' )
                    {
                        continue;
                    }
                    i++;
                    glyphIndex = fromString ? text.charAt( i ) : ( ( char[] ) null )[i];
                }
                if ( Config.glyphMapFonts )
                {
                    drawFrameAt( g, glyphIndex, x, y, 0 );
                    if ( underlined )
                    {
                        int underlineIndex = getGlyphIndex( 95 );
                        drawFrameAt( g, underlineIndex, x + ( getGlyphAdvance( glyphIndex ) - getGlyphAdvance( underlineIndex ) >> 1 ), y, 0 );
                    }

                    if ( bold )
                    {
                        x++;
                        drawFrameAt( g, glyphIndex, x, y, 0 );
                    }

                    x += getGlyphAdvance( glyphIndex ) + getCharSpacing();

                }
                else
                {
                    if ( underlined )
                    {
                        int underlineIndex = ( ( byte[] ) null )[95] & 0xFF;

                        drawFramePart( g, 0, underlineIndex, x + ( getGlyphAdvance( glyphIndex ) - getGlyphAdvance( underlineIndex ) >> 1 ), y, 0, 0, 0 );
                    }

                    drawFramePart( g, 0, glyphIndex, x, y, 0, 0, 0 );
                    x += getGlyphAdvance( glyphIndex ) + getCharSpacing();

                }
            }

            if ( save )
            {
                currentSet = savedSet;
            }
        }
    }



    final int getCharAdvance(char c)
    {
        if ( c == ' ' )
        {
            return getSpaceWidth();
        }

        return Config.glyphMapFonts ? getPartXByIndex( getGlyphIndex( c ) ) : 0;
    }


    private final int getGlyphAdvance(int index)
    {
        if ( Config.glyphMapFonts )
        {
            if ( Config.scaling )
            {
                if ( this.scale >= 0 )
                {
                    return getPartXByIndex( index ) * this.scale >> 8;
                }
            }

            return getPartXByIndex( index );
        }

        int charIndex;
        if ( ( charIndex = charMap[index] & 0xFF ) >= frameCount )
        {
            return 0;
        }

        if ( Config.scaling )
        {
            if ( this.scale >= 0 )
            {
                return ( getWidth( charIndex )
                         - getPartX( index ) ) * this.scale >> 8;
            }

        }
        return getWidth( charIndex ) - getPartX( index );
    }


    public final void setFontSet(int set)
    {
        if ( set < setCount && set >= 0 )
        {
            currentSet = set;
        }
    }


    final int getCurrentSet()
    {
        return currentSet;
    }


    final void setFrameAlpha(int frameIndex, int alpha)
    {
        boolean hasAlpha = this.hasAlpha;
        boolean hasTranslucency = this.hasTranslucency;
        boolean maskResult = hasAlpha;
        int alphaResult = alpha;
        int[] pixels = ( int[] ) getDecodedPixels( 0, frameIndex );
        int i = pixels.length - 1;
        if ( hasTranslucency )
        {
            for ( ; i >= 0; i-- )
            {
                pixels[i] = ( ( ( pixels[i] >>> 24 ) * alphaResult >> 8 ) & 0xFF ) << 24 | pixels[i] & 0xFFFFFF;
            }
        }
        else
        {
            if ( maskResult )
            {
                int newAlpha = ( alphaResult & 0xFF ) << 24;
                for ( ; i >= 0; i-- )
                {
                    if ( ( ( pixels[i] & 0xFFFFFF ) != 16711935 ) && ( pixels[i] >> 24 != 0 ) )
                    {
                        pixels[i] = newAlpha | pixels[i] & 0xFFFFFF;
                    }
                }
            }
            else
            {
                int newAlpha = ( alphaResult & 0xFF ) << 24;
                for ( ; i >= 0; i-- )
                {
                    pixels[i] = newAlpha | pixels[i] & 0xFFFFFF;
                }
            }
        }
    }


    final void mergeAlpha(int frameIndex, int sourceFrameIndex)
    {
        SpriteData data = this;
        data.hasAlpha = true;
        data.hasTranslucency = true;
        int[] pixels = ( int[] ) data.getDecodedPixels( 0, frameIndex );
        int[] sourcePixels = ( int[] ) data.getDecodedPixels( 0, sourceFrameIndex );
        for ( int i = 0; i < pixels.length; i++ )
        {
            if ( ( pixels[i] & 0xFFFFFF ) != 16711935 )
            {
                if ( pixels[i] >> 24 != 0 )
                {
                    pixels[i] &= 0xFFFFFF;
                    pixels[i] |= ( sourcePixels[i] & 0xFF0000 ) << 8;

                }
            }
        }
    }


    final void mergeAlphaWithLast(int frameIndex)
    {
        SpriteData data = this;
        mergeAlpha( frameIndex, data.setCount - 1 );
    }


    static final int[] transformPixels(int[] pixels, int width, int height, int transform)
    {
        if ( ( transform & 0x7 ) == 0 )
        {
            return pixels;
        }

        int[] output = getIntBuffer( pixels );
        int pos = 0;
        int p2 = 0;
        switch ( transform & 0x7 )
        {
            case 1:
                {
                    p2 = width * height;
                    int srcY = width * ( height - 1 );
                    int row = height;
                    while ( --row >= 0 )
                    {
                        int col = width;
                        while ( --col >= 0 )
                        {
                            output[--p2] = pixels[srcY++];
                        }

                        srcY -= width << 1;
                    }
                    break;
                }

            case 2:
                {
                    p2 = ( height - 1 ) * width;
                    int row = height;
                    while ( --row >= 0 )
                    {
                        System.arraycopy( pixels, pos, output, p2, width );
                        p2 -= width;
                        pos += width;
                    }
                    break;
                }

            case 3:
                {
                    for ( p2 = width * height - 1; p2 >= 0; )
                    {
                        output[pos++] = pixels[p2--];
                    }
                    break;
                }

            case 4:
                {
                    p2 = width * height;
                    int row = height;
                    while ( --row >= 0 )
                    {
                        int srcX = row;
                        int col = width;
                        while ( --col >= 0 )
                        {
                            output[--p2] = pixels[srcX];
                            srcX += height;
                        }
                    }
                    break;
                }

            case 5:
                {
                    p2 = width * height;
                    int row = height;
                    while ( --row >= 0 )
                    {
                        int srcX = ( height - 1 ) - row;
                        int col = width;
                        while ( --col >= 0 )
                        {
                            output[--p2] = pixels[srcX];
                            srcX += height;
                        }
                    }
                    break;
                }

            case 6:
                {
                    p2 = width * height;
                    int srcX = p2 - 1;
                    int row = height;
                    while ( --row >= 0 )
                    {
                        int col = srcX--;
                        int c = width;
                        while ( --c >= 0 )
                        {
                            output[--p2] = pixels[col];
                            col -= height;
                        }

                    }
                    break;
                }

            case 7:
                {
                    p2 = width * height;
                    int srcX = p2 - height;
                    int row = height;
                    while ( --row >= 0 )
                    {
                        int col = srcX++;
                        int c = width;
                        while ( --c >= 0 )
                        {
                            output[--p2] = pixels[col];
                            col -= height;
                        }

                    }
                    break;
                }

            default:
                break;
        }

        return output;
    }


    static final int[] getPixelBuffer(int[] original)
    {
        return getIntBuffer( original );
    }


    private static boolean hasColorKey       = false;

}
