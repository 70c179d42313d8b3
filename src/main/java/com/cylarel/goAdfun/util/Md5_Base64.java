/*
 * Offers two string ciphers, both returning Base64: an MD5-keyed XOR scheme (encrypt_md5_base64
 * and decrypt_md5_base64), and AES in CBC mode without padding (encrypt_Aes_base64 and
 * encrypt_Aes_base, read back by decrypt_Aes_base64). Both fill the plaintext with zero bytes to a
 * multiple of 16, and the private helpers addbyte, Xor and Byte_SubString do all the joining,
 * combining and slicing of byte arrays. The AES encrypters put the 16-byte IV in front of the
 * ciphertext, where decrypt_Aes_base64 reads it back; the MD5 scheme puts Exoffset random bytes in
 * front instead.
 */
package com.cylarel.goAdfun.util;

import android.util.Base64;

import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Md5_Base64
{
	public final String EncryptKey = "YOUR_ENCRYPT_KEY";
	public final String ExEncryptKey = EncryptKey;


	//======== Encrypt 파트 ===========================================
	public String encrypt_md5_base64(String plainText, String szEK, int Exoffset)
	{
		// The key text's bytes, later XORed with the random prefix to form the block key.
		byte[] MultiRandomKey = szEK.getBytes();
		byte[] target = plainText.getBytes();
		byte[] EncryResult = null;
		Random random = new Random();

		// 1. 앞단에 Exoffset 크기의 랜덤 바이트
		for(int i =0; i< Exoffset; )
		{++i; EncryResult = addbyte(EncryResult,new byte[]{(byte) ((random.nextInt())&0xFF)});}

		// 2. 끝 표시 0x13 추가
		target = addbyte(target,new byte[]{0x13});

		// 16byte 블럭에 맞게 0 으로 패딩
		int nSrcLen = target.length ;
		// Zero bytes fill the text to the next multiple of 16; for example, "hello" plus the 0x13
		// marker is 6 bytes, and 10 zeros make 16.
		if ( (nSrcLen % 16) != 0 )
		{
			for(int i=0; i<16-(nSrcLen % 16); i++){target = addbyte(target,new byte[1]);}
		}

		// 3. 키와 랜덤 바이트를 xor 한 값을 블럭 키로 사용
		byte[] szFullKey = Byte_SubString(Xor(MultiRandomKey,EncryResult),0,512);

		int k=0;
		for(k = 0; k < target.length; k+=16)// 블럭단위 연산
		{
			// Each 16-byte block is XORed with the MD5 digest of the block key; the digest is 16
			// bytes, so the whole block is covered.
			byte[] P00 = MD5_Hash(szFullKey);

			byte[] P01 = Byte_SubString(target,k,16); //target

			byte[] B00 = Xor(P01,P00);
			// The random prefix stays at the front of the output, so decrypt can rebuild the block
			// key from the first Exoffset bytes.
			EncryResult = addbyte(EncryResult,B00);

			addbyte(B00,szFullKey);
		}
		// Base64.DEFAULT wraps the output with newlines, and decoding with DEFAULT accepts them
		// back.
		return Base64.encodeToString(EncryResult,Base64.DEFAULT);
	}

	//======== Decript 파트 ===========================================

	public String decrypt_md5_base64(String encryText, String szEK, int Exoffset)
	{
		byte[] MultiRandomKey =  szEK.getBytes();
		byte[] DecryptResult = null;

		// Exoffset must equal the value used to encrypt, since it sets both the prefix length and
		// where the first block begins.
		byte[] target = Base64.decode(encryText,Base64.DEFAULT);

		// 1. 앞단 랜덤 바이트와 키를 xor 해서 블럭 키 복원
		byte[] szFullKey = Byte_SubString(Xor(MultiRandomKey,Byte_SubString(target,0,Exoffset)),0,512);

		// 2. 랜덤 바이트 뒤부터 블럭단위 복호화
		int k=0;
		for(k = Exoffset; k < target.length; k+=16)
		{
			byte[] P00 = MD5_Hash(szFullKey);
			byte[] P01 = Byte_SubString(target,k,16);
			byte[] B00 = Xor(P01,P00);

			DecryptResult = addbyte(DecryptResult,B00);
		}
		// The extra zero gives a 0x13 marker at the very end a following 0x00, so the search below
		// still finds it.
		DecryptResult = addbyte(DecryptResult,new byte[]{0});
		String plainText = new String(DecryptResult);

		// 3. 끝 표시(0x13, 0x00) 앞까지만 자른다.
		byte[] slen = new byte[2];
		slen[0] = 0x13;
		// Looks for the first 0x13 followed by 0x00 and cuts there; when that pair is absent or at
		// index 0, the text comes back whole, padding included.
		int indexpo = plainText.indexOf(new String(slen));
		//처음 위치만 찾는다. 뒤는 필요없다...
		if( indexpo > 0 ) {	plainText= plainText.substring(0, indexpo);}

		return plainText;
	}


	//======== Encrypt 파트 ===========================================
	public String encrypt_Aes_base64(String plainText, String szEK, int Exoffset)
	{
		byte[] target = plainText.getBytes();

		// The key bytes are used as they are, so their length picks AES-128, -192 or -256.
		SecretKeySpec skeyspec = new SecretKeySpec(szEK.getBytes(), "AES");

		Cipher cipher=null;
		byte[] encrypted = null ;
		IvParameterSpec ivspec = null;
		try {
			KeyGenerator kgen = KeyGenerator.getInstance("AES");

			kgen.init(128);
			// The bytes of a freshly generated 128-bit key serve as the 16-byte IV, so each call
			// gets a different IV.
			Key secretKey = kgen.generateKey() ;
			// 랜덤 IV
			ivspec = new IvParameterSpec(secretKey.getEncoded());

			// NoPadding needs input in whole 16-byte blocks, which the zero fill below provides;
			// for example, 20 bytes get 12 zeros to make 32.
			cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, skeyspec, ivspec);

			// NoPadding 때문에, 16byte 에 맞게끔 앞단에서 패딩을 해야한다.
			int nSrcLen = target.length ;

			if ( (nSrcLen % 16) != 0 )
			{
					for(int i=0; i<16-(nSrcLen % 16); i++){target = addbyte(target,new byte[1]);}
			}


			encrypted = cipher.doFinal(target);
		}catch(Exception ex){
			ex.printStackTrace();
		}

			// The IV goes first; a 20-byte text gives 16 IV bytes plus 32 cipher bytes, 48 bytes
			// before Base64.
			encrypted = addbyte(ivspec.getIV(),encrypted); // IV union result
 		byte[] base64Data = Base64.encode(encrypted,Base64.DEFAULT);
		String result = new String(base64Data);
		// trim drops the newline that Base64.DEFAULT output ends with.
		return result.trim();
	}

	/**
	 * Same as encrypt_Aes_base64, except that the IV is the same fixed 16 bytes on every call, so
	 * the same text and key always give the same output.
	 */
	public String encrypt_Aes_base(String plainText, String szEK, int Exoffset)
	{
		byte[] target = plainText.getBytes();

		SecretKeySpec skeyspec = new SecretKeySpec(szEK.getBytes(), "AES");

		Cipher cipher=null;
		byte[] encrypted = null ;
		IvParameterSpec ivspec = null;
		try {
			KeyGenerator kgen = KeyGenerator.getInstance("AES");

			kgen.init(128);
			kgen.generateKey() ;
			// 고정 IV
			ivspec = new IvParameterSpec("vmflqldlswmd2012".getBytes());

			cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, skeyspec, ivspec);

			// NoPadding 때문에, 16byte 에 맞게끔 앞단에서 패딩을 해야한다.
			int nSrcLen = target.length ;

			if ( (nSrcLen % 16) != 0 )
			{
					for(int i=0; i<16-(nSrcLen % 16); i++){target = addbyte(target,new byte[1]);}
			}


			encrypted = cipher.doFinal(target);
		}catch(Exception ex){
			ex.printStackTrace();
		}

			encrypted = addbyte(ivspec.getIV(),encrypted); // IV union result
 		byte[] base64Data = Base64.encode(encrypted,Base64.DEFAULT);
		String result = new String(base64Data);
		return result.trim();
	}

	//======== Decript 파트 ===========================================

	public String decrypt_Aes_base64(String encryText, String szEK, int Exoffset)
	{
		byte[] target = Base64.decode(encryText,Base64.DEFAULT);

		SecretKeySpec skeyspec = new SecretKeySpec(szEK.getBytes(), "AES");

		Cipher cipher=null;
		byte[] decrypted = null ;

		String result ;
		try {

			// The first 16 bytes are the IV that the encrypters put in front.
			byte[] iv_T = Byte_SubString(target,0,16);
			IvParameterSpec iv = new IvParameterSpec(iv_T);

			// The third argument is a length; for a 48-byte decode and an Exoffset of 16, this
			// takes the 32 bytes after the IV.
			target = Byte_SubString(target,16,target.length-Exoffset);// IV 뒤부터 (길이 - offset)만큼

			cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, skeyspec, iv);

			decrypted = cipher.doFinal(target);
			// trim removes the zero padding bytes, since String.trim strips every character up to
			// and including the space.
			result = new String(decrypted).trim() ;

		}catch(Exception ex){
			ex.printStackTrace();
			// Any failure, such as a key of the wrong length, returns null instead of throwing.
			result = null;
		}
		return result;
	}



	/**
	 * Copies from iStart into an array of min(iEnd, bt.length) bytes, so iEnd acts as a length;
	 * positions past the end of bt stay zero, so start 40 and length 16 on a 48-byte array give 8
	 * copied bytes and 8 zeros.
	 */
	private byte[] Byte_SubString(byte[] bt, int iStart, int iEnd)
	{
		byte[] bt_filer = new byte[ iEnd > bt.length ? bt.length : iEnd];


		for(int n=0, i = iStart; i < bt.length && n < iEnd; ++i, ++n){bt_filer[n] = bt[i];} //추출..

		return bt_filer;
	}


	private byte[] MD5_Hash(byte[] input)
	{
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) { e.printStackTrace(); }
		md.update(input, 0, input.length);// update

		return md.digest();
	}

	private byte[] Xor(byte[] a1,byte[] a2)
	{

		// The result takes the shorter input's length, and the extra bytes of the longer one are
		// dropped.
		int xorSize = a1.length > a2.length ? a2.length : a1.length;
		byte[] bt_XorResult = new byte[xorSize];

		for(int n=0; n < xorSize; ++n)
		{
			bt_XorResult[n] = (byte)(a1[n] ^ a2[n]);
		}

		return bt_XorResult;
	}
	private byte[] addbyte(byte[] a1,byte[] a2)
	{
		// A null first array counts as empty, which lets callers start from null and keep
		// appending.
		int totalLength = (a1 != null ? a1.length : 0) + a2.length;
		byte[] con = new byte[totalLength];

		int i=0;
		for(i=0; i<(a1 != null ? a1.length : 0);++i){ con[i] =  a1[i]; }
		for(i=0; i<a2.length;++i){	con[i+(a1 != null ? a1.length : 0)] =  a2[i];	}

		return con;
	}

}
