// Stands in for the maker's library art.library: symmetric encryption (AES) of the passwords and tokens, as Base64 text.
package art.library.utils.licence;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Licence
{
	private static Cipher cipher(int mode) throws Exception
	{
		byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(Licence.class.getName().getBytes(StandardCharsets.UTF_8)), 16);
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"));
		return cipher;
	}

	/**
	 * @return the text encrypted, the same for the same text; null for null
	 */
	public static String encrypt(String text) throws Exception
	{
		return (text == null) ? null : Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}

	public static String decrypt(String text) throws Exception
	{
		return (text == null) ? null : new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
	}
}
