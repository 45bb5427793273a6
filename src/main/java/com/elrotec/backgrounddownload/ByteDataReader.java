package com.elrotec.backgrounddownload;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Reads the little-endian layout Unity writes: a boolean is one byte (non-zero is true), a string
 * is an int byte count followed by that many UTF-8 bytes.
 */
public class ByteDataReader
{
    private final ByteBuffer m_Buffer;

    public ByteDataReader( byte[] data )
    {
        m_Buffer = ByteBuffer.wrap( data ).order( ByteOrder.LITTLE_ENDIAN );
    }

    public int readInt()
    {
        return m_Buffer.getInt();
    }

    public long readLong()
    {
        return m_Buffer.getLong();
    }

    public boolean readBoolean()
    {
        return m_Buffer.get() != 0;
    }

    public String readString()
    {
        byte[] bytes = new byte[readInt()];
        m_Buffer.get( bytes );
        return new String( bytes, StandardCharsets.UTF_8 );
    }
}
