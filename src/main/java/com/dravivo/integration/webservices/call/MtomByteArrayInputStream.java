/*
 * An in-memory ByteArrayInputStream over the given bytes that adds nothing beyond its own distinct
 * type.
 */
package com.dravivo.integration.webservices.call;

import java.io.ByteArrayInputStream;

public class MtomByteArrayInputStream extends ByteArrayInputStream
{
    public MtomByteArrayInputStream(byte[] binaryData)
    {
        super(binaryData);
    }
}
