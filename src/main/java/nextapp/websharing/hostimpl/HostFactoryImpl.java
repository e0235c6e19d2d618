/*
 * Creates hosts on demand, giving each new HostImpl the Context and Configuration supplied when
 * the factory was built.
 */
package nextapp.websharing.hostimpl;

import android.content.Context;

import nextapp.websharing.host.Configuration;
import nextapp.websharing.host.Host;
import nextapp.websharing.host.HostFactory;

public class HostFactoryImpl implements HostFactory {
    
    private Context context;
    private Configuration configuration;
        
    public HostFactoryImpl(Context context, Configuration configuration) {
        this.context = context;
        this.configuration = configuration;
    }

    @Override
    public Host newHost() {
        // No instance is cached; every call builds a separate host.
        return new HostImpl(context, configuration);
    }
}
