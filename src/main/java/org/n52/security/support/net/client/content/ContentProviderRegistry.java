package org.n52.security.support.net.client.content;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.n52.security.support.net.client.HTTPContentReader;
import org.n52.security.support.net.client.HTTPContentWriter;
import org.n52.security.support.net.client.adapter.ContentTransformerResolver;
import org.n52.security.support.net.client.adapter.ContentType;

/**
 * Resolves readers and writers by Java type. It is empty until resolveProviders() registers the
 * built-in providers: text, read and written as String. A type with no provider is refused.
 */
public class ContentProviderRegistry implements ContentTransformerResolver {

    private final Map<Class<?>, HTTPContentReader<?>> m_readers = new HashMap<Class<?>, HTTPContentReader<?>>();

    private final Map<Class<?>, String> m_defaultContentTypes = new HashMap<Class<?>, String>();

    public void resolveProviders() {
        m_readers.put(String.class, new StringHTTPContentReader());
        m_defaultContentTypes.put(String.class, ContentType.TEXT_PLAIN);
    }

    @Override
    public <T> HTTPContentWriter resolveWriter(T value, Class<T> clazz, Type type, ContentType contentType) {
        // Only String is written; a type without a provider is refused here.
        getProvided(m_defaultContentTypes, clazz);
        return new StringHTTPContentWriter((String)value);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> HTTPContentReader<T> resolveReader(Class<T> clazz, Type type, ContentType contentType) {
        return (HTTPContentReader<T>)getProvided(m_readers, clazz);
    }

    @Override
    public <T> String guessDefaultContentType(Class<T> clazz, Type type) {
        return getProvided(m_defaultContentTypes, clazz);
    }

    private <V> V getProvided(Map<Class<?>, V> providers, Class<?> clazz) {
        V provider = providers.get(clazz);
        if (provider == null)
        {
            throw new IllegalArgumentException("no content provider for type <" + clazz.getName() + ">");
        }
        return provider;
    }
}
