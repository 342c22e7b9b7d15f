/*
 * Holds the vertex and edge lists that ApmData carries and Gson serializes. KafkaGraph.addVertex
 * adds and removes vertices here.
 */
package com.ca.apm.agent.jmxclient.atc;

import java.util.concurrent.CopyOnWriteArrayList;

public class Graph{
	
	CopyOnWriteArrayList<Vertex> vertices = new CopyOnWriteArrayList<Vertex>() ;
	
	CopyOnWriteArrayList<Edge> edges = new CopyOnWriteArrayList<Edge>() ;
	
	public CopyOnWriteArrayList<Vertex> getVertices() {
		return vertices;
	}

	public CopyOnWriteArrayList<Edge> getEdges() {
		return edges;
	}	

	public void putVertexInfo(Vertex vert){
		vertices.add(vert) ;
	}
	
	public void removeVertexInfo(Vertex vert) {
		// List removal matches by equals and drops only the first matching element.
		vertices.remove(vert);
	}
	public void putEdgeInfo(Edge edg){
		edges.add(edg) ;
	}

	@Override
	public String toString() {
		return String.format("[vertices: %s][edges: %s])", vertices, edges);
	}
	

}
