// Stand-in for the host server that loads this module: it builds the context of host-context.xml,
// serves the REST service on http://localhost:<port>/ (system property "port", 8080 by default)
// and closes the context on shutdown.
package host;

import com.pb.spectrum.discovery.metadatacollector.webservice.DiscoverMetadataManagerService;

import java.net.URI;

import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class ModuleHost {

    public static void main(String[] args) {
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("host-context.xml");
        context.registerShutdownHook();
        JdkHttpServerFactory.createHttpServer(URI.create("http://localhost:" + Integer.getInteger("port", 8080) + "/"),
                new ResourceConfig().register(context.getBean(DiscoverMetadataManagerService.class)));
    }
}
