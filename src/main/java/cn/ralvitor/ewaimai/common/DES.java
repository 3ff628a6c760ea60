/*
 * Triple-DES (DESede) string cipher. The constructor builds one key from a fixed string in the
 * code and sets up an encrypting Cipher and a decrypting Cipher once. encrypt and decrypt reuse
 * these two ciphers on every call. encrypt turns UTF-8 text into lowercase hex ciphertext, and
 * decrypt reverses that, decoding the plain bytes with a charset the caller gives. byte2hex and
 * hex2byte are the hex codecs between the two forms.
 */
package cn.ralvitor.ewaimai.common;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 *  利用encrypt方法加密明文，利用decrypt解密密文 
 */   
public class DES {
   
  private static String ALGORITHM = "DESede"; 
  
  Cipher cipher_en = null;
  Cipher cipher_de = null;
   
  public DES(){
		try {
			String desKey = "PLACEHOLDER_DES_KEY_24BY";
			SecureRandom sr = new SecureRandom();
			DESedeKeySpec dks = new DESedeKeySpec(desKey.getBytes("utf-8"));
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(ALGORITHM);
			SecretKey key = keyFactory.generateSecret(dks);
			  
			cipher_en = Cipher.getInstance(ALGORITHM);
			cipher_en.init(Cipher.ENCRYPT_MODE, key, sr);
			  
			cipher_de = Cipher.getInstance(ALGORITHM);
			cipher_de.init(Cipher.DECRYPT_MODE, key, sr);
		} catch (Exception e) {
		}
  }
   
  public static void main(String[] args) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException, InvalidKeySpecException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
  }
  
  /**
   * Each call shares cipher_en, and javax.crypto Cipher objects are not thread-safe, so one DES
   * instance should not encrypt from several threads at once.
   */
  public String encrypt(String str) throws IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException{
	  byte[] data = str.getBytes("utf-8");      
	  byte[] encryptedData = cipher_en.doFinal(data);
	  return byte2hex(encryptedData);	     
  }
  
  public String decrypt(String encryptedData, String encoding) throws IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException{
	  byte[] decryptedData = cipher_de.doFinal(hex2byte(encryptedData));  
	  return new String(decryptedData, encoding);
  }
   
  // 二进制转十六进制字符串
  public static String byte2hex(byte[] b) {   
    StringBuffer sb = new StringBuffer();      
    String tmp = "";      
    for (int i = 0; i < b.length; i++) {         
    	// Masking with 0xFF turns a negative byte such as -1 into 255, which gives "ff" rather
    	// than a sign-extended "ffffffff". Single-digit values get a leading zero, so 10 becomes
    	// "0a" and each byte is always two characters.
    	tmp = Integer.toHexString(b[i] & 0XFF);    
    	if (tmp.length() == 1) {         
    		sb.append("0" + tmp);     
    	} else {          
    		sb.append(tmp);        
    	}      
    }      
    return sb.toString();
  }
   
  // 十六进制转二进制
  public static byte[] hex2byte(String str) {      
    byte[] b = null;      
    if (str == null) return b;
    str = str.trim();      
    int len = str.length();      
    // Null, blank or odd-length input returns null, since each byte needs two hex digits; for
    // example "a1f" (length 3) gives null.
    if (len == 0 || len % 2 == 1) return b;      
    b = new byte[len / 2];      
    try {        
    	for (int i = 0; i < str.length(); i += 2) {           
    		// Integer.decode reads "0X" plus two digits as hex, and values above 127 wrap in the
    		// byte cast, so "ff" gives 255 and then -1. Any non-hex pair throws, which makes the
    		// whole result null.
    		b[i / 2] = (byte) Integer.decode("0X" + str.substring(i, i + 2)).intValue();        
    	}     
    }catch (Exception e){ 
    	b = null;
    }
    return b;
  }
}
