/*
 * Sends JMX system descriptions to the server's ATC endpoints over the agent's server connection.
 * It watches that connection: when the connection comes up it posts a configuration template, and
 * while it is down generateAndSendATCData sends nothing. For each node, generateAndSendATCData
 * builds a KafkaGraph with one KafkaVertex, whose attributes feed an Adler32 checksum. The
 * updatedVertices map is shared across graphs and remembers what was last sent. addVertex queues a
 * vertex only if it is new, its checksum changed, or its last send is older than the resend
 * interval. sendGraphtoAtc then posts the queued vertices, records their send times and prunes
 * expired entries.
 */
package com.ca.apm.agent.jmxclient.atc;

import com.ca.apm.agent.jmxclient.Configuration;
import com.ca.apm.agent.jmxclient.Constants;
import com.ca.apm.agent.jmxclient.Utils;
import com.ca.apm.agent.jmxclient.api.JmxNodeInfo;
import com.google.gson.Gson;
import com.wily.introscope.agent.connection.IServerConnectionNotification;
import com.wily.introscope.agent.connection.IsengardServerConnectionManager;
import com.wily.introscope.agent.trace.intelligent.Logger;
import com.wily.introscope.spec.server.appmap.remotehttp.RemoteHttpCallClient;
import com.wily.introscope.spec.server.appmap.remotehttp.RemoteHttpResponse;
import com.wily.isengard.messageprimitives.ConnectionException;
import com.wily.isengard.messageprimitives.service.ServiceException;
import com.wily.isengard.postoffice.PostOffice;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.Adler32;

public final class AtcConnectionManager implements IServerConnectionNotification{
	private static final Logger.ILoggingHandler LOGGER = Configuration.getLogger();

	private final IsengardServerConnectionManager serverConnManager;

	/**
	 * Set on any response other than 200 or 409 and cleared on 200. Together with
	 * atcPostLogCounter it makes only the first failure in a run of failures get logged.
	 */
	boolean atcPostFailed = false ;
	int atcPostLogCounter = 0;
	
	/**
	 * graphTtl goes into each ApmData that is sent. graphResendInterval is how long a sent vertex
	 * counts as current before it is resent, even if it has not changed.
	 */
	private final long graphTtl;
	private final long graphResendInterval;
	
	/**
	 * Written by the connection notifications and read by the scheduled graph task that calls
	 * generateAndSendATCData.
	 */
	private volatile boolean isConnectionUp = false;
	
	public AtcConnectionManager() {
		this.graphTtl = Configuration.getGraphTimeToLive();
		this.graphResendInterval = Configuration.geGraphResendInterval();
		this.serverConnManager = Configuration.getAgent().IAgent_getIsengardServerConnection();
	}
	
	/**
	 * Registration lets connectionUp and connectionDown be delivered to this object. Until
	 * connectionUp arrives, isConnectionUp stays false and generateAndSendATCData returns early.
	 */
	public void registerWithServer(){
		if (serverConnManager != null){
			serverConnManager.addConnectionObserver(this);
		}
	}
	
	/**
	 * EM connection is lost. Graph data is not sent until the connection is up again.
	 */
	public void connectionDown(){
		isConnectionUp = false ;
		
		LOGGER.logInfoMessage("Agent/EM Connection is down.");
	}

	/**
	 * this method is called when the connection with the EM is up again. send ATC configuration
	 */
	public void connectionUp(){
		isConnectionUp = true;
		
		LOGGER.logDebugMessage("Agent/EM Connection is up. Posting new Configuration");
		// The configuration template is posted on every reconnect. A 409 answer means the server
		// already holds it.
		postATCData("/apm/appmap/ats/extension/configure", Utils.loadJsonAsString("/jmx-atc-template.json"));
	}

	public boolean isConnectionUp(){
		return isConnectionUp;
	}

