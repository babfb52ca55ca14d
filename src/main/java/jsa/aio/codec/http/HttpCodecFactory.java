/*
 * Returns a new HttpCodec on each call; AcceptCompletionHandler calls it once per accepted
 * connection.
 */
package jsa.aio.codec.http;

import jsa.aio.codec.ICodec;
import jsa.aio.codec.ICodecFactory;

public class HttpCodecFactory implements ICodecFactory {

	public ICodec getCodec() {
		return new HttpCodec();
	}

}
