/*
 * Fixed-capacity byte FIFO built on a ring array. push appends at tail, while pop and removeHead
 * consume from head, and get and set address bytes relative to head. When head equals tail the
 * buffer is either empty or full, so isFull tells the two apart. Pushes into a full buffer and
 * out-of-range reads are logged and ignored, and such reads return 0.
 */
package com.tortenex.common;

public class CircularBuffer {
	private byte[] buffer;
	private int head;
	private int tail;
	private boolean isFull;
	
	private StkLog Log = new StkLog("CircularBuf");
	
	public CircularBuffer(int bufSize) {
		buffer = new byte[bufSize];
		
		head = 0;
		tail = 0;
		isFull = false;
	}
	
	public int getLength() {
		if(isFull) {
			return buffer.length;
		}
		
		if(tail >= head) {
			return tail - head;
		}
		else {
			// Wrapped case: with capacity 8, head 6 and tail 2, the length is (8-6)+2 = 4.
			return (buffer.length - head) + tail;	// [TAIL---HEAD]
		}
	}
	
	private int getIdx(int offset) {
		return (head + offset) % buffer.length;
	}
	
	/**
	 * Index 0 is the oldest byte. An index at or past the length yields 0, which looks the same as
	 * a stored zero byte.
	 */
	public byte get(int index) {
		if(index >= getLength()) {
			Log.w("Get: Out of range, want=" + String.valueOf(index) + ", curLen=" + String.valueOf(getLength()));
			return 0;
		}
		
		return buffer[getIdx(index)];
	}
	
	/**
	 * Returns the byte as unsigned 0..255, so a stored -1 gives 255.
	 */
	public int getInt(int index) {
		if(get(index) < 0) {
			return (get(index) + 256);
		}
		else {
			return get(index);
		}
	}
	
	public void set(int index, byte newVal) {
		if(index >= getLength()) {
			Log.w("set: Out of range");
			return;
		}
		
		buffer[getIdx(index)] = newVal;
	}
	
	public void push(byte val) {
		if(isFull) {
			Log.w("Full");
			return;
		}
		
		buffer[tail++] = val;
		tail %= buffer.length;
		
		// After this write the tail has caught up with the head, so the buffer is now full rather
		// than empty.
		if(head == tail) {
			isFull = true;
		}
	}
	
	public void push(byte[] vals, int len) {
		for(int i=0; i < len; i++) {
			push(vals[i]);
		}
	}
	
	public byte pop() {
		if(!isFull && head == tail) {
			Log.w("Empty");
			return 0;
		}
		
		byte result = buffer[head++];
		head %= buffer.length;
		
		isFull = false;
		
		// Once the buffer is drained, both indexes go back to 0.
		if(head == tail) {
			tail = 0;
			head = 0;
		}
		
		return result;
	}
	
	public void pop(byte[] vals, int len) {
		for(int i=0; i < len; i++) {
			vals[i] = pop();
		}
	}
	
	public void removeHead(int len) {
		if(len <= 0) {
			return;
		}
		
		// Removing as many bytes as are stored, or more, resets the buffer to empty.
		if(len >= getLength()) {
			isFull = false;
			tail =  0;
			head = 0;
			
			return;
		}
		
		isFull = false;
		head = (head + len) % buffer.length;
	}
	
	public void clear() {
		head = 0;
		tail = 0;
		
		isFull = false;
	}
}
