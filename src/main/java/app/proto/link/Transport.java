/*
 * Byte link abstraction: readiness check, send, receive by length, and reset.
 */
package app.proto.link;

public interface Transport
{
	public boolean isReady();

	public void send(byte[] data);

	public byte[] receive(int length);

	public void reset();
}
