/*
 * Single-method contract: hand over request bytes, get reply bytes back.
 */
package mobile;

public interface DNSExchanger {
	byte[] exchange(byte[] request) ;
}
