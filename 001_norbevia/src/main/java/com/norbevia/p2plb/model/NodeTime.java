package com.norbevia.p2plb.model;

import com.norbevia.p2plb.core.MessageTimes;

/**
 * represent time information about a remote vs local Dispatchers
 * we keep both delay times and the clock offset.
 * when a node is created, we generally do not know what the startup
 * delays and clock skews are, so the values are 0.
 * however, once we have talked to a node, we have more information 
 * about clock skew and delay.
 */
public class NodeTime {
	protected long clock_offset=0;
	protected long delay= 0;
	
	public NodeTime() {
	}
	public NodeTime(MessageTimes message_times) {
		this.set(message_times);
	}
	
	public void set(MessageTimes message_times) {
		clock_offset = message_times.getClockOffset();
		delay = message_times.getDelay();
	}
	public void assign(NodeTime node_time) {
		// Copies the values, so a NodeView keeps its own NodeTime instance.
		clock_offset = node_time.clock_offset;
		delay = node_time.delay;
	}
	public boolean isBogus() {
		// Zero offset and zero delay mean never measured; a real measurement of exactly zero for
		// both reads the same.
		return clock_offset == 0 && delay == 0;
	}
	public NodeTime(long clock_offset,long delay) {
		this.clock_offset = clock_offset;
		this.delay = delay;
	}
	public long getClockOffset() {
		return clock_offset;
	}
	public void setClockOffset(long clock_offset) {
		this.clock_offset = clock_offset;
	}
	public long getDelay() {
		return delay;
	}
	public void setDelay(long delay) {
		this.delay = delay;
	}
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(clock_offset).append(";").append(delay);
		return sb.toString();
	}
	/**
	 * Reads the toString form "offset;delay", e.g. "-250;40". Null or no ';' leaves both 0. A bad
	 * number throws, and if only the delay is bad the offset stays set.
	 */
	public void fromString(String s) {
		clock_offset=0;
		delay=0;
		if (s == null) return;
		int ipos = s.indexOf(';');
		if (ipos==-1) return;
		clock_offset = Long.parseLong(s.substring(0,ipos));
		delay = Long.parseLong(s.substring(ipos+1));			
	}
	public void flipPerspective() {
		// Only the offset changes sign, e.g. 250 becomes -250; the delay is unchanged.
		clock_offset = -clock_offset;
	}
}
