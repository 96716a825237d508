package nl.cyrofen.cea.gensub.forensic;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Computes the md5 digest of a file, used to notice that a gsl file has changed.
 */
class MD5Check {
	/**
	 * @return the md5 digest of the file's content in lower-case hex
	 */
	String getMD5Summ(File file) throws IOException {
		MessageDigest md5;
		try {
			md5=MessageDigest.getInstance("MD5");
		} catch(NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this is not expected; unchecked, so the
			// method only declares IOException.
			throw new RuntimeException("No md5 digest available", e);
		}
		InputStream in=new FileInputStream(file);
		try {
			byte[] buf=new byte[4096];
			int len;
			// read returns -1 at the end of the file, which ends the loop.
			while((len=in.read(buf))>0) {
				md5.update(buf, 0, len);
			}
		} finally {
			in.close();
		}
		StringBuffer result=new StringBuffer();
		byte[] digest=md5.digest();
		for(int index=0;index<digest.length;index++) {
			// OR-ing with 0x100 always gives three hex digits and substring(1) drops the leading
			// 1, keeping leading zeros: 0x0a gives "10a", then "0a".
			result.append(Integer.toHexString((digest[index]&0xff)|0x100).substring(1));
		}
		return result.toString();
	}
}
