/*
 * Wraps a raw Content-Type string and parses it with a regex on each query into type, subtype and
 * a parameter tail, from which the charset is taken. setCharset returns a new instance rather than
 * changing this one.
 */
package org.n52.security.support.net.client.adapter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Immutable object - once set, can't be changed
 */
public class ContentType {


    public static final String APPLICATION_URLENCODED = "application/x-www-form-urlencoded";

    public static final String APPLICATION_XML = "application/xml";

    public static final String TEXT_XML = "text/xml";

    public static final String TEXT_PLAIN = "text/plain";

    public static final String APPLICATION_JSON = "application/json";

    private static final Pattern MIMETYPE_PATTERN;

    private static final String CHARSET_PARAMETER_PREFIX = "charset=";

    private static final Pattern CHARSET_PATTERN;

    static {
        // A token is any run of word characters, "-", "_", "=" or "*", so "charset=UTF-8" as a
        // whole is one token; quotes or inner spaces in a parameter make the whole string fail to
        // match.
        String token = "[\\w\\-_=\\*]*";
        String regexp = "^(" + token + ")/([\\w\\.\\-_=\\*]*)((?:\\s*;\\s*" + token + ")*)$";
        MIMETYPE_PATTERN = Pattern.compile(regexp);
        CHARSET_PATTERN = Pattern.compile("\\s*;\\s*"+Pattern.quote(CHARSET_PARAMETER_PREFIX)+"("+token+")");
    }

    private String m_contentType;

    public ContentType(String contentType)
    {
        m_contentType = contentType;
    }

    public ContentType setCharset(String charset)
    {
        if(charset==null || charset.isEmpty())
        {
            //no regeneration
            return this;
        }
        // Other parameters are dropped: "text/xml; a=b" with charset "UTF-8" becomes
        // "text/xml;charset=UTF-8".
        return new ContentType(getTypePart()+";"+CHARSET_PARAMETER_PREFIX+charset);
    }

    public String getCharset()
    {
        // Example: "text/xml; charset=UTF-8" matches with group 3 "; charset=UTF-8", so this
        // returns "UTF-8"; a string that fails the full pattern yields "".
        Matcher mm = mimeMatcher();
        String params = "";
        if(mm.matches())
        {
            params = emptyIfNull(mm.group(3));
        }

        Matcher m = CHARSET_PATTERN.matcher(params);

        if(m.find())
        {
            return emptyIfNull(m.group(1));
        }

        return "";
    }

    public String getType()
    {
        Matcher m = mimeMatcher();

        return m.matches() ? emptyIfNull(m.group(1)) : "";
    }

    public String getSubType()
    {
        Matcher m = mimeMatcher();

        return m.matches() ? emptyIfNull(m.group(2)) : "";
    }

    public String getTypePart()
    {
        Matcher m = mimeMatcher();

        return m.matches() ? m.group(1)+"/"+m.group(2) : "";
    }

    public String getContentType()
    {
        return m_contentType;
    }

    @Override
    public String toString() {
        return getContentType();
    }

    private Matcher mimeMatcher() {
        return MIMETYPE_PATTERN.matcher(m_contentType);
    }

    private String emptyIfNull(String val)
    {
        return val==null ? "" : val;
    }


}
