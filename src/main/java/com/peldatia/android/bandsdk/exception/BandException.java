package com.peldatia.android.bandsdk.exception;

/**
 * SDK 내부에서 발생한 체크예외를 감싸는 unchecked 예외입니다.
 */
public class BandException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public BandException(Throwable cause) {
		super(cause);
	}

}
