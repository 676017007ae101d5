// Stand-in for the host platform's annotation that registers a persister for an entity class.
package com.pb.spectrum.api.metadata;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface EntityMetadataPersister {
    Class<?> entityClass();
}
