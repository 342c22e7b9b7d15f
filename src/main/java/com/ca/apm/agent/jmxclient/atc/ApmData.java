/*
 * Holds a graph together with a time-to-live and a layer label; Gson turns it into the JSON posted
 * to the graph store.
 */
package com.ca.apm.agent.jmxclient.atc;

public class ApmData{
	Graph graph ;
	long ttl ;	
	String layer ;
	
	public ApmData(Graph gra){
		// When no TTL is given, it defaults to 7200000 ms, which is two hours.
		this(gra,7200000);
		setLayer("INFRASTRUCTURE");
	}
	
	public ApmData(Graph gra, long t){
		setGraph(gra);
		setTtl(t);
		setLayer("INFRASTRUCTURE");
	}
	
	public long getTtl() {
		return ttl;
	}
	public void setTtl(long ttl) {
		this.ttl = ttl;
	}
	public String getLayer() {
		return layer;
	}
	public void setLayer(String layer) {
		this.layer = layer;
	}

	public Graph getGraph() {
		return graph;
	}

	public void setGraph(Graph graph) {
		this.graph = graph;
	}
}