	/**
	 * Returns true only on HTTP 200. A 409 returns false without marking a failure. Other codes
	 * set atcPostFailed and log the payload and body. Connection, service and encoding exceptions
	 * are logged and also return false.
	 */
	public boolean postATCData(String endPoint, String jsonData) {
		int responseCode = 0;
		try {
			// The post is stopped here only when a connected server is known and reports itself
			// disconnected. With no connected server at all, the request still goes ahead.
			if ((serverConnManager.getConnectedServer() != null &&
					!serverConnManager.getConnectedServer().isConnected())){
				LOGGER.logDebugMessage("server connection is down");
				return false;
			}

			if (LOGGER.isDebugEnabled()){
				LOGGER.logTraceMessage(new StringBuilder().append("Posting json to atc: ").append(jsonData).toString());
			}

			if (jsonData == null)
				return false;

			PostOffice po = serverConnManager.getPostOffice();
			RemoteHttpCallClient client = new RemoteHttpCallClient(po, 15000);
			Map<String, String> map = new HashMap<String, String>();
			RemoteHttpResponse response = client.doPost(
					endPoint,
					jsonData,
					map);

			responseCode = response.getHttpCode();
			LOGGER.logDebugMessage(new StringBuilder().append("post atc data responseCode: ").append(responseCode).toString());
			if (responseCode == 409){
				LOGGER.logDebugMessage("Configuration/Graph is already stored in the database. " + 
									   "No new changes detected");
				return false;
			} else if (responseCode == 200) {
				atcPostFailed = false;
				atcPostLogCounter = 0;
				return true;
			} else {
				atcPostFailed = true;
			}
			
			// atcPostLogCounter is reset only by a 200. After the first failure, later failures
			// are silent until a post succeeds.
			if (atcPostFailed) {
                 if (atcPostLogCounter == 0){
                     LOGGER.logError(new StringBuilder().append("Failed to POST ").append(jsonData)
                    		 .append(" to ").append(endPoint).append(". Return code ").append(responseCode).toString());
                     // The body is decoded as UTF-8. An UnsupportedEncodingException thrown here
                     // is caught below.
                     LOGGER.logError(new String(response.getResponseBody(), "UTF8"));
                     atcPostLogCounter++;
                 }
             }
		} catch (ConnectionException | ServiceException | UnsupportedEncodingException e) {
			LOGGER.logError(new StringBuilder().append("RemoteHttpCallClient.doPost()").append(e.getMessage()).toString());
			LOGGER.logDebugMessage("RemoteHttpCallClient.doPost()", e);
		}
		return false;
	}
	
	/**
	 * Builds and sends a separate single-vertex graph for each node. addVertex filters out
	 * vertices that are unchanged and still inside the resend interval, so a call may post
	 * nothing.
	 */
	public void generateAndSendATCData(Set<JmxNodeInfo> nodes){
		if (!isConnectionUp()) //nothing is sent while the connection is down
			return ;
		
		LOGGER.logDebugMessage("Create and send jmx graph data");
		for (JmxNodeInfo node: nodes) {
			KafkaGraph graph = createGraph("JMX_SYSTEM");
			
			String ipAddress = Utils.getIpAddr(node.getHost()) ;
			String port = String.valueOf(node.getPort());
			// The ID is host:port, the JMX source suffix and the agent name joined by colons. For
			// example, "db1:9010" with agent "A" gives "db1:9010:" + JMX_VERTEX_SOURCE_EXT + ":A".
			// It is also the updatedVertices key, so it must stay stable across polls for change
			// detection to work.
			String vertexID = String.format("%s:%s:%s", node.getHostPort(),
													   Constants.JMX_VERTEX_SOURCE_EXT,
													   Configuration.getAgentName());
            KafkaVertex vertex = graph.createVertex(vertexID);
            // Each value is fed into the checksum in the order these calls are made. Changing any
            // value, or the call order, can change the checksum and trigger a resend.
            vertex.addAttribute("agent", Configuration.getAgentName());
            vertex.addAttribute("name", node.getAtcVertexInfo().getAtcVertexName());
            vertex.addAttribute("jmx_system_name", node.getSystemName());
            vertex.addAttribute("jmx_metrics_root", node.getMetricRoot());
            vertex.addAttribute("hostname", node.getHost());
            vertex.addAttribute("ipaddress", ipAddress);
            vertex.addAttribute("jmx port", port);
            vertex.addAttribute("type", "JMX_SYSTEM");
            vertex.addAttribute("jmxCorId", node.getAtcVertexInfo().getJmxCorId());
            vertex.addAttribute("TTPlugin.correlation.proxy.1.source.host", node.getHost());
            vertex.addAttribute("TTPlugin.correlation.proxy.1.source.ip", ipAddress);
            vertex.addAttribute("TTPlugin.correlation.proxy.1.source.port", port);
            vertex.addAttribute("TTPlugin.sourceID", "RemoteJmxClientExtension");
            
            graph.addVertex(vertex);

            // send data to atc
            graph.sendGraphtoAtc();
		}
	}
	
	/**
	 * Shared by every KafkaGraph of this manager. It maps each vertex key to the version last
	 * sent, which is what addVertex compares against.
	 */
	private final Map<String,KafkaVertex> updatedVertices = new HashMap<String,KafkaVertex>();

	/**
	 * An inner class, so it uses the manager's updatedVertices, graphTtl, graphResendInterval and
	 * postATCData.
	 */
	public final class KafkaGraph {
		
		private Graph graph = new Graph();
		private HashMap<String,KafkaVertex> verticesToSend = new HashMap<>();
		private long now;

