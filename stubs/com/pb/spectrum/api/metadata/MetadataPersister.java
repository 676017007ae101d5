// Stand-in for the host platform's persister interface, called when an entity is saved or removed.
package com.pb.spectrum.api.metadata;

public interface MetadataPersister<T> {
    void persist(T entity);

    void remove(T entity);
}
