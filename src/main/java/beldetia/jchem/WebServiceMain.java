/*
 * Builds and runs the HTTP service: a Spring configuration declares the shared beans, start wires
 * a Spring web context and a Jersey servlet into an embedded Jetty server, and main runs it until
 * it stops. The Spring context is only registered in start, and ContextLoaderListener refreshes it
 * when Jetty starts the handler, so the beans exist only once server.start has run. getPort reads
 * the port the server actually bound, which matters when port 0 lets the system choose one.
 */
package beldetia.jchem;

import beldetia.jchem.monitor.api.TaskManager;
import beldetia.jchem.monitor.resources.MonitorResource;
import beldetia.jchem.simpledb.DefaultTempDbProvider;
import beldetia.jchem.simpledb.inmemory.InMemoryDatabaseProvider;
import beldetia.jchem.ws2base.GlobalCache;
import beldetia.jchem.ws2base.content.structure.StructureLinkGeneratorProvider;
import beldetia.jchem.ws2base.mapping.FieldMapper;
import beldetia.jchem.ws2base.util.StaticDownloadCache;

import com.beldetia.connect.common.jersey.GsonJsonProvider;
import com.beldetia.connect.common.util.WebApplicationExceptionHandler;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.slf4j.bridge.SLF4JBridgeHandler;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.request.RequestContextListener;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

/**
 * Starts the web service: the Spring context of the resources and their beans, served by Jersey
 * from embedded Jetty on the port of the system property "port" (0 = a free port).
 */
@Configuration
@ComponentScan({"beldetia.jchem.simpledb.resources", "beldetia.jchem.webservice2.restservices"})
public class WebServiceMain {

    // Read by main through Integer.getInteger, so -Dport=9000 serves on 9000, and an absent or
    // non-numeric value falls back to 8080.
    public static final String PORT_PROPERTY = "port";

    @Bean
    public TaskManager taskManager() {
        return new TaskManager();
    }

    // Spring injects the singleton TaskManager bean here, so this provider uses the same task
    // manager as the other beans that inject it.
    @Bean
    public InMemoryDatabaseProvider inMemoryTempDb(TaskManager taskManager) {
        return new InMemoryDatabaseProvider(taskManager);
    }

    @Bean
    public DefaultTempDbProvider defaultTempDbProvider(ApplicationContext appContext) {
        return new DefaultTempDbProvider(appContext);
    }

    @Bean
    public FieldMapper fieldMapper() {
        return new FieldMapper();
    }

    @Bean
    public GlobalCache globalCache() {
        return new GlobalCache();
    }

    @Bean
    public StructureLinkGeneratorProvider structureLinkGeneratorProvider() {
        return new StructureLinkGeneratorProvider();
    }

    /**
     * Starts the server and answers it; the bound port is on its connector.
     */
    public static Server start(int port) throws Exception {
        // Removing the java.util.logging handlers of the root logger before installing the bridge
        // sends those records to SLF4J only, instead of printing them twice.
        SLF4JBridgeHandler.removeHandlersForRootLogger();
        SLF4JBridgeHandler.install();

        AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
        context.register(WebServiceMain.class);

        ResourceConfig resources = new ResourceConfig()
                .packages("beldetia.jchem.simpledb.resources", "beldetia.jchem.webservice2.restservices")
                .register(GsonJsonProvider.class)
                .register(WebApplicationExceptionHandler.class)
                .register(StaticDownloadCache.DownloadResource.class)
                .register(MonitorResource.class);

        ServletContextHandler handler = new ServletContextHandler();
        handler.addEventListener(new ContextLoaderListener(context));
        handler.addEventListener(new RequestContextListener());
        // Jersey serves every path under the context root; the two listeners above start the
        // Spring context and bind the current request for it.
        handler.addServlet(new ServletHolder(new ServletContainer(resources)), "/*");

        Server server = new Server(port);
        server.setHandler(handler);
        server.start();
        return server;
    }

    public static int getPort(Server server) {
        // Server(int) creates one ServerConnector, so the first connector is that one; after start
        // its local port is the real one, e.g. given 0 it answers the free port that was picked,
        // such as 41237.
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public static void main(String[] args) throws Exception {
        Server server = start(Integer.getInteger(PORT_PROPERTY, 8080));
        System.out.println("Serving on http://127.0.0.1:" + getPort(server) + "/");
        // Blocks the main thread until the server stops.
        server.join();
    }
}
