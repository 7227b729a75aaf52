package com.quaderen.filemanager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;

/**
 * Reads text in the encoding that a leading byte-order mark names, and drops the mark. Without a
 * mark the text is read in the encoding given.
 */
class UnicodeReader extends Reader
{
    // UTF-32 first, because its little-endian mark begins with UTF-16's.
    private static final int[][] MARKS = {
        {0x00, 0x00, 0xFE, 0xFF}, {0xFF, 0xFE, 0x00, 0x00}, {0xEF, 0xBB, 0xBF}, {0xFE, 0xFF}, {0xFF, 0xFE}
    };
    private static final String[] ENCODINGS = {"UTF-32BE", "UTF-32LE", "UTF-8", "UTF-16BE", "UTF-16LE"};

    Reader mReader;

    UnicodeReader(InputStream in, String defaultEncoding) throws IOException
    {
        PushbackInputStream stream = new PushbackInputStream(in, 4);
        byte[] start = new byte[4];
        int length = 0;
        int b;
        while (length < 4 && (b = stream.read()) != -1)
        {
            start[length++] = (byte) b;
        }

        String encoding = defaultEncoding;
        int markLength = 0;
        for (int i = 0; i < MARKS.length && markLength == 0; i++)
        {
            int[] mark = MARKS[i];
            boolean matches = length >= mark.length;
            for (int k = 0; matches && k < mark.length; k++)
            {
                matches = (start[k] & 0xFF) == mark[k];
            }
            if (matches)
            {
                encoding = ENCODINGS[i];
                markLength = mark.length;
            }
        }
        // Whatever follows the mark is text, so it goes back to be decoded.
        stream.unread(start, markLength, length - markLength);
        mReader = new InputStreamReader(stream, encoding);
    }

    @Override
    public int read(char[] buffer, int offset, int count) throws IOException
    {
        return mReader.read(buffer, offset, count);
    }

    @Override
    public void close() throws IOException
    {
        mReader.close();
    }
}
