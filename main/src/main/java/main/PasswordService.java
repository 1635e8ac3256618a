/*
 * Turns a password into a lowercase hex string of its digest through the single shared instance
 * that getInstance returns, so stored and submitted passwords are compared by their hashes.
 */
package main;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.ejb.EJBException;

/**
 * Хэширование паролей: в таблице users хранится только дайджест SHA-1
 * пароля в шестнадцатеричном виде. Пустой пароль даёт пустую строку,
 * по ней Dispatcher оставляет прежний пароль.
 */
public final class PasswordService
{
    private static PasswordService instance = new PasswordService();

    private PasswordService()
    {
    }

    public static PasswordService getInstance()
    {
        return instance;
    }

    public String encrypt(String plaintext)
    {
        // An empty password returns before any hashing is done; a null one fails here with
        // NullPointerException.
        if(plaintext.length() == 0)
            return "";
        try
        {
            MessageDigest md = MessageDigest.getInstance("SHA");
            byte[] raw = md.digest(plaintext.getBytes("UTF-8"));
            StringBuffer hash = new StringBuffer();
            for(int i=0; i<raw.length; i++)
            {
                // Masking with 0xff lifts a negative byte into 0–255, so -1 becomes 255 and prints
                // as "ff" instead of eight f's.
                String hex = Integer.toHexString(raw[i] & 0xff);
                // Single-digit values are zero-padded, so 0x0a gives "0a" and every byte takes
                // exactly two characters.
                if(hex.length() == 1) hash.append('0');
                hash.append(hex);
            }
            return hash.toString();
        }
        catch(NoSuchAlgorithmException ex)
        {
            // Both checked failures are rethrown unchecked as EJBException, so callers need no try
            // block.
            throw new EJBException(ex);
        }
        catch(UnsupportedEncodingException ex)
        {
            throw new EJBException(ex);
        }
    }
}
