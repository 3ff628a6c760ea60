/*
 * Holds three checked exception types for SD card, network and unknown failures; each one only
 * passes a message and a cause to Exception.
 */
package cn.ralvitor.ewaimai.common;

public class EtouchException {
	
	public static class SdcardException extends Exception {
	    public SdcardException(String message, Throwable throwable) {
	        super(message, throwable);
	    }
	}
	
	public static class UnknownException extends Exception {
		public UnknownException(String message, Throwable throwable) {
            super(message, throwable);
        }
	}
	
	public static class NetworkException extends Exception {
		public NetworkException(String message, Throwable throwable) {
            super(message, throwable);
        }
	}
}
