/*
 * Declares a public class with no members or behaviour.
 */
package com.evvelix.aspect.multinodes;

public class EvveLixNodeAgentProtocol {
	
	
	
}
