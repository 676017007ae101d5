// Stand-in for the host platform's per-method remoting annotation.
package com.pb.spectrum.api.remoting;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface RemoteManagerMethod {
    boolean async();
}
