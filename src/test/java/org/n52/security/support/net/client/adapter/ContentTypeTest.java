/*
 * Checks how ContentType splits a header value into type, subtype and charset, and how setting the
 * charset rebuilds the value.
 */
package org.n52.security.support.net.client.adapter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContentTypeTest {

    @Test
    public void testParts() {
        ContentType type = new ContentType("text/xml; a=b; charset=ISO-8859-1");
        assertEquals("text", type.getType());
        assertEquals("xml", type.getSubType());
        assertEquals("ISO-8859-1", type.getCharset());
        // With no parameters, the charset comes back as an empty string rather than null.
        assertEquals("", new ContentType("text/plain").getCharset());
        assertEquals("", new ContentType("application/atom+xml; charset=UTF-8").getCharset());
        // The rebuilt value keeps only the charset, dropping "a=b" and the space after the
        // semicolon.
        assertEquals("text/xml;charset=UTF-8", type.setCharset("UTF-8").getContentType());
    }
}
