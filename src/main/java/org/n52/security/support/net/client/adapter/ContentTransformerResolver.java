/*
 * Picks a content writer for a value and a reader for a response by Java class, generic type and
 * content type, and suggests a default content type string for a class and type.
 */
package org.n52.security.support.net.client.adapter;

import java.lang.reflect.Type;

import org.n52.security.support.net.client.HTTPContentReader;
import org.n52.security.support.net.client.HTTPContentWriter;

public interface ContentTransformerResolver {

    public <T> HTTPContentWriter resolveWriter(T value, Class<T> clazz, Type type, ContentType contentType);

    public <T> HTTPContentReader<T> resolveReader(Class<T> clazz, Type type, ContentType contentType);


    public <T> String guessDefaultContentType(Class<T> clazz, Type type);
}
