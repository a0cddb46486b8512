/*
 * Rebuilds the registrar's component list so that each named component's factory runs inside a
 * ComponentTrace section carrying that name. Unnamed components are passed through unchanged. The
 * output keeps the input order, one entry per input component.
 */
package com.telsavia.obsdroidcam;

import com.google.firebase.components.ComponentRegistrar;

import java.util.ArrayList;
import java.util.List;

public class CameraComponentRegistrar implements ComponentProvider {

    public CameraComponentRegistrar() {}

    @Override
    public List getComponents(final ComponentRegistrar componentRegistrar) {
        final List components = new ArrayList<>();
        for (final Component component : componentRegistrar.getComponents()) {
            // The name is captured by the lambda below and is read each time the wrapped factory
            // runs.
            final String name = component.getName();
            if (name != null) {
                // Named components get their factory wrapped in a trace section
                final Component tracedComponent =
                        component.map(
                                componentContainer -> {
                                    try {
                                        ComponentTrace.beginSection(name);
                                        // Creation is deferred, so the trace section only spans
                                        // the actual factory call, not this mapping loop.
                                        return component.getInstance().create(componentContainer);
                                    } finally {
                                        {
                                            // Ending in finally keeps begin and end paired even
                                            // when the factory throws.
                                            ComponentTrace.endSection();
                                        }
                                    }
                                });
                components.add(tracedComponent);
            } else {
                // Without a name there is no label for a trace section, so the component is kept
                // as is.
                components.add(component);
            }
        }
        return components;
    }
}
