package com.pelvovo.smartmetro.util;

import android.util.Base64;

import com.pelvovo.smartmetro.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES (ECB, PKCS5 padding) under the first 8 bytes of the key: decode turns Base64 cipher text
 * back into UTF-8 text; data that does not decrypt fails like unreadable JSON.
 */
public class des {

	public static String decode(String key, String data) throws JSONException {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
			return new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new JSONException(e.getMessage());
		}
	}
}
