package jetbrains.youtrack.core.annotations

import java.util.concurrent.ConcurrentHashMap
import org.springframework.beans.factory.ObjectFactory
import org.springframework.beans.factory.config.BeanFactoryPostProcessor
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory
import org.springframework.beans.factory.config.Scope
import org.springframework.stereotype.Component

/** A bean local to this server instance (one object per [LocalScope]). */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
@org.springframework.context.annotation.Scope(LocalScope.NAME)
annotation class LocalScoped

/** The scope of [LocalScoped] beans: one object per bean name, living as long as the server. */
class LocalScope : Scope {
    private val beans = ConcurrentHashMap<String, Any>()

    /**
     * The fast path reads without locking. On a miss, the lock plus getOrPut lets only one thread
     * create the bean for that name.
     */
    override fun get(name: String, objectFactory: ObjectFactory<*>): Any =
        beans[name] ?: synchronized(this) { beans.getOrPut(name) { objectFactory.getObject() } }

    /**
     * After removal, the next get creates a fresh object.
     */
    override fun remove(name: String): Any? = beans.remove(name)

    // local beans are never destroyed before the server stops
    override fun registerDestructionCallback(name: String, callback: Runnable) = Unit

    /**
     * This scope exposes no contextual objects.
     */
    override fun resolveContextualObject(key: String): Any? = null

    /**
     * All local beans share one conversation id, the scope name.
     */
    override fun getConversationId(): String = NAME

    companion object {
        const val NAME = "local"
    }
}

/** Registers [LocalScope] in the context that scans this package. */
@Component
class LocalScopeRegistrar : BeanFactoryPostProcessor {
    /**
     * A BeanFactoryPostProcessor runs before bean instances are made, so the scope exists when the
     * first LocalScoped bean is requested.
     */
    override fun postProcessBeanFactory(beanFactory: ConfigurableListableBeanFactory) =
        beanFactory.registerScope(LocalScope.NAME, LocalScope())
}
