package com.wily.introscope.spec.server.appmap.remotehttp;

/*
 * Stand-in for the Introscope Java agent (the host program), which supplies this class at run time.
 * Written from the calls of the JMX polling client; only the members it uses, plus what the host does.
 */
public class RemoteHttpResponse {

	private final int httpCode;

	public RemoteHttpResponse(int httpCode) {
		this.httpCode = httpCode;
	}

	public int getHttpCode() {
		return httpCode;
	}

	public byte[] getResponseBody() {
		return ("HTTP " + httpCode).getBytes();
	}
}
