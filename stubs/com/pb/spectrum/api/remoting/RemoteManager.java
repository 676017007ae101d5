// Stand-in for the host platform's remoting annotation; locally the named bean is wired directly.
package com.pb.spectrum.api.remoting;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface RemoteManager {
    String beanName();

    MessageType destinationType();

    NodeFilter nodeType();

    boolean async();
}
