package com.solridex.search.index;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class Util {
	private static final Log     log     = LogFactory.getLog(Util.class);

	public Util() {}
	
	/**
	 * Needs obj to be Serializable, or writeObject throws. The stream is closed before toByteArray
	 * so its buffered bytes reach serData.
	 */
	public static byte[] serialize(Object obj) throws Exception {
		ByteArrayOutputStream serData = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(serData);
		try {
			out.writeObject(obj);
		} finally {
			out.close();
			serData.close();
 		}
		return serData.toByteArray();
	}

	/**
	 * Forwards the caller's request cookies to the target, so the fetch runs in the same session.
	 * No timeouts are set here.
	 */
	public static String urlToStringWithLineNumbers(String url, HttpServletRequest request) 
			throws Exception {
		StringBuffer sb = new StringBuffer(128);
		if (request != null) {
			Cookie[] c = request.getCookies();
			if (c != null) {
				for (int i=0; i < c.length; i++) {
					sb.append(c[i].getName() + "=" + c[i].getValue()+";");
				}
			}
		}
		StringBuffer htmlBody = new StringBuffer(128);
		URL dstUrl;
		try {
			dstUrl = new URL(url);
		} catch (MalformedURLException ex) {
			throw ex;
		}
		HttpURLConnection urlConn = (HttpURLConnection) dstUrl.openConnection();
		urlConn.setInstanceFollowRedirects(true);
		// Drops the separator after the last cookie, so "a=1;b=2;" becomes "a=1;b=2".
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length()-1);
			urlConn.setRequestProperty("Cookie",sb.toString());
		}
		
		BufferedReader buf = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
		try {
			String inputLine;
			for (int i=0; (inputLine = buf.readLine()) != null;) {
				htmlBody.append(String.format("%5d", ++i) + " " + inputLine + "\n");
			}
		} catch (IOException ex) {
			throw ex;
		} finally {
			buf.close();
		}
		return htmlBody.toString();
	}

	/**
	 * Line breaks are dropped, so the lines are joined with no separator. Only the connect wait is
	 * limited, not reads.
	 */
	public static String urlToString(String url, HttpServletRequest request) 
			throws Exception {
		StringBuffer sb = new StringBuffer(128);
		if (request != null) {
			Cookie[] c = request.getCookies();
			if (c != null) {
				for (int i=0; i < c.length; i++) {
					sb.append(c[i].getName() + "=" + c[i].getValue()+";");
				}
			}
		}
		StringBuffer htmlBody = new StringBuffer(128);
		URL dstUrl;
		try {
			dstUrl = new URL(url);
		} catch (MalformedURLException ex) {
			throw ex;
		}
		HttpURLConnection urlConn = (HttpURLConnection) dstUrl.openConnection();
		// set connection timeout to 10 seconds
		urlConn.setConnectTimeout(10000); 

		urlConn.setInstanceFollowRedirects(true);
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length()-1);
			urlConn.setRequestProperty("Cookie",sb.toString());
		}
		
		BufferedReader buf = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
		try {
			String inputLine;
			while ((inputLine = buf.readLine()) != null) {
				htmlBody.append(inputLine);
			}
		} catch (IOException ex) {
			throw ex;
		} finally {
			buf.close();
		}
		return htmlBody.toString();
	}

	/**
	 * The caller must close the returned stream.
	 */
	public static InputStream urlToStream(String url, HttpServletRequest request) 
		throws IOException, MalformedURLException {
		StringBuffer sb = new StringBuffer(128);
		if (request != null) {
			Cookie[] c = request.getCookies();
			if (c != null) {
				for (int i=0; i < c.length; i++) {
					sb.append(c[i].getName() + "=" + c[i].getValue()+";");
				}
			}
		}
		URL dstUrl;
		try {
			dstUrl = new URL(url);
		} catch (MalformedURLException ex) {
			throw ex;
		}
		try {
			HttpURLConnection urlConn = (HttpURLConnection) dstUrl.openConnection();
			// set connect and read timeouts to 60 seconds
			urlConn.setConnectTimeout(60000); 
			urlConn.setReadTimeout(60000); 

			urlConn.setInstanceFollowRedirects(true);
			if (sb.length() > 0) {
				sb.deleteCharAt(sb.length()-1);
				urlConn.setRequestProperty("Cookie",sb.toString());
			}
			
			InputStream is = urlConn.getInputStream();
			return is;
		} catch (IOException ex) {
			
			// print the timeout error
			if (ex instanceof SocketTimeoutException) {
				log.info("Timeout for " + url + ": " + ex.getMessage());
			}
			
			throw ex;
		}
	}

	/**
	 * Returns inpStr unchanged if any argument is null or replaceFrom is empty. The search resumes
	 * after the inserted text, so replaceAll("aa", "a", "aa") ends as "aaaa" instead of looping.
	 */
	public static String replaceAll (
			String inpStr, 
			String replaceFrom, 
			String replaceTo) {

		int loc = 0;
		String temp = null;
		String temp1 = null;

		if (inpStr == null) {
			return inpStr;
		}

		if ((replaceFrom == null) || (replaceFrom.length() == 0)) {
			return inpStr;
		}

		if (replaceTo == null) {
			return inpStr;
		}

		loc = inpStr.indexOf(replaceFrom);

		while (loc >= 0) {
			temp = inpStr.substring(0, loc);
			temp1 = inpStr.substring(loc + replaceFrom.length());
			inpStr = temp + replaceTo + temp1;
			loc = inpStr.indexOf(replaceFrom, loc + replaceTo.length());
		}
		return inpStr;
	}


	/**
	 * Replaces only the first occurrence, under the same null and empty rules as replaceAll.
	 */
	public static String replaceFirst (
			String inpStr, 
			String replaceFrom, 
			String replaceTo) {

		int loc = 0;
		String temp = null;
		String temp1 = null;

		if (inpStr == null) {
			return inpStr;
		}

		if ((replaceFrom == null) || (replaceFrom.length() == 0)) {
			return inpStr;
		}

		if (replaceTo == null) {
			return inpStr;
		}


		loc = inpStr.indexOf(replaceFrom);

		if (loc >= 0) {
			temp = inpStr.substring(0, loc);
			temp1 = inpStr.substring(loc + replaceFrom.length());
			inpStr = temp + replaceTo + temp1;
			loc = inpStr.indexOf(replaceFrom, loc + replaceTo.length());
		}

		return inpStr;
	}

	/**
	 * Tests for specific bit(s) on
	 * 
	 * @param field bitmask to test
	 * 
	 * @param bit to test
	 * 
	 * @return true if any bit tests on, false if all bits test off
	 */
	public static final boolean check4biton (int field, int bit) {
		return (field & bit) != 0;
	}


	/**
	 * Tests for specific bit(s) on
	 * 
	 * @param field bitmask to test
	 * 
	 * @param bit to test
	 * 
	 * @return true if any test on, false if all bits test off
	 */
	public static final boolean check4anyon (int field, int bit) {
		return (field & bit) != 0;
	}

	
	/**
	 * Tests for specific bit(s) on
	 * 
	 * @param field bitmask to test
	 * 
	 * @param bit to test
	 * 
	 * @return true if all bits test on, false if any bit tests off
	 */
	public static final boolean check4allon (int field, int bit) {
		// ~field has a 1 wherever field is 0. With field 0b0110, mask 0b0010 gives true and mask
		// 0b1010 gives false.
		return (~(field) & bit) == 0;
	}
	
	/**
	 * Tests for specific bit(s) off
	 * 
	 * @param field bitmask to test
	 * 
	 * @param bit to test
	 * 
	 * @return true if all bits test off, false if any bit is on
	 */
	public static final boolean check4bitoff (int field, int bit) {
		return (((field) & (bit)) == 0);
	}

	/**
	 * Tests for specific bit(s) off
	 * 
	 * @param field bitmask to test
	 * 
	 * @param bit to test
	 * 
	 * @return true if any test off, false if all bits test on
	 */
	public static final boolean check4anyoff (int field, int bit) {
		// Nonzero when at least one mask bit is clear in field.
		return (~(field) & bit) != 0;
	}

	/**
	 * Tests for specific bit(s) off
	 * 
	 * @param field bitmask to test
	 * 
	 * @param bit to test
	 * 
	 * @return true if all bits test off, false if any bit tests on
	 */
	public static final boolean check4alloff (int field, int bit) {
		return (((field) & (bit)) == 0);
	}

	/**
	 * Sets bits on
	 * 
	 * @param field to set
	 * 
	 * @param bit mask to set on
	 * 
	 * @return returns updated bit mask
	 */
	public static final int setbiton (int field, int bit) {
		// field is a copy, so the assignment changes only the returned value.
		return field |= bit;
	}

	/**
	 * Sets bits off
	 * 
	 * @param field to set
	 * 
	 * @param bit mask to set off
	 * 
	 * @return returns updated bit mask
	 */
	public static final int setbitoff (int field, int bit) {
		return field &= ~(bit);
	}

	/**
	 * Maps null to "" and trims, so "  x " gives "x".
	 */
	public static final String NVL(String s) {
		if (s == null) {
			return "";
		}
		return s.trim();		
	}
	
	static public boolean isDebug() {
		return false;
	}

	/**
	 * Tried in this order and the first that decodes wins. ISO-8859-1 accepts any byte sequence,
	 * so the UTF-16 entries are reached only when the check8859 guard rejects it.
	 */
	private static final Charset[] encodingsToTry = new Charset[]{
		StandardCharsets.UTF_8,
		StandardCharsets.ISO_8859_1,
		StandardCharsets.UTF_16LE,
		StandardCharsets.UTF_16BE
	};

	public static String findEncoding(File file) throws Exception {
		String type;
		
		// Only the first 100000 bytes are sampled, and a single read may return fewer than that.
		int BYTES_TO_READ 			=100000; 
		BufferedInputStream bis = null;
		
		try {
			byte[] bytes = new byte[BYTES_TO_READ];
			bis 		= new BufferedInputStream(new FileInputStream(file));
			int count = bis.read(bytes);
			// -1 on the first read means the file is empty.
			if (count == -1) {
				throw new Exception(file.getPath() + ", file size is 0");
			}

			// Trims to count so the unfilled zero bytes are not decoded as content and do not fail
			// check8859.
			if (count != BYTES_TO_READ) {
				bytes= Arrays.copyOf(bytes, count);
			}
			
			Charset c = decodeForCharset(bytes);
			// The codes s0 to s3 follow the order of encodingsToTry.
			if("UTF-8".equals(c.name())) {
				type = "s0";
			} else if("ISO-8859-1".equals(c.name())) {
				type = "s1";
			} else if("UTF-16LE".equals(c.name())) {
				type = "s2";
			} else if("UTF-16BE".equals(c.name())) {
				type = "s3";
			} else {
				type = "s4" + c.name();
			}

		} catch(Exception ex) {
			throw ex;
		} finally {
			if(bis!=null) {
				bis.close();
			}
		}
		return type;
	}

	static public Charset decodeForCharset(byte[] chars) throws Exception{
		for (Charset encodingToTry : encodingsToTry) {
			try {
				decodeForCharset(chars, encodingToTry);
				// ISO-8859-1 is kept only when the sample holds no zero byte. Otherwise UTF-16 is
				// tried next.
				if(!encodingToTry.name().equals("ISO-8859-1") || check8859(chars))
				return encodingToTry;
			} catch (CharacterCodingException ignore) {

			}
		}
		// Reached only when the sample fails UTF-8, contains a zero byte, and fails both UTF-16
		// byte orders.
		throw new IllegalStateException("failed to decode using " + Arrays.toString(encodingsToTry));
	}

	// check that 8859 is not binary - 0 is very unlikely...
	private static boolean check8859(byte[] bytes) {
		for (byte b : bytes) {
			if(b==0)
				return false;
		}
		return true;
	}

	/**
	 * Throws CharacterCodingException when the bytes are malformed for the charset. Callers use
	 * only whether decoding succeeds.
	 */
	static private String decodeForCharset(byte[] chars, Charset encodingToTry) throws CharacterCodingException {
		CharsetDecoder decoder = encodingToTry.newDecoder()
				.onMalformedInput(CodingErrorAction.REPORT);
		ByteBuffer byteBuffer = ByteBuffer.wrap(chars);
		CharBuffer decoded = decoder.decode(byteBuffer);
		return decoded.toString();
	}
	

}
