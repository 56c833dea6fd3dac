/*
 * Streams postponed attachments as one byte sequence: start boundary, each attachment with a start
 * boundary before every further one, then the end boundary. read drains the current State and, at
 * its end, moves to the next state until one reports no successor. With two attachments A1 and A2
 * the output is start, A1, start, A2, end.
 */
package com.norbevia.pogo.http.inprocess;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

public class LocalConnectionStream extends InputStream
{
	private static final int EOS = -1;
	private final Iterator<InputStream> attachments;
	private final byte[] startBoundary;
	private final byte[] endBoundary;
	private State state;

	public LocalConnectionStream(Iterator<InputStream> attachments, byte[] startBoundary, byte[] endBoundary) {
		this.attachments = attachments;
		this.startBoundary = startBoundary;
		this.endBoundary = endBoundary;
		
		// The first state always moves on to an attachment, so the iterator must hold at least one
		// element or next() throws.
		this.state = new BoundaryState(startBoundary, true);
	}
	
	@Override
	public int read() throws IOException {
		int b = state.read();
		
		// This is a loop so that an empty attachment or boundary moves straight on within the same
		// call; only the end boundary's state, whose hasNext is false, lets its -1 through.
		while (b == EOS && state.hasNext()) {
			state = state.next();
			b = state.read();
		}
		
		return b;
	}

	private interface State
	{
		int read() throws IOException;
		boolean hasNext();
		State next();
	}
	
	private class BoundaryState implements State
	{
		private ByteArrayInputStream stream;
		private final boolean hasNext;

		public BoundaryState(byte[] boundary, boolean hasNext) {
			this.hasNext = hasNext;
			this.stream = new ByteArrayInputStream(boundary);
		}

		@Override
		public int read() throws IOException {
			return stream.read();
		}

		@Override
		public boolean hasNext() {
			return hasNext;
		}

		@Override
		public State next() {
			return new AttachmentState(attachments);
		}
	}

	private class AttachmentState implements State
	{
		private InputStream stream;

		public AttachmentState(Iterator<InputStream> attachments) {
			stream = attachments.next();
		}

		@Override
		public int read() throws IOException {
			return stream.read();
		}

		@Override
		public boolean hasNext() {
			return true;
		}

		@Override
		public State next() {
			if (attachments.hasNext()) {
				return new BoundaryState(startBoundary, true);
			}
			
			return new BoundaryState(endBoundary, false);
		}
	}
}
