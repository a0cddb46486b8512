/*
 * Sink contract that adds one operation, accepting a Chunk, to BaseSink.
 */
package com.telsavia.obsdroidcam;

public interface ValueSink extends BaseSink{
	
	void write(Chunk chunk);
	
}
