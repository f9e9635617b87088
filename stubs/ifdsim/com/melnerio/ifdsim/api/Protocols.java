/*
 * Stand-in for the IFDSIM host program's Java API (com.melnerio.ifdsim.api): only the members the
 * tree calls, written from its callers. Not IFDSIM itself.
 */
package com.melnerio.ifdsim.api;

/**
 * Protocol numbers of virtual cards, looked up by name in configurations.
 */
public interface Protocols
{
	int T0 = 0;
	int T1 = 1;
	int TYPE_A = 5;
	int TYPE_B = 6;
	int SHDLC = 0x1F;
	int SWP_RAW = 30;
	int SWP_SHDLC = 31;
	int SWP_HCI = 32;
	int CEM = 33;
}
