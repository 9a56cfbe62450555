/*
 * Lazily builds one shared JAXP TransformerFactory on first request, using double-checked locking
 * on the class so concurrent first callers all get the same instance.
 */
package net.elnolor.utils;

import javax.xml.transform.TransformerFactory;

public class CommonFactory {

    /**
     * volatile lets a thread that sees a non-null value also see the fully built factory published
     * inside the synchronized block.
     */
    private volatile static TransformerFactory transformerFactory = null;

    public static TransformerFactory getInstanceTransformerFactory() {
        if (transformerFactory == null) {
            synchronized (CommonFactory.class) {
                if (transformerFactory == null) {
                    transformerFactory = TransformerFactory.newInstance();
                }
            }
        }
        return transformerFactory;
    }

}
