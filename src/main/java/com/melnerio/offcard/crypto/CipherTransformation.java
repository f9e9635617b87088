/*
 * Splits a cipher transformation string such as "AES/CBC/NoPadding" into algorithm, mode, padding
 * and any remainder, and compares the parts through static alias tables. Comparisons uppercase
 * both sides and map known aliases to one canonical name; the mode table has no aliases, so modes
 * compare only ignoring case. toString rebuilds the slash-separated form from the parts.
 */
package com.melnerio.offcard.crypto;

import com.melnerio.offcard.util.Util;

import java.io.Serializable;

public class CipherTransformation implements Cloneable, Serializable
{
    private static AlgorithmAliases _algorithms = new AlgorithmAliases();
    private static AlgorithmAliases _modes = new AlgorithmAliases();
    private static AlgorithmAliases _paddings = new AlgorithmAliases();

    /**
     * Each pair maps an alias to a canonical name; for example an algorithm of "DESMAC" matches
     * "des", and "RETAILDES" matches "ISO9797-1ALG3MAC".
     */
    static
    {
        _algorithms.putAlias("AES", "AESMAC");
        _algorithms.putAlias("DES", "DESMAC");
        _algorithms.putAlias("DESEDE", "DESEDEMAC");
        _algorithms.putAlias("DES", "ISO9797-1ALG1MAC");
        _algorithms.putAlias("ISO9797-1ALG3MAC", "RETAILDES");
        _algorithms.putAlias("ISO9797-1ALG3MAC", "DESRETAIL");
        _paddings.putAlias("ISO9797-1M1PADDING", "ISO97971PADDING");
        _paddings.putAlias("ISO9797-1M2PADDING", "ISO97972PADDING");
        _paddings.putAlias("ISO9797-1M2PADDING", "ISO7816-4PADDING");
        _paddings.putAlias("OAEPPADDING", "OAEPWITHSHA1ANDMGF1PADDING");
        _paddings.putAlias("OAEPPADDING", "OAEPWITHSHA-1ANDMGF1PADDING");
    }

    private static final long serialVersionUID = -6834379657149242761L;


    private String _algorithm = "";
    private String _mode = "";
    private String _padding = "";
    private String _misc = "";


    /**
     * Each stage returns once no slash is left, so later parts stay empty; "AES/CBC/NoPadding/a/b"
     * keeps "a/b" whole in _misc, while "DES" sets only the algorithm.
     */
    public CipherTransformation(String transformation)
    {
        String trafo = Util.assign(transformation);
        int[] index = { 0 };

        _algorithm = getNextToken(trafo, index, '/');
        if (index[0] < 0)
            return;

        _mode = getNextToken(trafo, index, '/');
        if (index[0] < 0)
            return;

        _padding = getNextToken(trafo, index, '/');
        if (index[0] < 0)
            return;

        _misc = trafo.substring(index[0]);
    }


    public CipherTransformation(String algorithm, String mode, String padding)
    {
        super();

        _algorithm = Util.assign(algorithm);
        _mode = Util.assign(mode);
        _padding = Util.assign(padding);
    }


    /**
     * Shallow copy; sharing the immutable strings is enough, and the catch cannot fire because the
     * class is Cloneable.
     */
    public Object clone()
    {
        CipherTransformation transformation = null;
        try {
            transformation = (CipherTransformation)super.clone();
        } catch (CloneNotSupportedException ex) {
        }
        return transformation;
    }


    public String getAlgorithm()
    {
        return _algorithm;
    }


    public String getMode()
    {
        return _mode;
    }


    public String getPadding()
    {
        return _padding;
    }


    public boolean isAlgorithm(String algorithm)
    {
        return _algorithms.isSame(_algorithm, algorithm);
    }


    public boolean isMode(String mode)
    {
        return _modes.isSame(_mode, mode);
    }


    public boolean isPadding(String padding)
    {
        return _paddings.isSame(_padding, padding);
    }


    public void setAlgorithm(String algorithm)
    {
        _algorithm = Util.assign(algorithm);
    }


    public void setMode(String mode)
    {
        _mode = Util.assign(mode);
    }


    public void setPadding(String padding)
    {
        _padding = Util.assign(padding);
    }


    public String toString()
    {
        StringBuffer buffer = new StringBuffer(_algorithm);

        // The mode slot is written, even when empty, if a padding follows: algorithm "AES" with
        // mode "" and padding "PKCS5Padding" gives "AES//PKCS5Padding".
        if ((_mode.length() > 0) || (_padding.length() > 0))
            buffer.append('/').append(_mode);
        if (_padding.length() > 0)
            buffer.append('/').append(_padding);
        if (_misc.length() > 0)
            buffer.append('/').append(_misc);

        return buffer.toString();
    }


    // Returns the token starting at index[0]; index[0] is moved past the delimiter, or set negative at the end
    private String getNextToken(String source, int[] index, char delimiter)
    {
        int offset = index[0];

        index[0] = source.indexOf(delimiter, offset);
        if (index[0] < 0)
            return source.substring(offset);

        // The post-increment returns the text before the delimiter and then moves index past it;
        // on "AES/" the second call returns "" and sets index to -1.
        return source.substring(offset, index[0]++);
    } 
}
