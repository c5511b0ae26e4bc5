/*
 * A marker base type for the subparts that AdvancedMessagePart holds.
 */
package com.dravivo.integration.webservices.call.messageparts;

public abstract class AdvancedMessageSubpart implements MessageRequestPart
{

}
