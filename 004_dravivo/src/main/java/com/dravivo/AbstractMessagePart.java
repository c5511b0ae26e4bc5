/*
 * Base for message parts with no shared state; subclasses supply prepare and write.
 */
package com.dravivo;

public abstract class AbstractMessagePart implements MessagePart
{


	public AbstractMessagePart()
	{
		super();
	}

}
