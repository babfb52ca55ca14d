/*
 * Supplies ICodec instances, such as the one JsaClient attaches to its session.
 */
package jsa.aio.codec;

public interface ICodecFactory {
	public ICodec getCodec();
}
