/*
 * Empty common base type that both media frames and signal frames extend.
 */
package com.telnetro.models;

public class VcaFrame {

	public VcaFrame(){
		
	}

}
