/*
 * Renders a Bytes value as upper-case hex, two digits per byte, with a configurable prefix and
 * postfix per byte and a separator between bytes. It can also break the output into lines of a set
 * number of bytes, each with an indent. The setters return this so settings can be chained before
 * format is called; the defaults give space-separated bytes on a single line.
 */
package com.melnerio.offcard.util;

public class BasicBytesFormatter implements IBytesFormatter
{
    /**
     * Zero or negative means no wrapping, so the whole value goes on one line.
     */
    private int _bytesPerLine;
    private String _lineIndent;
    private String _lineSeparator;
    private String _postfix;
    private String _prefix = "";
    private String _separator;

    public BasicBytesFormatter()
    {
        _postfix = "";
        _separator = " ";
        _lineSeparator = "\n";
        _lineIndent = "";
        _bytesPerLine = -1;
    }

    /**
     * Value formatter.
     *
     * @param value byte array object to format
     * @return formatted byte content as text
     */
    @Override
    public String format(Bytes value)
    {
        if ((value == null) || (value.getLength() == 0))
        {
            return new String();
        }
        else
        {
            int bytesPerLine =
                (_bytesPerLine <= 0) ? value.getLength() : _bytesPerLine;
            // Ceiling division: 10 bytes at 4 per line give (10+3)/4 = 3 lines.
            int lines = (value.getLength() + bytesPerLine-1)/bytesPerLine;

            // Presizes the buffer from the per-byte text, the indent and line separator per line,
            // and one separator per byte not starting a line, which is 10 - 3 = 7 in the example
            // above.
            int byteSize = (2 + _prefix.length() + _postfix.length()) * value.getLength();
            int lineSize = (_lineIndent.length() + _lineSeparator.length()) * lines;
            int separatorSize = (value.getLength()-lines) * _separator.length();
            StringBuffer hexString =
                new StringBuffer(byteSize + lineSize + separatorSize);

            for (int i = 0; i < value.getLength(); ++i)
            {
                int b = value.get(i);
                // The first byte opens the first line with the indent; each byte whose index is a
                // multiple of bytesPerLine starts a new line instead of taking a separator.
                if (i == 0)
                {
                    hexString.append(_lineIndent);
                }
                else if ((i % bytesPerLine) == 0)
                {
                    hexString.append(_lineSeparator).append(_lineIndent);
                }
                else
                {
                    hexString.append(_separator);
                }

                hexString.append(_prefix);
                // Values below 16 get a leading 0 so every byte takes two digits.
                if (b < 16)
                    hexString.append('0');
                hexString.append(Integer.toHexString(b).toUpperCase());
                hexString.append(_postfix);
            }

            return hexString.toString();
        }
    }

    public BasicBytesFormatter setBytesPerLine(int bytesPerLine)
    {
        _bytesPerLine = bytesPerLine;
        return this;
    }

    public BasicBytesFormatter setLineIndent(String lineIndent)
    {
        _lineIndent = Util.assign(lineIndent);
        return this;
    }

    public BasicBytesFormatter setLineSeparator(String lineSeparator)
    {
        _lineSeparator = Util.assign(lineSeparator);
        return this;
    }

    public BasicBytesFormatter setPostfix(String postfix)
    {
        _postfix = Util.assign(postfix);
        return this;
    }

    public BasicBytesFormatter setPrefix(String prefix)
    {
        _prefix = Util.assign(prefix);
        return this;
    }

    public BasicBytesFormatter setSeparator(String separator)
    {
        _separator = Util.assign(separator);
        return this;
    }
}
