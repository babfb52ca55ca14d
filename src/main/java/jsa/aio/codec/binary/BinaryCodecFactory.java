/*
 * Returns a new BinaryCodec on every call to getCodec().
 */
package jsa.aio.codec.binary;

import jsa.aio.codec.ICodec;
import jsa.aio.codec.ICodecFactory;

public class BinaryCodecFactory implements ICodecFactory {
	public ICodec getCodec() {
		return new BinaryCodec();
	}

}
