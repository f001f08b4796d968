/*
 * A mutable message carrying a tag, a sender tag, and optional integer, object and string
 * arguments.
 */
package com.code.common;

public class Event {

	private int m_tag;

	public int getTag() {
		return m_tag;
	}

	public void setTag(int tag) {
		m_tag = tag;
	}

	public int argInt;
	public Object m_argObj;

	public String m_argStr;
	private int m_senderTag;

	public int getSenderTag() {
		return m_senderTag;
	}

	public void setSenderTag(int senderTag) {
		m_senderTag = senderTag;
	}

}
