/*
 * Common base type for the subparts that AdvancedMessagePart evaluates and renders.
 */
package com.dravivo.integration.webservices.call.messageparts

abstract class AdvancedMessageSubpart extends MessageRequestPart
