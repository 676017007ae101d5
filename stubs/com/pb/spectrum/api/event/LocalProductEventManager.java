// Stand-in for the host platform's event manager: delivers each published event, on the
// publisher's thread, to every listener registered for the event's class.
package com.pb.spectrum.api.event;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocalProductEventManager implements ProductEventManager {
    private final Map<Class<?>, List<ProductEventListener>> listeners = new ConcurrentHashMap<>();

    @Override
    public void registerListener(Class<?> eventClass, ProductEventListener listener) {
        listeners.computeIfAbsent(eventClass, c -> new CopyOnWriteArrayList<>()).add(listener);
    }

    @Override
    public void unregisterListener(Class<?> eventClass, ProductEventListener listener) {
        listeners.getOrDefault(eventClass, new CopyOnWriteArrayList<>()).remove(listener);
    }

    public void publish(Serializable event) {
        for (ProductEventListener listener : listeners.getOrDefault(event.getClass(), new CopyOnWriteArrayList<>())) {
            listener.handleEvent(event);
        }
    }
}
