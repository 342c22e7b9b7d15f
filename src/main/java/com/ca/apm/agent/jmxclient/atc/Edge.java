/*
 * Carries no data. Graph keeps edges in a list that is serialized alongside the vertices.
 */
package com.ca.apm.agent.jmxclient.atc;

public class Edge{
	
}
