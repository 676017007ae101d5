// Stand-in for the host platform's event manager interface.
package com.pb.spectrum.api.event;

public interface ProductEventManager {
    void registerListener(Class<?> eventClass, ProductEventListener listener);

    void unregisterListener(Class<?> eventClass, ProductEventListener listener);
}