		public KafkaGraph(String connmetadataType) {
			// Captured once, so every vertex in this graph uses the same timestamp both for expiry
			// checks and as its recorded send time.
			now = System.currentTimeMillis();
		}

		public KafkaVertex createVertex(String key) {
			return new KafkaVertex(key);
		}
		
		/**
		 * Example: with a resend interval of 600000 and an entry last sent at 1000, a graph
		 * created at 601001 finds it expired (1000 + 600000 < 601001). The vertex is then resent
		 * even though its checksum is unchanged.
		 */
		public void addVertex(KafkaVertex kafVertex) {
			String key = kafVertex.getKey();
			KafkaVertex entry = updatedVertices.get(key);

			boolean doSend = false ;
			if (entry == null) {
                doSend = true;
			} else if (entry.getChecksum() != kafVertex.getChecksum() ||
						hasExpired(entry)) {
				doSend = true;
                // drop outdated vertex
				LOGGER.logDebugMessage(new StringBuilder().append("removing outdated vertex: ").append(entry.getVertex()).toString());
				graph.removeVertexInfo(entry.getVertex());
			}

			if (doSend) {
				verticesToSend.put(key, kafVertex);
				graph.putVertexInfo(kafVertex.getVertex());
			}
		}

		/**
		 * The boolean from postATCData is not checked. Vertices are therefore recorded as sent
		 * after a 409 or a failed post too, and are sent again once the resend interval passes.
		 */
		public void sendGraphtoAtc() {
			if (verticesToSend.isEmpty()) {
				LOGGER.logDebugMessage("no updates in graph");
				return;
			}
			ApmData atcData = new ApmData(graph, graphTtl);
			Gson gson = new Gson();
			String jsonString = gson.toJson(atcData) ;
			
			try {
				postATCData("/apm/appmap/ats/graph/store", jsonString);
                LOGGER.logDebugMessage(new StringBuilder().append("posted atc graph: ").append(jsonString).toString());
				
				// update sent vertices
				for (Map.Entry<String, KafkaVertex> entry : verticesToSend.entrySet()) {
					KafkaVertex kafkaVertex = entry.getValue();
					kafkaVertex.setLastSent(now);
					updatedVertices.put(entry.getKey(), kafkaVertex);
				}

				verticesToSend.clear();
			} catch (Exception e) {
				LOGGER.logError(new StringBuilder().append("Failed to post ATC data: ").append(e.getMessage()).toString());
				LOGGER.logDebugMessage("Caught exception: ", e);
			}
			
			// clean up outdated graph description
			for (Iterator<Map.Entry<String, KafkaVertex>> it = updatedVertices.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, KafkaVertex> entry = it.next();
				if (hasExpired(entry.getValue())) {
					it.remove();
				}
			}
		}

		/**
		 * A vertex is expired only when lastSent + graphResendInterval is strictly before this
		 * graph's now. A value exactly equal to now still counts as current.
		 */
		private boolean hasExpired(KafkaVertex vertex) {
			if (vertex.lastSent + graphResendInterval < now) {
				return true;
			}
			return false;
		}
	}

	/**
	 * lastSent starts at construction time. hasExpired only sees vertices taken from
	 * updatedVertices, and those have already been stamped by setLastSent.
	 */
	public static final class KafkaVertex {
		private String key;

		private Vertex vertex;
		private Adler32 checksum;

		private HashMap<String, Object> properties = new HashMap<>();

		private long lastSent;

		public KafkaVertex(String key) {
			this.key = key;
			this.vertex = new Vertex();
			this.vertex.setAttributes(properties);
			this.vertex.setId(key);
			checksum = new Adler32();
			lastSent = System.currentTimeMillis();
		}

		public void addAttribute(String key, String value) {
			// A null value is stored but adds nothing to the checksum, so null and an absent
			// attribute give the same checksum. getBytes uses the platform default charset.
			if (value != null)
				checksum.update(value.getBytes());
			properties.put(key,value);
		}
		
		/**
		 * A null array throws a NullPointerException. The non-null elements are checksummed in
		 * array order.
		 */
		public void addAttribute(String key, String[] values) {
			for (String value: values)
				if (value != null)
					checksum.update(value.getBytes());
			properties.put(key,values);
		}
		
		/**
		 * The running checksum covers every attribute added so far. Compare it only after all
		 * attributes have been added.
		 */
		public long getChecksum() {
			return checksum.getValue();
		}

		public String getKey() {
			return key;
		}

		public Vertex getVertex() {
			return vertex;
		}

		public long getLastSent() {
			return lastSent;
		}

		public void setLastSent(long now) {
			lastSent = now;
		}
	}

	

	public KafkaGraph createGraph(String connmetadataType) {
		return new KafkaGraph(connmetadataType);
	}
}
