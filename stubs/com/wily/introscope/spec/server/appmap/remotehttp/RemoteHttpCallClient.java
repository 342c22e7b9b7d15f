package com.wily.introscope.spec.server.appmap.remotehttp;

import com.wily.isengard.messageprimitives.ConnectionException;
import com.wily.isengard.messageprimitives.service.ServiceException;
import com.wily.isengard.postoffice.PostOffice;

import java.util.Map;

/*
 * Stand-in for the Introscope Java agent (the host program), which supplies this class at run time.
 * Written from the calls of the JMX polling client; only the members it uses, plus what the host does.
 */
public class RemoteHttpCallClient {

	private final PostOffice postOffice;

	public RemoteHttpCallClient(PostOffice postOffice, int timeoutMillis) {
		this.postOffice = postOffice;
	}

	public RemoteHttpResponse doPost(String endPoint, String body, Map<String, String> headers)
			throws ConnectionException, ServiceException {
		return new RemoteHttpResponse(postOffice.deliver(endPoint, body));
	}
}
