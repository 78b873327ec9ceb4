package com.lanvato.bridges.engine;

/** A type representing a switch between two current mode of operation: Build and Destroy. */
public enum ConstructionType {
	Build,
	Destroy,
	;
}
