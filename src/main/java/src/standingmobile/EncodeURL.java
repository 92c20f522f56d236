/*
 * Converts text for URLs and between UTF-8 byte values and Java strings. encode builds a
 * form-style string: letters, digits and . * - _ pass through, a space becomes '+', and every
 * other char becomes its UTF-8 bytes, each as '%' plus two hex digits. UTF8Decode joins lead and
 * continuation byte values into chars. UTF8Encode writes a string's chars as UTF-8 bytes and
 * decodes those bytes with the UTF-8 charset.
 */
package src.standingmobile;

import java.io.ByteArrayOutputStream;

/* ----------------------------------------------------------------------- */
/*
 * URL Code Util
 */
public class EncodeURL{
	
  // don't convert these, otherwise convert as %XX
  private static final String noEncode = 
      "abcdefghijklmnopqrstuvwxyz" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
      "0123456789" +
      "." + "*" + "-" + "_";
  
  private static final char[] hexDigits = 
      { '0', '1', '2', '3', '4', '5', '6', '7',
        '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

  public static String encode(String s) {
     StringBuffer sout = new StringBuffer(s.length());
     int len = s.length();
      for(int i=0; i<len; i++){
          char c = s.charAt(i);
          if (noEncode.indexOf(c) != -1) sout.append(c);
          else if (c == ' ')             sout.append('+');
          else {
              // The char's UTF-8 bytes, a surrogate pair's as one sequence. Example: '/' is 0x2F,
              // so (b >> 4) & 0xf is 2 and b & 0xf is 15, which gives "%2F"; \u00e9 gives "%C3%A9".
              int end = (c >= 0xD800 && c < 0xDC00 && i + 1 < len) ? i + 2 : i + 1;
              byte[] bytes;
              try {
                  bytes = s.substring(i, end).getBytes("UTF-8");
              } catch (java.io.UnsupportedEncodingException e) {
                  bytes = new byte[] {(byte) c};
              }
              for (int k = 0; k < bytes.length; k++) {
                  int b = bytes[k];
                  sout.append('%');
                  sout.append(hexDigits[(b >> 4) & 0xf]);
                  sout.append(hexDigits[b & 0xf]);
              }
              i = end - 1;
          }
      }
      return sout.toString();
  } 
  
  /**
   * Decodes UTF-8 byte values held in a char array; unknown lead bytes become '?'
   */
  public static String UTF8Decode(char []data, int pos, int len){
	  StringBuffer str=new StringBuffer();
	  for(int i=pos; i<pos+len; i++){
            char b;
            // Each element must hold a byte value 0..255. The lead byte's high bits choose the
            // sequence length, and i moves past the continuation bytes, so len counts bytes, not
            // chars. Example: 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
            if((data[i] & 0x80) == 0){
              b = data[i];
            } else if((data[i] & 0xE0) == 0xC0){
              b = (char)((data[i] & 0x1F) << 6);
              i++;
              b |= (char)((data[i] & 0x3F) << 0);
            } else if((data[i] & 0xF0) == 0xE0){
              b = (char)((data[i] & 0x0F) << 12);
              i++;
              b |= (char)((data[i] & 0x3F) << 6);
              i++;
              b |= (char)((data[i] & 0x3F) << 0);
            } else if((data[i] & 0xF8) == 0xF0){
              // A code point past 0xFFFF doesn't fit one char; it becomes a surrogate pair.
              int a = (data[i] & 0x07) << 18;
              i++;
              a |= (data[i] & 0x3F) << 12;
              i++;
              a |= (data[i] & 0x3F) << 6;
              i++;
              a |= (data[i] & 0x3F) << 0;
              str.append((char)(0xD800 + ((a - 0x10000) >> 10)));
              b = (char)(0xDC00 + ((a - 0x10000) & 0x3FF));
            } else {
              // A lead byte that fits none of the patterns, such as a continuation byte 0x80..0xBF
              // on its own, gives '?' and uses up only that one element.
              b = '?';
            }

            str.append(b);
	  }
	  return str.toString();
  }
  
  /**
   * Encodes the string's characters as UTF-8 bytes and reads them back as a String
   * */
  public static String UTF8Encode(String name){
	  // The result stays empty when any step throws, because the catch below swallows the
	  // exception.
	  String result="";
	  ByteArrayOutputStream bo = new ByteArrayOutputStream();
	  try{
          int len=name.length();
		  for(int i=0; i<len; i++){
			  // A char is 0..65535, which selects the one-, two- or three-byte branch; a
			  // surrogate pair is one code point, past 65535, for the four-byte branch.
			  // Example: 0xE9 writes 0xC3 and then 0xA9.
			  int a=name.charAt(i);
			  if(a>=0xD800 && a<0xDC00 && i+1<len){
				  i++;
				  a=0x10000+((a-0xD800)<<10)+(name.charAt(i)-0xDC00);
			  }
			  if(a>=0 && a<128){
				 bo.write((byte)(a & 0xff));
			  }else if(a>127 && a<2048){
				  bo.write((byte)(((a >>>  6) &  0x1f) | (0xc0)));
				  bo.write((byte)(((a >>>  0) &  0x3f) | (0x80)));
			  }else if(a>2047 && a<65536){
				  bo.write((byte)(((a >>> 12) &  0x0f) | (0xe0)));
				  bo.write((byte)(((a >>>  6) &  0x3f) | (0x80)));
				  bo.write((byte)(((a >>>  0) &  0x3f) | (0x80)));
			  }else if(a>65535 && a<1048575){
				  bo.write((byte)(((a >>> 18) &  0x7) | (0xf0)));
				  bo.write((byte)(((a >>> 12) &  0x3f) | (0x80)));
				  bo.write((byte)(((a >>>  6) &  0x3f) | (0x80)));
				  bo.write((byte)(((a >>>  0) &  0x3f) | (0x80)));
			  }
		  }
		  bo.flush();
		  result=new String(bo.toByteArray(), "UTF-8");
		  }catch(java.lang.Exception eio){
		}
		return result;
  }
}
