package com.lorsavia.android.TheUpperRoom.util;

import android.util.Patterns;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtils
{
    /**
     * Repairs UTF-8 text that was read as ISO-8859-1; text that is not such a misreading is
     * returned as it is.
     */
    public static String fixCharEncoding(String text)
    {
        if (!StandardCharsets.ISO_8859_1.newEncoder().canEncode(text))
            return text;
        try
        {
            return StandardCharsets.UTF_8.newDecoder()
                    .decode(ByteBuffer.wrap(text.getBytes(StandardCharsets.ISO_8859_1))).toString();
        }
        catch (CharacterCodingException e)
        {
            return text;
        }
    }

    /**
     * The last path segment of the URL, without its query.
     */
    public static String getFileNameFromURL(String url)
    {
        if (url == null)
            return null;
        String path = url.split("[?#]")[0];
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Lowercase hex MD5 of the text's UTF-8 bytes.
     */
    public static String getMD5(String text)
    {
        try
        {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public static boolean isEmpty(String text)
    {
        return text == null || text.length() == 0;
    }

    public static boolean isValidEmail(String email)
    {
        return !isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static String getFirstValid(String first, String second)
    {
        return isEmpty(first) ? second : first;
    }
}
