package jetbrains.youtrack.start

import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.withLoggedInUser
import jetbrains.youtrack.core.transactional
import kotlinx.dnq.query.asSequence
import mu.KotlinLogging
import org.glassfish.jersey.jackson.JacksonFeature
import org.glassfish.jersey.server.ContainerFactory
import org.glassfish.jersey.server.ResourceConfig
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import java.io.File
import java.io.InputStream
import java.net.InetSocketAddress
import javax.ws.rs.Path
import javax.ws.rs.WebApplicationException
import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper

/**
 * The shortest start of the server part that hosts the search module: the Spring context with the
 * module's and the platform's beans, a data file loaded into the store, the start-up calls the
 * server makes, and the module's REST resources on localhost.
 *
 * Arguments: `[port] [data file]` (defaults: 8080 and the shipped `data/sample.json`).
 */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8080
    // The shipped sample must be on the classpath when no file is given.
    val data = args.getOrNull(1)?.let { File(it).inputStream() } ?: SearchServer::class.java.getResourceAsStream("/data/sample.json")!!
    val context = SearchServer.start(data)
    SearchServer.serve(context, port)
    println("Serving the search module on http://localhost:$port/")
}

object SearchServer {
    /** Header that names the current user; the sign-in stand-in (no header: the guest). */
    const val USER_HEADER = "X-User"

    fun start(data: InputStream): AnnotationConfigApplicationContext {
        val context = AnnotationConfigApplicationContext()
        context.scan("jetbrains.youtrack", "jetbrains.charisma")
        // Scanning must come before refresh, which makes the beans.
        context.refresh()
        // Data is loaded in one transaction before StartUp, which reads it.
        transactional { DataLoader.load(data) }
        StartUp.run(context)
        return context
    }

    fun serve(context: AnnotationConfigApplicationContext, port: Int): HttpServer {
        val config = ResourceConfig().register(JacksonFeature::class.java).register(LoggingExceptionMapper())
        // Resources are registered as the Spring-made instances, so their injected beans are used.
        context.getBeansWithAnnotation(Path::class.java).values.forEach { config.register(it) }
        val jersey = ContainerFactory.createContainer(HttpHandler::class.java, config)
        // Bound to localhost only; backlog 0 leaves it to the system default.
        val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
        server.createContext("/") { exchange ->
            val login = exchange.requestHeaders.getFirst(USER_HEADER)
            // Each request runs in its own transaction.
            transactional {
                withLoggedInUser(login?.let { findUser(it) }) { jersey.handle(exchange) }
            }
        }
        server.start()
        return server
    }

    /** Answers as JAX-RS would, and logs what is not a deliberate HTTP answer. */
    class LoggingExceptionMapper : ExceptionMapper<Throwable> {
        /**
         * A WebApplicationException keeps its own response, unlogged. Anything else becomes a 500
         * with the exception's text.
         */
        override fun toResponse(exception: Throwable): Response = (exception as? WebApplicationException)?.response
                ?: Response.serverError().entity(exception.toString()).build().also { logger.error(exception) { "Request failed" } }
    }

    private val logger = KotlinLogging.logger {}

    /**
     * Scans all users and takes the first with that login.
     */
    fun findUser(login: String): XdUser? = XdUser.all().asSequence().firstOrNull { it.login == login }
}
