/*
 * Incrementally parses an HTTP request held in a ByteBuffer. parse first consumes CRLF-terminated
 * header lines, then reads the body either as url-encoded pairs or as multipart parts split by the
 * boundary. Query, form and multipart values all pass through putParameter into one map, where a
 * repeated name becomes a List. State such as isHeaderOver, contentLength and boundary persists
 * between calls, so one instance follows one request across several parse calls.
 */
package jsa.aio.utils;

import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class Request {
      
    private String method = null;  
    private String command = null;
    private int contentLength = 0;  
    public byte[] responseContent=new byte[0];  
    // Header names are matched without regard to case, as HTTP has them.
    private Map<String, String> header = new TreeMap<String,String>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Values are a String for query, url-encoded and text parts, a byte[] for non-text multipart
     * parts, or a List after repeats.
     */
    private Map<String, Object> context = new HashMap<String,Object>();  
    private boolean isHeaderOver=false;
    private String boundary="";
    private boolean isReaderOver=false;  
    
    /**
     * Default Content-Type with a leading space; a request header of the same name replaces it,
     * and without one no boundary is found.
     */
    public Request() {  
    	header.put("Content-Type", " text/html; charset=utf-8");
    }  
        
    /**
     * Returns true when the request is complete and false when more bytes are needed; lengths that
     * are negative or bodies over maxLen throw IllegalArgumentException.
     */
    public boolean parse(ByteBuffer bb, int maxLen) {  
    	
		// When the blank line is found and a body is expected, parseHeader returns false but sets
		// isHeaderOver, so the body is tried in the same call.
		if (!isHeaderOver) {
			if (parseHeader(bb))
				return true;
			else if(!isHeaderOver) {
				return false;
			}
		}
		
    	// An empty boundary means the body is read as url-encoded key=value pairs.
    	if(boundary.equals(""))
    		return parseContent(bb, maxLen);
    	else
    		return parseBoundaryContent(bb, maxLen);
    }  
    
    private boolean parseBoundaryContent(ByteBuffer bb, int maxLen) {
    	// maxLen bounds all remaining bytes, not only contentLength.
    	if(bb.remaining() > maxLen) {
            throw new IllegalArgumentException("decode error: shit content overflow maxlen !");
    	}
		 // Nothing is parsed until the whole body is buffered; the loop then scans exactly
		 // contentLength bytes from the current position.
		 if(bb.remaining() >= contentLength) {  
			boolean hasBoundary = false;
			boolean hasCRLF = false;
			String name=null;
			String type=null;
			
			int len=contentLength+bb.position();
			int index = bb.position();
		    // i is an absolute index while bb.get(bytes) reads relatively; index marks where the
		    // current line starts, so each line is copied out and the position moves past its
		    // CRLF.
		    for (int i = bb.position(); i < len; i++) {  
				byte b = bb.get(i);  
				if (b == '\n') {
					if (bb.get(i - 1) == '\r') {  
						byte[] bytes = new byte[i - index - 1];  
						bb.get(bytes);  
						bb.get();
						bb.get();
						index = i + 1;

						String str = new String(bytes);
						// The closing delimiter ends parsing and returns true at once, leaving any
						// bytes after it unread.
						if (str.equals("--" + boundary + "--")) {
							 isReaderOver = true;  
							 return true;
						}
						else if (str.equals("--" + boundary)) {
							// A value is taken only after a delimiter line, a name and an empty
							// line; the three flags are reset after each stored part.
							hasBoundary = true;
						}
						else if (str.equals("")) {
							hasCRLF = true;
						}
						else if (str.indexOf("Content-Disposition: ") >= 0) {
							// The +6 skips the six characters of name=" so that name="sex" yields
							// sex.
							int start = str.indexOf("name=\"") + 6;
							int end = str.indexOf("\"", start);
							name = str.substring(start, end);
						}
						else if (str.indexOf("Content-Type: ") >= 0) {
							type = str;
						}
						else if (hasBoundary && hasCRLF && name != null) {
							// The value runs to the CRLF before the next boundary line, so it may hold CRLFs.
							int end = indexOf(bb, ("\r\n--" + boundary).getBytes(), i - 1 - bytes.length, len);
							// If the value's own CRLF precedes the delimiter, end equals i - 1 and
							// the line already read is the whole value. Otherwise it is re-read up
							// to that CRLF: value at 100, CRLF at 140 gives 40 bytes, position
							// 142, and the loop resumes at 142.
							if (end > i - 1) {
								bb.position(i - 1 - bytes.length);
								bytes = new byte[end - bb.position()];
								bb.get(bytes);
								bb.position(end + 2);
								str = new String(bytes);
								i = end + 1;
								index = end + 2;
							}
							// A Content-Type line without "text" stores raw bytes; no Content-Type
							// or a text type stores a String in the platform charset.
							if (type != null && type.indexOf("text") < 0) {
								putParameter(name, bytes);
								name = null;
								hasBoundary = false;
								hasCRLF = false;
								type = null;
							}
							else {
								putParameter(name, str);
								name = null;
								hasBoundary = false;
								hasCRLF = false;
								type = null;
							}
						}  
					}  
				}  
			}
		  }  
		  else    
			  return false;
    	
    	// Reached when the scanned bytes end without a closing delimiter; it returns true while
    	// isReaderOver stays false.
    	return true;
    }
    
    private boolean parseContent(ByteBuffer bb, int maxLen) {
    	if(bb.remaining() > maxLen) {
            throw new IllegalArgumentException("decode error: shit content overflow maxlen !");
    	}
    	// "Content-Length: 00" passes the header's "0" check but parses to 0 and finishes here
    	// with no parameters.
    	if(contentLength == 0) {
			 isReaderOver = true;  
    		return true;
    	}
    	
		// Example: "a=1&b&c=x=y" stores a=1, b="" and c=x, since text after a second = is dropped.
		if (bb.remaining() >= contentLength) {
			byte[] bytes = new byte[contentLength];
			bb.get(bytes);

			String data = new String(bytes);

			String[] pairs = data.split("&");
			for (String s : pairs) {
				String[] params = s.split("=");
				if (params.length > 1) {
					putParameter(decode(params[0]), decode(params[1]));
				} else {
					putParameter(decode(params[0]), "");
				}
			}

			isReaderOver = true;
			return true;
		}
		
    	return false;
    }

    /**
     * Scans from absolute index 0 over the remaining count, so it expects position 0 on entry; a
     * partial last line stays unread and false is returned.
     */
    private boolean parseHeader(ByteBuffer bb) {
		int index = 0;
		int len = bb.remaining();

		for (int i = 0; i < len; i++) {
			byte b = bb.get(i);
			if (b == '\n') {
				if (bb.get(i - 1) == '\r') {
					byte[] bytes = new byte[i - index - 1];
					bb.get(bytes);
					bb.get();
					bb.get();

					String data = new String(bytes);
					if (data.equals("")) {
						isHeaderOver = true;
						String lengthStr = header.get("Content-Length");
						
						if(lengthStr==null||lengthStr.trim().equals("")||lengthStr.trim().equals("0")) {
							isReaderOver = true;
							return true;
						}
						String type = header.get("Content-Type");
						if(type!=null) {
							// The boundary is all text after boundary= to the end of the value:
							// "multipart/form-data; boundary=abc" gives abc.
							int n=type.indexOf("boundary=");
							if(n>0)
								boundary = type.substring(n+9, type.length());
						}
						// A non-numeric length makes parseInt throw NumberFormatException;
						// negatives are rejected explicitly.
						contentLength = Integer.parseInt(lengthStr.trim());
						if(contentLength < 0) {
							throw new IllegalArgumentException("decode error: invalid content length !");
						}
						return false;
					}

					// The first line supplies method and URL; the path before ? becomes command
					// and query pairs are decoded like a url-encoded body. Fewer than two tokens
					// makes nextToken throw.
					if (method == null) {
						StringTokenizer st = new StringTokenizer(data);
						method = st.nextToken();
						String url = st.nextToken();

						String[] urlParts = url.split("\\?");
						command = urlParts[0];

						if (urlParts.length > 1) {
							String[] pairs = urlParts[1].split("&");
							for (String s : pairs) {
								String[] params = s.split("=");
								if (params.length > 1) {
									putParameter(decode(params[0]), decode(params[1]));
								} else {
									putParameter(decode(params[0]), "");
								}
							}
						}

					} else if (data.indexOf(": ") > 0) {
						// Only the first two pieces are kept, so "X: a: b" stores a; a repeated
						// header keeps its last value.
						String[] headers = data.split(": ");
						if (headers.length > 1) {
							header.put(headers[0], headers[1]);
						} else {
							header.put(headers[0], "");
						}
					}

					// index must follow the consumed line so the next line's length i - index - 1
					// excludes it.
					index = i + 1;
				}
			}

		}
		return false;
	}
    
    public static void main(String[] args) {
    	String str="POST /t?id=123 HTTP/1.1\r\n"
        		+"Content-Type: multipart/form-data; boundary=---------------------------7df39d185708b0\r\n"
    			+"Accept-Encoding: gzip, deflate\r\n"
    			+"Host: localhost:8000\r\n"
    			+"Content-Length: 244\r\n"
    			+"\r\n"
    			+"-----------------------------7df39d185708b0\r\n"
    			+"Content-Disposition: form-data; name=\"name\"\r\n"
    			+"\r\n"
    			+"xxxx\r\n"
    			+"-----------------------------7df39d185708b0\r\n"
    			+"Content-Disposition: form-data; name=\"sex\"\r\n"
    			+"\r\n"
    			+"vvvvvv\r\n"
    			+"-----------------------------7df39d185708b0--\r\n";
       	ByteBuffer bb=ByteBuffer.wrap(str.getBytes());
    	Request request=new Request();
    	request.parse(bb,2000000000);
	    System.out.println();
	}
        
    /** Query and urlencoded body values arrive percent- and plus-encoded; malformed ones stay as sent. */
    private static String decode(String s) {
    	try {
    		return URLDecoder.decode(s, "UTF-8");
    	} catch (Exception e) {
    		return s;
    	}
    }

    /**
     * Searches absolute indices from from up to to, ignoring the position; with a 4-byte target
     * and to 10 the last start tried is 6.
     */
    private static int indexOf(ByteBuffer bb, byte[] target, int from, int to) {
    	for (int j = from; j + target.length <= to; j++) {
    		int k = 0;
    		while (k < target.length && bb.get(j + k) == target[k])
    			k++;
    		if (k == target.length)
    			return j;
    	}
    	return -1;
    }

    /**
     * The first value is stored as is; a second replaces it with an ArrayList holding both, and
     * later ones append.
     */
    public void putParameter(String name,Object data) {  
    	
    	if(context.containsKey(name)) { 
    		Object obj=context.get(name);
    		if(obj instanceof List) {
    			((List)obj).add(data);
    		}else {
    			List arr=new ArrayList();
    			arr.add(obj);
    			arr.add(data);
    			context.put(name, arr);
    			
    		}
    	} else {  
			context.put(name, data);  
		}
      
      
    }
    
    /**
     * Returns null for an unknown name, else a String, byte[] or List.
     */
    public Object getParameter(String name) {
		return context.get(name);
    }
      
    /**
     * Returns the live case-insensitive map, so lookups ignore case and edits change this request.
     */
    public Map<String, String> getHeader() {  
        return header;  
    }
      
    public Map<String, Object> getContext() {  
        return context;  
    }  
      
    public String getMethod() {  
        return method;  
    }
  
    public void setMethod(String method) {  
        this.method = method;  
    }
  
    public String getCommand() {  
        return command;  
    }
  
    public void setCommand(String command) {  
        this.command = command;  
    }

	/**
	 * True after a complete url-encoded body, a closing multipart delimiter, or a header with no
	 * body.
	 */
	public boolean isReaderOver() {
		return isReaderOver;
	}  
      
}
