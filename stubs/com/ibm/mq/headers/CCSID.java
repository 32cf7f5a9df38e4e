/*
 * Stand-in for IBM MQ (stubs/): the coded character set id of a Java charset, as MQMessage's
 * characterSet takes it. UTF-8 is 1208; another charset has the number of its Java "cp" alias
 * (Cp1256 is 1256, ISO-8859-6 is 1089), the code page that MQMessage converts that id with. On a
 * real host the IBM MQ client jar takes the place of stubs/.
 */
package com.ibm.mq.headers;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class CCSID {

	public static int getCCSID(String charsetName) throws UnsupportedEncodingException {
		try {
			Charset charset = Charset.forName(charsetName);
			if (charset.equals(StandardCharsets.UTF_8)) {
				return 1208;
			}
			int ccsid = Integer.MAX_VALUE;
			for (String alias : charset.aliases()) {
				if (alias.matches("(?i)cp[0-9]+")) {
					ccsid = Math.min(ccsid, Integer.parseInt(alias.substring(2)));
				}
			}
			if (ccsid != Integer.MAX_VALUE) {
				return ccsid;
			}
		} catch (IllegalArgumentException e) {
			// an illegal or unsupported charset name
		}
		throw new UnsupportedEncodingException(charsetName);
	}
}
